/*
 * Drives one terminal connection through its states and turns their callbacks into a small set of
 * actions. The fireEvent methods of ConnectionContext move the state machine, and the states call
 * back the many overridden actions here, each of which delegates to connect, closeLine, queue,
 * sendQueued, send, repeat, process, fail or a timer helper. A request flows from the API into
 * pending, then through sendQueued, build and transmit into exchange and sentMessage with a
 * response timer armed. Its answer comes back through setResponse and an onX entry point into
 * process, which fires the result through the backend. The fields are shared state guarded by this
 * object's monitor, and timer tasks re-enter under it, so every incoming message must be stored
 * with setResponse before the entry point that reads it is called.
 */
package app.connection;

import app.codes.CardEventMapper;
import app.codes.ConnectionStateMapper;
import app.codes.DisplayModeLookup;
import app.codes.ErrorCodeMap;
import app.codes.FunctionGroup;
import app.codes.MessageType;
import app.codes.PowerStateMap;
import app.codes.TerminalStateMapper;
import app.config.ActivationInfo;
import app.config.MessageBlock;
import app.config.PaymentStatus;
import app.config.PrintResult;
import app.config.Terminal;
import app.model.CardEvent;
import app.model.EcrCommand;
import app.model.ErrorCode;
import app.model.LoginState;
import app.model.ReaderMode;
import app.model.TerminalState;
import app.talteza.ActivateRequest;
import app.talteza.BalanceRequest;
import app.talteza.ConfigurationResponse;
import app.talteza.CountersResponse2;
import app.talteza.DeviceStatusNotification;
import app.talteza.DisplayLine;
import app.talteza.LicenseNotification;
import app.talteza.PrintResponse;
import app.talteza.PurchaseResponse;
import app.talteza.ReceiptHeader;
import app.talteza.RepeatResponse;
import app.talteza.StatusNotification;
import app.talteza.VasNotification;
import app.terminal.TerminalEventDispatcher;
import app.terminal.TimTerminalConnection;
import app.xml.TransactionRequest;
import app.xml.XmlElement;

import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connection state machine of one XML terminal connection: it runs the states of app.state2,
 * sends the requests they call for, builds the API's results from the XML the terminal answers and
 * fires them to the listeners.
 * <p>
 * Every method runs under the monitor of this object (TimTerminalConnection takes it for network
 * callbacks and API calls, the timers here take it too). The states name the actions after their
 * own step, so several names stand for one of the few things a session does: connect or close the
 * line, start or stop the keep-alive, queue the request the API asked for, send it (after the login
 * and the activation it needs), process the answer, or fail the request.
 */
public class TerminalSession extends ConnectionContext {

    /** Interval of the keep-alive notifications, in milliseconds. */
    static long keepAliveInterval = 10000;

    /** Silence after which the terminal counts as gone while the keep-alive runs, in milliseconds. */
    static long keepAliveTimeout = 30000;

    /** Time the terminal has to answer a request, in milliseconds; card, PIN and host take time. */
    static long responseTimeout = 180000;

    /** Connection attempts in a row before the session stays disconnected. */
    private static final int MAX_CONNECT_ATTEMPTS = 3;

    /**
     * Both the line to the terminal and the sink for results: it supplies the terminal, the
     * sequence numbers and the running API request, and it receives every fired result and
     * failure.
     */
    private final TimTerminalConnection backend;

    /** The last message received. */
    private XmlElement response = null;

    /** The financial request the API asked for last. */
    private TransactionRequest request = null;

    /** The request the API asked for that still waits to be sent. */
    private EcrCommand pending = null;

    /** The request on the wire, whose answer is awaited, and the message sent for it. */
    private EcrCommand exchange = null;
    /**
     * Kept after sending so repeat() can put the same message, with the same sequence number, on
     * the wire again; canResend also tests it.
     */
    private TransactionRequest sentMessage = null;

    /** The request being sent, for the permission check of TimTerminalConnection. */
    private EcrCommand operation = EcrCommand.CONNECT;

    /**
     * Set by onConnected; cleared by onDisconnected, onConnectionFailed and closeLine.
     */
    private boolean connected = false;
    /**
     * Set only by process when a login answer arrives; cleared whenever the line drops or is
     * closed.
     */
    private boolean loggedIn = false;
    /**
     * Set only by process on an activation answer; onDisconnected copies it into restore before
     * clearing it.
     */
    private boolean activated = false;

    /** The terminal answered busy; set until a terminal status ends the busy phase. */
    private boolean busy = false;

    /** The request answered busy is repeated once the terminal is idle again. */
    private boolean repeat = false;
    /**
     * Counts retransmissions of sentMessage; send resets it after a fresh message went out, and
     * canResend compares it with the configured repetition limit.
     */
    private int repetitions = 0;

    /** The connection dropped while activated: log in and activate again once reconnected. */
    private boolean restore = false;

    /**
     * Set when the API asks to disconnect and cleared by the next connect(); while set,
     * isRetryAllowed is false, so the session does not reconnect on its own.
     */
    private boolean disconnectRequested = false;
    /**
     * Set when the keep-alive timeout fires and cleared by onConnected, so the states can tell a
     * silent terminal from an ordinary drop.
     */
    private boolean keepAliveExpired = false;
    /**
     * Incremented by each connect() and reset by onConnected and cancelRetry; isRetryExhausted
     * compares it with MAX_CONNECT_ATTEMPTS.
     */
    private int connectAttempts = 0;

    /**
     * Kept so publishStatus can report the terminal's last state again with the current connection
     * flags, even when no new status notification came in.
     */
    private DeviceStatusNotification lastStatus = null;

