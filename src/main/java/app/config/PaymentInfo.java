package app.config;

/** The payment-protocol part of the terminal's features. It carries no field yet. */
public class PaymentInfo {
}
