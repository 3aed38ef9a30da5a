/*
 * Runs one TCP session with a terminal and frames each message as a six-byte HEADER, a two-byte
 * big-endian length and the body. connect creates the socket and starts a reader thread running
 * ConnectTask. That thread finds the address, connects, reports onConnected, then reads frames
 * until stopped and hands each body to the listener. send writes frames on a single-thread
 * executor, so they leave in call order. close clears running and closes the socket to unblock the
 * reader, then joins the reader on the executor.
 */
package terminal.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.config.Terminal;
import app.config.TerminalConfig2;

import app.model.AddressMode;
import app.model.ErrorCode;

public class SocketConnection implements Connection2 {
    public static final String LOG_SOURCE = "u5" + ".c";
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /**
     * Every frame starts with these six bytes, and the reader rejects a frame whose first six
     * bytes differ.
     */
    private static final byte[] HEADER = new byte[] {'S', 'I', 'X', 'm', 'l', 2};

    private Socket socket = null;
    private Thread readerThread = null;
    /**
     * Cleared by shutdownThreads. The reader and discovery loops poll it through isRunning and
     * stop once it is false, without a listener callback for the resulting read failure.
     */
    private boolean running = false;
    /**
     * A single thread runs the send writes in submission order and finally the cleanup task that
     * joins the reader. After shutdown the field is nulled and connect creates a new executor.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    protected Logger logger;

    private final InetSocketAddress address;
    private final TerminalConfig2 settings;
    private final ConnectionListener listener;

    public SocketConnection(Terminal terminal, ConnectionListener listener, TerminalConfig2 settings) {
        // The logger name is the terminal's logger name plus this class's package name with its
        // first Terminal.PACKAGE_NAME.length() characters removed. terminal is used before the
        // null checks, so it must not be null.
        String loggerName = terminal.getLoggerName() + SocketConnection.this.getClass().getPackage().getName().substring(Terminal.PACKAGE_NAME.length());
        logger = Logger.getLogger(loggerName);
        if (listener == null) {
            throw new IllegalArgumentException("terminal is null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("terminalSettings is null");
        }

        this.listener = listener;
        this.settings = settings;

        // In broadcast mode the address stays null and ConnectTask discovers it on each connect.
        // Otherwise host and port are fixed here.
        if (settings.getConnectionMode() == AddressMode.BROADCAST) {
            address = null;
        }
        else {
            address = new InetSocketAddress(settings.getConnectionIpString(), settings.getConnectionIpPort());
        }
    }

    /**
     * Stops the session without blocking the caller. Clearing running under the lock ends
     * readFully and the receive loops, and closing the socket makes a blocked read or connect fail
     * at once. The join runs on the executor, queued after any pending sends, and then shuts that
     * executor down.
     */
    private void shutdownThreads() {
        Thread thread;
        Socket sock;
        synchronized (this) {
            thread = readerThread;
            sock = socket;
            running = false;
        }
        if (thread == null) {
            return;
        }
        if (sock != null) {
            try {
                sock.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }
        synchronized (this) {
            readerThread = null;
        }
        final ScheduledExecutorService exec = executor;
        executor = null;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                logger.entering(LOG_SOURCE, "<cleanup>.run");
                try {
                    thread.join();
                }
                catch (InterruptedException e) {
                    // Ignore
                }
                exec.shutdown();
                logger.exiting(LOG_SOURCE, "<cleanup>.run");
            }
        });
    }

    private synchronized boolean isRunning() {
        return running;
    }

    @Override
    public void send(int tag, byte[] talteza) {
        // The body length must fit the two length bytes. 0x7FFF caps it at 32767, although the
        // reader accepts up to 65535.
        if (talteza.length > 0x7FFF) {
            throw new IllegalArgumentException("TaltezaMessage length too long");
        }

        final byte[] frame = new byte[8 + talteza.length];
        System.arraycopy(HEADER, 0, frame, 0, 6);
        // Big-endian length: a 300-byte body gives frame[6] = 1 and frame[7] = 44, since 300 = 1 *
        // 256 + 44.
        frame[6] = (byte) (talteza.length >> 8);
        frame[7] = (byte) (talteza.length);
        System.arraycopy(talteza, 0, frame, 8, talteza.length);

        // The frame is built on the caller's thread and written later on the executor thread. send
        // therefore returns before the bytes go out and reports a failure only by logging.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream outputStream;
                    synchronized (this) {
                        outputStream = socket != null
                                ? socket.getOutputStream()
                                : null;
                    }
                    if (outputStream == null) {
                        throw new IOException("Not connected");
                    }
                    outputStream.write(frame);
                }
                catch (IOException e) {
                    logger.log(Level.SEVERE, "Send failed with exception: ", e);
                    Socket socket_;
                    synchronized (this) {
                        socket_ = socket;
                    }
                    // Closing the socket after a failed write makes the reader's blocking read
                    // fail, which reports onDisconnected while running is still true.
                    if (socket_ != null) {
                        try {
                            SocketConnection.this.socket.close();
                        }
                        catch (IOException e1) {
                            // Empty catch
                        }
                    }
                }
            }
        });
    }

    @Override
    public void connect() throws SocketException {
        // A non-null readerThread means a session was started and not shut down, so a repeated
        // connect does nothing.
        synchronized (this) {
            if (readerThread != null) {
                return; // Already connecting or connected
            }
        }
        // Only starts when no socket exists; close resets the field to null so the next connect
        // can start over.
        if (socket == null) {
            socket = new Socket();
            socket.setSoLinger(false, 0);
            if (executor == null) {
                executor = Executors.newScheduledThreadPool(1);
            }
            // running must be true before the thread starts, because ConnectTask's loops end as
            // soon as isRunning is false.
            running = true;
            readerThread = new Thread(new ConnectTask());
            readerThread.start();
        }
    }

    @Override
    public void dispose() {
        close();
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * If a reader existed, shutdownThreads has already closed the socket. Closing again here
     * covers a socket without a reader, and nulling it lets connect create a fresh one.
     */
    public void close() {
        shutdownThreads();
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        }
        catch (IOException e) {
            // Ignore
        }
        socket = null;
    }

    private class ConnectTask implements Runnable {
        /**
         * Asks terminals by UDP broadcast for connection parameters and returns the address
         * announced for the configured terminal ID, or null if the session stops first. The
         * request goes to port 33334 and is resent every 5 seconds. Replies are read on port 33335
         * with a one-second timeout, so the loops can recheck isRunning and the deadlines. After
         * 30 seconds without a match it throws IOException, which run reports as a connect
         * failure.
         */
        private InetSocketAddress discoverAddress() throws IOException {
            int DEFAULT_TERMINAL_BROADCAST_PORT = 33334;

            // This block only builds a log line naming each interface that has a broadcast
            // address.
            if (logger.isLoggable(Level.INFO)) {
                List<InetAddress> broadcasts = new ArrayList<>();
                String broadcastList = "";

                for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        if (interfaceAddress.getBroadcast() != null) {
                            broadcasts.add(interfaceAddress.getBroadcast());
                            if (!broadcastList.isEmpty()) {
                                broadcastList += ", ";
                            }
                            broadcastList += networkInterface.getName();
                            break;
                        }
                    }
                }
                logger.info("Supported broadcast interfaces: " + broadcastList);
            }

            String broadcastInterface = settings.getBroadcastInterface();
            List<InetAddress> broadcastAddresses = new ArrayList<>();
            if (!broadcastInterface.isEmpty()) {
                NetworkInterface networkInterface = NetworkInterface.getByName(broadcastInterface);
                if (networkInterface != null) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        if (interfaceAddress.getBroadcast() != null) {
                            broadcastAddresses.add(interfaceAddress.getBroadcast());
                        }
                    }
                }
            }
            if (broadcastAddresses.isEmpty()) {
                broadcastAddresses.add(InetAddress.getByName("255.255.255.255"));
            }
            if (logger.isLoggable(Level.INFO)) {
                String addressString = "";
                for (InetAddress inetAddress : broadcastAddresses) {
                    if (!addressString.isEmpty()) {
                        addressString += ", ";
                    }
                    addressString += inetAddress.toString();
                }
                logger.info("Broadcast address: " + addressString);
            }

            String terminalRequest = "TalteZa\r\nTerminalRequest\r\nTID: " +
                    settings.getTerminalId() + "\r\nConnect: false\r\n";

            byte[] terminalRequestBytes = terminalRequest.getBytes(LATIN1);

            // A reply longer than 256 bytes is cut to the buffer size, so only its first 256 bytes
            // are parsed.
            byte[] info = new byte[256];
            DatagramPacket infoPacket = new DatagramPacket(info, info.length);
            DatagramSocket datagramSocket = new DatagramSocket(DEFAULT_TERMINAL_BROADCAST_PORT + 1);
            datagramSocket.setReuseAddress(true);
            datagramSocket.setBroadcast(true);
            datagramSocket.setSoTimeout(1000);

            long start = System.nanoTime();
            InetSocketAddress result = null;

            while (result == null && isRunning()) {
                // Give up after 30 seconds overall
                if (System.nanoTime() - start >= 30000000000L) {
                    datagramSocket.close();
                    throw new IOException("Timeout");
                }
                logger.info("Send broadcast terminal request:\n" + new String(terminalRequestBytes, LATIN1).replace("\r", ""));
                for (InetAddress address : broadcastAddresses) {
                    datagramSocket.send(new DatagramPacket(terminalRequestBytes, terminalRequestBytes.length, address, DEFAULT_TERMINAL_BROADCAST_PORT));
                }

                long nanoTime = System.nanoTime();
                // Collect responses for 5 seconds before resending the request
                while (System.nanoTime() - nanoTime < 5000000000L && isRunning()) {
                    try {
                        datagramSocket.receive(infoPacket);
                        logger.info("Received broadcast response:\n" + new String(info, 0, infoPacket.getLength(), LATIN1).replace("\r", ""));
                        String[] lineArray = new String(info, 0, infoPacket.getLength(), LATIN1).split("\r\n");
                        if (lineArray.length >= 3 && lineArray[0].equals("TalteZa") && lineArray[1].equals("TerminalInfo")) {
                            String tid = null;
                            String ip = null;
                            Integer port = null;
                            boolean oldFormat = true;
                            for (String line : Arrays.copyOfRange(lineArray, 2, lineArray.length)) {
                                String[] parts = line.split(": ");
                                // Any Key: Value line, even one with an unknown key, marks the
                                // reply as the newer format.
                                if (parts.length == 2) {
                                    switch (parts[0]) {
                                        case "TID": {
                                            tid = parts[1];
                                            break;
                                        }
                                        case "IP": {
                                            ip = parts[1];
                                            break;
                                        }
                                        case "Port": {
                                            port = Integer.parseInt(parts[1]);
                                            break;
                                        }
                                    }
                                    oldFormat = false;
                                    continue;
                                }
                                else if (oldFormat && parts.length == 1) {
                                    tid = parts[0];
                                    ip = infoPacket.getAddress().getHostAddress();
                                    port = 7784;
                                    logger.warning("HACK USED: Assuming old version broadcast response. Using sender IP '" + ip + "' instead.");
                                    break;
                                }
                            }

                            if (ip == null || ip.isEmpty()) {
                                // There should be an IP address in the TerminalInfo, but there isn't.
                                // Use the sender's IP as a hack. This is necessary for Verifone terminals.
                                ip = infoPacket.getAddress().getHostAddress();
                                logger.warning("HACK USED: Verifone sends empty IP in broadcast. Using sender IP '" + ip + "' instead.");
                            }

                            // Replies for other terminals or without a port are ignored and
                            // listening continues. A match ends both loops because result is no
                            // longer null.
                            if (settings.getTerminalId().equals(tid) && ip != null && port != null) {
                                result = new InetSocketAddress(ip, port);
                                break;
                            }
                        }
                    }
                    catch (SocketTimeoutException e) {
                        // Ignore read timeouts
                    }
                }
            }

            datagramSocket.close();
            return result;
        }

        /**
         * Fills buf completely or throws EOFException at end of stream. If the session stops, it
         * returns early with buf possibly only partly filled, so callers check isRunning
         * afterwards.
         */
        private void readFully(byte[] buf) throws IOException {
            InputStream inputStream;
            synchronized (SocketConnection.this) {
                inputStream = socket.getInputStream();
            }
            int off = 0;
            int len = buf.length;
            while (off < len) {
                int n = inputStream.read(buf, off, len - off);
                if (!isRunning()) {
                    break;
                }
                if (n < 0) {
                    throw new EOFException();
                }
                off += n;
            }
        }

        @Override
        public void run() {

            logger.entering(getClass().getCanonicalName(), "run");
            // Get socket address
            try {

                // A null discovery result means shutdown came first, so the thread ends without
                // calling the listener.
                InetSocketAddress inetAddress = address;
                if (settings.getConnectionMode() == AddressMode.BROADCAST) {
                    logger.info("Broadcast for connection parameters to connect to " + settings.getTerminalId());
                    // User asked for discovering connection parameters
                    inetAddress = discoverAddress();
                    if (inetAddress == null) {
                        return;
                    }
                }

                logger.info("Begin connecting to " + settings.getTerminalId());
                Socket socket_;
                synchronized (SocketConnection.this) {
                    socket_ = socket;
                }
                // Blocks for up to 30 seconds. A close during this wait makes connect throw, which
                // is then reported through onError.
                socket_.connect(inetAddress, 30000);

                listener.onConnected();
            }
            catch (IOException e1) {
                logger.log(Level.SEVERE, "Failed to connect", e1);
                // A failed connect, including a discovery timeout, discards the socket and reports
                // API_CONNECT_FAIL_TERMINAL.
                synchronized (SocketConnection.this) {
                    if (socket != null) {
                        try {
                            socket.close();
                        }
                        catch (IOException e) {
                            // Ignore
                        }
                        socket = null;
                    }
                }
                listener.onError(ErrorCode.API_CONNECT_FAIL_TERMINAL);
                return;
            }

            try {
                byte[] header = new byte[8];
                while (isRunning()) {
                    // Header
                    readFully(header);
                    // A stop during the read can leave a partial header, so it is not checked.
                    if (!isRunning()) {
                        break;
                    }
                    if (!Arrays.equals(Arrays.copyOfRange(header, 0, 6), HEADER)) {
                        throw new IOException("TaltezaMessage has incorrect header");
                    }
                    // Length
                    int length = (header[6] & 0xFF) << 8;
                    length |= header[7] & 0xFF;

                    // Body
                    byte[] talteza = new byte[length];
                    readFully(talteza);
                    if (!isRunning()) {
                        break;
                    }
                    listener.onMessage(talteza);
                }
            }
            catch (IOException e) {
                // A read that fails because shutdownThreads closed the socket finds running false
                // and ends quietly. Any other read failure, including a bad header, is logged and
                // fires onDisconnected.
                if (running) {
                    logger.log(Level.SEVERE, "Failed to read from terminal", e);
                }
                if (running) {
                    listener.onDisconnected();
                }
            }
            logger.exiting(getClass().getCanonicalName(), "run");
        }
    }
}
