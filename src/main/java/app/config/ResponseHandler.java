/*
 * Turns the terminal's asynchronous listener callbacks into a blocking request/response call. A
 * caller first calls startRequest with the expected EcrCommand, which clears every stored result.
 * It then sends the command and calls waitForCompletion, which waits on this object's monitor
 * until a callback sets completed and notifies. Each callback stores its payload while a request
 * is open and ends the request when its mapped command is the expected one; several callbacks, and
 * onSessionException, also end any open request when they carry an exception. All state is read
 * and written under the instance monitor.
 */
package app.config;

import app.model.EcrCommand;
import app.model.UpdateStatus;

import com.six.timapi.TimException;

import java.util.List;

/**
 * Terminal listener that collects the response of one expected request and
 * lets a caller block until that request has completed.
 */
public class ResponseHandler implements TerminalListener {
	/**
	 * Null means no request has been started, and every callback then returns without changing
	 * state.
	 */
	private EcrCommand expectedAction = null;
	/**
	 * Set once by whichever callback ends the request; later callbacks are ignored until
	 * startRequest clears it, so only the first ending event counts.
	 */
	private boolean completed = false;
	/**
	 * Null after completion means the ending callback reported no exception.
	 */
	private TimException error = null;
	/**
	 * Each payload field is filled by one callback and nulled by startRequest; payloads are stored
	 * even when another command is expected, so a field may hold data from an event that did not
	 * end the request.
	 */
	private ActivationInfo activation = null;
	private PrintResult balance = null;
	private Receipt commitResult = null;
	private CounterSet counterResponse = null;
	private PrintResult2 deactivateResult = null;
	private Receipt dccRates = null;
	private SystemReport hardwareInfo = null;
	private ReceiptContainer reconciliation = null;
	private ReceiptWrapper receiptRequest = null;
	private Receipt reconfigData = null;
	private Receipt rollbackData = null;
	private UpdateStatus softwareUpdate = null;
	private SystemInformation systemInfo = null;
	private TransactionRequest2 transactionResult = null;
	private SignatureImage signature = null;
	private DialogData dialogResult = null;
	private List cardCommandResponses = null;
	private PrintReceipt balanceInquiry = null;
	private CardData initTransactionResult = null;
	private CardData loyaltyData = null;
	private ReceiptRequest checkoutResult = null;
	private List loyaltyBasket = null;
	private AdditionalData vasResult = null;
	private String alias = null;

	/**
	 * Shared path for callbacks without payload: with no request, or one already completed, it
	 * does nothing, and with a non-matching action the request stays open and the exception is
	 * dropped.
	 */
	private synchronized void completeRequest(TransactionResult result, EcrCommand action) {
      if(this.expectedAction == null) {
         return;
      }

      if(this.completed) {
         return;
      }

		if(this.expectedAction == action) {
			this.error = result.getException();
			this.completed = true;
			// notify wakes a single waiting thread, so only one thread should wait per request.
			this.notify();
		}
	}
	
	/**
	 * Stores the activation for any open request but ends only ACTIVATE; e.g. with BALANCE
	 * expected the data is kept, this call's exception is discarded and the waiter keeps blocking.
	 */
	@Override
	public void onAmountChange(TransactionResult result, ActivationInfo activation) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.activation = activation;
				if(this.expectedAction == EcrCommand.ACTIVATE) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	@Override
	public void onAuthorization(TransactionResult result, SystemInformation systemInfo) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.systemInfo = systemInfo;
				if(this.expectedAction == EcrCommand.SYSTEM_INFORMATION) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	/**
	 * An exception here ends whatever request is open; e.g. with LOYALTY_DATA expected, a failed
	 * brand list sets error and wakes the waiter, while a successful one only stores responses.
	 */
	@Override
	public void onBrandList(TransactionResult result, List responses) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.cardCommandResponses = responses;
				if(this.expectedAction == EcrCommand.SEND_CARD_COMMAND) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	/**
	 * Keeps the transaction data and ends the wait only for TRANSACTION.
	 */
	@Override
	public void onBrandSelection(TransactionResult result, TransactionRequest2 transaction) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.transactionResult = transaction;
				if(this.expectedAction == EcrCommand.TRANSACTION) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	/**
	 * Payload-free callbacks go through completeRequest with a fixed command; this one can only
	 * finish a CHANGE_SETTINGS request.
	 */
	@Override
	public void onCancel(TransactionResult result) {
		this.completeRequest(result, EcrCommand.CHANGE_SETTINGS);
	}

	@Override
	public void onCardEvent(TransactionResult result, CardData cardData) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.initTransactionResult = cardData;
				if(this.expectedAction == EcrCommand.INIT_TRANSACTION) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	/**
	 * Same error rule as onBrandList: failure ends any request, success stores loyalty data and
	 * ends only LOYALTY_DATA.
	 */
	@Override
	public void onCardRead(TransactionResult result, CardData cardData) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.loyaltyData = cardData;
				if(this.expectedAction == EcrCommand.LOYALTY_DATA) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	@Override
	public void onClose(TransactionResult result) {
		this.completeRequest(result, EcrCommand.ACTIVATE_SERVICE_MENU);
	}

