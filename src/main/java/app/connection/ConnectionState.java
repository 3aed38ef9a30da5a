package app.connection;

import com.six.timapi.TimException;

import java.io.IOException;
import java.net.SocketException;

/**
 * Contract for the states driven by ConnectionContext. The context calls onExit on the old state,
 * then stores the new state and calls its onEnter. Checked exceptions declared here other than
 * TimException never reach callers of the fire methods; they end in FailedState. A TimException is
 * passed on only for REQUEST_PENDING and TALTEZA_WRONG_STATE. Failures in onEnter or onExit also
 * lead to FailedState.
 */
public interface ConnectionState {

    /**
     * Aktivitaet, die ausgefuehrt wird, wenn der Zustand aktiviert wird.
     * @throws TimException
     * @throws SocketException
     */
    void onEnter() throws TimException, SocketException;

    /**
     * Aktivitaet, die ausgefuehrt wird, wenn der Zustand deaktiviert wird.
     */
    void onExit();

    
    /**
     * Behandelt das Ereignis Balance.
     *
     * @throws TimException
     * @throws SocketException
     */
    void handleBalance() throws TimException, SocketException;


    /**
     * Behandelt das Ereignis ConnectFailed.
     *
     * @throws SocketException
     */
    void handleConnectFailed() throws SocketException;


    /**
     * Behandelt das Ereignis Connected.
     *
     * @throws TimException
     */
    void handleConnected() throws TimException;


    /**
     * Behandelt das Ereignis Disconnect.
     *
     * @throws TimException
     */
    void disconnect() throws TimException;


    /**
     * Behandelt das Ereignis Disconnected.
     *
     * @throws SocketException
     */
    void handleDisconnected() throws SocketException;


    /**
     * Behandelt das Ereignis KeepAliveTimeout.
     */
    void handleKeepAliveTimeout();


    /**
     * Behandelt das Ereignis KeepAliveTimer.
     */
    void handleKeepAliveTimer();


    /**
     * Behandelt das Ereignis NotificationKeepAlive.
     */
    void handleNotificationKeepAlive();


    /**
     * Behandelt das Ereignis NotificationLicenseChanged.
     */
    void handleNotificationLicenseChanged();


    /**
     * Behandelt das Ereignis NotificationStatusChanged.
     */
    void handleNotificationStatusChanged();


    /**
     * Behandelt das Ereignis NotificationVasInfo.
     */
    void handleNotificationVasInfo();


    /**
     * Behandelt das Ereignis ResponseBusy.
     */
    void handleResponseBusy();


    /**
     * Behandelt das Ereignis ResponseError.
     */
    void handleResponseError();


    /**
     * Behandelt das Ereignis ResponseInvalid.
     */
    void handleResponseInvalid();


    /**
     * Behandelt das Ereignis ResponseRequest.
     *
     * @throws TimException
     * @throws IOException
     */
    void handleResponseRequest() throws TimException, IOException;


    /**
     * Behandelt das Ereignis Timeout.
     *
     * @throws TimException
     */
    void handleTimeout() throws TimException;


    /**
     * Behandelt das Ereignis Transaction.
     *
     * @throws TimException
     * @throws SocketException
     */
    void handleTransaction() throws TimException, SocketException;


    /**
     * Behandelt das Ereignis TrxStateBecameIdle.
     *
     * @throws TimException
     */
    void handleTrxStateBecameIdle() throws TimException;
}