    /**
     * Each timer field holds the current task of its kind; run() compares itself with these three
     * fields, so a replaced or cleared task that still gets to run does nothing.
     */
    private TimerTask keepAliveTask = null;
    private TimerTask keepAliveTimeoutTask = null;
    private TimerTask responseTask = null;

    /**
     * initialize must follow construction before any other call, since it sets the logger and
     * starts the state machine.
     */
    public TerminalSession(TimTerminalConnection backend) {
        this.backend = backend;
    }

    @Override
    public Terminal getTerminal() {
        // The terminal comes from the backend, so configuration and logger name follow whatever
        // context the backend holds.
        return backend.getContext();
    }

    // -------------------------------------------------------------------------
    // Entry points of TimTerminalConnection
    // -------------------------------------------------------------------------

    public synchronized void initialize() {
        // The logger name is the terminal's logger name followed by this class's package name with
        // its first PACKAGE_NAME.length() characters cut off. The logger is set before start() so
        // the initial state can log.
        logger = Logger.getLogger(getTerminal().getLoggerName() + getClass().getPackage().getName().substring(Terminal.PACKAGE_NAME.length()));
        // Enters the state machine; from here on the states call the actions below.
        start();
    }

    public synchronized void setRequest(TransactionRequest request) {
        // build returns this object unchanged for TRANSACTION, so it must be set before a
        // transaction is sent; it stays until replaced.
        this.request = request;
    }

    public synchronized void setResponse(XmlElement response) {
        // process, responseError and the notification handlers all read this field, and nothing
        // here clears it, so a handler reading it after a different message sees whatever was
        // stored last.
        this.response = response;
    }

    public synchronized EcrCommand getPendingEvent() {
        // Starts as CONNECT and afterwards holds the command of the latest send, which is set
        // before the permission check in send.
        return operation;
    }

    public synchronized void startTransaction() throws TimException {
        // The state reached through this event decides whether the transaction is queued, sent at
        // once or refused.
        fireEventTransaction();
    }

    public synchronized void startBalance() throws TimException {
        fireEventBalance();
    }

    public synchronized void onDisconnectRequested() throws TimException {
        // Both flags are set before the event so the states' guards already see the request:
        // retries stop and no reactivation is planned.
        disconnectRequested = true;
        restore = false;
        fireEventDisconnect();
    }

    public synchronized void onConnected() throws TimException {
        connected = true;
        // A successful connection restores the full retry budget.
        connectAttempts = 0;
        keepAliveExpired = false;
        // The backend hears of the connection before the state machine reacts, which may already
        // send a login.
        backend.fireConnect(null);
        fireEventConnected();
    }

    public synchronized void onDisconnected() throws TimException {
        // The OR keeps a restore that is still owed. For example, if the line drops while
        // activated, restore becomes true; if it drops again after reconnecting but before
        // activating, activated is false yet restore stays true.
        restore |= activated;
        connected = false;
        loggedIn = false;
        activated = false;
        // Timers go before the state event so no keep-alive or response timeout fires for the dead
        // line.
        cancelAllTimers();
        fireEventDisconnected();
    }

    /** The request the connection was made for has already failed with the connection. */
    public synchronized void onConnectionFailed() throws TimException {
        connected = false;
        // The queue is emptied so a reconnect does not send a request whose caller has already
        // been failed.
        pending = null;
        fireEventConnectFailed();
    }

    public synchronized void onRequestSucceeded() throws TimException {
        // The response timer is stopped before the state reacts, so an answered request cannot
        // also time out.
        cancel(responseTask);
        fireEventResponseRequest();
    }

    public synchronized void onRequestFailed() throws TimException {
        // The state reached next decides whether the failure ends the request or leads to a
        // resend.
        cancel(responseTask);
        fireEventResponseError();
    }

    /** Result code 707: the terminal is busy and takes the request once it is idle again. */
    public synchronized void onResultCode707() throws TimException {
        cancel(responseTask);
        // busy is set even without a message to repeat; isSuspended and its aliases report it
        // until clearBusy.
        busy = true;
        // Only a request actually on the wire can be repeated, so with no sentMessage the busy
        // answer only suspends the session.
        repeat = sentMessage != null;
        fireEventResponseBusy();
    }

    public synchronized void onInvalidMessage() throws TimException {
        fireEventResponseInvalid();
    }

    public synchronized void onTerminalStatus() throws TimException {
        // The state reached calls applyStatusChange, which reads the notification stored by
        // setResponse.
        fireEventNotificationStatusChanged();
    }

    public synchronized void onKeepAlive() throws TimException {
        fireEventNotificationKeepAlive();
    }

    public synchronized void onLicenseChanged() throws TimException {
        fireEventNotificationLicenseChanged();
    }

    public synchronized void onVasInfo() throws TimException {
        fireEventNotificationVasInfo();
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public synchronized void clearBusy() {
        // Clears the flag without firing anything; onBusyCleared is the call that lets the states
        // send the repeat.
        busy = false;
    }

    public synchronized void onBusyCleared() throws TimException {
        // The idle event is where the states can call sendQueued, which sends the repeat before
        // any queued request.
        fireEventTrxStateBecameIdle();
    }

    /** Any message from the terminal proves it alive while the keep-alive runs. */
    public synchronized void armKeepAliveTimeout() {
        // Only while the keep-alive runs; the timeout is restarted from now. With keepAliveTimeout
        // at 30000, a message at 25 s moves expiry from 30 s to 55 s.
        if (keepAliveTask != null) {
            cancel(keepAliveTimeoutTask);
            keepAliveTimeoutTask = schedule(keepAliveTimeout, 0, Timed.KEEP_ALIVE_TIMEOUT);
        }
    }

    // -------------------------------------------------------------------------
    // What a session does
    // -------------------------------------------------------------------------

    private void connect() throws SocketException {
        // Cleared so a new connection after an API disconnect may be retried again.
        disconnectRequested = false;
        // Counted before the attempt, so an attempt whose commConnect throws still uses up one of
        // the three tries.
        connectAttempts++;
        backend.commConnect();
    }

    /** Closes the line; a request still waiting for its answer fails with it. */
    private void closeLine() {
        // Timers are cancelled first so none fires while the line is torn down and the flags
        // reset.
        cancelAllTimers();
        backend.disconnect();
        connected = false;
        loggedIn = false;
        activated = false;
        // Ends the exchange but keeps pending, so a queued request can go out on the next
        // connection.
        endExchange();
        // The API request waiting on the backend fails with a communication failure, whether or
        // not anything was on the wire.
        backend.failRunningRequest(new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE));
    }