	@Override
	public void onConnect(TransactionResult result) {
		this.completeRequest(result, EcrCommand.LOGOUT);
	}

	@Override
	public void onDataRequest(TransactionResult result, CounterSet counters) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.counterResponse = counters;
				if(this.expectedAction == EcrCommand.COUNTER_REQUEST) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	/**
	 * Inquiry data is stored only on success; success ends only BALANCE_INQUIRY, failure ends any
	 * request.
	 */
	@Override
	public void onDataResponse(TransactionResult result, PrintReceipt inquiry) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.balanceInquiry = inquiry;
				if(this.expectedAction == EcrCommand.BALANCE_INQUIRY) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	@Override
	public void onDisconnect(TransactionResult result) {
		this.completeRequest(result, EcrCommand.APPLICATION_INFORMATION);
	}

	@Override
	public void onEnd(TransactionResult result) {
		this.completeRequest(result, EcrCommand.CLOSE_DIALOG_MODE);
	}

	/**
	 * Stores the report and completes only a HARDWARE_INFORMATION request; its exception is
	 * recorded only then.
	 */
	@Override
	public void onError(TransactionResult result, SystemReport report) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.hardwareInfo = report;
				if(this.expectedAction == EcrCommand.HARDWARE_INFORMATION) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	/**
	 * Success stores the data and ends only PROVIDE_VAS_RESULT; failure ends any request.
	 */
	@Override
	public void onEvent(TransactionResult result, AdditionalData data) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.vasResult = data;
				if(this.expectedAction == EcrCommand.PROVIDE_VAS_RESULT) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	@Override
	public void onFinish(TransactionResult result) {
		this.completeRequest(result, EcrCommand.START_CHECKOUT);
	}

	/**
	 * Feeds getBalance; the value lasts until the next startRequest.
	 */
	@Override
	public void onHeaderUpdate(TransactionResult result, PrintResult balance) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.balance = balance;
				if(this.expectedAction == EcrCommand.BALANCE) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	@Override
	public void onInit(TransactionResult result) {
		this.completeRequest(result, EcrCommand.CONNECT);
	}

	/**
	 * The basket is kept only on success and ends PROVIDE_LOYALTY_BASKET; an error ends any
	 * request.
	 */
	@Override
	public void onItemsList(TransactionResult result, List basket) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.loyaltyBasket = basket;
				if(this.expectedAction == EcrCommand.PROVIDE_LOYALTY_BASKET) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	@Override
	public void onMessageNotice(TransactionResult result, Receipt receipt) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.reconfigData = receipt;
				if(this.expectedAction == EcrCommand.RECONFIG) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	@Override
	public void onNoticeReceived(TransactionResult result, Receipt receipt) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.rollbackData = receipt;
				if(this.expectedAction == EcrCommand.ROLLBACK) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	@Override
	public void onNoticeSent(TransactionResult result, Receipt receipt) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.dccRates = receipt;
				if(this.expectedAction == EcrCommand.DCC_RATES) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	@Override
	public void onNotification(TransactionResult result, Receipt receipt) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.commitResult = receipt;
				if(this.expectedAction == EcrCommand.COMMIT) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	@Override
	public void onOpen(TransactionResult result) {
		this.completeRequest(result, EcrCommand.LOGIN);
	}

	/**
	 * FINISH_CHECKOUT completes on success; an error completes any command.
	 */
	@Override
	public void onOutcome(TransactionResult result, ReceiptRequest checkout) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.checkoutResult = checkout;
				if(this.expectedAction == EcrCommand.FINISH_CHECKOUT) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	@Override
	public void onPause(TransactionResult result) {
		this.completeRequest(result, EcrCommand.OPEN_DIALOG_MODE);
	}

	@Override
	public void onPayment(TransactionResult result, PrintResult2 deactivation) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.deactivateResult = deactivation;
				if(this.expectedAction == EcrCommand.DEACTIVATE) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	/**
	 * The signature is stored only when no exception came; on success only SHOW_SIGNATURE_CAPTURE
	 * is ended.
	 */
	@Override
	public void onPrintRequest(TransactionResult result, SignatureImage signature) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.signature = signature;
				if(this.expectedAction == EcrCommand.SHOW_SIGNATURE_CAPTURE) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	@Override
	public void onReady(TransactionResult result) {
		this.completeRequest(result, EcrCommand.CLOSE_READER);
	}

	@Override
	public void onRefresh(TransactionResult result) {
		this.completeRequest(result, EcrCommand.CLOSE_MAINTENANCE_WINDOW);
	}

	@Override
	public void onReset(TransactionResult result) {
		this.completeRequest(result, EcrCommand.PRINT_ON_TERMINAL);
	}

