/*
 * Drives Terminal with the online settings filled in, against an OnlinePaymentServer and a
 * LoopbackTerminal that setUp opens on port 0 and tearDown closes. connect builds the config. pay
 * sets a card alias or an earlier reference in TransactionData, starts the transaction and waits
 * for its outcome from onBrandSelection, and paid rethrows a refusal. The server is set up with
 * customer 401860, terminal 17720001, user terminal and password secret, and connect's password
 * decides whether it accepts requests. Tests then ask the server for the status and amount of what
 * was booked.
 */
package app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.AbstractPrintHandler;
import app.config.Money;
import app.config.PrintResult;
import app.config.Receipt;
import app.config.RecipientValue;
import app.config.Terminal;
import app.config.TerminalConfig;
import app.config.TransactionData;
import app.config.TransactionRequest2;
import app.config.TransactionResult;
import app.model.AddressMode;
import app.model.Currency2;
import app.model.ErrorCode;
import app.model.TransactionKind;

import com.six.timapi.TimException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import terminal.standin.LoopbackTerminal;
import terminal.standin.OnlinePaymentServer;

/**
 * The jobs of the online route, through the Terminal facade with the online ids and credentials
 * set, against the online payment server stand-in (and the terminal stand-in for the XML route) on
 * loopback.
 */
public class OnlineRouteTest {

    /**
     * Amounts in minor units with exponent 2: CHF 12.50, 20.00 and 15.00.
     */
    private static final Money CHF_12_50 = new Money(1250, Currency2.fromCode("CHF"), 2);
    private static final Money CHF_20_00 = new Money(2000, Currency2.fromCode("CHF"), 2);
    private static final Money CHF_15_00 = new Money(1500, Currency2.fromCode("CHF"), 2);
    /**
     * setUp registers the VISA card on the server under this alias.
     */
    private static final String ALIAS = "alias-visa";

    private OnlinePaymentServer server;
    private LoopbackTerminal device;
    private Terminal terminal;
    private final Events events = new Events();

    /** Records the transaction results and the printed receipts' text. */
    private static class Events extends AbstractPrintHandler {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        /**
         * The text of every printed receipt entry, which the tests join and search.
         */
        final List<String> printed = new ArrayList<>();

        @Override
        public void onBrandSelection(TransactionResult result, TransactionRequest2 response) {
            super.onBrandSelection(result, response);
            results.add(result.getException() != null ? result.getException() : response);
        }