    /** Takes the request the API waits for into the queue. */
    private void queue() {
        // A request already queued, such as an ACTIVATE from startSync2 or a TRANSACTION set
        // directly, keeps its place; otherwise the backend's running request is taken.
        if (pending == null) {
            pending = backend.getRunningRequest();
        }
    }

    /** Sends what waits: a request to repeat, else the queued request. */
    private void sendQueued() {
        // A repeat takes precedence; a queued request stays in pending for a later sendQueued.
        if (repeat) {
            repeat();
        } else if (pending != null) {
            EcrCommand command = pending;
            // Cleared before sending, so the command cannot be sent twice even if send fails or
            // the states call sendQueued again.
            pending = null;
            send(command);
        }
    }

    private void send(EcrCommand command) {
        // Set before the check because the backend's permission check reads this command through
        // getPendingEvent.
        operation = command;
        try {
            if (!backend.isOperationAllowed()) {
                throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
            }
            TransactionRequest message = build(command);
            // A sequence number is used only once the message has been built; repeats reuse the
            // message and so its number.
            message.setSequenceNumber(backend.consumeNextSequenceNumber());
            transmit(command, message);
            // Reached only when transmit returned, so a failed send does not reset the count.
            repetitions = 0;
        } catch (TimException e) {
            // A refused function, a failing build or a failing send all fail the API request and
            // empty the queue.
            fail(e);
        }
    }

    private void repeat() {
        // Cleared first so a repeat that fails is not tried again through the repeat flag; the
        // attempt is counted either way.
        repeat = false;
        repetitions++;
        try {
            // Resends the identical message for the command in progress.
            transmit(exchange, sentMessage);
        } catch (TimException e) {
            fail(e);
        }
    }

    private void transmit(EcrCommand command, TransactionRequest message) throws TimException {
        // exchange and sentMessage change only after the message went out; if sendMessage throws,
        // the caller's fail ends the exchange.
        backend.sendMessage(message);
        exchange = command;
        sentMessage = message;
        // Each transmission gets its own timer, so a repeat again has the full responseTimeout of
        // 180000 ms.
        armResponseTimer();
    }

    private TransactionRequest build(EcrCommand command) throws TimException {
        switch (command) {
        case LOGIN:
            // The login message carries the configuration data of the terminal.
            return TransactionMapper.buildConfigData(getTerminal());
        case ACTIVATE: {
            ActivateRequest activate = new ActivateRequest();
            // The terminal's sequence number, widened to long, serves as the user id of the
            // activation.
            activate.setUsrId((long) getTerminal().getSequenceNumber());
            return activate;
        }
        case BALANCE:
            return new BalanceRequest();
        case TRANSACTION:
            return request;
        default:
            // Any other command, for example a queued LOGOUT or COMMIT, is refused here, and send
            // turns that into a failed request.
            throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
        }
    }

    private void endExchange() {
        // Clears only the exchange; pending and busy stay for the caller to handle.
        exchange = null;
        sentMessage = null;
        repeat = false;
        cancel(responseTask);
        // Nulled as well as cancelled so run() of that task finds itself stale and returns.
        responseTask = null;
    }

    /** Builds the API's result from the answer to the request in progress and fires it. */
    private void process() {
        // The answer is taken before endExchange; with no answer stored, the exchange still ends
        // but nothing is fired.
        XmlElement answer = response;
        endExchange();
        if (answer == null) {
            return;
        }
        // The header wrapper gives the function name and function group that select the result
        // built below.
        RepeatResponse header = new RepeatResponse(answer);
        String function = header.getFunction();
        if (MessageType.LOGIN.wireName.equals(function)) {
            loggedIn = true;
            ConfigurationResponse login = new ConfigurationResponse(answer);
            // The receipt header lines are copied as strings together with the language; without
            // config data the backend keeps what it had and only the login is fired.
            if (login.getConfigData() != null) {
                List lines = new ArrayList();
                for (Object line : login.getConfigData().getReceiptHeaders()) {
                    lines.add(((ReceiptHeader) line).getValue());
                }
                backend.setConfigData(new MessageBlock(lines, login.getConfigData().getLanguage()));
            }
            backend.fireLogin(null);
        } else if (MessageType.ACTIVATE.wireName.equals(function)) {
            activated = true;
            // Clears an ACTIVATE queued by startSync2, so the activation is not sent a second time
            // once one was answered.
            if (pending == EcrCommand.ACTIVATE) {
                pending = null;
            }
            PrintResponse activate = new PrintResponse(answer);
            // A missing activation sequence counter is reported as 0, both to the backend and in
            // the activation info.
            int counter = activate.getActSeqCounter() == null ? 0 : activate.getActSeqCounter().intValue();
            backend.setActSequenceCounter(counter);
            backend.fireActivate(null, new ActivationInfo(ModelConverter.toReceipt(activate.getPrintData()), counter));
        } else if (MessageType.BALANCE.wireName.equals(function)) {
            CountersResponse2 balance = new CountersResponse2(answer);
            // The balance result has the receipt and counters, with an empty third list.
            backend.fireBalance(null, new PrintResult(ModelConverter.toReceipt(balance.getPrintData()),
                    ModelConverter.toCounterSet(balance.getCounters()), new ArrayList()));
        } else if (FunctionGroup.FIN_TRANSACTION.label.equals(header.getFunctionGroup())) {
            PurchaseResponse trx = new PurchaseResponse(answer);
            // The result combines the backend's current terminal state with the converted fields
            // of the answer; a missing due amount stays null instead of going through the
            // converter.
            backend.fireTransaction(null, new app.config.TransactionRequest2(backend.getTerminalState(),
                    ModelConverter.toAmount(trx.getAmount()), null,
                    trx.getAmountDue() == null ? null : ModelConverter.convertDueAmount(trx.getAmountDue()),
                    ModelConverter.toDccAmount(trx.getAmountDcc()), null,
                    ModelConverter.toTransactionInformation(backend.getTerminalId(), trx.getTransactionInformation(), true),
                    trx.getDccDisclaimer(), ModelConverter.toCardData(trx.getCardData()),
                    ModelConverter.toReceipt(trx.getPrintData()), ModelConverter.toTipAmount(trx.getAmountTip()),
                    new HashMap(), null, null));
        }
    }

