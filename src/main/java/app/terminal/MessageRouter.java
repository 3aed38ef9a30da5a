/*
 * Builds the payment routes once, at construction, and chooses one per payment request. The
 * TalteZa connection is always created and becomes the default. A SaferPay client is added only
 * when the three SaferPay settings are non-null, together with the rules that send transaction
 * references to it. Each route gets a RouteCallbackAdapter targeting the MultiTerminal, so events
 * from either route are fired back on that terminal. selectRoute checks the request's
 * TransactionData against these routes and rules and falls back to TalteZa.
 */
package app.terminal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import app.config.PaymentRequest;
import app.config.Terminal;
import app.config.TerminalConfig2;
import app.config.TransactionData;

import app.model.TransactionKind;

/**
 * Picks the dispatcher for a payment. The TalteZa route always exists and is the default. The
 * SaferPay route exists only when its terminal id, credentials and customer id are all configured.
 */
public class MessageRouter {

    /**
     * Passed as the source-class name to the logger's entering and exiting calls.
     */
    public static final String LOGGER_NAME;

    private TerminalEventDispatcher taltezaRoute;

    private List prefixRoutes = new ArrayList();
    /* List<RouteRule> */
    private List rules = new ArrayList();
    /**
     * Stays null unless the SaferPay settings are complete; selectRoute relies on that null to
     * skip the alias shortcut.
     */
    private TerminalEventDispatcher saferPayRoute = null;
    /* List<TerminalEventDispatcher> */
    private List routes = new ArrayList();

    protected Logger logger = null;

    static {
        LOGGER_NAME = "t5.i";
    }

    public MessageRouter(MultiTerminal terminal) {
        // The logger name is the context's logger name followed by this package name with its
        // first Terminal.PACKAGE_NAME.length() characters removed.
        this.logger = Logger.getLogger(terminal.getContext().getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.PACKAGE_NAME.length()));
        this.logger.entering(MessageRouter.LOGGER_NAME, "<constructor>");
        TerminalConfig2 config = terminal.getContext().getConfig();
        this.addTaltezaRoute(terminal);
        // Only null counts as missing here; an empty string for any of the three still enables
        // SaferPay.
        if (config.getSaferpayTerminalId() != null && config.getSaferpayCredentials() != null && config.getSaferpayCustomerId() != null) {
            addSaferPayRoute(terminal);
        }
        this.logger.exiting(MessageRouter.LOGGER_NAME, "<constructor>");
    }

    private void addSaferPayRoute(MultiTerminal terminal) {
        this.logger.info("Assign SaferPay as Alternate Route");
        TerminalEventDispatcher route = new SixTerminalClient(terminal.getContext());
        // The adapter's target is the MultiTerminal itself, so SaferPay events are re-fired on the
        // terminal.
        route.addListener(new RouteCallbackAdapter(terminal));
        this.routes.add(route);
        this.rules.add(new RouteRule(TransactionRef.Source.SOURCE_SPECIAL, 0, TransactionRef.RefType.REFTYPE_SAFERPAY, route));
        // This all-wildcard rule comes after the specific one and matches every parsed
        // TransactionRef, so once SaferPay is configured any well-formed SixTrxRefNum routes
        // there.
        this.rules.add(new RouteRule(null, -1, null, route));
        this.saferPayRoute = route;
    }

    private void addTaltezaRoute(MultiTerminal terminal) {
        this.logger.info("Assign TalteZa Route as Default Route");
        this.taltezaRoute = new TimTerminalConnection(terminal.getContext());
        this.taltezaRoute.addListener(new RouteCallbackAdapter(terminal));
        this.routes.add(this.taltezaRoute);
    }

    protected TerminalEventDispatcher findRouteByPrefix(PrefixedId id) {
        Iterator it = this.prefixRoutes.iterator();
        if (it.hasNext() != false) {
            throw new IllegalStateException("prefix route " + it.next());
        }
        return null;
    }

    /**
     * Rules are tried in insertion order and the first match wins; without SaferPay the list is
     * empty and this returns null.
     */
    protected TerminalEventDispatcher findRouteByRef(TransactionRef ref) {
        Iterator it = this.rules.iterator();
        while (it.hasNext() != false) {
            RouteRule rule = (RouteRule) it.next();
            if (rule.matches(ref)) {
                return rule.getHandler();
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, holding TalteZa first and then SaferPay if configured.
     */
    public List getRoutes() {
        return this.routes;
    }

    public TerminalEventDispatcher getDefaultRoute() {
        return this.taltezaRoute;
    }

    /**
     * Precedence: a SaferPay alias (only if that route exists), then the reference number, then
     * the prefixed terminal reference, then the TalteZa default. Malformed reference strings throw
     * from their parsers instead of falling back.
     */
    public TerminalEventDispatcher selectRoute(TransactionKind kind, PaymentRequest request) {
        TerminalEventDispatcher alloc = null;
        if (request.getTransactionData() != null) {
            TransactionData transactionData = request.getTransactionData();
            // An alias is ignored when no SaferPay route exists, and the reference checks below
            // then apply.
            if (transactionData.getSaferpayAlias() != null && this.saferPayRoute != null) {
                return this.saferPayRoute;
            }
            if (transactionData.getSixTrxRefNum() != null) {
                alloc = this.findRouteByRef(new TransactionRef(transactionData.getSixTrxRefNum()));
                if (alloc != null) {
                    return alloc;
                }
            }
            if (transactionData.getTrmTransRef() != null) {
                alloc = this.findRouteByPrefix(new PrefixedId(transactionData.getTrmTransRef()));
                if (alloc != null) {
                    return alloc;
                }
            }
        }
        // Reached when TransactionData is null or no earlier check produced a route.
        return taltezaRoute;
    }

}
