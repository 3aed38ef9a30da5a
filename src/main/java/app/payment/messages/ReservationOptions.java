/*
 * One flag, which stays false until setEnabled(true) is called; AuthorizationOptions holds it
 * beside PurchaseOptions.
 */
package app.payment.messages;

/** Marks the authorization as a reservation of the amount. */
public class ReservationOptions {

    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
