/*
 * Maps display mode strings such as "Open" to ReaderMode values through a table built once at
 * class load.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

// класс нужен для того, чтобы сериализовать/десериализовать ReaderMode из строки и обратно
public abstract class DisplayModeLookup {

    private static final Map nameByMode = new HashMap();
    private static final Map modeByName;

    /**
     * Lookup is exact and case-sensitive, so "open", an unknown string or null returns null rather
     * than throwing.
     */
    public static app.model.ReaderMode parseMode(String str) {
        return (app.model.ReaderMode)modeByName.get(str);
    }

    static {
        nameByMode.put(app.model.ReaderMode.CLOSED, "Closed");
        nameByMode.put(app.model.ReaderMode.OPEN, "Open");
        nameByMode.put(app.model.ReaderMode.DIALOG, "Dialog");

        modeByName = new java.util.HashMap();
        modeByName.put("Closed", app.model.ReaderMode.CLOSED);
        modeByName.put("Open", app.model.ReaderMode.OPEN);
        modeByName.put("Dialog", app.model.ReaderMode.DIALOG);
    }

}
