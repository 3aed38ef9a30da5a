/*
 * Presents several terminals as one, with a MessageRouter built around this instance holding the
 * routes. Payment sessions go to whichever route the router selects. Balance data is requested
 * from every route and merged into one BALANCE report. Reset, configuration, feature and status
 * queries go only to the default route. Both balance paths check pendingRequest, which holds
 * partial replies while they are being merged.
 */
package app.terminal;

import com.six.timapi.TimException;

import java.util.ArrayList;
import java.util.List;

import app.config.Money;
import app.config.MessageBlock;
import app.config.PaymentRequest;
import app.config.PaymentStatus;
import app.config.PrintResult;
import app.config.Terminal;
import app.config.TerminalMessage;
import app.model.ErrorCode;
import app.model.ReportType;
import app.model.TransactionKind;

public class MultiTerminal extends TerminalEventDispatcher {
	public static final String LOGGER_NAME = "t5.c";

    private MessageRouter terminals;
    /**
     * Route picked by the latest startSession; each new session overwrites it.
     */
    private TerminalEventDispatcher activeTerminal = null;
    private ResponseAccumulator pendingRequest = null;

    public MultiTerminal(Terminal terminal) {
        super(terminal);
        log.entering(LOGGER_NAME, "<constructor>");
        this.terminals = new MessageRouter(this);
        log.exiting(LOGGER_NAME, "<constructor>");
    }

    @Override
    public void startSession(TransactionKind kind, Money money) throws TimException {
        // The request carries the context's transaction data and the amount for selectRoute to
        // inspect.
        PaymentRequest req = new PaymentRequest();
        req.setTransactionData(getContext().getTransactionData());
        req.setAmount(money);
        activeTerminal = terminals.selectRoute(kind, req);
        activeTerminal.startSession(kind, money);
    }

    @Override
    public void fireBalance(TimException e, PrintResult result) {
        if (pendingRequest == null) {
            super.fireBalance(e, result);
        } else {
            // A success with a null result still counts as one reply, stored as an empty
            // PrintResult, so the count below can reach the route total.
            if (e == null) {
                if (result == null) {
                    pendingRequest.addResult(new PrintResult(null, null, new ArrayList<>()));
                } else {
                    pendingRequest.addResult(result);
                }
            } else {
                pendingRequest.addError(e);
            }
            // Fires once every route has replied: with three routes, the third reply builds the
            // combined report. pendingRequest is cleared first, so later balance events pass
            // straight through.
            if (pendingRequest.getCount() == this.terminals.getRoutes().size()) {
                ResponseAccumulator pending = this.pendingRequest;
                this.pendingRequest = null;
                super.fireBalance(null, pending.build(ReportType.BALANCE, 0));
            }
        }
    }

    @Override
    public PrintResult fetchTerminalData() throws TimException {
        if (pendingRequest != null) {
            throw new TimException(ErrorCode.REQUEST_PENDING);
        }
        ResponseAccumulator accumulator = new ResponseAccumulator();
        // Routes are queried one after another; a failing route adds its error and the loop goes
        // on to the rest.
        for (TerminalEventDispatcher terminal : (List<TerminalEventDispatcher>) terminals.getRoutes()) {
            try {
                PrintResult result = terminal.fetchTerminalData();
                accumulator.addResult(result);
            } catch (TimException e) {
                accumulator.addError(e);
            }
        }
        return accumulator.build(ReportType.BALANCE, 0);
    }

    @Override
    public void reset() throws TimException {
        terminals.getDefaultRoute().reset();
    }

    @Override
    public MessageBlock getConfigData() {
        return terminals.getDefaultRoute().getConfigData();
    }

    @Override
    public TerminalMessage getFeatures() {
        return terminals.getDefaultRoute().getFeatures();
    }

    @Override
    public PaymentStatus getTerminalStatus() {
        return terminals.getDefaultRoute().getTerminalStatus();
    }

    @Override
    public void setTerminalStatus(PaymentStatus status) {
        throw new IllegalStateException("Internal Use Only");
    }
}
