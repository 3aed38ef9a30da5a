/*
 * Adapts the full terminal event interface to two hooks: each transaction event ends in onResult
 * with its payload, and handlers such as onUpdate and onPayment first pass the Receipt found in
 * their payload to the abstract print method. Those handlers print the receipt as received, and
 * only when its getReceipts() list is non-empty. Brand selection instead runs its print data
 * through PrintDataFilter via filterAndPrint and forwards a rebuilt request. The three session
 * callbacks take a Terminal instead of a TransactionResult and are dropped here. Subclasses
 * implement print and must override onResult, whose default does nothing, to see any event.
 */
package app.config;

import com.six.timapi.TimException;

import app.model.UpdateStatus;

import java.util.List;

/**
 * A convenience implementation of 'TerminalListener' that passes non-empty
 * receipt print data to {@link #print(Terminal, Receipt)} and then forwards
 * each event to {@link #onResult(TransactionResult, Object)}.
 *
 */
public abstract class AbstractPrintHandler implements TerminalListener {

	/**
	 * Events without a payload forward null, so onResult must accept a null msg.
	 * onSessionClosed, onSessionException and onSessionOutcome never reach onResult.
	 */
	@Override
	public void onRetry(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onUpdate(TransactionResult result, ReceiptContainer receipt) {
		// A null container, or one whose receipt is null or has no receipts, skips printing, but
		// the container is still forwarded unchanged.
		if (receipt != null) {
			Receipt p = receipt.getReceipt();
			if (p != null && !p.getReceipts().isEmpty()) {
				print(result.getResult(), receipt.getReceipt());
			}
		}
		onResult(result, receipt);
	}

	@Override
	public void onDataRequest(TransactionResult result, CounterSet counters) {		
		onResult(result, counters);
	}

	@Override
	public void onItemsList(TransactionResult result, List items) {
		onResult(result, items);
	}

	@Override
	public void onBrandList(TransactionResult result, List items) {
		onResult(result, items);
	}

	@Override
	public void onPrintRequest(TransactionResult result, SignatureImage image) {		
		onResult(result, image);
	}

	@Override
	public void onInit(TransactionResult result) {		
		onResult(result, null);
	}

	@Override
	public void onError(TransactionResult result, SystemReport reason) {		
		onResult(result, reason);
	}

	@Override
	public void onFinish(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onText(TransactionResult result, String text) {
		onResult(result, text);
	}

	@Override
	public void onEvent(TransactionResult result, AdditionalData data) {
		onResult(result, data);
	}

	@Override
	public void onDisconnect(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onMessageNotice(TransactionResult result, Receipt p) {
		if (p != null) {
			if (!p.getReceipts().isEmpty()) {
				print(result.getResult(), p);
			}
		}
		onResult(result, p);
		
	}

	@Override
	public void onSessionException(Terminal terminal, TimException reason) {
		// No further delegation in this layer
	}

	@Override
	public void onResume(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onOutcome(TransactionResult result, ReceiptRequest message) {
		
		onResult(result, message);
	}

	@Override
	public void onCancel(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onTransactionResult(TransactionResult result, ReceiptWrapper transactionResult) {
		// The wrapper, its receipt and the receipt list are checked in that order, so a missing
		// level at any depth only skips printing; onResult still gets the wrapper itself, not the
		// receipt.
		if (transactionResult != null) {
			if (transactionResult.getReceipt() != null) {
				if (!transactionResult.getReceipt().getReceipts().isEmpty()) {
					print(result.getResult(), transactionResult.getReceipt());
				}
			}
		}
		onResult(result, transactionResult);
	}

	@Override
	public void onNoticeSent(TransactionResult result, Receipt p) {
		if (p != null) {
			if (!p.getReceipts().isEmpty()) {
				print(result.getResult(), p);
			}
		}
		onResult(result, p);
		
	}

	@Override
	public void onNotification(TransactionResult result, Receipt p) {
		if (p != null) {
			if (!p.getReceipts().isEmpty()) {
				print(result.getResult(), p);
			}
		}
		onResult(result, p);
	}

	@Override
	public void onBrandSelection(TransactionResult result, TransactionRequest2 request) {
		Receipt p;
		TransactionRequest2 newRequest;
		// Each case that cannot be reformatted keeps the incoming request, including null, so
		// onResult receives the original object.
		if (request != null) {
			if ((p = request.getPrintData()) != null) {
				// filterAndPrint prints the reformatted receipt itself when it has receipts; as
				// defined here it returns null only for a null input, which the check above
				// already excludes.
				if ((p = filterAndPrint(result.getResult(), p)) != null ) {
					// The request's fields are final, so changing its print data means building a
					// new request that copies every other field and combines the filtered receipts
					// with the original request's receipt items.
					newRequest = new TransactionRequest2(request.getTransactionType(),
							request.getAmount(), request.getAmountOther(), request.getAmountDue(), request.getAmountDcc(),
							request.getAmountSaldo(), request.getTransactionInformation(),
							request.getDccDisclaimer(), request.getCardData(), 
							new Receipt(p.getReceipts(), request.getPrintData() 
									.getReceiptItems()), request.getAmountTip(),
							request.getAdditionalInfo(), request.getBasket(), 
							request.getAmountLoyaltyCashback());
				} else {
					newRequest = request;
				}
			} else {
				newRequest = request;
			}
		} else {
			newRequest = request;
		}
		// The exception's print data gets the same filtering, but it is replaced in place on the
		// shared result, so onResult and anything else holding this result see the reformatted
		// receipt.
		if (result.getException() != null) {
			Receipt original = result.getException().getPrintData();
			if (original != null) {
				if ((p = filterAndPrint(result.getResult(), original)) != null) {
					result.getException()
							.setPrintData(
									new Receipt(p.getReceipts(), 
											original.getReceiptItems()));
					}
			}
		}
		// Forwarding comes last so onResult sees both the rebuilt request and the updated
		// exception data.
		onResult(result, newRequest);
	}

	@Override
	public void onConnect(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onReset(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onCardEvent(TransactionResult result, CardData data) {
		onResult(result, data);
	}

	@Override
	public void onSessionOutcome(Terminal terminal, ReceiptRequest message) {
		// Not forwarded to onResult
	}

	@Override
	public void onSessionClosed(Terminal terminal) {
		// Not forwarded to onResult
	}

	@Override
	public void onAuthorization(TransactionResult result, SystemInformation info) {
		onResult(result, info);
	}

	@Override
	public void onSettings(TransactionResult result, UpdateStatus status) {
		onResult(result, status);
	}

	@Override
	public void onRefresh(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onDataResponse(TransactionResult result, PrintReceipt message) {
		if (message != null) {
			Receipt p = message.getPrintData();
			if (p != null && !p.getReceipts().isEmpty()) {
				print(result.getResult(), p);
			}
		}
		onResult(result, message);
	}

	@Override
	public void onPause(TransactionResult result) {
		
		onResult(result, null);
	}

	@Override
	public void onCardRead(TransactionResult result, CardData data) {		
		onResult(result, data);
	}

	@Override
	public void onAmountChange(TransactionResult result, ActivationInfo info) {
		if (info != null) {
			Receipt p = info.getPrintData();
			if (p != null && !p.getReceipts().isEmpty()) {
				print(result.getResult(), p);
			}
		}
		onResult(result, info);
	}

	@Override
	public void onReady(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onOpen(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onTimeout(TransactionResult result) {
		onResult(result, null);
	}

	@Override
	public void onStatusUpdate(TransactionResult result, DialogData dialog) {
		onResult(result, dialog);
	}

	@Override
	public void onEnd(TransactionResult result) {
		onResult(result, null);	
	}

	@Override
	public void onPayment(TransactionResult result, PrintResult2 message) {
		if (message != null) {
			Receipt p = message.getPrintData();
			if (p != null && !p.getReceipts().isEmpty()) {
				print(result.getResult(), message.getPrintData());
			}
		}
		onResult(result, message);
	}

	@Override
	public void onStart(TransactionResult result) {
		onResult(result, null);	
	}

	@Override
	public void onClose(TransactionResult result) {
		onResult(result, null);	
	}

	@Override
	public void onHeaderUpdate(TransactionResult result, PrintResult message) {
		if (message != null) {
			Receipt p = message.getPrintData();
			if (p != null && !p.getReceipts().isEmpty()) {
				print(result.getResult(), message.getPrintData());
			}
		}
		onResult(result, message);
	}

	@Override
	public void onNoticeReceived(TransactionResult result, Receipt p) {
		if (p != null) {
			if (!p.getReceipts().isEmpty()) {
				print(result.getResult(), p);
			}
		}
		onResult(result, p);
	}

	// all events come finally here
	public void onResult(TransactionResult result, Object msg) {
	}

	/**
	 * Called with result.getResult() as the terminal. It receives either a receipt as it arrived
	 * or, from filterAndPrint, one already reformatted by PrintDataFilter; callers here only pass
	 * receipts whose getReceipts() list is non-empty.
	 */
	public abstract void print(Terminal terminal, Receipt r);
	
	/**
	 * Reformats r with the terminal's formatter and prints the outcome if it has receipts,
	 * returning it either way so callers can keep it. A null r gives null and prints nothing. When
	 * the receipt has no items or the terminal has no formatter, PrintDataFilter hands back r
	 * itself, so the unchanged receipt is what gets checked and printed.
	 */
	protected Receipt filterAndPrint(Terminal terminal, Receipt r) {
		Receipt result;
		if (r != null) {
			result = PrintDataFilter.filter(terminal, r);
			if (!result.getReceipts().isEmpty()) {
				print(terminal, result);
			}
		} else {
			result = r;
		}
		return result;
	}

	/**
	 * getCanonicalName() is null for anonymous and local classes, so those fall back to the binary
	 * name, such as one ending in $1.
	 */
	public String toString() {
		final String cn = getClass().getCanonicalName();
		if (cn == null) {
			return getClass().getName(); // Fallback for anonymous event
			// handler instances
		} else {
			return cn;
		}
	}
	
}
