/*
 * Connects payment and balance commands to a remote HTTP JSON payment service and reports results
 * back through the terminal event dispatcher. startTransaction and fetchTerminalData check that no
 * request is running, then load a request object into the TransactionHandler and mark the running
 * request, all under the session lock. The handler then calls sendRequest. That queues an
 * HttpRequestTask on a single worker thread, which posts the JSON body and passes the status and
 * body to handleResponse. handleResponse parses the body and, holding the same lock, moves the
 * handler to its request, error or invalid outcome. Two receipt layouts built once in the
 * constructor are exposed through getters.
 */
package app.terminal;

import com.six.timapi.TimException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

import api.ServiceEndpoint;
import api.StatusCode;

import app.config.Money;
import app.config.PaymentRequest;
import app.config.PrintResult;
import app.config.ResponseHandler;
import app.config.Terminal;
import app.config.TransactionData;

import json.Request;
import json.RequestWriter;
import json.Response;
import json.ResponseParser;

import app.model.EcrCommand;
import app.model.ErrorCode;
import app.model.TransactionKind;

import app.payment.state.RequestMapper;
import app.payment.state.TransactionHandler;

import app.receipt.ReceiptFormatter;
import app.receipt.ReceiptPrinter;
import app.receipt.ReceiptPrinter.ReceiptLine;
import app.receipt.ReceiptPrinter.ReceiptSection;

import app.payment.messages.AuthorizeDirectRequest;
import app.payment.messages.AuthorizeReferencedRequest;
import app.payment.messages.CaptureRequest;
import app.payment.messages.PurchaseOptions;
import app.payment.messages.RefundDirectRequest;
import app.payment.messages.RefundRequest;
import app.payment.messages.ReservationOptions;

/**
 * Holds one TransactionHandler per client. A new outgoing request cancels any that is still in
 * flight, so at most one HTTP exchange is current.
 */
public class SixTerminalClient extends TerminalEventDispatcher {
    /**
     * Used as the source class name in every entering and exiting log call here.
     */
    public static final String logName = "t5" + ".d";
    /**
     * Charset for encoding request bodies and decoding response bodies, in both directions.
     */
    private static final Charset charset = Charset.forName("UTF-8");

    /**
     * Its monitor is the lock that orders request setup against response handling. The handler is
     * given this client so it can call back into sendRequest.
     */
    private final TransactionHandler session = new TransactionHandler( this);

    /**
     * Registered as a listener in the constructor. fetchTerminalData blocks on it until the
     * balance result arrives.
     */
    private ResponseHandler balanceResult = new ResponseHandler();

    /** Next sequence number */
    private int sequenceNumber = 1;

    /**
     * Always ends in '/' once the constructor finishes, so service paths resolve beneath it.
     */
    private URL baseUrl = null;
    private String authorization = null;
    /**
     * Guarded by this object's monitor. sendRequest sets it and the task clears it just before
     * delivering its result.
     */
    private HttpRequestTask pendingRequest = null;

    /**
     * One worker thread, so queued HTTP tasks run one at a time in submission order.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Set at the start of startTransaction, before any validation. It keeps the new kind even when
     * that call then throws.
     */
    private TransactionKind currentTransaction = null;

    /**
     * Both receipt layouts are built once here and returned by the getters without being rebuilt.
     */
    private ReceiptFormatter cardholderReceipt;
    private ReceiptPrinter balanceReceipt;

    /**
     * Requires configured terminal id, base URL and credentials. An empty base URL string makes
     * charAt(-1) throw StringIndexOutOfBoundsException, which is not caught here.
     */
    public SixTerminalClient(Terminal context) {
        super(context);
        buildCardholderReceipt();
        buildBalanceReceipt();

        this.setTerminalId(getContext().getConfig().getSaferpayTerminalId());

        String inUrl;
        try {
            inUrl = getContext().getConfig().getSaferpayBaseUrl();

            // Adds the trailing slash because URL resolution replaces the last path segment
            // otherwise. With a base ending in "/api", a service path would replace "api" instead
            // of being appended after it.
            if (inUrl.charAt(inUrl.length() - 1) != '/') {
                inUrl = inUrl + '/';
            }
            baseUrl = new URL(inUrl);
        } catch (MalformedURLException e) {
            // Only a malformed URL is turned into this exception. The original exception is not
            // attached.
            throw new IllegalArgumentException("Invalid URL");
        }

        // Sent verbatim after "Basic " in the Authorization header, so it must already be in the
        // encoded form the Basic scheme expects.
        this.authorization = context.getConfig().getSaferpayCredentials();

        this.resetTerminalStatus();

        // The handler is started only after the URL, credentials and terminal status are in place,
        // because its requests use them.
        session.start();

        // Add the balance handler as listener
        addListener(balanceResult);
    }

