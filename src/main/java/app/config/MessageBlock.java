/*
 * Immutable pairing of a message text with a read-only view over a list of items; a null list
 * throws NullPointerException in the constructor.
 */
package app.config;

import java.util.Collections;
import java.util.List;

public class MessageBlock {
    private final List items;
    private final String message;
    public MessageBlock(List items, String message) {
        this.items = Collections.unmodifiableList(items);
        this.message = message;
    }
    public String getMessage() {
        return message;
    }
    public List getItems() {
        return items;
    }
}