	@Override
	public void onResume(TransactionResult result) {
		this.completeRequest(result, EcrCommand.OPEN_MAINTENANCE_WINDOW);
	}

	@Override
	public void onRetry(TransactionResult result) {
		this.completeRequest(result, EcrCommand.REBOOT);
	}

	/**
	 * Does nothing, so a session closing while a request is open does not wake the waiter.
	 */
	@Override
	public void onSessionClosed(Terminal terminal) {
	}

	/**
	 * Ends any open request whatever command is expected, recording the session exception as the
	 * request error.
	 */
	@Override
	public void onSessionException(Terminal terminal, TimException exception) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.error = exception;
				this.completed = true;
				this.notify();
			}
		}
	}

	/**
	 * No state changes, so this event never ends a request.
	 */
	@Override
	public void onSessionOutcome(Terminal terminal, ReceiptRequest checkout) {
	}

	@Override
	public void onSettings(TransactionResult result, UpdateStatus update) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.softwareUpdate = update;
				if(this.expectedAction == EcrCommand.SOFTWARE_UPDATE) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	@Override
	public void onStart(TransactionResult result) {
		this.completeRequest(result, EcrCommand.EJECT_CARD);
	}

	/**
	 * Failure ends any request; successful dialog data ends only SHOW_DIALOG.
	 */
	@Override
	public void onStatusUpdate(TransactionResult result, DialogData dialog) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.dialogResult = dialog;
				if(this.expectedAction == EcrCommand.SHOW_DIALOG) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	/**
	 * Null unless onHeaderUpdate ran since the last startRequest.
	 */
	public synchronized PrintResult getBalance() {
		return this.balance;
	}

	/**
	 * Every path that sets error also sets completed, so before completion this is null; after
	 * waitForCompletion returns, null means success.
	 */
	public synchronized TimException getError() {
		return this.error;
	}

	/**
	 * Clears all collected responses and starts waiting for the given request.
	 */
	public synchronized void startRequest(EcrCommand action) {
		// Clearing happens in the same monitor hold as setting the new command, so no callback
		// sees old results paired with a new expected action.
		this.activation = null;
		this.balance = null;
		this.commitResult = null;
		this.counterResponse = null;
		this.dccRates = null;
		this.deactivateResult = null;
		this.error = null;
		this.hardwareInfo = null;
		this.reconciliation = null;
		this.receiptRequest = null;
		this.reconfigData = null;
		this.rollbackData = null;
		this.softwareUpdate = null;
		this.systemInfo = null;
		this.transactionResult = null;
		this.signature = null;
		this.dialogResult = null;
		this.cardCommandResponses = null;
		this.balanceInquiry = null;
		this.initTransactionResult = null;
		this.loyaltyData = null;
		this.checkoutResult = null;
		this.loyaltyBasket = null;
		this.vasResult = null;
		this.alias = null;
		// Must run before the command is sent: a response arriving earlier meets the old state and
		// is dropped, leaving waitForCompletion blocked.
		this.expectedAction = action;
		this.completed = false;
	}

	/**
	 * Blocks until the expected request has completed; interrupts are ignored.
	 */
	public synchronized void waitForCompletion() {
		// Loops because wait can return without a notify; if the request already completed, the
		// loop is skipped and the call returns at once.
		while(!this.completed) {
			try {
				// wait releases the monitor so callbacks, all synchronized on this object, can
				// run; a caught interrupt is not re-asserted and waiting continues.
				this.wait();
			} catch(InterruptedException e) {
			}
		}
	}

	/**
	 * The alias is stored only on success; failure ends any request, success ends only
	 * REQUEST_ALIAS.
	 */
	@Override
	public void onText(TransactionResult result, String alias) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else if(result.getException() == null) {
				this.alias = alias;
				if(this.expectedAction == EcrCommand.REQUEST_ALIAS) {
					this.completed = true;
					this.notify();
				}

			} else {
				this.error = result.getException();
				this.completed = true;
				this.notify();
			}
		}
	}

	/**
	 * Finishes only an OPEN_READER request.
	 */
	@Override
	public void onTimeout(TransactionResult result) {
		this.completeRequest(result, EcrCommand.OPEN_READER);
	}

	/**
	 * Keeps the receipts and ends the wait only for RECEIPT_REQUEST.
	 */
	@Override
	public void onTransactionResult(TransactionResult result, ReceiptWrapper receipts) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.receiptRequest = receipts;
				if(this.expectedAction == EcrCommand.RECEIPT_REQUEST) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}

	/**
	 * Keeps the reconciliation receipts for any open request; only RECONCILIATION is ended here.
	 */
	@Override
	public void onUpdate(TransactionResult result, ReceiptContainer receipts) {
		synchronized(this) {
			if(this.expectedAction == null) {

			} else if(this.completed) {

			} else {
				this.reconciliation = receipts;
				if(this.expectedAction == EcrCommand.RECONCILIATION) {
					this.error = result.getException();
					this.completed = true;
					this.notify();
				}

			}
		}
	}
}