    /** Fails the request the API waits for; the request in progress and the queue end with it. */
    private void fail(TimException error) {
        // Ends the exchange, empties the queue and clears busy before reporting, so the states see
        // a session with no request left.
        endExchange();
        pending = null;
        busy = false;
        backend.failRunningRequest(error);
    }

    /** The error the terminal answered with, and the receipt it printed for it. */
    private TimException responseError() {
        // Reads the last stored message, which may be older than the request in progress if no
        // answer was stored for it.
        ErrorCode code = null;
        TimException error;
        if (response != null) {
            Long result = new RepeatResponse(response).getResultCode();
            code = result == null ? null : ErrorCodeMap.fromCode(result.intValue());
        }
        // No message, no result code or a code ErrorCodeMap cannot map all give
        // TALTEZA_GENERAL_ERROR.
        error = new TimException(code == null ? ErrorCode.TALTEZA_GENERAL_ERROR : code);
        // Print data in the answer goes to the error as a receipt, so the caller still gets it
        // with a failed request.
        if (response != null && new PurchaseResponse(response).getPrintData() != null) {
            error.setPrintData(ModelConverter.toReceipt(new PurchaseResponse(response).getPrintData()));
        }
        return error;
    }

    /** Publishes the terminal status: the last one the terminal reported, with this connection. */
    private void publishStatus() {
        // With no status received yet, each field falls back to the defaults below: no display
        // lines, CLOSED, CARD_READER_EMPTY, IDLE.
        DeviceStatusNotification s = lastStatus;
        List display = new ArrayList();
        if (s != null && s.getDisplayContent() != null) {
            for (Object line : s.getDisplayContent().getDisplayLines()) {
                display.add(((DisplayLine) line).getValue());
            }
        }
        // The connection state is first derived from the local flags: not connected gives
        // DISCONNECTED, connected and logged in gives LOGGED_IN, otherwise LOGGED_OUT.
        LoginState connection = !connected ? LoginState.DISCONNECTED : loggedIn ? LoginState.LOGGED_IN : LoginState.LOGGED_OUT;
        // The terminal's own label wins only while connected and only if it maps; disconnected is
        // always reported as DISCONNECTED.
        if (connected && s != null && s.getConnectionStatus() != null && ConnectionStateMapper.fromLabel(s.getConnectionStatus()) != null) {
            connection = ConnectionStateMapper.fromLabel(s.getConnectionStatus());
        }
        ReaderMode management = s == null || s.getManagementStatus() == null ? ReaderMode.CLOSED : DisplayModeLookup.parseMode(s.getManagementStatus());
        CardEvent reader = s == null || s.getCardReaderStatus() == null ? CardEvent.CARD_READER_EMPTY : CardEventMapper.fromLabel(s.getCardReaderStatus());
        TerminalState transaction = s == null || s.getTransactionStatus() == null ? TerminalState.IDLE : TerminalStateMapper.fromLabel(s.getTransactionStatus());
        backend.setTerminalStatus(new PaymentStatus(display, connection, management, reader, transaction,
                s == null || s.getSleepModeStatus() == null ? null : PowerStateMap.fromName(s.getSleepModeStatus()),
                s != null && Boolean.TRUE.equals(s.getReceiptInformation()),
                s == null ? null : ModelConverter.toCardData(s.getCardData()),
                s != null && Boolean.TRUE.equals(s.getSwUpdateAvailable()), null));
        // Fired after the status is stored, so listeners read the new status.
        backend.fireInitialize();
    }

    // -------------------------------------------------------------------------
    // Timers
    // -------------------------------------------------------------------------

    private enum Timed { KEEP_ALIVE, KEEP_ALIVE_TIMEOUT, RESPONSE }

