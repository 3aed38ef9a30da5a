/*
 * Keeps the state of one terminal session and passes the results of terminal commands to the
 * registered TerminalListener objects. Each command-specific fire method clears the running
 * request if it matches its command, wraps the exception and command in a TransactionResult, and
 * calls one listener callback on each registered listener. beginDispatch and endDispatch bracket
 * every such loop, so listener changes made during a notification go to a copy. That copy replaces
 * the live list once the outermost notification ends. failRequest and failRunningRequest route a
 * failure to the fire method for a command, with a null payload. The class also stores terminal
 * id, status, features, config data, brands and state, and checks commands and options against the
 * terminal's reported function sets.
 */
package app.terminal;

import com.six.timapi.TimException;

import app.config.ActivationInfo;
import app.config.CardData;
import app.config.CounterSet;
import app.config.DialogData;
import app.config.MessageBlock;
import app.config.Money;
import app.config.PrintReceipt;
import app.config.PrintResult;
import app.config.PrintResult2;
import app.config.Receipt;
import app.config.ReceiptContainer;
import app.config.ReceiptRequest;
import app.config.ReceiptWrapper;
import app.config.SignatureImage;
import app.config.SystemInformation;
import app.config.SystemReport;
import app.config.Terminal;
import app.config.TerminalListener;
import app.config.TerminalMessage;
import app.config.PaymentStatus;
import app.config.TransactionRequest2;
import app.config.TransactionResult;
import app.config.AdditionalData;
import app.model.DisplayCommand;
import app.model.EcrCommand;
import app.model.LoginState;
import app.model.LoyaltyCommand;
import app.model.MaintenanceCommand;
import app.model.NotificationType;
import app.model.PaymentTransactionType;
import app.model.ReaderMode;
import app.model.TerminalState;
import app.model.TransactionKind;
import app.model.UpdateStatus;
import app.model.UseCase;
import app.model.CardEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

// 端末リスナーへのイベント通知を行う基底クラス
public abstract class TerminalEventDispatcher {
    /**
     * Named from the context's logger name plus this subclass's package suffix, and protected so
     * subclasses log to the same channel; it stays null only until the constructor assigns it.
     */
    protected Logger log;
    /**
     * Live list walked by every fire loop. While dispatchDepth is above zero it is never changed
     * in place; it is only replaced as a whole by endDispatch.
     */
    private List<TerminalListener> listeners;
    /**
     * Copy that takes listener additions and removals made while a notification is running. It is
     * null when no change is pending and becomes the live list when dispatchDepth drops back to
     * zero.
     */
    private List<TerminalListener> pendingListeners;
    /**
     * Number of fire loops now running on the call stack. A listener that triggers another fire
     * method from inside its callback raises it to 2, and so on.
     */
    private int dispatchDepth;
    /**
     * Terminal handed to every listener, either directly or inside a TransactionResult. The
     * constructor rejects null, so this is never null.
     */
    private final Terminal context;
    /**
     * Command still waiting for its result. setRunningRequest sets it, the matching fire method
     * clears it through clearRunningRequest, and failRunningRequest reads it to decide which
     * failure event to send.
     */
    private EcrCommand runningRequest;
    /**
     * Holds whatever setTerminalState last stored; it is null until the first call.
     */
    private TransactionKind terminalState;
    /**
     * Stored by setActSequenceCounter while holding the object's lock.
     */
    private int actSequenceCounter;
    private MessageBlock configData;
    private TerminalMessage features;
    /**
     * Raw list held as an unmodifiable view once setBrands has run; null before that.
     */
    private List brands;
    /**
     * Starts as an empty string rather than null, so getTerminalId returns a non-null value even
     * before setTerminalId is called.
     */
    private String terminalId;
    /**
     * Null until set. resetTerminalStatus replaces it with a disconnected, idle default.
     */
    private PaymentStatus terminalStatus;
    /**
     * One Timer shared by all instances and created when the class loads. The true flag makes its
     * thread a daemon, so it does not keep the JVM running on its own.
     */
    public static final Timer TIMER;
    /**
     * Passed as the source-class argument to every Logger.entering and exiting call in this class.
     */
    public static final String LOG_NAME;

    static {
        TIMER = new Timer(true);
        LOG_NAME = "t5.a";
    }

