/*
 * Wraps one feedback call in a named thread so the caller never does the network work itself; the
 * constructor fixes what is sent and whether send blocks.
 */
package com.altavo;

import android.net.Uri;

/**
 * Sends one message of the meter to the server's feedback script on its own thread: type 1 is an
 * error. With wait set, send() returns once the server answered.
 */
public class ServerReporter {
    private final int type;
    private final String message;
    private final boolean wait;

    public ServerReporter(int type, String message, boolean wait) {
        this.type = type;
        this.message = message;
        this.wait = wait;
    }

    public void send() {
        // The message is URL-encoded and sent as the msg parameter; any type other than 1 goes as
        // info.
        Thread thread = new Thread(() -> AppUtils.sendFeedback("&msg=" + Uri.encode(message), type == 1 ? "error" : "info"), "mtc_serverreport");
        thread.start();
        if (wait) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The flag is set again so the caller still sees the interrupt; send then returns
                // without waiting further.
                Thread.currentThread().interrupt();
            }
        }
    }
}
