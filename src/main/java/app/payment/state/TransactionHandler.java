/*
 * Drives a remote payment service for an online terminal. Each state-machine action either builds
 * a request and sends it through the terminal client, or parses the stored raw response into the
 * transaction and card fields. Every send gets a fresh customer header, a request id taken from
 * the next sequence number and a retry indicator of 0. Callers stage request objects, a reference
 * and the raw response through the setters before triggering the matching action. Process-response
 * actions leave transaction and paymentMeans for the later check, cancel, capture and notify
 * actions. Failures fail the terminal's running request with an error code, and parse failures are
 * also logged and rethrown; one commit timeout task at a time is armed on a shared timer.
 */
package app.payment.state;

import com.six.timapi.TimException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.payment.messages.AcquireTransactionRequest;
import app.payment.messages.AcquireTransactionResponse;
import app.payment.messages.AuthorizeDirectRequest;
import app.payment.messages.AuthorizeDirectResponse;
import app.payment.messages.AuthorizeReferencedRequest;
import app.payment.messages.AuthorizeReferencedResponse;
import app.payment.messages.BatchCloseRequest;
import app.payment.messages.BatchCloseResponse;
import app.payment.messages.CancelRequest;
import app.payment.messages.CancelResponse;
import app.payment.messages.CaptureRequest;
import app.payment.messages.CaptureResponse;
import app.payment.messages.ErrorResponse;
import app.payment.messages.InquireRequest;
import app.payment.messages.InquireResponse;
import app.payment.messages.RefundDirectRequest;
import app.payment.messages.RefundDirectResponse;
import app.payment.messages.RefundRequest;
import app.payment.messages.RefundResponse;
import app.payment.messages.Transaction;
import app.payment.values.CaptureStatus;
import app.payment.values.ErrorName;
import app.payment.values.TransactionStatus;
import app.config.CounterSet;
import app.config.PrintResult;
import app.config.Receipt;
import app.config.Terminal;
import app.config.Timestamp;
import app.config.TransactionRequest2;
import app.dto.CardDto;
import app.dto.TransactionRefDto;
import app.model.CardServiceType;
import app.model.EcrCommand;
import app.model.ErrorCode;
import app.model.ReceiptRecipient;
import app.model.ReportType;
import app.state.DefaultState;
import app.terminal.SixTerminalClient;
import app.terminal.TerminalEventDispatcher;
import app.xml.TerminalInfo;

import api.ServiceEndpoint;

import json.Response;

/**
 * Carries out the state machine actions for transactions on an online terminal, as
 * PaymentStateMachine declares them; each method logs the action it carries out. Request data is
 * set through the setters before the action that sends it. Responses fill transaction and
 * paymentMeans, and actionClearData resets everything except the armed timeout.
 */
public class TransactionHandler extends PaymentStateMachine {

	/**
	 * Passed as the source class to every entering and exiting log call in this class.
	 */
	public static final String CLASS_NAME;

	/**
	 * Must be set before actionAuthorizeDirect runs, since that action dereferences it directly;
	 * actionClearData nulls it.
	 */
	private AuthorizeDirectRequest authorizeDirectRequest = null;

	/**
	 * Must be set before actionAuthorizeReferenced runs, since that action dereferences it
	 * directly.
	 */
	private AuthorizeReferencedRequest authorizeReferencedRequest = null;

	/**
	 * Must be set before actionRefundDirect runs; it is sent as given, apart from the header that
	 * the action overwrites.
	 */
	private RefundDirectRequest refundDirectRequest = null;

	/**
	 * Must be set before actionRefund runs; it is sent as given, apart from the header that the
	 * action overwrites.
	 */
	private RefundRequest refundRequest = null;

	/**
	 * Optional. When null, actionCapture sends an empty capture request. When set, its amount also
	 * overrides the looked-up transaction amount in actionProcessResponseTransactionLookup.
	 */
	private CaptureRequest captureRequest = null;

	/**
	 * Raw reference string read by actionTransactionLookup, which rejects null. It is nulled when
	 * a capture response reports any status other than CAPTURED.
	 */
	private String transactionReference = null;

