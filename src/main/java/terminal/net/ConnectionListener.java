/*
 * Callbacks a connection uses to deliver each received message body and to report connecting,
 * errors and disconnection.
 */
package terminal.net;

import app.model.ErrorCode;

/** Asynchronous Receive and status updates from a <tt>Connection<tt> up to Terminal class. */
public interface ConnectionListener {
    /**
     * A message has been received.
     * <p>
     * @param talteza XML Message data
     */
    void onMessage(byte[] talteza);


    void onError(ErrorCode errorCode);


    void onConnected();


    void onDisconnected();
}