    /**
     * The fields are reset first; the null check on context comes after those assignments but
     * before the logger is built, so a null context fails with IllegalArgumentException and writes
     * no log entry.
     */
    public TerminalEventDispatcher(Terminal context) {
        super();
        this.log = null;
        this.terminalStatus = null;
        this.brands = null;
        this.features = null;
        this.actSequenceCounter = 0;
        this.configData = null;
        this.terminalId = "";
        this.runningRequest = null;
        this.terminalState = null;
        // pendingListeners is left null because no dispatch can be running during construction.
        this.listeners = new ArrayList();
        this.dispatchDepth = 0;
        if (context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        // getClass() returns the runtime subclass, so its package is used. substring cuts off as
        // many leading characters as Terminal.PACKAGE_NAME has; for example, if PACKAGE_NAME were
        // "app", the package "app.terminal" gives ".terminal", which is appended to the context's
        // logger name. A PACKAGE_NAME longer than the package name would make substring throw
        // StringIndexOutOfBoundsException.
        this.log = Logger.getLogger(context.getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.PACKAGE_NAME.length()));
        // Logger.entering and exiting log at FINER, so these construction markers appear only when
        // that level is enabled.
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "<constructor>");
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "<constructor>");
    }

    /**
     * Lowers the nesting count and, only when the outermost loop has finished, installs any
     * pending listener list. Example: listener A, inside its callback, triggers a second fire, so
     * the depth goes 1 to 2; a listener added during that inner loop stays in pendingListeners
     * when the inner loop ends (2 to 1) and becomes live only when the outer loop ends (1 to 0).
     */
    private void endDispatch() {
        final int dispatchDepth = this.dispatchDepth - 1;
        this.dispatchDepth = dispatchDepth;
        // Swapping while an outer loop is still walking the old list would not disturb that loop,
        // but waiting keeps every loop in the stack on the same list until all of them finish.
        if (dispatchDepth > 0) {
            return;
        }
        // A dispatch with no listener changes leaves pendingListeners null, and the live list
        // stays as it is.
        if (this.pendingListeners != null) {
            this.listeners = this.pendingListeners;
            this.pendingListeners = null;
        }
    }

    /**
     * Must be paired with endDispatch in a finally block, as every fire method does. An unpaired
     * increment would leave all later listener changes stuck in pendingListeners.
     */
    private void beginDispatch() {
        ++this.dispatchDepth;
    }

    /**
     * Reports the result of ACTIVATE to each listener through onAmountChange. activationInfo is
     * null when this is reached through failRequest, so listeners must accept a null payload
     * together with a non-null exception.
     */
    public void fireActivate(final TimException ex, final ActivationInfo activationInfo) {
        this.log.info("ENTER: exception=" + ex + " data=" + activationInfo);
        final EcrCommand activate = EcrCommand.ACTIVATE;
        // Clearing before the loop means a listener that calls setRunningRequest from its callback
        // keeps the new value; if the clear came after the loop, it could wipe out a new request
        // for the same command.
        this.clearRunningRequest(activate);
        // One TransactionResult is built and the same instance is shared by every listener in the
        // loop.
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, activate);
        this.beginDispatch();
        // The try/finally lowers dispatchDepth even if a listener throws. Such an exception ends
        // the loop for the remaining listeners, reaches the caller and skips the EXIT log line.
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onAmountChange(transactionResult, activationInfo);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports ACTIVATE_SERVICE_MENU through onClose. It carries no payload, so the failure path
     * and the normal path look the same apart from the exception.
     */
    public void fireActivateServiceMenu(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand activate_SERVICE_MENU = EcrCommand.ACTIVATE_SERVICE_MENU;
        this.clearRunningRequest(activate_SERVICE_MENU);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, activate_SERVICE_MENU);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onClose(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Implemented by subclasses; it takes a TransactionKind and a Money amount and may throw
     * TimException.
     */
    public abstract void startSession(final TransactionKind p0, final Money p1) throws TimException;

    /**
     * Reports APPLICATION_INFORMATION through onDisconnect, with the result only.
     */
    public void fireApplicationInformation(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand application_INFORMATION = EcrCommand.APPLICATION_INFORMATION;
        this.clearRunningRequest(application_INFORMATION);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, application_INFORMATION);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onDisconnect(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports BALANCE through onHeaderUpdate with a PrintResult, which is null on the failRequest
     * path.
     */
    public void fireBalance(final TimException ex, final PrintResult printResult) {
        this.log.info("ENTER: exception=" + ex + " data=" + printResult);
        final EcrCommand balance = EcrCommand.BALANCE;
        this.clearRunningRequest(balance);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, balance);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onHeaderUpdate(transactionResult, printResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports BALANCE_INQUIRY through onDataResponse with a PrintReceipt, which is null on the
     * failRequest path.
     */
    public void fireBalanceInquiry(final TimException ex, final PrintReceipt printReceipt) {
        this.log.info("ENTER: exception=" + ex + " data=" + printReceipt);
        final EcrCommand balance_INQUIRY = EcrCommand.BALANCE_INQUIRY;
        this.clearRunningRequest(balance_INQUIRY);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, balance_INQUIRY);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onDataResponse(transactionResult, printReceipt);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports CHANGE_SETTINGS through onCancel, with the result only.
     */
    public void fireChangeSettings(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand change_SETTINGS = EcrCommand.CHANGE_SETTINGS;
        this.clearRunningRequest(change_SETTINGS);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, change_SETTINGS);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onCancel(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports CLOSE_DIALOG_MODE through onEnd, with the result only.
     */
    public void fireCloseDialogMode(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand close_DIALOG_MODE = EcrCommand.CLOSE_DIALOG_MODE;
        this.clearRunningRequest(close_DIALOG_MODE);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, close_DIALOG_MODE);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onEnd(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports CLOSE_MAINTENANCE_WINDOW through onRefresh, with the result only.
     */
    public void fireCloseMaintenanceWindow(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand close_MAINTENANCE_WINDOW = EcrCommand.CLOSE_MAINTENANCE_WINDOW;
        this.clearRunningRequest(close_MAINTENANCE_WINDOW);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, close_MAINTENANCE_WINDOW);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onRefresh(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports CLOSE_READER through onReady, with the result only.
     */
    public void fireCloseReader(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand close_READER = EcrCommand.CLOSE_READER;
        this.clearRunningRequest(close_READER);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, close_READER);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onReady(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports COMMIT through onNotification with a Receipt, which is null when the commit fails
     * through failRequest.
     */
    public void fireCommit(final TimException ex, final Receipt receipt) {
        this.log.info("ENTER: exception=" + ex + " data=" + receipt);
        final EcrCommand commit = EcrCommand.COMMIT;
        this.clearRunningRequest(commit);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, commit);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onNotification(transactionResult, receipt);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports CONNECT through onInit, with the result only.
     */
    public void fireConnect(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand connect = EcrCommand.CONNECT;
        this.clearRunningRequest(connect);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, connect);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onInit(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports COUNTER_REQUEST through onDataRequest with a CounterSet, which is null on the
     * failRequest path.
     */
    public void fireCounterRequest(final TimException ex, final CounterSet counterSet) {
        this.log.info("ENTER: exception=" + ex + " data=" + counterSet);
        final EcrCommand counter_REQUEST = EcrCommand.COUNTER_REQUEST;
        this.clearRunningRequest(counter_REQUEST);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, counter_REQUEST);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onDataRequest(transactionResult, counterSet);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports DCC_RATES through onNoticeSent with a Receipt. It uses the same payload type as
     * fireCommit, fireReconfig and fireRollback, but a different callback.
     */
    public void fireDccRates(final TimException ex, final Receipt receipt) {
        this.log.info("ENTER: exception=" + ex + " data=" + receipt);
        final EcrCommand dcc_RATES = EcrCommand.DCC_RATES;
        this.clearRunningRequest(dcc_RATES);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, dcc_RATES);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onNoticeSent(transactionResult, receipt);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports DEACTIVATE through onPayment with a PrintResult2, which is null on the failRequest
     * path.
     */
    public void fireDeactivate(final TimException ex, final PrintResult2 printResult2) {
        this.log.info("ENTER: exception=" + ex + " data=" + printResult2);
        final EcrCommand deactivate = EcrCommand.DEACTIVATE;
        this.clearRunningRequest(deactivate);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, deactivate);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onPayment(transactionResult, printResult2);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Sends a session-level exception that belongs to no command. It does not touch runningRequest
     * and builds no TransactionResult; listeners get the context and the exception directly
     * through onSessionException.
     */
    public void fireError(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onSessionException(this.context, ex);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports EJECT_CARD through onStart, with the result only.
     */
    public void fireEjectCard(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand eject_CARD = EcrCommand.EJECT_CARD;
        this.clearRunningRequest(eject_CARD);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, eject_CARD);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onStart(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports FINISH_CHECKOUT through onOutcome with a ReceiptRequest, which is null on the
     * failRequest path.
     */
    public void fireFinishCheckout(final TimException ex, final ReceiptRequest receiptRequest) {
        this.log.info("ENTER: exception=" + ex + " data=" + receiptRequest);
        final EcrCommand finish_CHECKOUT = EcrCommand.FINISH_CHECKOUT;
        this.clearRunningRequest(finish_CHECKOUT);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, finish_CHECKOUT);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onOutcome(transactionResult, receiptRequest);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports HARDWARE_INFORMATION through onError with a SystemReport. Unlike the other fire
     * methods, its log line joins the report with a comma and has no "data=" label.
     */
    public void fireHardwareInformation(final TimException ex, final SystemReport systemReport) {
        this.log.info("ENTER: exception=" + ex + ", " + systemReport);
        final EcrCommand hardware_INFORMATION = EcrCommand.HARDWARE_INFORMATION;
        this.clearRunningRequest(hardware_INFORMATION);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, hardware_INFORMATION);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onError(transactionResult, systemReport);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports INIT_TRANSACTION through onCardEvent with CardData. Only the exception is logged;
     * the card data is left out of the log line.
     */
    public void fireInitTransaction(final TimException ex, final CardData cardData) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand init_TRANSACTION = EcrCommand.INIT_TRANSACTION;
        this.clearRunningRequest(init_TRANSACTION);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, init_TRANSACTION);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onCardEvent(transactionResult, cardData);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports LOGIN through onOpen, with the result only.
     */
    public void fireLogin(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand login = EcrCommand.LOGIN;
        this.clearRunningRequest(login);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, login);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onOpen(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports LOGOUT through onConnect, with the result only.
     */
    public void fireLogout(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand logout = EcrCommand.LOGOUT;
        this.clearRunningRequest(logout);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, logout);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onConnect(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports LOYALTY_DATA through onCardRead. It uses the same CardData payload type as
     * fireInitTransaction, but here the data is included in the log.
     */
    public void fireLoyaltyData(final TimException ex, final CardData cardData) {
        this.log.info("ENTER: exception=" + ex + " data=" + cardData);
        final EcrCommand loyalty_DATA = EcrCommand.LOYALTY_DATA;
        this.clearRunningRequest(loyalty_DATA);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, loyalty_DATA);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onCardRead(transactionResult, cardData);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports OPEN_DIALOG_MODE through onPause, with the result only.
     */
    public void fireOpenDialogMode(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand open_DIALOG_MODE = EcrCommand.OPEN_DIALOG_MODE;
        this.clearRunningRequest(open_DIALOG_MODE);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, open_DIALOG_MODE);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onPause(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports OPEN_MAINTENANCE_WINDOW through onResume, with the result only.
     */
    public void fireOpenMaintenanceWindow(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand open_MAINTENANCE_WINDOW = EcrCommand.OPEN_MAINTENANCE_WINDOW;
        this.clearRunningRequest(open_MAINTENANCE_WINDOW);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, open_MAINTENANCE_WINDOW);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onResume(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports OPEN_READER through onTimeout, with the result only.
     */
    public void fireOpenReader(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand open_READER = EcrCommand.OPEN_READER;
        this.clearRunningRequest(open_READER);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, open_READER);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onTimeout(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports PRINT_ON_TERMINAL through onReset, with the result only.
     */
    public void firePrintOnTerminal(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand print_ON_TERMINAL = EcrCommand.PRINT_ON_TERMINAL;
        this.clearRunningRequest(print_ON_TERMINAL);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, print_ON_TERMINAL);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onReset(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports PROVIDE_LOYALTY_BASKET through onItemsList with a raw List. The list is passed on as
     * received, and it is null on the failRequest path.
     */
    public void fireProvideLoyaltyBasket(final TimException ex, final List list) {
        this.log.info("ENTER: exception=" + ex + " data=" + list);
        final EcrCommand provide_LOYALTY_BASKET = EcrCommand.PROVIDE_LOYALTY_BASKET;
        this.clearRunningRequest(provide_LOYALTY_BASKET);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, provide_LOYALTY_BASKET);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onItemsList(transactionResult, list);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports PROVIDE_VAS_RESULT through onEvent with AdditionalData, which is null on the
     * failRequest path.
     */
    public void fireProvideVasResult(final TimException ex, final AdditionalData additionalData) {
        this.log.info("ENTER: exception=" + ex + " data=" + additionalData);
        final EcrCommand provide_VAS_RESULT = EcrCommand.PROVIDE_VAS_RESULT;
        this.clearRunningRequest(provide_VAS_RESULT);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, provide_VAS_RESULT);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onEvent(transactionResult, additionalData);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports REBOOT through onRetry, with the result only.
     */
    public void fireReboot(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand reboot = EcrCommand.REBOOT;
        this.clearRunningRequest(reboot);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, reboot);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onRetry(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Registers a listener for later notifications. ArrayList.add does not check for duplicates,
     * so a listener added twice is called twice for each event, and one removeListener call then
     * drops only one of the two entries.
     */
    public void addListener(final TerminalListener terminalListener) {
        // At FINEST the listener object itself is logged as the parameter; otherwise only the
        // method entry is logged.
        if (this.log.isLoggable(Level.FINEST)) {
            this.log.entering(TerminalEventDispatcher.LOG_NAME, "addListener", terminalListener);
        }
        else {
            this.log.entering(TerminalEventDispatcher.LOG_NAME, "addListener");
        }
        if (terminalListener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // With no loop running, the live list is changed directly.
        if (this.dispatchDepth == 0) {
            this.listeners.add(terminalListener);
        }
        else {
            // 通知中は複製したリストへ反映し、通知終了後に差し替える
            if (this.pendingListeners == null) {
                // The copy is made only once per dispatch. Later additions and removals during the
                // same dispatch go into that same copy, so they are combined before the swap.
                this.pendingListeners = new ArrayList(this.listeners);
            }
            // A listener added here does not receive the event now being sent; it starts with the
            // next fire call after the outermost loop has ended.
            this.pendingListeners.add(terminalListener);
        }
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "addListener");
    }

    /**
     * Reports RECEIPT_REQUEST through onTransactionResult with a ReceiptWrapper, which is null on
     * the failRequest path.
     */
    public void fireReceiptRequest(final TimException ex, final ReceiptWrapper receiptWrapper) {
        this.log.info("ENTER: exception=" + ex + " data=" + receiptWrapper);
        final EcrCommand receipt_REQUEST = EcrCommand.RECEIPT_REQUEST;
        this.clearRunningRequest(receipt_REQUEST);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, receipt_REQUEST);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onTransactionResult(transactionResult, receiptWrapper);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Implemented by subclasses; it returns a PrintResult or throws TimException.
     */
    public abstract PrintResult fetchTerminalData() throws TimException;

    /**
     * Reports RECONCILIATION through onUpdate with a ReceiptContainer, which is null on the
     * failRequest path.
     */
    public void fireReconciliation(final TimException ex, final ReceiptContainer receiptContainer) {
        this.log.info("ENTER: exception=" + ex + " data=" + receiptContainer);
        final EcrCommand reconciliation = EcrCommand.RECONCILIATION;
        this.clearRunningRequest(reconciliation);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, reconciliation);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onUpdate(transactionResult, receiptContainer);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Clears the pending command only if it is the same constant as the one passed in. For
     * example, with runningRequest set to COMMIT, a fireBalance call leaves COMMIT pending, while
     * a fireCommit call sets it to null.
     */
    public void clearRunningRequest(final EcrCommand ecrCommand) {
        if (this.runningRequest == ecrCommand) {
            this.runningRequest = null;
        }
    }

    /**
     * Reports RECONFIG through onMessageNotice with a Receipt, which is null on the failRequest
     * path.
     */
    public void fireReconfig(final TimException ex, final Receipt receipt) {
        this.log.info("ENTER: exception=" + ex + " data=" + receipt);
        final EcrCommand reconfig = EcrCommand.RECONFIG;
        this.clearRunningRequest(reconfig);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, reconfig);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onMessageNotice(transactionResult, receipt);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Implemented by subclasses and may throw TimException.
     */
    public abstract void reset() throws TimException;

    /**
     * Reports REQUEST_ALIAS through onText with a String, which is null on the failRequest path.
     */
    public void fireRequestAlias(final TimException ex, final String s) {
        this.log.info("ENTER: exception=" + ex + " data=" + s);
        final EcrCommand request_ALIAS = EcrCommand.REQUEST_ALIAS;
        this.clearRunningRequest(request_ALIAS);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, request_ALIAS);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onText(transactionResult, s);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports ROLLBACK through onNoticeReceived with a Receipt, which is null on the failRequest
     * path.
     */
    public void fireRollback(final TimException ex, final Receipt receipt) {
        this.log.info("ENTER: exception=" + ex + " data=" + receipt);
        final EcrCommand rollback = EcrCommand.ROLLBACK;
        this.clearRunningRequest(rollback);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, rollback);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onNoticeReceived(transactionResult, receipt);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Turns a failed command into the listener event that command would normally produce. It calls
     * that command's fire method with the exception and, where the method takes one, a null
     * payload. The fire method also clears runningRequest if it holds this command. A null
     * ecrCommand makes the enum switch throw NullPointerException.
     */
    public void failRequest(final EcrCommand ecrCommand, final TimException ex) {
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "failRequest", new Object[] { ecrCommand, ex });
        this.log.info("Fail request " + ecrCommand);
        switch (ecrCommand) {
            // Each case covers exactly one command constant and calls the fire method named after
            // it.
            case LOGIN: {
                this.fireLogin(ex);
                break;
            }
            case LOGOUT: {
                this.fireLogout(ex);
                break;
            }
            case INIT_TRANSACTION: {
                this.fireInitTransaction(ex, null);
                break;
            }
            // fireTransaction is declared further down; it sends onBrandSelection with a null
            // TransactionRequest2 here.
            case TRANSACTION: {
                this.fireTransaction(ex, null);
                break;
            }
            case ACTIVATE: {
                this.fireActivate(ex, null);
                break;
            }
            case DEACTIVATE: {
                this.fireDeactivate(ex, null);
                break;
            }
            case COMMIT: {
                this.fireCommit(ex, null);
                break;
            }
            case ROLLBACK: {
                this.fireRollback(ex, null);
                break;
            }
            case RECEIPT_REQUEST: {
                this.fireReceiptRequest(ex, null);
                break;
            }
            case RECONFIG: {
                this.fireReconfig(ex, null);
                break;
            }
            case RECONCILIATION: {
                this.fireReconciliation(ex, null);
                break;
            }
            case CHANGE_SETTINGS: {
                this.fireChangeSettings(ex);
                break;
            }
            case BALANCE: {
                this.fireBalance(ex, null);
                break;
            }
            case DCC_RATES: {
                this.fireDccRates(ex, null);
                break;
            }
            case BALANCE_INQUIRY: {
                this.fireBalanceInquiry(ex, null);
                break;
            }
            case CONNECT: {
                this.fireConnect(ex);
                break;
            }
            case OPEN_READER: {
                this.fireOpenReader(ex);
                break;
            }
            case CLOSE_READER: {
                this.fireCloseReader(ex);
                break;
            }
            case EJECT_CARD: {
                this.fireEjectCard(ex);
                break;
            }
            case APPLICATION_INFORMATION: {
                this.fireApplicationInformation(ex);
                break;
            }
            case HARDWARE_INFORMATION: {
                this.fireHardwareInformation(ex, null);
                break;
            }
            case REBOOT: {
                this.fireReboot(ex);
                break;
            }
            case SYSTEM_INFORMATION: {
                this.fireSystemInformation(ex, null);
                break;
            }
            case OPEN_MAINTENANCE_WINDOW: {
                this.fireOpenMaintenanceWindow(ex);
                break;
            }
            case CLOSE_MAINTENANCE_WINDOW: {
                this.fireCloseMaintenanceWindow(ex);
                break;
            }
            case ACTIVATE_SERVICE_MENU: {
                this.fireActivateServiceMenu(ex);
                break;
            }
            case SOFTWARE_UPDATE: {
                this.fireSoftwareUpdate(ex, null);
                break;
            }
            case OPEN_DIALOG_MODE: {
                this.fireOpenDialogMode(ex);
                break;
            }
            case CLOSE_DIALOG_MODE: {
                this.fireCloseDialogMode(ex);
                break;
            }
            case SHOW_SIGNATURE_CAPTURE: {
                this.fireShowSignatureCapture(ex, null);
                break;
            }
            case SHOW_DIALOG: {
                this.fireShowDialog(ex, null);
                break;
            }
            case COUNTER_REQUEST: {
                this.fireCounterRequest(ex, null);
                break;
            }
            case SEND_CARD_COMMAND: {
                this.fireSendCardCommand(ex, null);
                break;
            }
            case LOYALTY_DATA: {
                this.fireLoyaltyData(ex, null);
                break;
            }
            case START_CHECKOUT: {
                this.fireStartCheckout(ex);
                break;
            }
            case FINISH_CHECKOUT: {
                this.fireFinishCheckout(ex, null);
                break;
            }
            case PROVIDE_LOYALTY_BASKET: {
                this.fireProvideLoyaltyBasket(ex, null);
                break;
            }
            case PROVIDE_VAS_RESULT: {
                this.fireProvideVasResult(ex, null);
                break;
            }
            case REQUEST_ALIAS: {
                this.fireRequestAlias(ex, null);
                break;
            }
            case PRINT_ON_TERMINAL: {
                this.firePrintOnTerminal(ex);
                break;
            }
            // Any EcrCommand constant without a case above produces no listener event, and
            // runningRequest is not cleared for it.
            default: {
                break;
            }
        }
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "failRequest");
    }

    /**
     * Reports SEND_CARD_COMMAND through onBrandList with a raw List, which is null on the
     * failRequest path.
     */
    public void fireSendCardCommand(final TimException ex, final List list) {
        this.log.info("ENTER: exception=" + ex + " data=" + list);
        final EcrCommand send_CARD_COMMAND = EcrCommand.SEND_CARD_COMMAND;
        this.clearRunningRequest(send_CARD_COMMAND);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, send_CARD_COMMAND);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onBrandList(transactionResult, list);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Reports SHOW_DIALOG through onStatusUpdate with DialogData, which is null on the failRequest
     * path.
     */
    public void fireShowDialog(final TimException ex, final DialogData dialogData) {
        this.log.info("ENTER: exception=" + ex + " data=" + dialogData);
        final EcrCommand show_DIALOG = EcrCommand.SHOW_DIALOG;
        this.clearRunningRequest(show_DIALOG);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, show_DIALOG);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onStatusUpdate(transactionResult, dialogData);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Fails whichever command is pending, if any. Example: with runningRequest set to COMMIT, this
     * calls failRequest(COMMIT, ex), then fireCommit(ex, null), which sets runningRequest to null
     * before listeners get onNotification with a null receipt. With nothing pending, nothing is
     * sent.
     */
    public void failRunningRequest(final TimException ex) {
        // getRunningRequest is read here only for the log parameters; the check below reads the
        // field again.
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "failRunningRequest", new Object[] { ex, this.getRunningRequest() });
        if (this.runningRequest != null) {
            this.failRequest(this.runningRequest, ex);
        }
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "failRunningRequest");
    }

    /**
     * Reports SHOW_SIGNATURE_CAPTURE through onPrintRequest with a SignatureImage, which is null
     * on the failRequest path.
     */
    public void fireShowSignatureCapture(final TimException ex, final SignatureImage signatureImage) {
        this.log.info("ENTER: exception=" + ex + " data=" + signatureImage);
        final EcrCommand show_SIGNATURE_CAPTURE = EcrCommand.SHOW_SIGNATURE_CAPTURE;
        this.clearRunningRequest(show_SIGNATURE_CAPTURE);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, show_SIGNATURE_CAPTURE);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onPrintRequest(transactionResult, signatureImage);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Synchronized on this, like setConfigData, so a reader sees the value from the last completed
     * set.
     */
    public synchronized MessageBlock getConfigData() {
        return this.configData;
    }

    /**
     * Reports SOFTWARE_UPDATE through onSettings with an UpdateStatus, which is null on the
     * failRequest path.
     */
    public void fireSoftwareUpdate(final TimException ex, final UpdateStatus updateStatus) {
        this.log.info("ENTER: exception=" + ex + " data=" + updateStatus);
        final EcrCommand software_UPDATE = EcrCommand.SOFTWARE_UPDATE;
        this.clearRunningRequest(software_UPDATE);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, software_UPDATE);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onSettings(transactionResult, updateStatus);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    public TransactionKind getTerminalState() {
        return this.terminalState;
    }

    /**
     * Reports START_CHECKOUT through onFinish, with the result only.
     */
    public void fireStartCheckout(final TimException ex) {
        this.log.info("ENTER: exception=" + ex);
        final EcrCommand start_CHECKOUT = EcrCommand.START_CHECKOUT;
        this.clearRunningRequest(start_CHECKOUT);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, start_CHECKOUT);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onFinish(transactionResult);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Uses the same lock as setFeatures.
     */
    public synchronized TerminalMessage getFeatures() {
        return this.features;
    }

    /**
     * Reports SYSTEM_INFORMATION through onAuthorization with SystemInformation, which is null on
     * the failRequest path.
     */
    public void fireSystemInformation(final TimException ex, final SystemInformation systemInformation) {
        this.log.info("ENTER: exception=" + ex + " data=" + systemInformation);
        final EcrCommand system_INFORMATION = EcrCommand.SYSTEM_INFORMATION;
        this.clearRunningRequest(system_INFORMATION);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, system_INFORMATION);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onAuthorization(transactionResult, systemInformation);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    /**
     * Null when no command is pending or after the matching fire method has run.
     */
    public EcrCommand getRunningRequest() {
        return this.runningRequest;
    }

    /**
     * Sends onSessionClosed with the context only. It is tied to no command, so runningRequest is
     * left unchanged.
     */
    public void fireInitialize() {
        this.log.info("ENTER");
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onSessionClosed(this.context);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    public Terminal getContext() {
        return this.context;
    }

    /**
     * Reports TRANSACTION through onBrandSelection with a TransactionRequest2, which is null on
     * the failRequest path.
     */
    public void fireTransaction(final TimException ex, final TransactionRequest2 transactionRequest2) {
        this.log.info("ENTER: exception=" + ex + " data=" + transactionRequest2);
        final EcrCommand transaction = EcrCommand.TRANSACTION;
        this.clearRunningRequest(transaction);
        final TransactionResult transactionResult = new TransactionResult(this.context, ex, transaction);
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onBrandSelection(transactionResult, transactionRequest2);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    public synchronized String getTerminalId() {
        return this.terminalId;
    }

    /**
     * Passes a ReceiptRequest to onSessionOutcome together with the context. It is not tied to a
     * command, leaves runningRequest unchanged, and does not log the payload.
     */
    public void fireMessage(final ReceiptRequest receiptRequest) {
        this.log.info("ENTER");
        this.beginDispatch();
        try {
            for (final TerminalListener terminalListener : this.listeners) {
                terminalListener.onSessionOutcome(this.context, receiptRequest);
            }
        } finally {
            this.endDispatch();
        }
        this.log.info("EXIT");
    }

    public synchronized PaymentStatus getTerminalStatus() {
        return this.terminalStatus;
    }

    /**
     * Removes the first equal entry through ArrayList.remove(Object); a listener that is not
     * registered is ignored without error. A listener removed during a dispatch still receives the
     * event now being sent, because that loop keeps walking the old list.
     */
    public void removeListener(final TerminalListener terminalListener) {
        if (this.log.isLoggable(Level.FINEST)) {
            this.log.entering(TerminalEventDispatcher.LOG_NAME, "removeListener", terminalListener);
        }
        else {
            this.log.entering(TerminalEventDispatcher.LOG_NAME, "removeListener");
        }
        if (terminalListener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (this.dispatchDepth == 0) {
            this.listeners.remove(terminalListener);
        }
        else {
            // The copy is shared with any additions made earlier in the same dispatch, so adding
            // and then removing one listener in a single callback leaves no trace.
            if (this.pendingListeners == null) {
                this.pendingListeners = new ArrayList(this.listeners);
            }
            this.pendingListeners.remove(terminalListener);
        }
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "removeListener");
    }

    /**
     * Allows everything while the context has no terminal info yet. After that, the
     * MaintenanceCommand must appear in the admin function set of getTalteza(). The other
     * is*Allowed methods follow the same rule, each against its own function set.
     */
    public boolean isBrandAllowed(final MaintenanceCommand maintenanceCommand) {
        return this.context.getTerminalInfo() == null || this.context.getTerminalInfo().getTalteza().getAdminFunctions().contains(maintenanceCommand);
    }

    /**
     * The value is stored as given, without any range check.
     */
    public synchronized void setActSequenceCounter(final int actSequenceCounter) {
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "setActSeqCounter", actSequenceCounter);
        this.actSequenceCounter = actSequenceCounter;
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "setActSeqCounter");
    }

    /**
     * Checks a DisplayCommand against the dialog function set; null terminal info allows
     * everything.
     */
    public boolean isCardTypeAllowed(final DisplayCommand displayCommand) {
        return this.context.getTerminalInfo() == null || this.context.getTerminalInfo().getTalteza().getDialogFunctions().contains(displayCommand);
    }

    /**
     * Collections.unmodifiableList wraps the list without copying it, so later changes by the
     * caller to the original list show through, and a null argument throws NullPointerException.
     */
    public synchronized void setBrands(final List brands) {
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "setBrands", brands);
        this.brands = Collections.unmodifiableList((List<?>)brands);
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "setBrands");
    }

    /**
     * Checks a PaymentTransactionType against the financial function set; null terminal info
     * allows everything.
     */
    public boolean isProfileAllowed(final PaymentTransactionType paymentTransactionType) {
        return this.context.getTerminalInfo() == null || this.context.getTerminalInfo().getTalteza().getFinancialFunctions().contains(paymentTransactionType);
    }

    public synchronized void setConfigData(final MessageBlock configData) {
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "setConfigData", configData);
        this.configData = configData;
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "setConfigData");
    }

    /**
     * Unlike the methods that check terminal info, this one has no null fallback; it relies on
     * getConfig() and getOptionSet() both returning non-null values.
     */
    public boolean isConfigOptionAllowed(final UseCase useCase) {
        return this.context.getConfig().getOptionSet().contains(useCase);
    }

    /**
     * Builds a default status: empty list, DISCONNECTED login, CLOSED reader, empty card reader
     * and IDLE state, with null and false for the remaining values. It stores it through the
     * synchronized setter, so the change is logged and made under the lock.
     */
    public void resetTerminalStatus() {
        this.setTerminalStatus(new PaymentStatus(new ArrayList(), LoginState.DISCONNECTED, ReaderMode.CLOSED, CardEvent.CARD_READER_EMPTY, TerminalState.IDLE, null, false, null, false, null));
    }

    /**
     * Checks a LoyaltyCommand against the non-financial function set; null terminal info allows
     * everything.
     */
    public boolean isOptionTypeAllowed(final LoyaltyCommand loyaltyCommand) {
        return this.context.getTerminalInfo() == null || this.context.getTerminalInfo().getTalteza().getNonFinancialFunctions().contains(loyaltyCommand);
    }

    public void setTerminalState(final TransactionKind terminalState) {
        this.terminalState = terminalState;
    }

    /**
     * True from setRunningRequest until the matching fire method or failRunningRequest clears the
     * value.
     */
    public boolean hasRunningRequest() {
        return this.runningRequest != null;
    }

    public synchronized void setFeatures(final TerminalMessage features) {
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "setFeatures", features);
        this.features = features;
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "setFeatures");
    }

    /**
     * Checks a NotificationType against the status function set; null terminal info allows
     * everything.
     */
    public boolean isServiceAllowed(final NotificationType notificationType) {
        return this.context.getTerminalInfo() == null || this.context.getTerminalInfo().getTalteza().getStatusFunctions().contains(notificationType);
    }

    /**
     * Only one command is tracked. Setting a new one replaces any pending command without sending
     * an event for it, so that command can no longer be failed through failRunningRequest.
     */
    public void setRunningRequest(final EcrCommand runningRequest) {
        this.runningRequest = runningRequest;
    }

    public synchronized void setTerminalId(final String terminalId) {
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "setTerminalId", terminalId);
        this.terminalId = terminalId;
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "setTerminalId");
    }

    /**
     * Shares the object lock with getTerminalStatus and is also the path resetTerminalStatus uses.
     */
    public synchronized void setTerminalStatus(final PaymentStatus terminalStatus) {
        this.log.entering(TerminalEventDispatcher.LOG_NAME, "setTerminalStatus", terminalStatus);
        this.terminalStatus = terminalStatus;
        this.log.exiting(TerminalEventDispatcher.LOG_NAME, "setTerminalStatus");
    }
}