	/**
	 * Replaced by each authorize, refund and lookup response action, then read by the check,
	 * cancel, capture and notify actions; those actions dereference it, so one of the response
	 * actions must have run first.
	 */
	private Transaction transaction = null;

	/**
	 * Card data taken from the same responses as transaction; it feeds the authorization and the
	 * cardholder receipt built in actionNotifyTransactionCompleted.
	 */
	private CardDto paymentMeans = null;

	/**
	 * Raw response parsed by whichever process-response action runs next; each action parses the
	 * same object into its own message type.
	 */
	private Response response = null;

	/**
	 * The only armed commit timeout, or null. cancelTimeout and TimeoutTask both clear it, while
	 * actionClearData leaves it, so an armed timeout stays scheduled across a data reset.
	 */
	private TimerTask timeoutTask = null;

	/**
	 * Never null once constructed; every send, sequence number, event and failure goes through
	 * this client.
	 */
	private final SixTerminalClient onlineTerminal;

	static {
		CLASS_NAME = "C5.e";
	}

	/**
	 * The null check must come first, because the logger name is built from this client's context.
	 */
	public TransactionHandler(SixTerminalClient onlineTerminal) {
		if (onlineTerminal == null) {
			throw new IllegalArgumentException();
		}
		this.onlineTerminal = onlineTerminal;
		// The substring drops the first PACKAGE_NAME.length() characters of this package name. The
		// logger name is therefore the terminal's logger name followed by the rest of the package
		// name.
		logger = Logger.getLogger(onlineTerminal.getContext().getLoggerName()
				+ getClass().getPackage().getName().substring(Terminal.PACKAGE_NAME.length()));
		logger.entering(CLASS_NAME, "<constructor>");
		logger.exiting(CLASS_NAME, "<constructor>");
	}

	@Override
	public boolean isReady() {
		// Readiness follows the auto-commit flag in the terminal configuration, read again on
		// every call.
		return onlineTerminal.getContext().getConfig().isAutoCommit();
	}

	@Override
	public Terminal getState() {
		// Returns the client's context object rather than a separate state value.
		return onlineTerminal.getContext();
	}

