/*
 * Connects the application to a payment terminal and exchanges XML messages with it, each sent as
 * UTF-8 text behind a leading type byte of 1. Before a transaction or balance request is handed to
 * the TerminalSession, it is checked against the configured use cases and the allowed profiles,
 * brands and option types. sendMessage remembers the last request it sent, so onMessage can match
 * the terminal's reply by request id, function group and function and report success or failure to
 * the session. Incoming messages, connection events and errors are all handled while holding the
 * TerminalSession object's lock, which guards the shared state between caller threads and
 * connection callbacks. fetchTerminalData is the one blocking call: it starts the request under
 * that lock, then waits on a listener for the result.
 */
package app.terminal;

import app.config.Money;
import app.config.PaymentRequest;
import app.config.PrintResult;
import app.config.ResponseHandler;
import app.config.Terminal;
import app.codes.FunctionGroup;
import app.codes.MessageType;
import app.connection.TerminalSession;
import app.connection.TransactionMapper;
import app.model.DisplayCommand;
import app.model.EcrCommand;
import app.model.ErrorCode;
import app.model.NotificationType;
import app.model.LoyaltyCommand;
import app.model.MaintenanceCommand;
import app.model.PaymentTransactionType;
import app.model.TransactionKind;
import app.model.UseCase;
import app.talteza.Notification2;
import app.talteza.RepeatResponse;
import app.xml.TransactionRequest;
import app.xml.XmlElement;
import app.xml.XmlLogWriter;
import app.xml.XmlParser;
import app.xml.XmlWriter;