    /**
     * Builds the balance layout and stores it with setEftSections. The sections hold a centered
     * title, date and time, attendant id, ECR id and terminal id.
     */
    private void buildBalanceReceipt() {
        ReceiptPrinter receipt = new ReceiptPrinter();
        
        List<ReceiptSection> sections = new ArrayList<ReceiptSection>();
        // Sections built with no lines are placed between the content sections.
        sections.add(new ReceiptPrinter.ReceiptSection());

        List<ReceiptLine> lines = new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Balance OK ", ReceiptPrinter.Alignment.CENTER));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));
        
        sections.add(new ReceiptPrinter.ReceiptSection());
        
        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TIME_STAMP_DATE, ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TIME_STAMP_TIME, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));
        
        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Attendant-Id: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.USER_ID, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("ECR-Id: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.POS_ID, ReceiptPrinter.Alignment.RIGHT));
        // This section carries the ECR_INFO condition. The other sections in this layout carry
        // none.
        sections.add(new ReceiptPrinter.ReceiptSection(ReceiptPrinter.SectionCondition.ECR_INFO, lines));

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Trm-Id: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TRM_ID, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        receipt.setEftSections(sections);

        this.balanceReceipt = receipt;
    }
    
    /**
     * Builds the cardholder layout and stores it with setEcrSections, unlike the balance layout.
     * It holds the title, ids, transaction type and brand, card number, time stamp, references and
     * the total.
     */
    private void buildCardholderReceipt() {
        ReceiptPrinter receipt = new ReceiptPrinter();
        // Fields with no value are rendered as an empty string rather than the printer's default.
        receipt.setMissingValue("");
        
        List<ReceiptSection> sections = new ArrayList<ReceiptSection>();
        
        sections.add(new ReceiptPrinter.ReceiptSection());
        
        List<ReceiptLine> lines = new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("*** Cardholder receipt ***", ReceiptPrinter.Alignment.CENTER));
        ReceiptSection sction = new ReceiptPrinter.ReceiptSection(lines);
        sections.add(sction);
        
        sections.add(new ReceiptPrinter.ReceiptSection());
        
        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Attendant-Id: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.USER_ID, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("ECR-Id: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.POS_ID, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(ReceiptPrinter.SectionCondition.ECR_INFO, lines));
        
        sections.add(new ReceiptPrinter.ReceiptSection());

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.TRANSACTION_TYPE, ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_BRAND_NAME, ReceiptPrinter.Alignment.RIGHT));        
        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER, ReceiptPrinter.Alignment.LEFT));
        // HAS_VALUES is attached to the card number line and to the sequence counter line below.
        sections.add(new ReceiptPrinter.ReceiptSection(ReceiptPrinter.SectionCondition.HAS_VALUES, lines));

        sections.add(new ReceiptPrinter.ReceiptSection());
        
        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TIME_STAMP_DATE, ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TIME_STAMP_TIME, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        
        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Trm-Id: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TRM_ID, ReceiptPrinter.Alignment.RIGHT));

        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Trx. Ref-No: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TRX_REF_NUM, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Trx. Ref-No: ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_TRX_SEQ_CNT, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(ReceiptPrinter.SectionCondition.HAS_VALUES, lines));
               
        sections.add(new ReceiptPrinter.ReceiptSection());

        lines= new ArrayList<>();
        lines.add(new ReceiptPrinter.ReceiptLine("Total-EFT ", ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_CURRENCY, ReceiptPrinter.Alignment.LEFT));
        lines.add(new ReceiptPrinter.ReceiptLine(ReceiptPrinter.LineSource.FIELD_AMOUNT, ReceiptPrinter.Alignment.RIGHT));
        sections.add(new ReceiptPrinter.ReceiptSection(lines));

        sections.add(new ReceiptPrinter.ReceiptSection());
        sections.add(new ReceiptPrinter.ReceiptSection());

        receipt.setEcrSections(sections);
        this.cardholderReceipt = receipt;
    }

    /**
     * Handles a response received from the server.
     *
     * @param result Error code of operation
     * @param responseBody Http response body
     */
    private void handleResponse(ErrorCode result, byte[] responseBody) {
        // The body is decoded with the same charset used for sending. The decoded text is logged
        // in full.
        log.entering(logName, "responseReceived", new Object[]{result, new String(responseBody, charset)});

        try {
            // An empty or non-JSON body reaches the catch block below if the parser throws. In
            // that case the handler gets responseInvalid.
            Response resp = new ResponseParser().parse(new String(responseBody, charset));

            // Holding the session lock means this waits until any setup block in startTransaction
            // or fetchTerminalData has finished, including its setRunningRequest call.
            synchronized (session) {
                session.setResponse(resp);

                // A response that arrives with no running request is treated as invalid even when
                // its HTTP status was OK. Otherwise the ErrorCode decides between the success and
                // error paths.
                if (this.getRunningRequest() == null) {
                    session.responseInvalid();
                } else if (result == ErrorCode.OK) {
                    session.responseRequest();
                } else {
                    session.responseError();
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so that a failure in the handler callbacks also ends in
            // responseInvalid. A TimException from that fallback call is ignored.
            log.log(Level.SEVERE, "Failed to parse received response", e);
            try {
                session.responseInvalid();
            } catch (TimException ex) {
            }
        }
        log.exiting(logName, "responseReceived");
    }

    /**
     * Convenience entry point that takes the transaction data from the context and delegates to
     * startTransaction with the given kind and amount.
     */
    @Override
    public void startSession(TransactionKind trx, Money amount) throws TimException {
        log.entering(logName, "transactionAsync", new Object[]{trx, amount});
        PaymentRequest request = new PaymentRequest();
        request.setTransactionData(getContext().getTransactionData());
        request.setAmount(amount);
        startTransaction(trx, request);
        log.exiting(logName, "transactionAsync");
    }

    /**
     * Returns the current sequence number and advances the counter.
     * @return sequence number to use for the next request.
     */
    public int consumeNextSequenceNumber() {
        // Returns the current value and then increments it. Starting from 1, calls yield 1, 2, 3
        // and so on.
        log.entering(logName, "consumeNextSequenceNumber");

        // Wraparound sequence number if needed
        if (sequenceNumber == Integer.MAX_VALUE) {
            // At Integer.MAX_VALUE the method returns MAX_VALUE and restarts the counter at 1, so
            // zero and negative numbers are never handed out.
            sequenceNumber = 1;
            return Integer.MAX_VALUE;
        }

        if( log.isLoggable(Level.FINEST )) {
            log.exiting(logName, "consumeNextSequenceNumber", sequenceNumber + 1);
        } else {
            log.exiting(logName, "consumeNextSequenceNumber");
        }
        return sequenceNumber++;
    }

    public ReceiptFormatter getBalanceReceipt() {
        return this.balanceReceipt;
    }

    public ReceiptFormatter getCardholderReceipt() {
        return this.cardholderReceipt;
    }

    public TransactionKind getCurrentTransaction() {
        return currentTransaction;
    }

    /**
     * Sends the specified message to the target service host.
     *
     * @param service Target destination of the message.
     * @param message Message to send. Is converted to JSON.
     *
     * @throws TimException If the request cannot be created.
     */
    public void sendRequest(ServiceEndpoint service, Request message) throws TimException {
        // The body is serialized before the lock is taken. A serialization failure therefore
        // leaves any pending request untouched.
        String exBody =  new RequestWriter().write(message.getBody());
        log.info("Send request(" + service.path + "): " + exBody);

        HttpRequestTask task;
        synchronized (this) {
            // Only one request is kept in flight. The previous task is flagged as cancelled and
            // its connection is closed.
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }

            // If the task constructor throws for a bad service path, pendingRequest stays null and
            // nothing is queued.
            task = pendingRequest = new HttpRequestTask(service.path, exBody);
        }

        // Runs outside the lock. The single worker thread executes tasks in the order they were
        // submitted.
        executor.execute(task);
    }

    /**
     * Checks that no request is running and that transaction data is present. It then builds the
     * request for the transaction kind, hands it to the session, and starts the matching session
     * step. Validation failures throw IllegalArgumentException before any state changes except
     * currentTransaction.
     */
    public void startTransaction(TransactionKind trxType, PaymentRequest request) throws TimException  {
        log.entering(logName, "transactionAsync", new Object[]{trxType, request});

        // A second transaction while one is running is rejected with REQUEST_PENDING instead of
        // being queued.
        if( hasRunningRequest()) {
            throw new TimException(ErrorCode.REQUEST_PENDING );
        }
        this.currentTransaction = trxType;

        TransactionData trxData = request.getTransactionData();

        if(trxData == null ) {
            throw new IllegalArgumentException( "TransactionData is null");
        }

        Money amount = request.getAmount();

        // Alias-based requests take precedence over the reference number whenever both are
        // present. Kinds not listed are rejected with API_FUNCTION_DISALLOWED.
        switch (trxType) {
            case PURCHASE:            /* Start a purchase transaction */
            case RESERVATION:      /* Start a reservation transaction */
            case PRE_AUTHORIZATION:   /* Start a pre-authorization transaction */
            {
                // Determine if the request is a saferpay alias or 6Trx Ref Number
                if (trxData.getSaferpayAlias() != null) {
                    // Use the Saferpay Alias
                    AuthorizeDirectRequest auth = new AuthorizeDirectRequest();
                    // A non-numeric configured terminal id throws NumberFormatException here,
                    // before any session state is touched.
                    auth.setTerminalId(Long.parseLong(this.getContext().getConfig().getSaferpayTerminalId()));

                    // Each request type needs its own amount conversion: toPaymentAmount here,
                    // toAmountRequest for refunds, toAmountDto for captures.
                    auth.setAmount(RequestMapper.toPaymentAmount(amount));
                    auth.setCard(RequestMapper.toCardRequest(trxData));

                    // The recurring flag and the RESERVATION kind each enable their own option
                    // block independently. Both may be set on one request.
                    if (trxData.isSaferpayRecurring()) {
                        PurchaseOptions purchaseOptions = new PurchaseOptions();
                        purchaseOptions.setEnabled(true);
                        auth.getOptions().setPurchaseOptions(purchaseOptions);
                    }

                    if (trxType == TransactionKind.RESERVATION) {
                        ReservationOptions reservationOptions = new ReservationOptions();
                        reservationOptions.setEnabled(true);
                        auth.getOptions().setReservationOptions(reservationOptions);
                    }

                    // The same lock as handleResponse, so a reply cannot be processed until the
                    // running request is marked.
                    synchronized (session) {
                        this.setTerminalState(trxType);
                        session.setDirectAuthorization(auth);
                        // The other authorization kind is cleared so that the handler sees only
                        // the one chosen here.
                        session.setReferencedAuthorization(null);

                        // Must be set before the session step sends anything. Otherwise
                        // handleResponse would treat the reply as having no running request.
                        setRunningRequest(EcrCommand.TRANSACTION);
                        try {
                            // PURCHASE uses the commit variant of the step. RESERVATION and
                            // PRE_AUTHORIZATION use the plain one.
                            if (trxType == TransactionKind.PURCHASE) {
                                session.authorizeDirectCommit();
                            } else {
                                session.authorizeDirect();
                            }
                        } catch (TimException e) {
                            // Marks the running request as failed before rethrowing, so listeners
                            // and the caller both see the error.
                            this.failRunningRequest(e);
                            throw e; // Rethrow to signalize error to the user.
                        } catch (Throwable th) {
                            // Non-TimException failures are reported to the running request as the
                            // general error code. The original throwable is still rethrown to the
                            // caller.
                            this.failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                            throw th; // Rethrow to signalize error to the user.
                        }
                    }
                } else if (trxData.getSixTrxRefNum() != null) {
                    // Use the 6Trx-Ref-Num
                    AuthorizeReferencedRequest auth = new AuthorizeReferencedRequest();
                    auth.setTerminalId(Long.parseLong(this.getContext().getConfig().getSaferpayTerminalId()));

                    auth.setAmount(RequestMapper.toPaymentAmount(amount));
                    // The reference number is converted first. A value that yields no transaction
                    // id is rejected below, before the session lock is taken.
                    auth.setTransactionReference(RequestMapper.toTransactionRef(trxData.getSixTrxRefNum()));

                    if (auth.getTransactionReference().getTransactionId() == null) {
                        throw new IllegalArgumentException("SixTrxRefNum is not a Saferpay Transaction Reference Number");
                    }

                    if (trxData.isSaferpayRecurring()) {
                        PurchaseOptions purchaseOptions = new PurchaseOptions();
                        purchaseOptions.setEnabled(true);
                        auth.getOptions().setPurchaseOptions(purchaseOptions);
                    }

                    if (trxType == TransactionKind.RESERVATION) {
                        ReservationOptions reservationOptions = new ReservationOptions();
                        reservationOptions.setEnabled(true);
                        auth.getOptions().setReservationOptions(reservationOptions);
                    }

                    synchronized (session) {
                        this.setTerminalState(trxType);
                        // Mirror of the alias path: the direct authorization is cleared and the
                        // referenced one is set.
                        session.setDirectAuthorization(null);
                        session.setReferencedAuthorization(auth);

                        setRunningRequest(EcrCommand.TRANSACTION);
                        try {
                            if (trxType == TransactionKind.PURCHASE) {
                                session.authorizeReferencedCommit();
                            } else {
                                session.authorizeReferenced();
                            }
                        } catch (TimException e) {
                            this.failRunningRequest(e);
                            throw e; // Rethrow to signalize error to the user.
                        } catch (Throwable th) {
                            this.failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                            throw th; // Rethrow to signalize error to the user.
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Both SaferpayAlias and SixTrxRefNum are null");
                }
            }
            break;
            case CREDIT: {
                // Refunds follow the same alias-first rule as authorizations.
                if (trxData.getSaferpayAlias() != null) {
                    // Use the Saferpay Alias
                    RefundDirectRequest auth = new RefundDirectRequest();
                    auth.setTerminalId(Long.parseLong(this.getContext().getConfig().getSaferpayTerminalId()));

                    // The direct refund carries the configured terminal id. The referenced refund
                    // below does not.
                    auth.setAmount(RequestMapper.toAmountRequest(amount));
                    auth.setCard(RequestMapper.toCardRequest(trxData));

                    synchronized (session) {
                        this.setTerminalState(trxType);
                        session.setDirectRefund(auth);
                        session.setRefund(null);

                        setRunningRequest(EcrCommand.TRANSACTION);
                        try {
                            session.refundDirect();
                        } catch (TimException e) {
                            this.failRunningRequest(e);
                            throw e; // Rethrow to signalize error to the user.
                        } catch (Throwable th) {
                            this.failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                            throw th; // Rethrow to signalize error to the user.
                        }
                    }
                } else if (trxData.getSixTrxRefNum() != null) {
                    // The referenced refund points at the source transaction instead of a card.
                    RefundRequest auth = new RefundRequest();

                    auth.setAmount(RequestMapper.toAmountRequest(amount));
                    auth.setSourceReference(RequestMapper.toSourceRef(trxData.getSixTrxRefNum()));

                    // Rejects a reference that yields no transaction id, as the authorization path
                    // does.
                    if (auth.getSourceReference().getTransactionId() == null) {
                        throw new IllegalArgumentException("SixTrxRefNum is not a Saferpay Transaction Reference Number");
                    }

                    synchronized (session) {
                        this.setTerminalState(trxType);
                        session.setDirectRefund(null);
                        session.setRefund(auth);

                        // As in the other branches, the request is marked running before the
                        // session step is started.
                        this.setRunningRequest(EcrCommand.TRANSACTION);
                        try {
                            session.refundReferenced();
                        } catch (TimException e) {
                            this.failRunningRequest(e);
                            throw e; // Rethrow to signalize error to the user.
                        } catch (Throwable th) {
                            this.failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                            throw th; // Rethrow to signalize error to the user.
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Both SaferpayAlias and SixTrxRefNum are null");
                }
            }
            break;
            // Both kinds send the same capture request for the referenced transaction. Only the
            // kind passed to setTerminalState differs.
            case FINALIZE_PURCHASE:
            case PURCHASE_RESERVATION:  /* Capture the referenced transaction */
            {
                if (trxData.getSixTrxRefNum() != null) {
                    synchronized (session) {
                        this.setTerminalState(trxType);
                        this.setRunningRequest(EcrCommand.TRANSACTION);
                        try {
                            // Unlike the other branches, the request is built inside the try. A
                            // conversion failure is therefore reported through failRunningRequest.
                            CaptureRequest capture = new CaptureRequest();
                            capture.setAmount(RequestMapper.toAmountDto(amount));

                            session.setCapture(capture);
                            // The reference number is handed to the session as is, without
                            // conversion.
                            session.setTransactionReference(trxData.getSixTrxRefNum());
                            session.captureTransaction();
                        } catch (TimException e) {
                            this.failRunningRequest(e);
                            throw e; // Rethrow to signalize error to the user.
                        } catch (Throwable th) {
                            this.failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                            throw th; // Rethrow to signalize error to the user.
                        }
                    }
                } else {
                    throw new IllegalArgumentException("SixTrxRefNum is null");
                }
            }
            break;
            // Cancelling needs only the reference. No amount is sent.
            case CANCEL_RESERVATION:  /* Cancel a reserved payment */
            {
                if (trxData.getSixTrxRefNum() != null) {
                    synchronized (session) {
                        this.setTerminalState(trxType);
                        this.setRunningRequest(EcrCommand.TRANSACTION);
                        try {
                            session.setTransactionReference(trxData.getSixTrxRefNum());
                            session.cancel();
                        } catch (TimException e) {
                            this.failRunningRequest(e);
                            throw e; // Rethrow to signalize error to the user.
                        } catch (Throwable th) {
                            this.failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                            throw th; // Rethrow to signalize error to the user.
                        }
                    }
                } else {
                    throw new IllegalArgumentException("SixTrxRefNum is null");
                }
            }
            break;
            // Kinds without a case here, including any added later to TransactionKind, are always
            // refused.
            default:
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
        }

        log.exiting(logName, "transactionAsync", new Object[]{trxType, request});
    }

    /**
     * Blocks the calling thread until the balance exchange completes, then throws its error or
     * returns its result.
     */
    @Override
    public PrintResult fetchTerminalData() throws TimException {
        log.entering(logName, "balance");
        if( hasRunningRequest()) {
            throw new TimException( ErrorCode.REQUEST_PENDING );
        }

        // The session lock is released before waiting below, because handleResponse must take the
        // same lock to deliver the reply.
        synchronized (session) {
            // The listener is armed before the request is marked running, so a fast reply cannot
            // complete before it is waiting for one.
            balanceResult.startRequest(EcrCommand.BALANCE);
            setRunningRequest(EcrCommand.BALANCE);
            try {
                session.balance();
            } catch (TimException e) {
                this.failRunningRequest(e);
                throw e; // Rethrow to signalize error to the user.
            } catch (Throwable th) {
                this.failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                throw th; // Rethrow to signalize error to the user.
            }
        }
        // Waits on the listener registered in the constructor. This method takes no timeout.
        balanceResult.waitForCompletion();
        // An error recorded by the listener is thrown here, on the caller's thread.
        if (balanceResult.getError() != null) {
            throw balanceResult.getError();
        }
        log.exiting(logName, "balance");
        return balanceResult.getBalance();
    }

    /**
     * Reset is not offered by this client. It always throws API_FUNCTION_DISALLOWED.
     */
    @Override
    public void reset() throws TimException {
        throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
    }
    
    /**
     * One HTTP POST exchange. It is cancelled by sendRequest when a newer request replaces it, and
     * it reports its outcome through handleResponse.
     */
    private class HttpRequestTask implements Runnable {
        private final URL url;
        private final String body;
        private HttpURLConnection connection = null;
        private boolean cancelled = false;

        /**
         * The service path is resolved against baseUrl, which ends in '/', so the path is appended
         * beneath it.
         */
        public HttpRequestTask(String servicePath, String body) throws TimException {
            try {
                this.url = new URL(baseUrl, servicePath);
            } catch (MalformedURLException e) {
                // A bad service path is reported as a terminal connection failure.
                throw new TimException(ErrorCode.API_CONNECT_FAIL_TERMINAL);
            }

            this.body = body;
        }

        /**
         * Synchronized on the task itself. Setting the flag and disconnecting happen together, but
         * run assigns connection without this lock.
         */
        public synchronized void cancel() {
            cancelled = true;

            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            // A task cancelled before the worker reaches it exits without opening a connection or
            // reporting anything.
            if (cancelled) {
                return;
            }

            try {
                log.info("URL: " + url);
                // Opening the connection does no network I/O yet. That happens when the body is
                // written.
                connection = (HttpURLConnection) url.openConnection();

                // Asks the server to close the connection after the reply, so each task's socket
                // is not reused.
                connection.setRequestProperty("connection", "close");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // The credentials string comes from the constructor's configuration.
                connection.setRequestProperty("Authorization", "Basic " + authorization);

                // Sets the request parameters
                connection.setRequestMethod("POST");
                // Enables the output stream that the request body is written to below.
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // Write the request body
                connection.getOutputStream().write(body.getBytes(charset));

                // Checks for cancellation again after sending. The server may already have
                // received the request, but its reply is not read.
                if (cancelled) {
                    return;
                }

                // Wait for the response
                StatusCode resultCode = StatusCode.fromCode(connection.getResponseCode());
                // The status is read before the body so it can choose between the input stream and
                // the error stream.
                log.info("Status Code " + resultCode);
                log.info("Content length " + connection.getContentLength());
                log.info("Content type " + connection.getContentType());

                // Starts as OK and becomes an error only for listed statuses, an unknown status,
                // or a non-JSON reply.
                ErrorCode errorCode = ErrorCode.OK;
                byte[] payload;

                // because of the contenttype (e.g.: application/json; charset=UTF-8) we cannot always compare the full value
                final String[] contentTypeParts = (connection.getContentType() != null ? connection.getContentType() : "").split(";");
                // Only the media type before ';' is compared. "application/json; charset=UTF-8"
                // gives "application/json". A missing header becomes "", which fails the check.
                if (contentTypeParts[0].trim().equals("application/json")) {
                    int contentLength = connection.getContentLength();
                    ByteArrayOutputStream received = new ByteArrayOutputStream();

                    // Non-OK statuses carry their body on the error stream. That stream can be
                    // null, in which case the payload stays empty.
                    InputStream stream = StatusCode.OK == resultCode ? connection.getInputStream() : connection.getErrorStream();
                    // A single read may return only part of the body
                    if (stream != null) {
                        byte[] chunk = new byte[4096];
                        // A Content-Length of -1 means the length is unknown, so the loop reads
                        // until end of stream.
                        long remaining = contentLength >= 0 ? contentLength : Long.MAX_VALUE;
                        while (remaining > 0) {
                            // Each read is capped at 4096 bytes and at what remains. A 10000-byte
                            // body is read as 4096, 4096 and 1808, which also keeps the int cast
                            // in range.
                            int count = stream.read(chunk, 0, (int) Math.min(chunk.length, remaining));
                            // End of stream ends the loop even if fewer bytes arrived than the
                            // header announced. What was read is kept.
                            if (count < 0) {
                                break;
                            }
                            received.write(chunk, 0, count);
                            remaining -= count;
                        }
                    }
                    // Holds whatever was read, possibly nothing.
                    payload = received.toByteArray();

                    // Listed error statuses and a null StatusCode map to TALTEZA_INVALID_REQUEST.
                    // Other statuses fall through with ErrorCode.OK.
                    if (resultCode != null) {
                        // Statuses not listed, such as other 2xx codes, keep ErrorCode.OK and are
                        // treated as success.
                        switch (resultCode) {
                            case OK:
                                break;
                            case REQUEST_FAILED:
                            case VALIDATION_ERROR:
                            case NOT_ACCEPTABLE:
                            case UNSUPPORTED_MEDIA_TYPE:
                            case ACCESS_DENIED:
                            case AUTHENTICATION_FAILED:
                            case INTERNAL_ERROR:
                                errorCode = ErrorCode.TALTEZA_INVALID_REQUEST;
                                break;
                            default:
                                break;
                        }
                    } else {
                        errorCode = ErrorCode.TALTEZA_INVALID_REQUEST;
                    }
                } else {
                    // A reply that is not JSON is never read. handleResponse gets an empty body
                    // with an error code.
                    payload = new byte[0];
                    errorCode = ErrorCode.TALTEZA_INVALID_REQUEST;
                }

                // A task cancelled while reading drops its result and leaves pendingRequest alone,
                // because that may already hold the newer task.
                if (cancelled) {
                    return;
                }

                // Cleared under the client's monitor, the same lock sendRequest uses to install a
                // task.
                synchronized (SixTerminalClient.this) {
                    pendingRequest = null;
                }

                // Runs on the worker thread and blocks there until the session lock is free.
                handleResponse(errorCode, payload);
            } catch (IOException e) {
                // I/O failures, including a connection closed by cancel, end up here and are
                // reported as API_INVALID_ANSWER.
                log.log(Level.SEVERE, "Failed sending request to server", e);

                synchronized (SixTerminalClient.this) {
                    pendingRequest = null;
                }

                // An empty body is passed, so what the handler sees depends on how the parser
                // treats an empty string.
                handleResponse(ErrorCode.API_INVALID_ANSWER, new byte[0]);
            }
        }
    }
}
