/*
 * Groups two optional blocks of options; each stays null until set, and both can be set on the
 * same authorization.
 */
package app.payment.messages;

/** The options of an authorization. */
public class AuthorizationOptions {

    private PurchaseOptions purchaseOptions;
    private ReservationOptions reservationOptions;

    public void setPurchaseOptions(PurchaseOptions purchaseOptions) {
        this.purchaseOptions = purchaseOptions;
    }

    public void setReservationOptions(ReservationOptions reservationOptions) {
        this.reservationOptions = reservationOptions;
    }
}
