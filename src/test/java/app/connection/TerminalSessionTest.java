/*
 * Drives a Terminal, the facade over the XML terminal connection, against a LoopbackTerminal on
 * the local machine. It checks purchases, credits, reversals, balances, keep-alives, reconnects
 * and receipt formatting. Each test starts a device on a free port and points a fresh Terminal at
 * it through connectTo. The test then waits on the Events listener, whose queues the terminal's
 * callbacks fill from other threads. pay and paid block up to ten seconds for one brand-selection
 * result, and expect consumes connection steps in order. tearDown restores the static keep-alive
 * timings that one test lowers, then disconnects the terminal and closes the device.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AbstractPrintHandler;
import app.config.ActivationInfo;
import app.config.Money;
import app.config.PrintResult;
import app.config.Receipt;
import app.config.RecipientValue;
import app.config.Terminal;
import app.config.TerminalConfig;
import app.config.TransactionRequest2;
import app.config.TransactionResult;
import app.model.AddressMode;
import app.model.Currency2;
import app.model.ErrorCode;
import app.model.ReceiptRecipient;
import app.model.TerminalState;
import app.model.TransactionKind;
import app.receipt.ReceiptPrinter;
import app.receipt.ReceiptPrinter.Alignment;
import app.receipt.ReceiptPrinter.LineSource;
import app.receipt.ReceiptPrinter.ReceiptLine;
import app.receipt.ReceiptPrinter.ReceiptSection;

import com.six.timapi.TimException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import terminal.standin.LoopbackTerminal;

/**
 * The jobs of the XML terminal connection, through the Terminal facade, against the terminal
 * stand-in on loopback.
 */
public class TerminalSessionTest {

    /**
     * Amounts are in minor units with exponent 2, so 1250 is 12.50 and 500 is 5.00; their
     * difference is the 7.50 the balance test reads.
     */
    private static final Money CHF_12_50 = new Money(1250, Currency2.fromCode("CHF"), 2);
    private static final Money CHF_5_00 = new Money(500, Currency2.fromCode("CHF"), 2);

    private LoopbackTerminal device;
    private final TerminalConfig config = new TerminalConfig();
    private Terminal terminal;
    private final Events events = new Events();

    /** Records what the listener is told: connection steps, results and printed receipts. */
    private static class Events extends AbstractPrintHandler {
        /**
         * steps gets one word per connection callback and is consumed by expect; results gets one
         * entry per transaction, either the TimException the result carries or the response.
         */
        final BlockingQueue<String> steps = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        /**
         * Filled in the synchronized print method and read by the receipt test only after paid has
         * returned.
         */
        final List<Receipt> printed = new ArrayList<>();

        @Override public void onInit(TransactionResult result) { steps.add("connected"); }
        @Override public void onOpen(TransactionResult result) { steps.add("logged in"); }
        @Override public void onSessionClosed(Terminal terminal) { steps.add("status"); }

        @Override
        public void onAmountChange(TransactionResult result, ActivationInfo info) {
            super.onAmountChange(result, info);
            steps.add("activated");
        }

        @Override
        public void onBrandSelection(TransactionResult result, TransactionRequest2 response) {
            super.onBrandSelection(result, response);
            // The exception takes precedence: when the result carries one, the response is not
            // queued, so pay hands back either a TimException or a TransactionRequest2, never
            // both.
            results.add(result.getException() != null ? result.getException() : response);
        }

        @Override
        public synchronized void print(Terminal terminal, Receipt r) {
            printed.add(r);
        }

        /**
         * Matches the wanted steps as an ordered subsequence, dropping any step that isn't the
         * next wanted one: with connected, status, logged in queued and connected, logged in
         * wanted, status is skipped. Each poll waits up to ten seconds, and a timeout fails with
         * the steps still missing. Matched and skipped steps are gone from the queue, so a later
         * call sees only newer ones.
         */
        void expect(String... wanted) throws InterruptedException {
            List<String> expected = new ArrayList<>(Arrays.asList(wanted));
            while (!expected.isEmpty()) {
                String step = steps.poll(10, TimeUnit.SECONDS);
                assertTrue("missing " + expected, step != null);
                if (step.equals(expected.get(0))) {
                    expected.remove(0);
                }
            }
        }
    }

    private Terminal connectTo(int port) {
        config.setConnectionMode(AddressMode.ON_FIX_IP);
        config.setConnectionIPString("127.0.0.1");
        config.setConnectionIPPort(port);
        // Kept in the field so tearDown can disconnect it even when a test fails.
        terminal = new Terminal(config);
        terminal.addListener(events);
        return terminal;
    }

