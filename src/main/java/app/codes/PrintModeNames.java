/*
 * Turns a PrintMode into its name, e.g. FIELDS_ONLY to "FieldsOnly", using a HashMap filled once
 * at class load. A reverse name-to-mode map is built alongside it.
 */
package app.codes;

import app.model.PrintMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps print modes to their names and back.
 */
public abstract class PrintModeNames {

    private static final Map nameByMode = new HashMap();

    static {
        nameByMode.put(PrintMode.NO_PRINT, "NoPrint");
        nameByMode.put(PrintMode.NORMAL, "Normal");
        nameByMode.put(PrintMode.ON_DEVICE, "OnDevice");
        nameByMode.put(PrintMode.FIELDS_ONLY, "FieldsOnly");
    }

    private static final Map modeByName = new HashMap();

    static {
        modeByName.put("NoPrint", PrintMode.NO_PRINT);
        modeByName.put("Normal", PrintMode.NORMAL);
        modeByName.put("OnDevice", PrintMode.ON_DEVICE);
        modeByName.put("FieldsOnly", PrintMode.FIELDS_ONLY);
    }

    public static String getModeName(PrintMode mode) {
        // Gives null for null or for any mode other than the four mapped ones.
        return (String) nameByMode.get(mode);
    }

}
