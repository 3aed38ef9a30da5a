/*
 * Maps the names Positive, Negative, CardRemoval and Timeout to InputOutcome constants through a
 * reverse table built once in the static initializer; fromName returns null for any other string,
 * including differently cased ones.
 */
package app.codes;

import app.model.InputOutcome;
import java.util.HashMap;
import java.util.Map;

public abstract class ReaderOutcomeLookup {
    private static final Map outcomeNames = new HashMap();
    private static final Map outcomesByName;

    static {
        outcomeNames.put(InputOutcome.POSITIVE, "Positive");
        outcomeNames.put(InputOutcome.NEGATIVE, "Negative");
        outcomeNames.put(InputOutcome.CARD_REMOVAL, "CardRemoval");
        outcomeNames.put(InputOutcome.TIMEOUT, "Timeout");

        outcomesByName = new HashMap();
        outcomesByName.put("Positive", InputOutcome.POSITIVE);
        outcomesByName.put("Negative", InputOutcome.NEGATIVE);
        outcomesByName.put("CardRemoval", InputOutcome.CARD_REMOVAL);
        outcomesByName.put("Timeout", InputOutcome.TIMEOUT);


    }

    /**
     * A null name returns null, since no null key is stored.
     */
    public static InputOutcome fromName(String name) {
        return (InputOutcome) outcomesByName.get(name);
    }
}