    private Object pay(TransactionKind kind, Money amount) throws Exception {
        terminal.startTransactionAsync(kind, amount);
        // Takes the next queued result, not one tied to this request, so callers must issue one
        // transaction at a time.
        Object result = events.results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

    private TransactionRequest2 paid(TransactionKind kind, Money amount) throws Exception {
        Object result = pay(kind, amount);
        // Rethrowing makes a refused transaction fail the calling test with the terminal's error
        // code instead of a ClassCastException on the cast below.
        if (result instanceof TimException) {
            throw (TimException) result;
        }
        return (TransactionRequest2) result;
    }

    /** After a purchase the line drops; request runs while the terminal answers nothing, so the new login stays open. */
    private void whileLoggingInAgain(Callable<?> request) throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());
        paid(TransactionKind.PURCHASE, CHF_12_50);
        // Clearing drops the first connection's steps, so expect("connected") below can only match
        // the reconnect.
        events.steps.clear();
        // Holding the device's monitor keeps the terminal from answering, so request runs after
        // the reconnect but before the login completes. Whatever it started goes on once the block
        // is left.
        synchronized (device) {
            device.dropConnections();
            events.expect("connected");
            request.call();
        }
    }

    @After
    public void tearDown() throws Exception {
        // The timings are static and outlive the test, so they go back to 10000 and 30000 before
        // the next one; the keep-alive test lowers them to 100 and 500.
        TerminalSession.keepAliveInterval = 10000;
        TerminalSession.keepAliveTimeout = 30000;
        if (terminal != null) {
            terminal.disconnect();
        }
        if (device != null) {
            device.close();
        }
    }

    @Test
    public void firstPurchaseConnectsLogsInAndActivates() throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());

        TransactionRequest2 purchase = paid(TransactionKind.PURCHASE, CHF_12_50);

        events.expect("connected", "logged in", "activated");
        assertEquals(TransactionKind.PURCHASE, purchase.getTransactionType());
        assertEquals(1250, purchase.getAmount().getAmount());
        // A fresh device numbers its transactions from 1, so the first purchase carries reference
        // 1.
        assertEquals(Long.valueOf(1), purchase.getTransactionInformation().getTransRef());
        assertEquals("en", terminal.getStatus().getMessage());
        assertEquals(Arrays.asList("Loopback Taxi", "Terminal 00000001"), terminal.getStatus().getItems());
    }

    @Test
    public void creditFollowsAPurchase() throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());
        paid(TransactionKind.PURCHASE, CHF_12_50);

        TransactionRequest2 credit = paid(TransactionKind.CREDIT, CHF_5_00);

        assertEquals(TransactionKind.CREDIT, credit.getTransactionType());
        assertEquals(500, credit.getAmount().getAmount());
        // A count of one shows the credit reused the line the purchase opened rather than
        // connecting again.
        assertEquals(1, device.getConnectionCount());
    }

    @Test
    public void reversalCancelsTheLastPurchaseAndIsRefusedWithNothingToReverse() throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());

        // A reversal takes no amount and cancels the last purchase, so the 1250 comes back. Once
        // that purchase is reversed there is nothing left, so the third request is refused like
        // the first.
        TimException refused = (TimException) pay(TransactionKind.REVERSAL, null);
        assertEquals(ErrorCode.TALTEZA_UNKNOWN_REFERENCE_NUMBER, refused.getErrorCode());

        paid(TransactionKind.PURCHASE, CHF_12_50);
        TransactionRequest2 reversal = paid(TransactionKind.REVERSAL, null);
        assertEquals(TransactionKind.REVERSAL, reversal.getTransactionType());
        assertEquals(1250, reversal.getAmount().getAmount());
        assertEquals(ErrorCode.TALTEZA_UNKNOWN_REFERENCE_NUMBER,
                ((TimException) pay(TransactionKind.REVERSAL, null)).getErrorCode());
    }

    @Test
    public void balanceReportsTheDayAndStartsANewOne() throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());
        paid(TransactionKind.PURCHASE, CHF_12_50);
        paid(TransactionKind.CREDIT, CHF_5_00);

        // The first balance has one counter and a receipt of 12.50 minus 5.00 = 7.50; the second
        // finds the new day's counters empty.
        PrintResult balance = terminal.balance();

        assertEquals(1, balance.getCounters().getCounters().size());
        assertEquals("BALANCE\nCHF 7.50", ((RecipientValue) balance.getPrintData().getReceipts().get(0)).getValue());
        assertTrue(terminal.balance().getCounters().getCounters().isEmpty());
    }

    @Test
    public void statusIsReportedAndKeepAlivesKeepTheLineUp() throws Exception {
        // With a keep-alive every 100 ms, the 1500 ms sleep allows about 15; asking for more than
        // 5 leaves room for scheduling delay. A connection count of 1 shows the 500 ms timeout
        // never forced a reconnect.
        TerminalSession.keepAliveInterval = 100;
        TerminalSession.keepAliveTimeout = 500;
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());
        paid(TransactionKind.PURCHASE, CHF_12_50);
        events.expect("activated", "status");

        Thread.sleep(1500);

        assertTrue(device.getKeepAlivesReceived() > 5);
        assertEquals(1, device.getConnectionCount());
        assertEquals(Arrays.asList("Ready"), terminal.getConnectionInfo().getDisplayContent());
        assertEquals(TerminalState.IDLE, terminal.getConnectionInfo().getTransactionStatus());
    }

    @Test
    public void reconnectsAndActivatesAgainWhenTheLineDrops() throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());
        paid(TransactionKind.PURCHASE, CHF_12_50);
        events.steps.clear();

        // The line is dropped from the device side, so the terminal reconnects on its own and goes
        // through connect, login and activation again.
        device.dropConnections();

        events.expect("connected", "logged in", "activated");
        assertEquals(2, device.getConnectionCount());
        assertEquals(TransactionKind.CREDIT, paid(TransactionKind.CREDIT, CHF_5_00).getTransactionType());
    }

    @Test
    public void aCreditAskedForWhileLoggingInAgainIsMadeOnceActivated() throws Exception {
        config.setEnableKeepAlive(false);
        whileLoggingInAgain(() -> {
            terminal.startTransactionAsync(TransactionKind.CREDIT, CHF_5_00);
            return null;
        });

        // This result only arrives after whileLoggingInAgain has released the device, that is,
        // after the new login has been activated.
        Object credit = events.results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result", credit instanceof TransactionRequest2);
        assertEquals(TransactionKind.CREDIT, ((TransactionRequest2) credit).getTransactionType());
    }

    @Test
    public void aBalanceAskedForWhileLoggingInAgainIsReported() throws Exception {
        BlockingQueue<Object> balances = new LinkedBlockingQueue<>();
        // balance blocks until the terminal answers while the test thread holds the device, so the
        // call runs on its own thread. Making it a daemon keeps it from holding the JVM open if it
        // hangs, and an error is queued in place of the result.
        Thread asking = new Thread(() -> {
            try {
                balances.add(terminal.balance());
            } catch (TimException e) {
                balances.add(e);
            }
        });
        asking.setDaemon(true);

        whileLoggingInAgain(() -> {
            asking.start();
            // Polls until the asking thread is parked in WAITING, a sign the balance call is
            // waiting on the terminal rather than still starting, or until the thread has ended.
            while (asking.isAlive() && asking.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            return null;
        });

        Object balance = balances.poll(10, TimeUnit.SECONDS);
        assertTrue("no balance", balance instanceof PrintResult);
        // Only the 12.50 purchase made before the drop is in the day's total.
        assertEquals("BALANCE\nCHF 12.50", ((RecipientValue) ((PrintResult) balance).getPrintData().getReceipts().get(0)).getValue());
    }

    @Test
    public void disconnectClosesTheLineUntilTheNextRequest() throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());
        paid(TransactionKind.PURCHASE, CHF_12_50);

        events.steps.clear();
        terminal.disconnect();

        // After the status callback, the 300 ms pause gives any reconnect time to happen. A count
        // still at 1 shows disconnect stays down, and the next purchase opens connection 2.
        events.expect("status");
        Thread.sleep(300);
        assertEquals(1, device.getConnectionCount());
        paid(TransactionKind.PURCHASE, CHF_12_50);
        assertEquals(2, device.getConnectionCount());
    }

    @Test
    public void aTerminalOutOfReachFailsThePurchaseAndIsReachedLater() throws Exception {
        // Opening and closing a device yields a port with nothing listening, so the first purchase
        // fails with API_CONNECT_FAIL_TERMINAL. A new device on the same port is then reached by
        // the next purchase without building a new Terminal.
        device = new LoopbackTerminal(0);
        int port = device.getPort();
        device.close();
        connectTo(port);

        assertEquals(ErrorCode.API_CONNECT_FAIL_TERMINAL, ((TimException) pay(TransactionKind.PURCHASE, CHF_12_50)).getErrorCode());

        device = new LoopbackTerminal(port);
        assertEquals(TransactionKind.PURCHASE, paid(TransactionKind.PURCHASE, CHF_12_50).getTransactionType());
    }

    @Test
    public void receiptItemsArePrintedWithTheTerminalsFormatter() throws Exception {
        device = new LoopbackTerminal(0);
        connectTo(device.getPort());
        ((ReceiptPrinter) terminal.getEnvironment()).setEcrSections(Arrays.asList(
                new ReceiptSection(Arrays.asList(new ReceiptLine(LineSource.TRANSACTION_TYPE, Alignment.LEFT),
                        new ReceiptLine(LineSource.FIELD_AMOUNT, Alignment.RIGHT))),
                new ReceiptSection(Arrays.asList(new ReceiptLine(LineSource.FIELD_BRAND_NAME, Alignment.CENTER)))));

        // The sections set above add two lines under the terminal's header items: the transaction
        // type on the left with the amount on the right, then the brand name centred.
        paid(TransactionKind.PURCHASE, CHF_12_50);

        // Every expected line is 40 wide. The two header items are left-justified to 40, and the
        // type padded to 35 plus the five characters of 12.50 makes 40. A four-letter brand
        // centred in 40 gets (40 - 4) / 2 = 18 leading spaces and fills the rest of a 22-wide
        // field.
        RecipientValue cardholder = (RecipientValue) events.printed.get(events.printed.size() - 1).getReceipts().get(0);
        assertEquals(ReceiptRecipient.CARDHOLDER, cardholder.getRecipient());
        assertEquals(String.format("%-40s\n%-40s\n%-35s%s\n%18s%-22s\n", "Loopback Taxi", "Terminal 00000001", "Buchung", "12.50", "", "VISA"),
                cardholder.getValue());
    }
}
