/*
 * Contract for one terminal session: connect starts it, send queues a framed message while
 * connected, and dispose ends it.
 */
package terminal.net;

import java.net.SocketException;

/**
 * Interface for one Terminal Session. Encapsulates command send and receive for single terminal.
 */
public interface Connection2 {
    /**
     * Send a user command to terminal.
     * <p>
     * Callable while connect().
     *
     * @param tag Type of message (not used)
     * @param talteza Message data to send
     */
    void send(int tag, byte[] talteza);


    void connect() throws SocketException;


    void dispose();
}