        @Override
        public synchronized void print(Terminal terminal, Receipt r) {
            for (Object value : r.getReceipts()) {
                printed.add(((RecipientValue) value).getValue());
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new OnlinePaymentServer(0, "401860", 17720001L, "terminal", "secret");
        // Registers one VISA card under ALIAS; its masked number is later expected on the
        // cardholder receipt.
        server.addCard(ALIAS, "VISA", "xxxxxxxxxxxx0004", 12, 2030);
        device = new LoopbackTerminal(0);
    }

    @After
    public void tearDown() throws Exception {
        // terminal stays null in a test that never connects, such as
        // loggedSettingsHideTheCredentials.
        if (terminal != null) {
            terminal.disconnect();
        }
        device.close();
        server.close();
    }

    private void connect(String password) {
        TerminalConfig config = new TerminalConfig();
        config.setConnectionMode(AddressMode.ON_FIX_IP);
        config.setConnectionIPString("127.0.0.1");
        config.setConnectionIPPort(device.getPort());
        config.setSaferpayTerminalId("17720001");
        config.setSaferpayCustomerId("401860");
        // The credentials are the Base64 of user:password with the user terminal; any password
        // other than secret is refused by the server.
        config.setSaferpayCredentials(Base64.getEncoder()
                .encodeToString(("terminal:" + password).getBytes(StandardCharsets.UTF_8)));
        // Online requests go to the local server's base URL.
        config.setSaferpayBaseUrl(server.getBaseUrl());
        terminal = new Terminal(config);
        terminal.addListener(events);
    }

    private Object pay(TransactionKind kind, Money amount, String alias, String reference) throws Exception {
        TransactionData data = new TransactionData();
        data.setSaferpayAlias(alias);
        data.setSixTrxRefNum(reference);
        // A new TransactionData is set on every call, so an alias or reference from the previous
        // call is not reused.
        terminal.setTransactionData(data);
        terminal.startTransactionAsync(kind, amount);
        Object result = events.results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

    private TransactionRequest2 paid(TransactionKind kind, Money amount, String alias, String reference)
            throws Exception {
        Object result = pay(kind, amount, alias, reference);
        if (result instanceof TimException) {
            throw (TimException) result;
        }
        return (TransactionRequest2) result;
    }

    /**
     * The reference that the result carries; tests pass it back to later transactions.
     */
    private static String reference(TransactionRequest2 result) {
        return result.getTransactionInformation().getSixTrxRefNum();
    }

    /**
     * TransactionRef parses the reference; its getReference part is the id by which the tests
     * query the server.
     */
    private static String transactionId(TransactionRequest2 result) {
        return new TransactionRef(reference(result)).getReference();
    }

    @Test
    public void purchaseWithCardAliasIsBookedAndPrintsCardholderReceipt() throws Exception {
        connect("secret");

        TransactionRequest2 purchase = paid(TransactionKind.PURCHASE, CHF_12_50, ALIAS, null);

        assertEquals(TransactionKind.PURCHASE, purchase.getTransactionType());
        assertEquals(1250, purchase.getAmount().getAmount());
        // CAPTURED right after the purchase shows it was authorised and captured in one step.
        assertEquals("CAPTURED", server.getStatus(transactionId(purchase)));
        String receipt = String.join("\n", events.printed);
        assertTrue(receipt, receipt.contains("*** Cardholder receipt ***"));
        assertTrue(receipt, receipt.contains("VISA"));
        assertTrue(receipt, receipt.contains("xxxxxxxxxxxx0004"));
        assertTrue(receipt, receipt.contains("12.50"));
        assertTrue(receipt, receipt.contains("17720001"));
        // With an alias the purchase went only to the server; the LoopbackTerminal saw no
        // connection.
        assertEquals("no purchase reached the terminal", 0, device.getConnectionCount());
    }

    @Test
    public void amountWithMoreFractionDigitsIsBookedInCurrencyMinorUnits() throws Exception {
        connect("secret");

        TransactionRequest2 purchase = paid(TransactionKind.PURCHASE, new Money(12500, Currency2.fromCode("CHF"), 3), ALIAS, null);

        // 12500 with exponent 3 is CHF 12.500; the server gets 1250, CHF's two-decimal minor units
        // (12500 / 10).
        assertEquals(1250, server.getAmount(transactionId(purchase)));
    }

    @Test
    public void loggedSettingsHideTheCredentials() {
        TerminalConfig config = new TerminalConfig();
        config.setSaferpayCredentials("dGMfkPqbICk0x9LivoS8");

        // The credentials must not appear in the config's toString output.
        assertFalse(config.toString().contains("dGMfkPqbICk0x9LivoS8"));
    }

    @Test
    public void creditToCardAliasIsBooked() throws Exception {
        connect("secret");

        TransactionRequest2 credit = paid(TransactionKind.CREDIT, CHF_12_50, ALIAS, null);

        assertEquals(TransactionKind.CREDIT, credit.getTransactionType());
        assertEquals("CAPTURED", server.getStatus(transactionId(credit)));
    }

    @Test
    public void preAuthorisationIsCapturedLaterWithItsReference() throws Exception {
        connect("secret");
        TransactionRequest2 preAuthorisation = paid(TransactionKind.PRE_AUTHORIZATION, CHF_20_00, ALIAS, null);
        String id = transactionId(preAuthorisation);
        // A pre-authorisation stays AUTHORIZED until it is finalized.
        assertEquals("AUTHORIZED", server.getStatus(id));

        // Finalizing passes no alias, only the pre-authorisation's reference, and 15.00 of the
        // 20.00 authorised.
        TransactionRequest2 capture = paid(TransactionKind.FINALIZE_PURCHASE, CHF_15_00, null,
                reference(preAuthorisation));

        assertEquals("CAPTURED", server.getStatus(id));
        assertEquals(1500, server.getAmount(id));
        assertEquals(1500, capture.getAmount().getAmount());
        // The capture keeps the same server transaction and reference, now captured at 1500.
        assertEquals(reference(preAuthorisation), reference(capture));
    }

    @Test
    public void earlierTransactionsReferenceStandsForItsCard() throws Exception {
        connect("secret");
        TransactionRequest2 first = paid(TransactionKind.PURCHASE, CHF_20_00, ALIAS, null);

        // The first purchase's reference replaces the alias: a new purchase and a credit are each
        // booked as their own transaction with their own amount.
        TransactionRequest2 again = paid(TransactionKind.PURCHASE, CHF_12_50, null, reference(first));
        TransactionRequest2 refund = paid(TransactionKind.CREDIT, CHF_15_00, null, reference(first));

        assertEquals("CAPTURED", server.getStatus(transactionId(again)));
        assertEquals(1250, server.getAmount(transactionId(again)));
        assertEquals("CAPTURED", server.getStatus(transactionId(refund)));
        assertEquals(1500, server.getAmount(transactionId(refund)));
    }

    @Test
    public void reservationIsCancelledWithItsReference() throws Exception {
        connect("secret");
        TransactionRequest2 reservation = paid(TransactionKind.RESERVATION, CHF_20_00, ALIAS, null);
        String id = transactionId(reservation);
        assertEquals("AUTHORIZED", server.getStatus(id));

        // The cancellation passes the reservation's reference, and the server moves that
        // transaction to CANCELED.
        TransactionRequest2 cancel = paid(TransactionKind.CANCEL_RESERVATION, CHF_20_00, null, reference(reservation));

        assertEquals(TransactionKind.CANCEL_RESERVATION, cancel.getTransactionType());
        assertEquals("CANCELED", server.getStatus(id));
    }

    @Test
    public void balanceClosesTheOnlineBatchAndPrintsItsReceipt() throws Exception {
        connect("secret");
        paid(TransactionKind.PURCHASE, CHF_12_50, ALIAS, null);

        PrintResult balance = terminal.balance();

        // One closed batch after a single purchase: balance closes the batch on the server.
        assertEquals(1, server.getClosedBatches());
        String receipt = "";
        for (Object value : balance.getPrintData().getReceipts()) {
            receipt += ((RecipientValue) value).getValue();
        }
        // The receipt entries are joined without a separator before the text is searched.
        assertTrue(receipt, receipt.contains("Balance OK"));
        assertTrue(receipt, receipt.contains("17720001"));
    }

    @Test
    public void transactionWithoutAliasOrReferenceTakesTheTerminal() throws Exception {
        connect("secret");

        TransactionRequest2 purchase = paid(TransactionKind.PURCHASE, CHF_12_50, null, null);

        // Without an alias or a reference the purchase goes to the LoopbackTerminal, and its
        // reference parses with source SOURCE_EP2.
        assertEquals(1, device.getConnectionCount());
        assertEquals(TransactionRef.Source.SOURCE_EP2, new TransactionRef(reference(purchase)).getSource());
    }

    @Test
    public void serversRefusalReachesTheListener() throws Exception {
        connect("wrong");

        TimException refused = (TimException) pay(TransactionKind.PURCHASE, CHF_12_50, ALIAS, null);

        assertEquals(ErrorCode.DECLINED_GENERIC, refused.getErrorCode());
        // The server's refusal arrives as DECLINED_GENERIC, with the server's own message as the
        // exception text.
        assertEquals("Unable to authenticate the request", refused.getMessage());
        // The first Terminal is disconnected here because tearDown only disconnects the one held
        // in terminal, which connect replaces.
        terminal.disconnect();

        connect("secret");
        TransactionRequest2 purchase = paid(TransactionKind.PURCHASE, CHF_12_50, ALIAS, null);
        // Finalizing a purchase that is already captured is refused as
        // DECLINED_DOUBLE_TRANSACTION.
        TimException twice = (TimException) pay(TransactionKind.FINALIZE_PURCHASE, CHF_12_50, null,
                reference(purchase));
        assertEquals(ErrorCode.DECLINED_DOUBLE_TRANSACTION, twice.getErrorCode());
    }
}
