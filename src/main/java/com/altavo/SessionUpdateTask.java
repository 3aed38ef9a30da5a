/*
 * Holds the login screen and an error text until run, then posts onSessionClosed to that screen,
 * since view work must happen on its UI thread.
 */
package com.altavo;

/**
 * Closes the driver's session on the login screen after the server took the driver offline:
 * run from a worker thread, it hands the closing to the screen's UI thread.
 */
public class SessionUpdateTask implements Runnable {
    private final Login login;
    private final String error;

    public SessionUpdateTask(Login login, String error) {
        this.login = login;
        this.error = error;
    }

    @Override
    public void run() {
        // runOnUiThread runs the closing at once when already on the UI thread, otherwise queues
        // it.
        login.runOnUiThread(() -> login.onSessionClosed(error));
    }
}
