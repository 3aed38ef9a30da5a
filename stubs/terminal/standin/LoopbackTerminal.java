/*
 * Approves every purchase and credit it is sent, with no card read, PIN entry or online
 * authorization, so unlike a real terminal it never declines a payment because of the card or the
 * issuer; it refuses only with 844, for a request it does not support or one sent before login or
 * activation, and with 704, for a reversal that finds nothing to reverse.
 */
package terminal.standin;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the payment terminal, a device: it listens on loopback and answers the XML protocol
 * of the terminal library as a terminal would, so that a run and the tests reach it through
 * TerminalConfig's address (ConnectionMode ON_FIX_IP, 127.0.0.1 and {@link #getPort()}).
 * <p>
 * A frame is a 6-byte header, a 2-byte length and the message: a type byte (1) and the UTF-8 XML.
 * The header and the XML namespace are taken over from what the library sends. The stand-in logs
 * in and activates, books purchases and credits into its journal and reverses them (the one the
 * request names by its sequence number, else the last one), reports and closes the journal on a
 * balance (end of day), answers keep-alives and reports its status after each change. Its card
 * reader holds one test card.
 * <p>
 * Run on its own: {@code java terminal.standin.LoopbackTerminal [port]} (default 7784).
 */
public class LoopbackTerminal implements Closeable {

    /** Result codes of the protocol. */
    private static final int UNKNOWN_REFERENCE_NUMBER = 704;
    private static final int DECLINED_NOT_SUPPORTED = 844;

    private static final String TERMINAL_ID = "00000001";
    private static final long ACQUIRER_ID = 1;

    private final ServerSocket server;
    private final List<Socket> lines = new CopyOnWriteArrayList<>();
    private final List<Booking> journal = new ArrayList<>();

    private String brand = "VISA";
    private String cardNumber = "XXXX XXXX XXXX 0119";

    private boolean loggedIn = false;
    private int activations = 0;
    private long transRef = 0;
    private int keepAlives = 0;
    private int connections = 0;

    private static class Booking {
        final long seq;
        final String type;
        final long amount;
        final String currency;
        final long exponent;
        boolean reversed = false;

        Booking(long seq, String type, long amount, String currency, long exponent) {
            this.seq = seq;
            this.type = type;
            this.amount = amount;
            this.currency = currency;
            this.exponent = exponent;
        }
    }

