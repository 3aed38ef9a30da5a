/*
 * One flag, which stays false until setEnabled(true) is called.
 */
package app.payment.messages;

/** Lets the card be charged again later (recurring payments). */
public class PurchaseOptions {

    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