    /**
     * period greater than 0 gives a repeating task, otherwise a one-shot; all run on the shared
     * TerminalEventDispatcher timer.
     */
    private TimerTask schedule(long delay, long period, final Timed what) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer thread takes the same monitor as every other entry, so a timer event
                // is never handled in the middle of another call.
                synchronized (TerminalSession.this) {
                    // A task cancelled or replaced after its run began finds itself in none of the
                    // fields and returns without firing.
                    if (this != keepAliveTask && this != keepAliveTimeoutTask && this != responseTask) {
                        return;
                    }
                    try {
                        switch (what) {
                        case KEEP_ALIVE:
                            fireEventKeepAliveTimer();
                            break;
                        case KEEP_ALIVE_TIMEOUT:
                            // Nulled before the event, so armKeepAliveTimeout and
                            // isKeepAliveExpired see the expired state.
                            keepAliveTimeoutTask = null;
                            keepAliveExpired = true;
                            fireEventKeepAliveTimeout();
                            break;
                        default:
                            // Nulled before the event, so updateSuspension and later cancels do
                            // not act on the expired task.
                            responseTask = null;
                            fireEventTimeout();
                        }
                    } catch (TimException e) {
                        // A refused timer event is only logged, so the timer thread keeps running.
                        logger.log(Level.WARNING, "Timer event refused", e);
                    }
                }
            }
        };
        if (period > 0) {
            TerminalEventDispatcher.TIMER.schedule(task, delay, period);
        } else {
            TerminalEventDispatcher.TIMER.schedule(task, delay);
        }
        return task;
    }

    /**
     * Only cancels; the callers null the field themselves where they need the stale check in
     * run().
     */
    private static void cancel(TimerTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    private void armResponseTimer() {
        // The previous response timer is replaced, never kept alongside the new one.
        cancel(responseTask);
        responseTask = schedule(responseTimeout, 0, Timed.RESPONSE);
    }

    private void startKeepAliveTimers() {
        // No keep-alive without a line or when the configuration turns it off.
        if (!connected || !getTerminal().getConfig().isEnableKeepAlive()) {
            return;
        }
        // The old tasks are stopped first so two sets of keep-alive timers never run together.
        stopKeepAliveTimer();
        stopKeepAliveTimeout();
        // With the defaults, notifications are due at 10, 20 and 30 s, and the timeout fires at 30
        // s unless a message from the terminal moved it on.
        keepAliveTask = schedule(keepAliveInterval, keepAliveInterval, Timed.KEEP_ALIVE);
        keepAliveTimeoutTask = schedule(keepAliveTimeout, 0, Timed.KEEP_ALIVE_TIMEOUT);
    }

    private void stopKeepAliveTimer() {
        cancel(keepAliveTask);
        keepAliveTask = null;
    }

    private void stopKeepAliveTimeout() {
        cancel(keepAliveTimeoutTask);
        keepAliveTimeoutTask = null;
    }

    /**
     * Stops all three timers and nulls their fields, so none of them can still fire an event.
     */
    private void cancelAllTimers() {
        stopKeepAliveTimer();
        stopKeepAliveTimeout();
        cancel(responseTask);
        responseTask = null;
    }

    // -------------------------------------------------------------------------
    // Connection
    // -------------------------------------------------------------------------

    @Override public void startConnection() throws SocketException { connect(); }
    /**
     * Like a new connection, a reconnect counts one attempt and clears a disconnect request.
     */
    @Override public void startConnect() throws SocketException { connect(); }
    /**
     * Drops the line only: flags, timers and the exchange are left as they are, and no request is
     * failed.
     */
    @Override public void prepareReconnect() { backend.disconnect(); }
    /**
     * Resetting the counter gives the next series of reconnects three tries again.
     */
    @Override public void cancelRetry() { connectAttempts = 0; }
    /**
     * All of these close the line the same way, failing a request that waits for its answer.
     */
    @Override public void closeSocket() { closeLine(); }
    @Override public void closeConnection() { closeLine(); }
    @Override public void shutdownConnection() { closeLine(); }
    @Override public void clearBuffers() { closeLine(); }
    @Override public void resetTransport() { closeLine(); }
    @Override public void closeNow() { closeLine(); }

    /** Forgets the session's requests; the line is closed by then. */
    @Override public void resetConnection() { pending = null; restore = false; }
    /**
     * Same as resetConnection: nothing is queued and no reactivation is owed afterwards.
     */
    @Override public void resetState() { pending = null; restore = false; }

    // -------------------------------------------------------------------------
    // Keep-alive and response timers
    // -------------------------------------------------------------------------

    @Override public void startKeepAlive() { startKeepAliveTimers(); }
    /**
     * Both names restart the keep-alive timers from now.
     */
    @Override public void scheduleKeepAlive() { startKeepAliveTimers(); }
    @Override public void cancelKeepAliveTimer() { stopKeepAliveTimer(); }
    @Override public void cancelResponseTimer() { stopKeepAliveTimer(); }
    @Override public void stopRetryTimer() { stopKeepAliveTimer(); }
    /**
     * Stops only the keep-alive timeout; the periodic keep-alive keeps running.
     */
    @Override public void cancelTimeoutTimer() { stopKeepAliveTimeout(); }
    @Override public void cancelRequestTimer() { stopKeepAliveTimeout(); }
    @Override public void stopResponseTimer() { stopKeepAliveTimeout(); }
    @Override public void releaseResources() { stopKeepAliveTimeout(); }
    /**
     * Stops all three timers.
     */
    @Override public void cancelTimers() { cancelAllTimers(); }

    @Override
    public void sendKeepAlive() {
        // Sent only on a live line, and outside transmit, so no exchange or response timer is set
        // up for it.
        if (connected) {
            backend.sendNotification(new StatusNotification());
        }
    }

    /** Gives the request just sent (again) its full time to be answered. */
    @Override
    public void updateSuspension() {
        // Rearmed only while a request is on the wire; with none, no response timer is started.
        if (exchange != null) {
            armResponseTimer();
        }
    }

    // -------------------------------------------------------------------------
    // Requests asked for through the API
    // -------------------------------------------------------------------------

    @Override public void requestTransaction() { pending = EcrCommand.TRANSACTION; }
    /**
     * Assigning pending replaces whatever was queued, unlike queue(), which keeps an earlier
     * request.
     */
    @Override public void cancelHandshake() { pending = EcrCommand.BALANCE; }
    @Override public void loadProfile() { pending = EcrCommand.BALANCE; }
    /**
     * These keep a request already queued and otherwise take the backend's running request.
     */
    @Override public void enqueueRequest() { queue(); }
    @Override public void requestBalance() { pending = EcrCommand.BALANCE; }
    @Override public void sendRequest() { queue(); }
    @Override public void connectNow() { queue(); }
    @Override public void sendPending() { queue(); }
    @Override public void prepareQueue() { queue(); }
    @Override public void prepareStartup() { queue(); }

    /** After a reconnect the activation of the dropped connection is restored. */
    @Override
    public void startSync2() {
        // The owed reactivation is consumed here; if a request is already queued, it keeps its
        // place and no activation is queued.
        restore = false;
        if (pending == null) {
            pending = EcrCommand.ACTIVATE;
        }
    }

    @Override
    public void rejectRequest() throws TimException {
        // Refuses a request while another is still being handled.
        throw new TimException(ErrorCode.REQUEST_PENDING);
    }

    @Override
    public void abortConnection() throws TimException {
        // Refuses a call the current state does not allow.
        throw new TimException(ErrorCode.TALTEZA_WRONG_STATE);
    }

    // -------------------------------------------------------------------------
    // Sending
    // -------------------------------------------------------------------------

    @Override public void connectPlain() { send(EcrCommand.LOGIN); }
    /**
     * Login and activation bypass the queue and go out at once.
     */
    @Override public void startTls() { send(EcrCommand.ACTIVATE); }
    /**
     * The balance overwrites anything queued; if a repeat is owed, the repeat goes first and the
     * balance stays queued.
     */
    @Override public void refreshBalance() { pending = EcrCommand.BALANCE; sendQueued(); }
    /**
     * A resend needs a message already sent; without one nothing happens.
     */
    @Override public void resendRequest() { if (sentMessage != null) { repeat(); } }
    /**
     * All of these send what waits: a repeat if one is owed, else the queued request, else
     * nothing.
     */
    @Override public void markActive() { sendQueued(); }
    @Override public void startHandshake() { sendQueued(); }
    @Override public void suspendSession() { sendQueued(); }
    @Override public void retryPendingTransaction() { sendQueued(); }
    @Override public void startRead() { sendQueued(); }
    @Override public void sendQueuedRequest() { sendQueued(); }
    @Override public void sendPendingRequest() { sendQueued(); }
    @Override public void startSession() { sendQueued(); }
    @Override public void continueRequest() { sendQueued(); }
    @Override public void clearSession() { sendQueued(); }
    @Override public void startReconnect() { sendQueued(); }
    @Override public void goIdle() { sendQueued(); }
    @Override public void openChannel() { sendQueued(); }
    @Override public void startReceiving() { sendQueued(); }
    @Override public void startLogin() { sendQueued(); }
    @Override public void startSyncing() { sendQueued(); }
    @Override public void startClose() { sendQueued(); }
    @Override public void startReconnectDelay() { sendQueued(); }
    @Override public void startPolling() { sendQueued(); }
    @Override public void resumeSession() { sendQueued(); }
    @Override public void suspendTransport() { sendQueued(); }
    @Override public void startClosing() { sendQueued(); }
    @Override public void markClosed() { sendQueued(); }
    @Override public void stopIdleTimer() { sendQueued(); }
    @Override public void startWaiting() { sendQueued(); }
    @Override public void reportFault() { sendQueued(); }
    @Override public void markReady() { sendQueued(); }
    @Override public void reportError() { sendQueued(); }
    @Override public void startWait() { sendQueued(); }
    @Override public void enterIdle() { sendQueued(); }
    @Override public void startConnecting() { sendQueued(); }
    @Override public void sendAuthorizeDirect() { sendQueued(); }
    @Override public void sendAuthorizeReferenced() { sendQueued(); }
    @Override public void startStreaming() { sendQueued(); }
    @Override public void startListening() { sendQueued(); }
    @Override public void verify() { sendQueued(); }
    @Override public void showMenu() { sendQueued(); }
    @Override public void openMenu() { sendQueued(); }
    @Override public void startProbe() { sendQueued(); }
    @Override public void runCheck() { sendQueued(); }
    @Override public void authenticate() { sendQueued(); }

    // -------------------------------------------------------------------------
    // Responses
    // -------------------------------------------------------------------------

    @Override public void processActiveResponse() { process(); }
    /**
     * All of these build and fire the result of the answer stored last.
     */
    @Override public void processAuthResponse() { process(); }
    @Override public void processCloseResponse() { process(); }
    @Override public void processClosedResponse() { process(); }
    @Override public void processClosingResponse() { process(); }
    @Override public void processConnectedResponse() { process(); }
    @Override public void processConnectingResponse() { process(); }
    @Override public void processErrorResponse() { process(); }
    @Override public void processHandshakeResponse() { process(); }
    @Override public void processIdleResponse() { process(); }
    @Override public void processLoggedInResponse() { process(); }
    @Override public void processPollResponse() { process(); }
    @Override public void processProbeResponse() { process(); }
    @Override public void processReadyResponse() { process(); }
    @Override public void processReceivingResponse() { process(); }
    @Override public void processReconnectResponse() { process(); }
    @Override public void processResumeResponse() { process(); }
    @Override public void processRetryResponse() { process(); }
    @Override public void processSendingResponse() { process(); }
    @Override public void processStreamingResponse() { process(); }
    @Override public void processSuspendResponse() { process(); }
    @Override public void processSyncResponse() { process(); }
    @Override public void processWaitResponse() { process(); }
    @Override public void processWaitingResponse() { process(); }
    @Override public void read() { process(); }
    @Override public void write() { process(); }
    @Override public void syncData() { process(); }
    @Override public void selectMenu() { process(); }
    @Override public void closeChannel() { process(); }
    @Override public void prepareChannel() { process(); }
    @Override public void beginTransaction() { process(); }
    @Override public void prepareTransaction() { process(); }
    @Override public void completeResponse() { process(); }
    @Override public void finishReconnect() { process(); }
    @Override public void flushOutput() { process(); }
    /**
     * These end the exchange without firing any result for it.
     */
    @Override public void completeTransaction() { endExchange(); }
    @Override public void completeRequest() { endExchange(); }
    @Override public void processQueue() { endExchange(); }

    // -------------------------------------------------------------------------
    // Failures of the request in progress
    // -------------------------------------------------------------------------

    @Override public void failCurrentRequest() { fail(responseError()); }
    /**
     * These fail with the error the terminal answered, or the general error if it cannot be
     * mapped.
     */
    @Override public void notifyResponseFailed() { fail(responseError()); }
    @Override public void resetSession() { fail(responseError()); }
    /**
     * These fail the request as a terminal timeout.
     */
    @Override public void notifyTimeout() { fail(new TimException(ErrorCode.API_TIMEOUT_TERMINAL)); }
    @Override public void handleResponseTimeout() { fail(new TimException(ErrorCode.API_TIMEOUT_TERMINAL)); }
    @Override public void sendDisconnect() { fail(new TimException(ErrorCode.API_TIMEOUT_TERMINAL)); }
    @Override public void startRetryTimer() { fail(new TimException(ErrorCode.API_TIMEOUT_TERMINAL)); }
    /**
     * These fail the request as a communication failure.
     */
    @Override public void notifyKeepAliveTimeout() { fail(new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE)); }
    @Override public void notifyDisconnected() { fail(new TimException(ErrorCode.TIM_COMMUNICATION_FAILURE)); }
    /**
     * These fail the request as cancelled by the ECR.
     */
    @Override public void notifyDisconnect() { fail(new TimException(ErrorCode.API_CANCEL_ECR)); }
    @Override public void abortTransaction() { fail(new TimException(ErrorCode.API_CANCEL_ECR)); }
    @Override public void cancelPendingRequests() { fail(new TimException(ErrorCode.API_CANCEL_ECR)); }

    // -------------------------------------------------------------------------
    // Notifications and status
    // -------------------------------------------------------------------------

    @Override public void updateStatus() { publishStatus(); }
    /**
     * Republishes the last status with the current connection flags.
     */
    @Override public void prepare() { publishStatus(); }

    @Override
    public void applyStatusChange() {
        // The notification is read from the message stored by setResponse; a missing terminal id
        // leaves the backend's id as it was.
        lastStatus = new DeviceStatusNotification(response);
        if (lastStatus.getTerminalId() != null) {
            backend.setTerminalId(lastStatus.getTerminalId());
        }
        publishStatus();
    }

    @Override
    public void applyLicenseChange() {
        // A notification without a license leaves the backend's license unchanged.
        Long license = new LicenseNotification(response).getLicense();
        if (license != null) {
            backend.setLicense(license.intValue());
        }
    }

    @Override
    public void processVasInfo() {
        // Only a notification with checkout information reaches the listeners.
        VasNotification vas = new VasNotification(response);
        if (vas.getVasCheckoutInformation() != null) {
            backend.fireMessage(ModelConverter.convertReceiptRequest(vas.getVasCheckoutInformation()));
        }
    }

    // -------------------------------------------------------------------------
    // Requests waiting to be sent
    // -------------------------------------------------------------------------

    @Override public boolean isAuthRequired() { return pending == EcrCommand.TRANSACTION; }
    /**
     * Each of these tells which command waits in the queue.
     */
    @Override public boolean isBalanceRequested() { return pending == EcrCommand.BALANCE; }
    @Override public boolean isActivationPending() { return pending == EcrCommand.ACTIVATE; }
    @Override public boolean isLoginPending() { return pending == EcrCommand.LOGIN; }
    @Override public boolean isLogoutPending() { return pending == EcrCommand.LOGOUT; }
    @Override public boolean isDeactivationPending() { return pending == EcrCommand.DEACTIVATE; }
    @Override public boolean isCommitPending() { return pending == EcrCommand.COMMIT; }
    @Override public boolean isRollbackPending() { return pending == EcrCommand.ROLLBACK; }
    @Override public boolean isReceiptRequestPending() { return pending == EcrCommand.RECEIPT_REQUEST; }
    @Override public boolean isCounterRequestPending() { return pending == EcrCommand.COUNTER_REQUEST; }
    @Override public boolean isUpdatePending() { return pending == EcrCommand.SOFTWARE_UPDATE; }
    @Override public boolean isReconfigPending() { return pending == EcrCommand.RECONFIG; }
    @Override public boolean isHardwareInfoPending() { return pending == EcrCommand.HARDWARE_INFORMATION; }
    @Override public boolean isSystemInfoPending() { return pending == EcrCommand.SYSTEM_INFORMATION; }
    /**
     * True while a busy answer is owed a repeat.
     */
    @Override public boolean isRetryPending() { return repeat; }
    @Override public boolean isDisposed() { return repeat; }
    @Override public boolean isLinkUp() { return repeat; }
    @Override public boolean isConnectRequested() { return pending != null; }
    /**
     * A repeat counts as a waiting request, as does anything queued.
     */
    @Override public boolean hasPendingRequest() { return pending != null || repeat; }
    @Override public boolean hasQueuedRequest() { return pending != null || repeat; }
    @Override public boolean shouldContinue() { return pending != null; }
    /**
     * Also true when only a reactivation after a reconnect is owed.
     */
    @Override public boolean isRequestPending() { return pending != null || repeat || restore; }
    /**
     * True when no answer is awaited, including right after process, fail or closeLine.
     */
    @Override public boolean isRequestCompleted() { return exchange == null; }

    /*
     * The requests below have no call in the Terminal facade, so none of them is ever queued.
     */
    @Override public boolean isReadPending() { return false; }
    @Override public boolean isChannelPending() { return false; }
    @Override public boolean isReceivePending() { return false; }
    @Override public boolean isSuspendPending() { return false; }
    @Override public boolean isSyncPending() { return false; }
    @Override public boolean isClosePending() { return false; }
    @Override public boolean isPollPending() { return false; }
    @Override public boolean isReconnectDelayPending() { return false; }
    @Override public boolean isResumePending() { return false; }
    @Override public boolean isSuspendRequested() { return false; }
    @Override public boolean isClosingPending() { return false; }
    @Override public boolean isClosedPending() { return false; }
    @Override public boolean isIdleRequested() { return false; }
    @Override public boolean isWaitingPending() { return false; }
    @Override public boolean isFaultPending() { return false; }
    @Override public boolean isReadyPending() { return false; }
    @Override public boolean hasPendingTimeout() { return false; }
    @Override public boolean isErrorPending() { return false; }
    @Override public boolean isWaitPending() { return false; }
    @Override public boolean isIdlePending() { return false; }
    @Override public boolean isConnectPending() { return false; }
    @Override public boolean isAuthorizeDirect() { return false; }
    @Override public boolean isAuthorizeReferenced() { return false; }
    @Override public boolean isStreamRequested() { return false; }
    @Override public boolean isListenRequested() { return false; }
    @Override public boolean isVerifyRequested() { return false; }
    @Override public boolean isMenuRequested() { return false; }
    @Override public boolean isMenuOpen() { return false; }
    @Override public boolean isErrorState() { return false; }
    @Override public boolean isProbeRequested() { return false; }
    @Override public boolean isCheckRequested() { return false; }
    @Override public boolean isAuthRequested() { return false; }
    @Override public boolean isHandshakeRequested() { return false; }
    @Override public boolean isWaitRequested() { return false; }

    // -------------------------------------------------------------------------
    // The connection and the session
    // -------------------------------------------------------------------------

    @Override public boolean isConnected() { return connected; }
    /**
     * Both report only the line, not the login.
     */
    @Override public boolean isReady() { return connected; }
    @Override public boolean canRecover() { return connected; }
    @Override public boolean isLoggedIn() { return loggedIn; }
    @Override public boolean isSecure() { return loggedIn; }
    @Override public boolean isActivated() { return activated; }

    /** Straight on to the handshake only if the terminal kept this session logged in. */
    @Override public boolean isHandshakeRequired() { return loggedIn && pending != null; }
    /**
     * Reconnecting is allowed only without an API disconnect and only when there is something to
     * reconnect for: an owed reactivation or a queued request.
     */
    @Override public boolean isRetryAllowed() { return !disconnectRequested && (restore || pending != null); }
    /**
     * With MAX_CONNECT_ATTEMPTS at 3, the third counted attempt exhausts the budget.
     */
    @Override public boolean isRetryExhausted() { return connectAttempts >= MAX_CONNECT_ATTEMPTS; }
    /**
     * For example, with restore set and no disconnect requested, it is true after two attempts and
     * false after the third.
     */
    @Override public boolean isReconnectEnabled() { return isRetryAllowed() && !isRetryExhausted(); }
    @Override public boolean isReconnectPending() { return restore; }
    @Override public boolean isReconnectAllowed() { return restore; }
    @Override public boolean isShuttingDown() { return disconnectRequested; }
    @Override public boolean isCloseRequested() { return disconnectRequested; }
    @Override public boolean isStopPending() { return disconnectRequested; }
    @Override public boolean isDisconnecting() { return disconnectRequested; }
    @Override public boolean isCancelled() { return disconnectRequested; }
    /**
     * True as soon as the line is down or the API asked to disconnect.
     */
    @Override public boolean shouldCloseConnection() { return !connected || disconnectRequested; }

    /** The keep-alive applies while the line is idle: configured and no answer awaited. */
    @Override public boolean isKeepAliveEnabled() { return getTerminal().getConfig().isEnableKeepAlive() && exchange == null; }
    /**
     * The null test on keepAliveTask keeps a running keep-alive from being started twice.
     */
    @Override public boolean isKeepAliveRequired() { return connected && keepAliveTask == null && isKeepAliveEnabled(); }
    @Override public boolean isKeepAliveExpired() { return keepAliveExpired; }
    @Override public boolean isDirty() { return !connected; }
    /**
     * With a configured repetition of 1, one repeat raises repetitions to 1 and resending stops; a
     * fresh send sets it back to 0.
     */
    @Override public boolean canResend() { return sentMessage != null && repetitions < getTerminal().getConfig().getRequestRepetition(); }

    /** The terminal answered busy and has not reported its status since. */
    @Override public boolean isSuspended() { return busy; }
    /**
     * Both mirror busy, like isSuspended.
     */
    @Override public boolean isRecovering() { return busy; }
    @Override public boolean isWaiting() { return busy; }
    /**
     * These conditions are never reported by this session.
     */
    @Override public boolean isConnecting() { return false; }
    @Override public boolean isIdleTimeout() { return false; }
    @Override public boolean isDataPending() { return false; }
    @Override public boolean isStale() { return false; }
    @Override public boolean isPendingRead() { return false; }
    @Override public boolean isPendingWrite() { return false; }
    @Override public boolean isNotified() { return false; }
    @Override public boolean isRetrying() { return false; }
    @Override public boolean isClosing() { return false; }
    @Override public boolean isSynced() { return false; }
    @Override public boolean isChecked() { return false; }
    @Override public boolean isPaused() { return false; }
}