import com.six.timapi.TimException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class TimTerminalConnection extends BaseTerminalConnection {
    /**
     * Passed as the source-class argument of every log entering and exiting call in this class.
     */
    public static final String logSource = "t5.e";

    /**
     * Used both to encode outgoing XML and to decode incoming payloads, so both directions agree
     * on the byte form.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Receives this connection and drives the protocol steps; its monitor is also the lock that
     * every state-changing method and callback here synchronizes on.
     */
    private final TerminalSession stateHandler = new TerminalSession(this);

    /**
     * Starts at 0 and is handed out by consumeNextSequenceNumber, which wraps it back to 1 after
     * Integer.MAX_VALUE.
     */
    private int sequenceNumber = 0;
    /**
     * Holds the last request sent by sendMessage until a matching talteza:Response arrives; null
     * means no reply is awaited.
     */
    private TransactionRequest pendingRequest = null;

    private final XmlParser messageParser = new XmlParser();
    private final XmlWriter messageEncoder = new XmlWriter(true, true);
    /**
     * Used only to render messages for log output, never for what goes on the wire.
     */
    private final XmlWriter messageDumper = new XmlLogWriter();

    private int license = 0;

    /**
     * Built from the terminal configuration; its fixRequest rewrites requests in sendMessage only,
     * and its fixResponse rewrites every parsed incoming message.
     */
    private final MessageRewriter messageMapper;

    /**
     * Registered as a listener in the constructor and reused by every fetchTerminalData call,
     * which restarts it before each request.
     */
    private ResponseHandler balanceResponse = new ResponseHandler();

    /**
     * The failure of the last connection attempt, or null once a connection is up.
     */
    private TimException connectionError = null;

    /**
     * messageMapper must be assigned here because it is final and depends on the terminal's
     * configuration. The terminal status is reset before the session is initialized, and only then
     * is the balance listener registered, so the listener is in place before any call can start a
     * balance request.
     */
    public TimTerminalConnection(Terminal terminal) {
        super(terminal);

        log.entering(logSource, "<constructor>");

        messageMapper = new MessageRewriter(terminal.getConfig());
        resetTerminalStatus();
        stateHandler.initialize();
        addListener(balanceResponse);

        log.exiting(logSource, "<constructor>");
    }

    /**
     * Throws API_FUNCTION_DISALLOWED unless the kind passes both of its checks. For most kinds
     * these are a use case enabled in the configuration, then the matching payment profile.
     * Reservation kinds check a LoyaltyCommand option type instead of a profile. Kinds without a
     * case, including any added later, pass with no check at all.
     */
    private void checkTransactionAllowed(TransactionKind transactionKind) throws TimException {
        switch (transactionKind) {
        case PURCHASE:
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case CREDIT:
            if (!isProfileAllowed(PaymentTransactionType.CREDIT))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case REVERSAL:
            if (!isProfileAllowed(PaymentTransactionType.REVERSAL))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PRE_AUTHORIZATION:
            // Either the PETROL or the UNATTENDED use case is enough here; the request is refused
            // only when both are disabled.
            if (!isConfigOptionAllowed(UseCase.PETROL) && !isConfigOptionAllowed(UseCase.UNATTENDED))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PRE_AUTHORIZATION))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case FINALIZE_PURCHASE:
            if (!isConfigOptionAllowed(UseCase.PETROL) && !isConfigOptionAllowed(UseCase.UNATTENDED))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.FINALIZE_PURCHASE))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PURCHASE_FORCED_ACCEPTANCE:
            if (!isConfigOptionAllowed(UseCase.ADVANCED_RETAIL))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE_FORCED_ACCEPTANCE))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case CASH_ADVANCE:
            if (!isConfigOptionAllowed(UseCase.ADVANCED_RETAIL))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.CASH_ADVANCE))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PURCHASE_WITH_CASHBACK:
            if (!isConfigOptionAllowed(UseCase.ADVANCED_RETAIL))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE_WITH_CASHBACK))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PURCHASE_PHONE_AUTHORIZED:
            if (!isConfigOptionAllowed(UseCase.ADVANCED_RETAIL))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE_PHONE_AUTHORIZED))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PURCHASE_PHONE_ORDERED:
            if (!isConfigOptionAllowed(UseCase.ADVANCED_RETAIL))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE_PHONE_ORDERED))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PURCHASE_MAIL_ORDERED:
            if (!isConfigOptionAllowed(UseCase.ADVANCED_RETAIL))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE_MAIL_ORDERED))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case RESERVATION:
            // The three reservation kinds that follow, RESERVATION, ADJUST_RESERVATION and
            // CANCEL_RESERVATION, are gated by isOptionTypeAllowed. PURCHASE_RESERVATION and its
            // phone-authorized variant still use profiles.
            if (!isConfigOptionAllowed(UseCase.HOSPITALITY))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isOptionTypeAllowed(LoyaltyCommand.RESERVATION))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case ADJUST_RESERVATION:
            if (!isConfigOptionAllowed(UseCase.HOSPITALITY))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isOptionTypeAllowed(LoyaltyCommand.ADJUST_RESERVATION))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case CANCEL_RESERVATION:
            if (!isConfigOptionAllowed(UseCase.HOSPITALITY))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isOptionTypeAllowed(LoyaltyCommand.CANCEL_RESERVATION))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PURCHASE_RESERVATION:
            if (!isConfigOptionAllowed(UseCase.HOSPITALITY))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE_RESERVATION))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case PURCHASE_RESERVATION_PHONE_AUTHORIZED:
            if (!isConfigOptionAllowed(UseCase.HOSPITALITY))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.PURCHASE_RESERVATION_PHONE_AUTHORIZED))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case AUTHORIZE_CREDIT:
            if (!isConfigOptionAllowed(UseCase.BANKING))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.AUTHORIZE_CREDIT))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case AUTHORIZE_DEPOSIT:
            if (!isConfigOptionAllowed(UseCase.BANKING))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.AUTHORIZE_DEPOSIT))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case COMBINED:
            if (!isConfigOptionAllowed(UseCase.BANKING))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.COMBINED))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case GIRO:
            if (!isConfigOptionAllowed(UseCase.BANKING))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.GIRO))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case COLLECT_POINTS:
            if (!isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.COLLECT_POINTS))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        case LOAD_VOUCHER:
            if (!isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            if (!isProfileAllowed(PaymentTransactionType.LOAD_VOUCHER))
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            break;
        default:
            break;
        }
    }

    /**
     * Starts a transaction without waiting for its result, which is reported later through the
     * session and listeners. It refuses with REQUEST_PENDING while another request runs, then
     * applies checkTransactionAllowed before building any request.
     */
    @Override
    public void startSession(TransactionKind kind, Money amount) throws TimException {
        log.entering(logSource, "transactionAsync(TransactionType,Amount)", new Object[]{kind, amount});

        if (hasRunningRequest())
            throw new TimException(ErrorCode.REQUEST_PENDING);

        checkTransactionAllowed(kind);

        Terminal terminal = getContext();
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setAmount(amount);
        // Pending messages and properties are copied into new collections only when non-empty;
        // when they are empty, the request fields are left unset rather than set to empty
        // collections.
        if (!terminal.getPendingMessages().isEmpty())
            paymentRequest.setMerchantOptions(new ArrayList<>(terminal.getPendingMessages()));
        if (!terminal.getProperties().isEmpty())
            paymentRequest.setCustomerData(new HashMap<>(terminal.getProperties()));
        // The user id comes from the terminal object's own sequence number, not from this class's
        // sequenceNumber counter.
        paymentRequest.setUserId(new Long(terminal.getSequenceNumber()));
        paymentRequest.setTransactionData(terminal.getTransactionData());

        // Maps the payment data, kind and configured option set into the wire request before the
        // lock is taken, so building it cannot hold up incoming-message handling.
        TransactionRequest request = TransactionMapper.buildTransactionRequest(getContext(), paymentRequest, kind, getContext().getConfig().getOptionSet());
        synchronized (stateHandler) {
            // State, request and running command are all set under the same lock that onMessage
            // takes, so a reply cannot be processed against half-updated state.
            setTerminalState(kind);
            stateHandler.setRequest(request);
            setRunningRequest(EcrCommand.TRANSACTION);

            try {
                stateHandler.startTransaction();
            } catch (TimException e) {
                // Fails the running request before rethrowing, so listeners see the failure and a
                // later call does not get REQUEST_PENDING.
                failRunningRequest(e);
                throw e;
            } catch (Exception e) {
                // The try block can throw only TimException as a checked type, so this handler
                // sees only unchecked exceptions. Those are rethrown unchanged after the running
                // request is failed with a general error.
                failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                throw e;
            }
        }

        log.exiting(logSource, "transactionAsync(TransactionType,Amount)");
    }

    /**
     * Returns the current value and then increments it, so the first call yields 0.
     */
    public long consumeNextSequenceNumber() {
        log.entering(logSource, "consumeNextSequenceNumber");

        // At the top of the range, Integer.MAX_VALUE is returned one last time and the counter
        // restarts at 1. For example, a counter at 2147483647 returns 2147483647 and the next call
        // returns 1, so 0 is only ever issued once.
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 1;
            return Integer.MAX_VALUE;
        }

        log.exiting(logSource, "consumeNextSequenceNumber", sequenceNumber + 1);
        return sequenceNumber++;
    }

    /**
     * True between a successful sendMessage and the arrival of its matching response.
     */
    public boolean hasPendingRequest() {
        return pendingRequest != null;
    }

    /**
     * Decides whether the session's pending event may run under the current configuration and
     * permissions. Maintenance events use brand checks, information events use service checks,
     * dialog events use card-type checks and loyalty events use option-type checks, usually behind
     * a use-case check.
     */
    public boolean isOperationAllowed() {
        switch (stateHandler.getPendingEvent()) {
        // Any event without a case of its own is refused.
        default: 		return false;
        case ACTIVATE: 			return isBrandAllowed(MaintenanceCommand.ACTIVATE);
        case APPLICATION_INFORMATION:	return isServiceAllowed(NotificationType.APPLICATION_INFORMATION);
        case BALANCE: 			return isBrandAllowed(MaintenanceCommand.BALANCE);
        case COMMIT: 			return isProfileAllowed(PaymentTransactionType.COMMIT);
        case COUNTER_REQUEST: 		return isBrandAllowed(MaintenanceCommand.COUNTER_REQUEST);
        case DCC_RATES:			return isBrandAllowed(MaintenanceCommand.DCC_RATES);
        case DEACTIVATE: 		return isBrandAllowed(MaintenanceCommand.DEACTIVATE);
        case HARDWARE_INFORMATION:	return isServiceAllowed(NotificationType.HARDWARE_INFORMATION);
        case CHANGE_SETTINGS:		return isBrandAllowed(MaintenanceCommand.CHANGE_SETTINGS);
        case INIT_TRANSACTION:		return isOptionTypeAllowed(LoyaltyCommand.INIT_TRANSACTION);
        case LOGIN: 			return isBrandAllowed(MaintenanceCommand.LOGIN);
        case LOGOUT: 			return isBrandAllowed(MaintenanceCommand.LOGOUT);
        case REBOOT: 			return isBrandAllowed(MaintenanceCommand.REBOOT);
        case RECEIPT_REQUEST: 		return isBrandAllowed(MaintenanceCommand.RECEIPT_REQUEST);
        case RECONCILIATION: 		return isBrandAllowed(MaintenanceCommand.RECONCILIATION);
        case RECONFIG: 			return isBrandAllowed(MaintenanceCommand.RECONFIG);
        case ROLLBACK: 			return isProfileAllowed(PaymentTransactionType.ROLLBACK);
        case SOFTWARE_UPDATE:		return isBrandAllowed(MaintenanceCommand.SOFTWARE_UPDATE);
        case SYSTEM_INFORMATION:	return isServiceAllowed(NotificationType.SYSTEM_INFORMATION);
        // A transaction event is judged by the transaction kind stored by setTerminalState in
        // startSession. Every branch of the inner switch returns, so control never falls through
        // to OPEN_READER.
        case TRANSACTION:
            switch (getTerminalState()) {
            default: 				return false;
            case PURCHASE: 				return isProfileAllowed(PaymentTransactionType.PURCHASE);
            case CREDIT: 				return isProfileAllowed(PaymentTransactionType.CREDIT);
            case REVERSAL: 				return isProfileAllowed(PaymentTransactionType.REVERSAL);
            // Here only PETROL makes PRE_AUTHORIZATION and FINALIZE_PURCHASE eligible, while
            // checkTransactionAllowed also accepts UNATTENDED for them.
            case PRE_AUTHORIZATION: 		return isConfigOptionAllowed(UseCase.PETROL) && isProfileAllowed(PaymentTransactionType.PRE_AUTHORIZATION);
            case FINALIZE_PURCHASE: 		return isConfigOptionAllowed(UseCase.PETROL) && isProfileAllowed(PaymentTransactionType.FINALIZE_PURCHASE);
            case PURCHASE_FORCED_ACCEPTANCE:	return isConfigOptionAllowed(UseCase.ADVANCED_RETAIL) && isProfileAllowed(PaymentTransactionType.PURCHASE_FORCED_ACCEPTANCE);
            case CASH_ADVANCE: 			return isConfigOptionAllowed(UseCase.ADVANCED_RETAIL) && isProfileAllowed(PaymentTransactionType.CASH_ADVANCE);
            case PURCHASE_WITH_CASHBACK:            return isConfigOptionAllowed(UseCase.ADVANCED_RETAIL) && isProfileAllowed(PaymentTransactionType.PURCHASE_WITH_CASHBACK);
            case PURCHASE_PHONE_AUTHORIZED: 	return isConfigOptionAllowed(UseCase.ADVANCED_RETAIL) && isProfileAllowed(PaymentTransactionType.PURCHASE_PHONE_AUTHORIZED);
            case PURCHASE_PHONE_ORDERED: 	return isConfigOptionAllowed(UseCase.ADVANCED_RETAIL) && isProfileAllowed(PaymentTransactionType.PURCHASE_PHONE_ORDERED);
            case PURCHASE_MAIL_ORDERED: 	return isConfigOptionAllowed(UseCase.ADVANCED_RETAIL) && isProfileAllowed(PaymentTransactionType.PURCHASE_MAIL_ORDERED);
            case RESERVATION: 			return isConfigOptionAllowed(UseCase.HOSPITALITY) && isOptionTypeAllowed(LoyaltyCommand.RESERVATION);
            case ADJUST_RESERVATION: 		return isConfigOptionAllowed(UseCase.HOSPITALITY) && isOptionTypeAllowed(LoyaltyCommand.ADJUST_RESERVATION);
            case CANCEL_RESERVATION: 		return isConfigOptionAllowed(UseCase.HOSPITALITY) && isOptionTypeAllowed(LoyaltyCommand.CANCEL_RESERVATION);
            case PURCHASE_RESERVATION: 		return isConfigOptionAllowed(UseCase.HOSPITALITY) && isProfileAllowed(PaymentTransactionType.PURCHASE_RESERVATION);
            case PURCHASE_RESERVATION_PHONE_AUTHORIZED: return isConfigOptionAllowed(UseCase.HOSPITALITY) && isProfileAllowed(PaymentTransactionType.PURCHASE_RESERVATION_PHONE_AUTHORIZED);
            case AUTHORIZE_CREDIT: 			return isConfigOptionAllowed(UseCase.BANKING) && isProfileAllowed(PaymentTransactionType.AUTHORIZE_CREDIT);
            case AUTHORIZE_DEPOSIT: 		return isConfigOptionAllowed(UseCase.BANKING) && isProfileAllowed(PaymentTransactionType.AUTHORIZE_DEPOSIT);
            case COMBINED: 				return isConfigOptionAllowed(UseCase.BANKING) && isProfileAllowed(PaymentTransactionType.COMBINED);
            case GIRO: 					return isConfigOptionAllowed(UseCase.BANKING) && isProfileAllowed(PaymentTransactionType.GIRO);
            case COLLECT_POINTS: 			return isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES) && isProfileAllowed(PaymentTransactionType.COLLECT_POINTS);
            case LOAD_VOUCHER: 			return isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES) && isProfileAllowed(PaymentTransactionType.LOAD_VOUCHER);
            }
        case OPEN_READER:		    	return isConfigOptionAllowed(UseCase.UNATTENDED) && isBrandAllowed(MaintenanceCommand.OPEN_READER);
        case CLOSE_READER:		    	return isConfigOptionAllowed(UseCase.UNATTENDED) && isBrandAllowed(MaintenanceCommand.CLOSE_READER);
        case EJECT_CARD:	    		return isConfigOptionAllowed(UseCase.UNATTENDED) && isBrandAllowed(MaintenanceCommand.EJECT_CARD);
        case OPEN_MAINTENANCE_WINDOW:		return isConfigOptionAllowed(UseCase.UNATTENDED) && isBrandAllowed(MaintenanceCommand.OPEN_MAINTENANCE_WINDOW);
        case CLOSE_MAINTENANCE_WINDOW:		return isConfigOptionAllowed(UseCase.UNATTENDED) && isBrandAllowed(MaintenanceCommand.CLOSE_MAINTENANCE_WINDOW);
        case ACTIVATE_SERVICE_MENU:		return isConfigOptionAllowed(UseCase.UNATTENDED) && isBrandAllowed(MaintenanceCommand.ACTIVATE_SERVICE_MENU);
        case OPEN_DIALOG_MODE:		return isConfigOptionAllowed(UseCase.DIALOG) && isBrandAllowed(MaintenanceCommand.OPEN_DIALOG_MODE);
        case CLOSE_DIALOG_MODE:		return isConfigOptionAllowed(UseCase.DIALOG) && isBrandAllowed(MaintenanceCommand.CLOSE_DIALOG_MODE);
        case SHOW_SIGNATURE_CAPTURE:	return isConfigOptionAllowed(UseCase.DIALOG) && isCardTypeAllowed(DisplayCommand.SHOW_SIGNATURE_CAPTURE);
        case SHOW_DIALOG:		return isConfigOptionAllowed(UseCase.DIALOG) && isCardTypeAllowed(DisplayCommand.SHOW_DIALOG);
        case SEND_CARD_COMMAND:		return isConfigOptionAllowed(UseCase.DIALOG) && isCardTypeAllowed(DisplayCommand.SEND_CARD_COMMAND);
        case PRINT_ON_TERMINAL:		return isConfigOptionAllowed(UseCase.DIALOG) && isCardTypeAllowed(DisplayCommand.PRINT_ON_TERMINAL);
        case LOYALTY_DATA:		return isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES) && isOptionTypeAllowed(LoyaltyCommand.LOYALTY_DATA);
        case START_CHECKOUT:		return isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES) && isOptionTypeAllowed(LoyaltyCommand.START_CHECKOUT);
        case FINISH_CHECKOUT:		return isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES) && isOptionTypeAllowed(LoyaltyCommand.FINISH_CHECKOUT);
        case PROVIDE_LOYALTY_BASKET:	return isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES) && isOptionTypeAllowed(LoyaltyCommand.PROVIDE_LOYALTY_BASKET);
        case PROVIDE_VAS_RESULT:	return isConfigOptionAllowed(UseCase.VALUE_ADDED_SERVICES) && isOptionTypeAllowed(LoyaltyCommand.PROVIDE_VAS_RESULT);
        // Either ADVANCED_RETAIL or BANKING enables a balance inquiry, and the option type must
        // also be allowed.
        case BALANCE_INQUIRY:		return (isConfigOptionAllowed(UseCase.ADVANCED_RETAIL) || isConfigOptionAllowed(UseCase.BANKING)) && isOptionTypeAllowed(LoyaltyCommand.BALANCE_INQUIRY);
        // Connecting is never gated by configuration or permissions.
        case CONNECT:			return true;
        }
    }

    /**
     * Sends a request that expects a reply and records it as pendingRequest. Fails with
     * TIM_COMMUNICATION_FAILURE when not connected or when the send raises IOException.
     */
    public void sendMessage(TransactionRequest message) throws TimException {
        if (log.isLoggable(Level.FINEST))
            log.entering(logSource,"sendMessage", messageDumper.write(message.toXml()));
        else
            log.entering(logSource,"sendMessage");

        if (!isConnected())
            throw new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE);

        // Only requests pass through fixRequest; sendNotification encodes its XML without this
        // rewrite.
        byte[] bytes = messageEncoder.write(messageMapper.fixRequest(message.toXml())).getBytes(UTF8);
        // The buffer is one byte longer than the payload to hold the type byte. For example, a
        // 120-byte XML body becomes a 121-byte frame with 1 at index 0, which is the type value
        // onMessage accepts.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length + 1);
        byteBuffer.put((byte) 1);
        byteBuffer.put(bytes);

        try {
            // keeps the IOException handler reachable for the compiler
            if (false) {
                throw (IOException) null;
            }
            getConnection().send(1, byteBuffer.array());
            // Recorded only after send returns, so a failed send leaves the previous
            // pendingRequest in place.
            pendingRequest = message;
        } catch (IOException e) {
            throw new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE);
        }

        log.exiting(logSource,"sendMessage");
    }

    /**
     * Sends one-way: unlike sendMessage, it does not set pendingRequest, so no reply is matched.
     * It signals a missing connection with IllegalStateException rather than TimException.
     */
    public void sendNotification(TransactionRequest message) {
        if (log.isLoggable(Level.FINEST))
            log.entering(logSource,"sendNotification", messageDumper.write(message.toXml()));
        else
            log.entering(logSource,"sendNotification");

        if (!isConnected())
            throw new IllegalStateException("Not connected to terminal");

        // Uses the same framing as sendMessage, a type byte of 1 followed by the UTF-8 XML.
        byte[] bytes = messageEncoder.write(message.toXml()).getBytes(UTF8);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length + 1);
        byteBuffer.put((byte) 1);
        byteBuffer.put(bytes);

        getConnection().send(1, byteBuffer.array());

        log.exiting(logSource,"sendNotification");
    }

    /**
     * Synchronized on this object, not on stateHandler.
     */
    public synchronized void setLicense(int licenseType) {
        log.entering(logSource, "setLicense", licenseType);

        this.license = licenseType;

        log.exiting(logSource, "setLicense");
    }

    /**
     * Runs on the connection's receive path. Only frames whose first byte is 1 are parsed; frames
     * with any other type byte are ignored apart from the entry and exit logging.
     */
    @Override
    public void onMessage(byte[] data) {
        log.entering(logSource, "messageReceived", "bytes=" + data.length);

        byte messageType = data[0];
        if(messageType == 1){
            try {
                // Decodes from offset 1 to skip the type byte. The parsed element passes through
                // fixResponse before its name is read, so the dispatch below sees the rewritten
                // message.
                XmlElement response = messageParser.parse(new String(data, 1, data.length - 1, UTF8));
                response = messageMapper.fixResponse(response);

                String responseType = response.getName();

                log.fine("Received message:\n" + messageDumper.write(response));

                synchronized (stateHandler) {

                    // A message that arrives after the connection has dropped is discarded under
                    // the lock, so it cannot revive session state that onDisconnected or onError
                    // has already reset.
                    if (!isConnected())
                        return;

                    // Every accepted message, whether notification or response, is stored on the
                    // session and rearms the keep-alive timeout before being dispatched.
                    stateHandler.setResponse(response);
                    stateHandler.armKeepAliveTimeout();

                    if (responseType.equals("talteza:Notification")) {

                        Notification2 notify = new Notification2(response);

                        // Only STATUS-group notifications are understood, dispatched by function
                        // name; every other group or function is reported as an invalid message.
                        if (notify.getFunctionGroup().equals(FunctionGroup.STATUS.label)) {
                            if (notify.getFunction().equals(MessageType.TERMINAL_STATUS.wireName)) {
                                stateHandler.onTerminalStatus();

                                // After a terminal status notification, a busy session is cleared
                                // and then told so, in that order.
                                if (stateHandler.isBusy()) {
                                    stateHandler.clearBusy();
                                    stateHandler.onBusyCleared();
                                }
                            } else if (notify.getFunction().equals(MessageType.LICENSE_CHANGED.wireName)) {
                                stateHandler.onLicenseChanged();
                            } else if (notify.getFunction().equals(MessageType.VAS_INFO.wireName)) {
                                stateHandler.onVasInfo();
                            } else if (notify.getFunction().equals(MessageType.KEEP_ALIVE.wireName)) {
                                stateHandler.onKeepAlive();
                            } else {
                                stateHandler.onInvalidMessage();
                            }
                        } else {
                            stateHandler.onInvalidMessage();
                        }
                    } else if (responseType.equals("talteza:Response")) {
                        // With no request outstanding, a response that carries a repeat value is
                        // ignored, and one without it counts as invalid.
                        if (pendingRequest == null) {
                            RepeatResponse rawResponse = new RepeatResponse(response);
                            if (rawResponse.getRepeat() == null)
                                stateHandler.onInvalidMessage();
                        } else {
                            RepeatResponse rawResponse = new RepeatResponse(response);
                            // All three fields must match the outstanding request. A response that
                            // differs in any of them is dropped silently, and pendingRequest stays
                            // set for the real reply.
                            if (rawResponse.getRequestId().equals(pendingRequest.getRequestId())
                                    && rawResponse.getFunctionGroup().equals(pendingRequest.getFunctionGroup())
                                    && rawResponse.getFunction().equals(pendingRequest.getFunction())) {
                                // Cleared before the session handler runs, so hasPendingRequest
                                // already reports false inside that handler.
                                pendingRequest = null;

                                // Result code 0 means success and 707 has its own handler; every
                                // other code, negative ones included, is treated as a failure.
                                if (rawResponse.getResultCode() == 0)
                                    stateHandler.onRequestSucceeded();
                                else if (rawResponse.getResultCode() == 707)
                                    stateHandler.onResultCode707();
                                else
                                    stateHandler.onRequestFailed();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing, rewriting or dispatching ends here: the raw payload
                // is logged and the session is told the message was invalid. A TimException from
                // that call is swallowed so the receive path keeps running.
                log.log(Level.SEVERE, "Failed to parse received message", e);
                if (messageType == 1)
                    log.log(Level.SEVERE, new String(data, 1, data.length - 1, UTF8));
                try {
                    stateHandler.onInvalidMessage();
                } catch (TimException ex) {
                }
            }
        }

        log.exiting(logSource, "messageReceived");
    }

    /**
     * Called when the connection reports an error code. Under the lock it disconnects, keeps the
     * error as connectionError, fails any running request with the same error, and then informs
     * the session.
     */
    @Override
    public void onError(ErrorCode code) {
        log.entering(logSource, "connectionFailed");
        synchronized (stateHandler) {
            disconnect();
            TimException error = new TimException(code);
            setConnectionError(error);
            failRunningRequest(error);
            try {
                stateHandler.onConnectionFailed();
            } catch (TimException ignore) {
            }
        }
        log.exiting(logSource, "connectionFailed");
    }

    /**
     * Blocks the caller until the balance request completes or fails. It checks the BALANCE brand
     * permission before checking for a running request, so a disallowed call reports
     * API_FUNCTION_DISALLOWED even when another request is pending.
     */
    @Override
    public PrintResult fetchTerminalData() throws TimException {
        log.entering(logSource, "balance");

        if (!isBrandAllowed(MaintenanceCommand.BALANCE))
            throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);

        if (hasRunningRequest())
            throw new TimException(ErrorCode.REQUEST_PENDING);

        synchronized (stateHandler) {
            // The shared listener is restarted before the session starts the request, so a
            // completion that arrives quickly is not missed.
            balanceResponse.startRequest(EcrCommand.BALANCE);
            setRunningRequest(EcrCommand.BALANCE);

            try {
                stateHandler.startBalance();
            } catch (TimException e) {
                failRunningRequest(e);
                throw e;
            } catch (Exception e) {
                failRunningRequest(new TimException(ErrorCode.TALTEZA_GENERAL_ERROR));
                throw e;
            }
        }

        // The wait happens after the synchronized block is left, because onMessage, onError and
        // onDisconnected all need the same lock to deliver the result.
        balanceResponse.waitForCompletion();

        // An error recorded by the listener is rethrown as is, and no balance is returned.
        if (balanceResponse.getError() != null)
            throw balanceResponse.getError();

        log.exiting(logSource, "balance");
        return balanceResponse.getBalance();
    }

    /**
     * Only asks the session to handle a disconnect request. Session data and the running request
     * are cleaned up later in onDisconnected, and a TimException from the session is ignored.
     */
    @Override
    public void reset() {
        log.entering(logSource, "disconnect");

        synchronized (stateHandler) {
            try {
                stateHandler.onDisconnectRequested();
            } catch (TimException ignore) {
            }
        }

        log.exiting(logSource, "disconnect");
    }

    /**
     * Clears the previous connection failure before the session reacts to the new connection.
     */
    @Override
    public void onConnected() {
        log.entering(logSource, "connected");

        synchronized (stateHandler) {
            setConnectionError(null);

            try {
                stateHandler.onConnected();
            } catch (TimException ignore) {
            }
        }

        log.exiting(logSource, "connected");
    }

    /**
     * Order matters here. The link is dropped and any running request is failed with
     * TIM_COMMUNICATION_FAILURE first, then the terminal status and session data are cleared, and
     * listeners are told only after that. The session is informed last, and its TimException is
     * ignored.
     */
    @Override
    public void onDisconnected() {
        log.entering(logSource, "disconnected");

        synchronized (stateHandler) {
            disconnect();
            TimException error = new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE);
            failRunningRequest(error);
            resetTerminalStatus();
            clearSessionData();
            notifyDisconnected(error);
            try {
                stateHandler.onDisconnected();
            } catch (TimException ignore) {
            }
        }

        log.exiting(logSource, "disconnected");
    }

    /**
     * Shared by onError, which stores the failure, and onConnected, which resets it to null.
     */
    private void setConnectionError(TimException error) {
        connectionError = error;
    }

    /**
     * Forgets what the terminal told this session: its id, configuration, features and brands.
     */
    private void clearSessionData() {
        // The terminal id is reset to an empty string while configuration and features become
        // null, and the brands become an empty list.
        setTerminalId("");
        setConfigData(null);
        setFeatures(null);
        setBrands(new ArrayList());
        setActSequenceCounter(0);
    }

    /**
     * Tells the listeners that the connection to the terminal is gone.
     */
    private void notifyDisconnected(TimException error) {
        // Passes the error to the inherited listener notification, the same path that reports
        // other failures.
        fireError(error);
    }
}