	/**
	 * Copies the field into a local so the check and the cancel act on the same task. A second
	 * call finds null and does nothing, so calling it repeatedly is harmless.
	 */
	public void cancelTimeout() {
		TimerTask task = timeoutTask;
		if (task != null) {
			task.cancel();
			timeoutTask = null;
		}
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

	/**
	 * The setters only store the reference. The send actions later overwrite the header on that
	 * same object, so a request passed here is modified when it is sent.
	 */
	public void setDirectAuthorization(AuthorizeDirectRequest authorizeDirectRequest) {
		this.authorizeDirectRequest = authorizeDirectRequest;
	}

	public void setReferencedAuthorization(AuthorizeReferencedRequest authorizeReferencedRequest) {
		this.authorizeReferencedRequest = authorizeReferencedRequest;
	}

	public void setCapture(CaptureRequest captureRequest) {
		this.captureRequest = captureRequest;
	}

	public void setRefund(RefundRequest refundRequest) {
		this.refundRequest = refundRequest;
	}

	public void setDirectRefund(RefundDirectRequest refundDirectRequest) {
		this.refundDirectRequest = refundDirectRequest;
	}

	@Override
	public void actionArmTimeoutCommit() {
		logger.entering(CLASS_NAME, "actionArmTimeoutCommit");
		// Cancelling first means re-arming replaces the previous task instead of leaving a second
		// one scheduled to fire as well.
		cancelTimeout();
		TimeoutTask task = new TimeoutTask();
		timeoutTask = task;
		// the commit timeout setting is given in seconds
		TerminalEventDispatcher.TIMER.schedule(task, onlineTerminal.getContext().getConfig().getCommitTimeout() * 1000);
		logger.exiting(CLASS_NAME, "actionArmTimeoutCommit");
	}

	@Override
	public void actionAuthorizeDirect() throws TimException {
		logger.entering(CLASS_NAME, "actionAuthorizeDirect");
		// A fresh header is attached on every send. The request id is the next sequence number
		// formatted as a decimal string, so 42 becomes "42", and resending the same object
		// consumes a new number.
		AuthorizeDirectRequest request = authorizeDirectRequest;
		// The header has to be set before the next two lines, because they write into the object
		// returned by getRequestHeader.
		request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
		request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
		request.getRequestHeader().setRetryIndicator(0L);
		onlineTerminal.sendRequest(ServiceEndpoint.AUTHORIZE_DIRECT, request);
		logger.exiting(CLASS_NAME, "actionAuthorizeDirect");
	}

	@Override
	public void actionAuthorizeReferenced() throws TimException {
		logger.entering(CLASS_NAME, "actionAuthorizeReferenced");
		AuthorizeReferencedRequest request = authorizeReferencedRequest;
		request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
		request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
		request.getRequestHeader().setRetryIndicator(0L);
		onlineTerminal.sendRequest(ServiceEndpoint.AUTHORIZE_REFERENCED, request);
		logger.exiting(CLASS_NAME, "actionAuthorizeReferenced");
	}

	@Override
	public void actionBatchClose() throws TimException {
		logger.entering(CLASS_NAME, "actionBatchClose");
		BatchCloseRequest request = new BatchCloseRequest();
		// The configured terminal id string is parsed as a long. A non-numeric value throws
		// NumberFormatException before a sequence number is consumed or anything is sent.
		request.setTerminalId(Long.parseLong(onlineTerminal.getContext().getConfig().getSaferpayTerminalId()));
		request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
		request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
		request.getRequestHeader().setRetryIndicator(0L);
		onlineTerminal.sendRequest(ServiceEndpoint.BATCH_CLOSE, request);
		logger.exiting(CLASS_NAME, "actionBatchClose");
	}

	@Override
	public void actionCancel() throws TimException {
		logger.entering(CLASS_NAME, "actionCancel");
		// Needs a transaction from an earlier response action. A missing id is rejected here,
		// before a sequence number is used.
		if (transaction.getId() == null) {
			throw new IllegalArgumentException("no referenced transaction found");
		}
		CancelRequest request = new CancelRequest();
		TransactionRefDto reference = new TransactionRefDto();
		reference.setTransactionId(transaction.getId());
		request.setTransactionReference(reference);
		request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
		request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
		request.getRequestHeader().setRetryIndicator(0L);
		onlineTerminal.sendRequest(ServiceEndpoint.CANCEL, request);
		logger.exiting(CLASS_NAME, "actionCancel");
	}

	@Override
	public void actionCancelTimeout() {
		logger.entering(CLASS_NAME, "actionCancelTimeout");
		cancelTimeout();
		logger.exiting(CLASS_NAME, "actionCancelTimeout");
	}

	@Override
	public void actionCapture() throws TimException {
		logger.entering(CLASS_NAME, "actionCapture");
		CaptureRequest request = captureRequest;
		// Without a staged capture request, an empty one is sent carrying only the reference and
		// header built below.
		if (request == null) {
			request = new CaptureRequest();
		}
		TransactionRefDto reference = new TransactionRefDto();
		// The reference always comes from the current transaction id and overrides any reference
		// already in a staged request.
		reference.setTransactionId(transaction.getId());
		request.setTransactionReference(reference);
		request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
		request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
		request.getRequestHeader().setRetryIndicator(0L);
		onlineTerminal.sendRequest(ServiceEndpoint.CAPTURE, request);
		logger.exiting(CLASS_NAME, "actionCapture");
	}

	@Override
	public void actionCheckTransactionCancelable() {
		logger.entering(CLASS_NAME, "actionCheckTransactionCancelable");
		try {
			// Only AUTHORIZED leaves the running request untouched. CAPTURED or CANCELED fail it
			// with TRX_ROLLBACK_IMPOSSIBLE, and any other status fails it with DECLINED_GENERIC.
			switch (TransactionStatus.fromValue(transaction.getStatus())) {
			case AUTHORIZED:
				break;
			case CAPTURED:
			case CANCELED:
				onlineTerminal.failRunningRequest(new TimException(ErrorCode.TRX_ROLLBACK_IMPOSSIBLE));
				break;
			default:
				onlineTerminal.failRunningRequest(new TimException(ErrorCode.DECLINED_GENERIC));
				break;
			}
		} catch (Exception e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionCheckTransactionCancelable: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionCheckTransactionCancelable");
	}

	@Override
	public void actionCheckTransactionCapturable() {
		logger.entering(CLASS_NAME, "actionCheckTransactionCapturable");
		try {
			// Same mapping as the cancelable check, except that an already captured or cancelled
			// transaction is reported as a double transaction.
			switch (TransactionStatus.fromValue(transaction.getStatus())) {
			case AUTHORIZED:
				break;
			case CAPTURED:
			case CANCELED:
				onlineTerminal.failRunningRequest(new TimException(ErrorCode.DECLINED_DOUBLE_TRANSACTION));
				break;
			default:
				onlineTerminal.failRunningRequest(new TimException(ErrorCode.DECLINED_GENERIC));
				break;
			}
		} catch (Exception e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionCheckTransactionCapturable: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionCheckTransactionCapturable");
	}

	@Override
	public void actionClearData() {
		// Resets all per-transaction data to its initial null values. The timeout task and
		// terminal client are kept.
		authorizeDirectRequest = null;
		authorizeReferencedRequest = null;
		refundDirectRequest = null;
		refundRequest = null;
		captureRequest = null;
		transactionReference = null;
		transaction = null;
		paymentMeans = null;
		response = null;
	}

	@Override
	public void actionErrorRequestFailed() {
		logger.entering(CLASS_NAME, "actionErrorRequestFailed");
		// A failed request and an expired commit timeout both surface as a communication failure.
		onlineTerminal.failRunningRequest(new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE));
		logger.exiting(CLASS_NAME, "actionErrorRequestFailed");
	}

	@Override
	public void actionErrorRequestInProgress() throws TimException {
		logger.entering(CLASS_NAME, "actionErrorRequestInProgress");
		// Throws to the caller instead of failing the running request, so the request already in
		// progress is left alone and only the new caller gets REQUEST_PENDING. The exiting log
		// call is never reached.
		throw new TimException(ErrorCode.REQUEST_PENDING);
	}

	@Override
	public void actionErrorTimeout() {
		logger.entering(CLASS_NAME, "actionErrorTimeout");
		onlineTerminal.failRunningRequest(new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE));
		logger.exiting(CLASS_NAME, "actionErrorTimeout");
	}

	@Override
	public void actionNotifyTransactionCompleted() {
		logger.entering(CLASS_NAME, "actionNotifyTransactionCompleted");
		CardServiceType receiptKind;
		// Picks the receipt kind from the terminal's current transaction type. Purchase-like types
		// print as PURCHASE, CREDIT as CREDIT and CANCEL_RESERVATION as REVERSAL. Any other type
		// passes a null kind to buildReceiptData.
		switch (onlineTerminal.getCurrentTransaction()) {
		case FINALIZE_PURCHASE:
		case PRE_AUTHORIZATION:
		case PURCHASE:
		case PURCHASE_RESERVATION:
		case RESERVATION:
			receiptKind = CardServiceType.PURCHASE;
			break;
		case CREDIT:
			receiptKind = CardServiceType.CREDIT;
			break;
		case CANCEL_RESERVATION:
			receiptKind = CardServiceType.REVERSAL;
			break;
		default:
			receiptKind = null;
			break;
		}
		// Builds the result from the stored transaction and card data: the amount, a request
		// reference from the transaction date and id, the authorization from the card data, and a
		// cardholder receipt formatted with the terminal context. Each of these reads the stored
		// transaction.
		TransactionRequest2 result = new TransactionRequest2(onlineTerminal.getCurrentTransaction(),
				PaymentMapper.toAmount(transaction.getAmount()), null, null, null, null,
				PaymentMapper.buildTransactionRequest(transaction.getDate(), transaction.getId()), null,
				PaymentMapper.toAuthorization(paymentMeans),
				new Receipt(onlineTerminal.getCardholderReceipt().format(onlineTerminal.getContext(),
						PaymentMapper.buildReceiptData(receiptKind, ReceiptRecipient.CARDHOLDER,
								onlineTerminal.getTerminalId(), transaction.getAmount(), null, transaction.getId(),
								transaction.getDate(), paymentMeans)),
						new ArrayList<>()),
				null, null, null, null);
		// Fired with a null first argument, as the other event calls in this class are.
		onlineTerminal.fireTransaction(null, result);
		logger.exiting(CLASS_NAME, "actionNotifyTransactionCompleted");
	}

	@Override
	public void actionProcessResponseAuthorizeDirect() {
		logger.entering(CLASS_NAME, "actionProcessResponseAuthorizeDirect");
		try {
			// Parsing happens inside the try, so a malformed or missing response becomes
			// API_INVALID_ANSWER on the running request and is then rethrown. transaction is
			// assigned before paymentMeans is read, so a failure on the second getter leaves the
			// new transaction in place.
			AuthorizeDirectResponse authorizeResponse = new AuthorizeDirectResponse(response);
			transaction = authorizeResponse.getTransaction();
			paymentMeans = authorizeResponse.getPaymentMeans();
		} catch (Throwable e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionProcessResponseAuthorizeDirect: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionProcessResponseAuthorizeDirect");
	}

	@Override
	public void actionProcessResponseAuthorizeReferenced() {
		logger.entering(CLASS_NAME, "actionProcessResponseAuthorizeReferenced");
		try {
			// Same parse-and-store pattern as the direct authorization, with the referenced
			// response type.
			AuthorizeReferencedResponse authorizeResponse = new AuthorizeReferencedResponse(response);
			transaction = authorizeResponse.getTransaction();
			paymentMeans = authorizeResponse.getPaymentMeans();
		} catch (Throwable e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionProcessResponseAuthorizeReferenced: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionProcessResponseAuthorizeReferenced");
	}

	@Override
	public void actionProcessResponseBatchClose() {
		logger.entering(CLASS_NAME, "actionProcessResponseBatchClose");
		PrintResult balanceResult;
		try {
			// parsing checks that the response is valid
			new BatchCloseResponse(response);
			// The balance receipt is built from the terminal id and the current time, paired with
			// a BALANCE counter set holding 0 and an empty list.
			balanceResult = new PrintResult(
					new Receipt(onlineTerminal.getBalanceReceipt().format(onlineTerminal.getContext(),
							PaymentMapper.buildMerchantReceipt(onlineTerminal.getTerminalId(), new Timestamp())),
							new ArrayList<>()),
					new CounterSet(ReportType.BALANCE, 0, new ArrayList<>()), null);
		} catch (Throwable e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionProcessResponseBatchClose: exception", e);
			throw e;
		}
		// Fired after the try, so an exception from a balance listener is not reported as an
		// invalid answer.
		onlineTerminal.fireBalance(null, balanceResult);
		logger.exiting(CLASS_NAME, "actionProcessResponseBatchClose");
	}

	@Override
	public void actionProcessResponseCancel() {
		logger.entering(CLASS_NAME, "actionProcessResponseCancel");
		try {
			CancelResponse cancelResponse = new CancelResponse(response);
			// For a ROLLBACK command the cancel completes by firing the rollback event. Otherwise
			// the cancel date is stored on the transaction, where actionNotifyTransactionCompleted
			// later reads it.
			if (onlineTerminal.getRunningRequest() == EcrCommand.ROLLBACK) {
				onlineTerminal.fireRollback(null, null);
			} else {
				transaction.setDate(cancelResponse.getDate());
			}
		} catch (Throwable e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionProcessResponseCancel: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionProcessResponseCancel");
	}

	@Override
	public void actionProcessResponseCapture() throws TimException {
		logger.entering(CLASS_NAME, "actionProcessResponseCapture");
		try {
			CaptureResponse captureResponse = new CaptureResponse(response);
			// Only CAPTURED passes. Any other status clears the reference and throws
			// DECLINED_GENERIC. A status that maps to null makes the switch throw
			// NullPointerException, which the second catch reports as an invalid answer.
			switch (CaptureStatus.fromValue(captureResponse.getStatus())) {
			case CAPTURED:
				break;
			default:
				transactionReference = null;
				throw new TimException(ErrorCode.DECLINED_GENERIC);
			}
		} catch (TimException e) {
			onlineTerminal.failRunningRequest(e);
			throw e;
		} catch (Throwable e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionProcessResponseCapture: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionProcessResponseCapture");
	}

	@Override
	public void actionProcessResponseError() {
		logger.entering(CLASS_NAME, "actionProcessResponseError");
		ErrorResponse errorResponse = new ErrorResponse(response);
		// Stays API_INVALID_ANSWER when the error name is unknown, so fromValue gives null, or
		// when it has no case below. For example, TRANSACTION_ALREADY_CAPTURED becomes
		// DECLINED_DOUBLE_TRANSACTION.
		ErrorCode resultCode = ErrorCode.API_INVALID_ANSWER;
		ErrorName errorName = ErrorName.fromValue(errorResponse.getErrorName());
		if (errorName != null) {
			switch (errorName) {
			case ACTION_NOT_SUPPORTED:
				resultCode = ErrorCode.API_FUNCTION_DISALLOWED;
				break;
			case ALIAS_INVALID:
				resultCode = ErrorCode.SERVER_INVALID_REQUEST;
				break;
			case AMOUNT_INVALID:
				resultCode = ErrorCode.SERVER_INVALID_REQUEST;
				break;
			case AUTHENTICATION_FAILED:
				resultCode = ErrorCode.DECLINED_GENERIC;
				break;
			case BLOCKED_BY_RISK_MANAGEMENT:
				resultCode = ErrorCode.DECLINED_CVM_FAILED;
				break;
			case CARD_CHECK_FAILED:
				resultCode = ErrorCode.CARD_ERROR_CCR;
				break;
			case CARD_CVC_INVALID:
				resultCode = ErrorCode.CARD_ERROR_CCR;
				break;
			case CARD_CVC_REQUIRED:
				resultCode = ErrorCode.CARD_INVALID_DATA;
				break;
			case CARD_EXPIRED:
				resultCode = ErrorCode.DECLINED_GENERIC;
				break;
			case COMMUNICATION_FAILED:
				resultCode = ErrorCode.TIM_COMMUNICATION_FAILURE;
				break;
			case COMMUNICATION_TIMEOUT:
				resultCode = ErrorCode.API_TIMEOUT_TERMINAL;
				break;
			case CONDITION_NOT_SATISFIED:
				resultCode = ErrorCode.DECLINED_GENERIC;
				break;
			case CURRENCY_INVALID:
				resultCode = ErrorCode.SERVER_INVALID_REQUEST;
				break;
			case GENERAL_DECLINED:
				resultCode = ErrorCode.DECLINED_GENERIC;
				break;
			case INTERNAL_ERROR:
				resultCode = ErrorCode.TALTEZA_GENERAL_ERROR;
				break;
			case NO_CONTRACT:
				resultCode = ErrorCode.TRX_NO_COMMON_APPLICATIONS;
				break;
			case NO_CREDITS_AVAILABLE:
				resultCode = ErrorCode.DECLINED_SALDO_TOO_LOW;
				break;
			case PAYMENTMEANS_INVALID:
				resultCode = ErrorCode.TRX_NO_COMMON_APPLICATIONS;
				break;
			case PERMISSION_DENIED:
				resultCode = ErrorCode.DECLINED_SECURITY_ISSUE;
				break;
			case TOKEN_EXPIRED:
				resultCode = ErrorCode.DECLINED_SECURITY_ISSUE;
				break;
			case TOKEN_INVALID:
				resultCode = ErrorCode.DECLINED_SECURITY_ISSUE;
				break;
			case TRANSACTION_ABORTED:
				resultCode = ErrorCode.CARDHOLDER_STOP;
				break;
			case TRANSACTION_ALREADY_CAPTURED:
				resultCode = ErrorCode.DECLINED_DOUBLE_TRANSACTION;
				break;
			case TRANSACTION_DECLINED:
				resultCode = ErrorCode.DECLINED_GENERIC;
				break;
			case TRANSACTION_IN_WRONG_STATE:
				resultCode = ErrorCode.TALTEZA_WRONG_STATE;
				break;
			case TRANSACTION_NOT_FOUND:
				resultCode = ErrorCode.SERVER_INVALID_REQUEST;
				break;
			case TRANSACTION_NOT_STARTED:
				resultCode = ErrorCode.SERVER_INVALID_REQUEST;
				break;
			case V3DS_AUTHENTICATION_FAILED:
				resultCode = ErrorCode.DECLINED_SECURITY_ISSUE;
				break;
			case VALIDATION_FAILED:
				resultCode = ErrorCode.DECLINED_GENERIC;
				break;
			default:
				break;
			}
		}
		// Collects extra error fields for the exception. Optional fields are added only when
		// non-null, while Behavior is always put, even as null, which HashMap accepts.
		Map map = new HashMap<>();
		if (errorResponse.getTransactionId() != null) {
			map.put("TransactionId", errorResponse.getTransactionId());
		}
		map.put("Behavior", errorResponse.getBehavior());
		if (errorResponse.getProcessorMessage() != null) {
			map.put("ProcessorMessage", errorResponse.getProcessorMessage());
		}
		if (errorResponse.getProcessorName() != null) {
			map.put("ProcessorName", errorResponse.getProcessorName());
		}
		if (errorResponse.getProcessorResult() != null) {
			map.put("ProcessorResult", errorResponse.getProcessorResult());
		}
		if (errorResponse.getErrorDetail() != null) {
			List list = errorResponse.getErrorDetail();
			int size = list.size();
			// details are numbered starting at 1
			for (int index = 0; index < size; index++) {
				// Two details, for example, are stored under ErrorDetail#1 and ErrorDetail#2.
				map.put(String.format("ErrorDetail#%d", index + 1), list.get(index));
			}
		}
		// The response's error message and the collected fields travel with the mapped code to the
		// running request.
		onlineTerminal.failRunningRequest(new TimException(resultCode, errorResponse.getErrorMessage(), null, null, map, null, null));
		logger.exiting(CLASS_NAME, "actionProcessResponseError");
	}

	@Override
	public void actionProcessResponseRefund() {
		logger.entering(CLASS_NAME, "actionProcessResponseRefund");
		try {
			RefundResponse refundResponse = new RefundResponse(response);
			transaction = refundResponse.getTransaction();
			paymentMeans = refundResponse.getPaymentMeans();
		} catch (Throwable e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionProcessResponseRefund: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionProcessResponseRefund");
	}

	@Override
	public void actionProcessResponseRefundDirect() {
		logger.entering(CLASS_NAME, "actionProcessResponseRefundDirect");
		try {
			RefundDirectResponse refundResponse = new RefundDirectResponse(response);
			transaction = refundResponse.getTransaction();
			paymentMeans = refundResponse.getPaymentMeans();
		} catch (Throwable e) {
			onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
			logger.log(Level.SEVERE, "actionProcessResponseRefundDirect: exception", e);
			throw e;
		}
		logger.exiting(CLASS_NAME, "actionProcessResponseRefundDirect");
	}

	@Override
	public void actionProcessResponseTransactionLookup() {
		logger.entering(CLASS_NAME, "actionProcessResponseTransactionLookup");
		try {
			// The same raw response is parsed as an inquire response first. A parse failure there
			// is swallowed and leads to the acquire attempt below.
			InquireResponse inquireResponse = new InquireResponse(response);
			transaction = inquireResponse.getTransaction();
			paymentMeans = inquireResponse.getPaymentMeans();
		} catch (Throwable inquireError) {
			// not an inquire response, so it has to be the response to an acquire request
			try {
				AcquireTransactionResponse acquireResponse = new AcquireTransactionResponse(response);
				transaction = acquireResponse.getTransaction();
				paymentMeans = acquireResponse.getPaymentMeans();
			} catch (Throwable e) {
				// Reached only when the response parses as neither type.
				onlineTerminal.failRunningRequest(new TimException(ErrorCode.API_INVALID_ANSWER));
				logger.log(Level.SEVERE, "actionProcessResponseTransactionLookup: exception", e);
				throw e;
			}
		}
		// When a capture is staged, its amount, if any, replaces the looked-up amount and the date
		// is replaced with a new TerminalInfo. A later notify therefore reports the capture
		// amount.
		CaptureRequest request = captureRequest;
		if (request != null) {
			if (request.getAmount() != null) {
				transaction.setAmount(captureRequest.getAmount());
			}
			transaction.setDate(new TerminalInfo());
		}
		logger.exiting(CLASS_NAME, "actionProcessResponseTransactionLookup");
	}

	@Override
	public void actionRefund() throws TimException {
		logger.entering(CLASS_NAME, "actionRefund");
		// Same send pattern as the authorizations; refundRequest must have been set.
		RefundRequest request = refundRequest;
		request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
		request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
		request.getRequestHeader().setRetryIndicator(0L);
		onlineTerminal.sendRequest(ServiceEndpoint.REFUND, request);
		logger.exiting(CLASS_NAME, "actionRefund");
	}

	@Override
	public void actionRefundDirect() throws TimException {
		logger.entering(CLASS_NAME, "actionRefundDirect");
		// Same send pattern; refundDirectRequest must have been set.
		RefundDirectRequest request = refundDirectRequest;
		request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
		request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
		request.getRequestHeader().setRetryIndicator(0L);
		onlineTerminal.sendRequest(ServiceEndpoint.REFUND_DIRECT, request);
		logger.exiting(CLASS_NAME, "actionRefundDirect");
	}

	@Override
	public void actionTransactionLookup() throws TimException {
		logger.entering(CLASS_NAME, "actionTransactionLookup");
		// Null is rejected before parsing, so no sequence number is consumed for a missing
		// reference.
		String reference = transactionReference;
		if (reference == null) {
			throw new IllegalArgumentException("no valid transaction reference given");
		}
		// Whether the parsed reference carries a transaction id decides between the two requests
		// below.
		TransactionRefDto parsedReference = RequestMapper.toTransactionRef(reference);
		// a reference with a transaction id is inquired, any other is acquired as a token
		if (parsedReference.getTransactionId() != null) {
			InquireRequest request = new InquireRequest();
			// Both branches parse the configured terminal id as a long, which throws
			// NumberFormatException on a non-numeric value before sending.
			request.setTerminalId(Long.parseLong(onlineTerminal.getContext().getConfig().getSaferpayTerminalId()));
			request.setTransactionReference(parsedReference);
			request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
			request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
			request.getRequestHeader().setRetryIndicator(0L);
			onlineTerminal.sendRequest(ServiceEndpoint.INQUIRE, request);
		} else {
			AcquireTransactionRequest request = new AcquireTransactionRequest();
			request.setTerminalId(Long.parseLong(onlineTerminal.getContext().getConfig().getSaferpayTerminalId()));
			// The token branch sends the raw reference string, not the parsed reference.
			request.setToken(transactionReference);
			request.setRequestHeader(RequestMapper.toCustomerRequest(onlineTerminal.getContext()));
			request.getRequestHeader().setRequestId(String.format("%d", Integer.valueOf(onlineTerminal.consumeNextSequenceNumber())));
			request.getRequestHeader().setRetryIndicator(0L);
			onlineTerminal.sendRequest(ServiceEndpoint.ACQUIRE_TRANSACTION, request);
		}
		logger.exiting(CLASS_NAME, "actionTransactionLookup");
	}

	/**
	 * Scheduled by actionArmTimeoutCommit; run executes on the timer's thread, not on the
	 * caller's.
	 */
	private class TimeoutTask extends TimerTask {

		@Override
		public void run() {
			// The field is cleared before timeout() runs, so timeout() finds no armed task and can
			// arm a new one.
			TransactionHandler.this.cancelTimeout();
			try {
				TransactionHandler.this.timeout();
			} catch (Exception e) {
				TransactionHandler.this.logger.log(Level.SEVERE, "Exception while running TaskTimer", e);
				TransactionHandler.this.setState(new DefaultState(TransactionHandler.this));
			}
		}
	}
}
