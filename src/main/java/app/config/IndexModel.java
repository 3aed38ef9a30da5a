/*
 * Holds one card answer as immutable values: its place in the command sequence, the outcome, the
 * response and the card's uid and atr. Only toString exposes them here, as name=value pairs after
 * the canonical class name.
 */
package app.config;

import app.model.InputOutcome;

/**
 * The answer of the card to one command sent through the terminal's reader, in command order.
 */
public class IndexModel {

    private final int orderNumber;
    private final InputOutcome responseType;
    private final String cardResponse;
    private final String uid;
    private final String atr;

    public IndexModel(int orderNumber, InputOutcome responseType, String cardResponse, String uid, String atr) {
        this.orderNumber = orderNumber;
        this.responseType = responseType;
        this.cardResponse = cardResponse;
        this.uid = uid;
        this.atr = atr;
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName() + "(orderNumber=" + orderNumber + " responseType=" + responseType
                + " cardResponse=" + cardResponse + " uid=" + uid + " atr=" + atr + ")";
    }
}
