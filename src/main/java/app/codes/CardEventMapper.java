/*
 * Turns card event labels into CardEvent constants using a lookup table that is filled once, when
 * the class initializes, by inverting the event-to-label map.
 */
package app.codes;

import app.model.CardEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the card event labels to their {@link CardEvent}.
 */
public abstract class CardEventMapper {

    private static final Map<CardEvent, String> labelByEvent = new HashMap<>();
    /**
     * Derived from labelByEvent in the static block, so a new event needs only one put there;
     * labels must stay distinct or one event becomes unreachable.
     */
    private static final Map<String, CardEvent> eventByLabel = new HashMap<>();

    static {
        labelByEvent.put(CardEvent.CARD_READER_CLOSED, "CardReaderClosed");
        labelByEvent.put(CardEvent.CARD_MANUALLY_ENTERED, "CardManuallyEntered");
        labelByEvent.put(CardEvent.CARD_SWIPED, "CardSwiped");
        labelByEvent.put(CardEvent.CARD_NOT_REMOVED, "CardNotRemoved");
        labelByEvent.put(CardEvent.CARD_PRESENTED, "CardPresented");
        labelByEvent.put(CardEvent.CARD_READER_EMPTY, "CardReaderEmpty");
        labelByEvent.put(CardEvent.CARD_INSERTED, "CardInserted");
        labelByEvent.put(CardEvent.CARD_EJECTED, "CardEjected");
        for (Map.Entry<CardEvent, String> e : labelByEvent.entrySet()) {
            eventByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Exact, case-sensitive match: "CardSwiped" gives CARD_SWIPED, while "cardswiped", an unlisted
     * label or null gives null.
     */
    public static CardEvent fromLabel(String label) {
        return eventByLabel.get(label);
    }

}
