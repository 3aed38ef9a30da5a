/*
 * Converts ReceiptRecipient constants to their names and back through two static hash tables
 * filled once at class initialization. toName reads the forward table and fromName reads the
 * reverse one, so the pair round-trips, e.g. BOTH gives "Both" and "Both" gives BOTH.
 */
package app.codes;

import app.model.ReceiptRecipient;
import java.util.HashMap;
import java.util.Map;

public abstract class ReceiptTargetLookup {
    private static final Map targetNames = new HashMap();
    private static final Map targetsByName;

    static {
        targetNames.put(ReceiptRecipient.MERCHANT, "Merchant");
        targetNames.put(ReceiptRecipient.CARDHOLDER, "Cardholder");
        targetNames.put(ReceiptRecipient.BOTH, "Both");

        targetsByName = new HashMap();
        targetsByName.put("Merchant", ReceiptRecipient.MERCHANT);
        targetsByName.put("Cardholder", ReceiptRecipient.CARDHOLDER);
        targetsByName.put("Both", ReceiptRecipient.BOTH);
    }

    public static String toName(ReceiptRecipient recipient) {
        return (String) targetNames.get(recipient);
    }

    /**
     * Unknown, differently cased or null names yield null.
     */
    public static ReceiptRecipient fromName(String name) {
        return (ReceiptRecipient) targetsByName.get(name);
    }
}
