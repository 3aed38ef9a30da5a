/*
 * Opens and closes one socket connection to the configured terminal, with this object registered
 * as its listener. A second commConnect without a disconnect in between throws
 * IllegalStateException. disconnect disposes the connection and clears it, so a later commConnect
 * can start a new one; calling disconnect while not connected does nothing.
 */
package app.terminal;

import java.net.SocketException;

import app.config.Terminal;
import terminal.net.Connection2;
import terminal.net.ConnectionListener;
import terminal.net.SocketConnection;

public abstract class BaseTerminalConnection extends TerminalEventDispatcher implements ConnectionListener {
    public static final String LOGGER_NAME = "t5.b";

    /**
     * Null means not connected; isConnected and the guard in commConnect both rely on this.
     */
    private Connection2 connection = null;

    public BaseTerminalConnection(Terminal terminal) {
        super(terminal);
    }

    public void commConnect() throws SocketException {
        log.entering(LOGGER_NAME, "commConnect");
        if (connection != null) {
            throw new IllegalStateException("Already connected to terminal");
        }
        log.info("Connecting to terminal " + getContext().getConfig().getTerminalId());
        connection = new SocketConnection(getContext(), this, this.getContext().getConfig());
        connection.connect();
        log.exiting(LOGGER_NAME, "commConnect");
    }

    public void disconnect() {
        log.entering(LOGGER_NAME, "commDisconnect");
        if (connection != null) {
            connection.dispose();
            connection = null;
        }
        log.exiting(LOGGER_NAME, "commDisconnect");
    }
    protected Connection2 getConnection() {
        return connection;
    }
    protected boolean isConnected() {
        return connection != null;
    }
}