    public LoopbackTerminal(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "terminal stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        LoopbackTerminal terminal = new LoopbackTerminal(args.length > 0 ? Integer.parseInt(args[0]) : 7784);
        System.out.println("Payment terminal stand-in on 127.0.0.1:" + terminal.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The card the next transaction is paid with. */
    public synchronized void presentCard(String brand, String cardNumber) {
        this.brand = brand;
        this.cardNumber = cardNumber;
    }

    public synchronized int getKeepAlivesReceived() {
        return keepAlives;
    }

    public synchronized int getConnectionCount() {
        return connections;
    }

    /** The line drops: every open connection is closed, the terminal keeps listening. */
    public void dropConnections() {
        for (Socket line : lines) {
            try {
                line.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket line = server.accept();
                synchronized (this) {
                    connections++;
                    loggedIn = false;
                }
                lines.add(line);
                Thread reader = new Thread(() -> serve(line), "terminal stand-in line");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket line) {
        try (Socket s = line) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[6];
            while (true) {
                in.readFully(header);
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (body.length == 0 || body[0] != 1) {
                    continue;
                }
                Element message = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body, 1, body.length - 1)).getDocumentElement();
                for (String answer : answer(message)) {
                    byte[] xml = answer.getBytes(StandardCharsets.UTF_8);
                    byte[] frame = new byte[header.length + 3 + xml.length];
                    System.arraycopy(header, 0, frame, 0, header.length);
                    frame[6] = (byte) ((xml.length + 1) >> 8);
                    frame[7] = (byte) (xml.length + 1);
                    frame[8] = 1;
                    System.arraycopy(xml, 0, frame, 9, xml.length);
                    synchronized (out) {
                        out.write(frame);
                        out.flush();
                    }
                }
            }
        } catch (Exception e) {
            // the line is gone
        } finally {
            lines.remove(line);
        }
    }

    /** The messages the terminal sends back for one message of the library. */
    private synchronized List<String> answer(Element message) {
        String ns = namespaces(message);
        String group = message.getAttribute("FunctionGroup");
        String function = message.getAttribute("Function");
        List<String> out = new ArrayList<>();
        if (message.getTagName().equals("talteza:Notification")) {
            if (function.equals("KeepAlive")) {
                keepAlives++;
                out.add("<talteza:Notification" + ns + " FunctionGroup=\"Status\" Function=\"KeepAlive\"/>");
            }
            return out;
        }
        String head = "<talteza:Response" + ns + " FunctionGroup=\"" + group + "\" Function=\"" + function
                + "\" SequenceNumber=\"" + message.getAttribute("SequenceNumber") + "\" ResultCode=\"";
        if (group.equals("Admin") && function.equals("Login")) {
            loggedIn = true;
            out.add(head + "0\"><talteza:ConfigData><talteza:ReceiptHeader LineNum=\"1\">Loopback Taxi</talteza:ReceiptHeader>"
                    + "<talteza:ReceiptHeader LineNum=\"2\">Terminal " + TERMINAL_ID + "</talteza:ReceiptHeader>"
                    + "<talteza:Language>en</talteza:Language></talteza:ConfigData></talteza:Response>");
        } else if (group.equals("Admin") && function.equals("Activate") && loggedIn) {
            activations++;
            out.add(head + "0\"><talteza:PrintData><talteza:Receipt Recipient=\"Merchant\">ACTIVATED " + activations
                    + "</talteza:Receipt></talteza:PrintData><talteza:ActSeqCounter>" + activations
                    + "</talteza:ActSeqCounter></talteza:Response>");
        } else if (group.equals("Admin") && function.equals("Balance") && activations > 0) {
            out.add(head + "0\">" + balance() + "</talteza:Response>");
        } else if (group.equals("FinTransaction") && activations > 0
                && (function.equals("Purchase") || function.equals("Credit") || function.equals("Reversal"))) {
            out.add(book(head, function, message));
        } else {
            out.add(head + DECLINED_NOT_SUPPORTED + "\"/>");
            return out;
        }
        out.add("<talteza:Notification" + ns + " FunctionGroup=\"Status\" Function=\"TerminalStatus\">"
                + "<talteza:DisplayContent><talteza:DisplayLine>" + (activations > 0 ? "Ready" : "Closed")
                + "</talteza:DisplayLine></talteza:DisplayContent><talteza:TransactionStatus>Idle</talteza:TransactionStatus>"
                + "<talteza:ConnectionStatus>" + (loggedIn ? "LoggedIn" : "LoggedOut") + "</talteza:ConnectionStatus>"
                + "<talteza:ManagementStatus>" + (activations > 0 ? "Open" : "Closed") + "</talteza:ManagementStatus>"
                + "<talteza:TerminalId>" + TERMINAL_ID + "</talteza:TerminalId></talteza:Notification>");
        return out;
    }

    /** Books a purchase or a credit, or reverses the booking named by its sequence number, else the last. */
    private String book(String head, String function, Element message) {
        Element amountElement = child(message, "talteza:Amount");
        Element data = child(message, "talteza:TransactionData");
        Booking booking;
        if (function.equals("Reversal")) {
            String seq = data == null ? "" : data.getAttribute("TransSeq");
            Booking original = null;
            for (Booking b : journal) {
                if (!b.reversed && !b.type.equals("Reversal") && (seq.isEmpty() || String.valueOf(b.seq).equals(seq))) {
                    original = b;
                }
            }
            if (original == null) {
                return head + UNKNOWN_REFERENCE_NUMBER + "\"/>";
            }
            original.reversed = true;
            booking = new Booking(++transRef, function, original.amount, original.currency, original.exponent);
        } else {
            if (amountElement == null) {
                return head + DECLINED_NOT_SUPPORTED + "\"/>";
            }
            // The amount is booked exactly as the request sends it, where a real terminal would
            // first have the card authorized and could be declined.
            booking = new Booking(++transRef, function, Long.parseLong(amountElement.getTextContent().trim()),
                    amountElement.getAttribute("Currency"), Long.parseLong(amountElement.getAttribute("Exponent")));
        }
        journal.add(booking);
        String authCode = String.format("%06d", transRef);
        String amountText = format(booking.amount, booking.exponent);
        // Entry mode and cardholder verification are fixed in every answer rather than reporting
        // how the card was actually read and checked.
        return head + "0\"><talteza:Amount Currency=\"" + booking.currency + "\" Exponent=\"" + booking.exponent + "\">"
                + booking.amount + "</talteza:Amount>"
                + "<talteza:TransactionInformation PosEntryMode=\"5\" Cvm=\"OnlinePin\" AuthCode=\"" + authCode
                + "\" TransRef=\"" + transRef + "\" TransSeq=\"" + booking.seq + "\" AcqId=\"" + ACQUIRER_ID + "\"/>"
                + "<talteza:CardData BrandName=\"" + brand + "\" CardNumberPrintable=\"" + cardNumber + "\"/>"
                + "<talteza:PrintData><talteza:Receipt Recipient=\"Cardholder\">" + function.toUpperCase() + "\n"
                + booking.currency + " " + amountText + "\n" + brand + " " + cardNumber + "\nAUTH " + authCode + "</talteza:Receipt>"
                + "<talteza:ReceiptItems ReceiptType=\"" + function + "\">"
                + "<talteza:ReceiptItem ReceiptItemType=\"BrandName\" Recipient=\"Both\">" + brand + "</talteza:ReceiptItem>"
                + "<talteza:ReceiptItem ReceiptItemType=\"Amount\" Recipient=\"Both\">" + amountText + "</talteza:ReceiptItem>"
                + "<talteza:ReceiptItem ReceiptItemType=\"AuthCode\" Recipient=\"Both\">" + authCode + "</talteza:ReceiptItem>"
                + "</talteza:ReceiptItems></talteza:PrintData></talteza:Response>";
    }

    /** Reports the journal by brand and currency, then starts a new one. */
    private String balance() {
        Map<String, long[]> totals = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        StringBuilder receipt = new StringBuilder("BALANCE");
        for (Booking b : journal) {
            if (b.reversed || b.type.equals("Reversal")) {
                continue;
            }
            String key = b.currency + " " + b.exponent;
            long[] t = totals.computeIfAbsent(key, k -> new long[3]);
            t[0]++;
            t[b.type.equals("Credit") ? 2 : 1] += b.amount;
        }
        StringBuilder counters = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, long[]> e : totals.entrySet()) {
            String[] k = e.getKey().split(" ");
            long[] t = e.getValue();
            count += t[0];
            receipt.append('\n').append(k[0]).append(' ').append(format(t[1] - t[2], Long.parseLong(k[1])));
            details.put(e.getKey(), "<talteza:Total Currency=\"" + k[0] + "\" Exponent=\"" + k[1] + "\" Count=\"" + t[0]
                    + "\" AmountSum=\"" + (t[1] - t[2]) + "\">"
                    + detail("Purchase", b -> b.type.equals("Purchase"), k)
                    + detail("Credit", b -> b.type.equals("Credit"), k) + "</talteza:Total>");
        }
        for (String total : details.values()) {
            counters.append(total);
        }
        journal.clear();
        return "<talteza:PrintData><talteza:Receipt Recipient=\"Merchant\">" + receipt + "</talteza:Receipt></talteza:PrintData>"
                + "<talteza:Counters CounterType=\"Balance\" ActSeqCounter=\"" + activations + "\">"
                + (count == 0 ? "" : "<talteza:Counter BrandName=\"" + brand + "\" AcqId=\"" + ACQUIRER_ID + "\" Count=\"" + count
                        + "\" CountDcc=\"0\" CountForeign=\"0\">" + counters + "</talteza:Counter>")
                + "</talteza:Counters>";
    }

    private String detail(String type, java.util.function.Predicate<Booking> kind, String[] key) {
        int n = 0;
        long sum = 0;
        for (Booking b : journal) {
            if (!b.reversed && kind.test(b) && b.currency.equals(key[0]) && String.valueOf(b.exponent).equals(key[1])) {
                n++;
                sum += b.amount;
            }
        }
        return n == 0 ? "" : "<talteza:TrxDetail TransactionType=\"" + type + "\" Count=\"" + n + "\" AmountSum=\"" + sum
                + "\" DccFlag=\"0\"/>";
    }

    private static String format(long amount, long exponent) {
        return java.math.BigDecimal.valueOf(amount, (int) exponent).toPlainString();
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The namespace declarations of a message, to answer in the same namespace. */
    private static String namespaces(Element message) {
        StringBuilder ns = new StringBuilder();
        NamedNodeMap attributes = message.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            if (a.getNodeName().startsWith("xmlns")) {
                ns.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
            }
        }
        return ns.toString();
    }
}
