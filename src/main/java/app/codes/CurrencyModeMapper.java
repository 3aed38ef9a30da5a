/*
 * Looks up a CurrencyType from its text label; the label table is written once per mode and
 * inverted at class initialization to serve lookups.
 */
package app.codes;

import app.model.CurrencyType;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the currency mode label to its CurrencyType.
 */
public abstract class CurrencyModeMapper {

    private static final Map<CurrencyType, String> labelByMode = new HashMap<>();
    private static final Map<String, CurrencyType> modeByLabel = new HashMap<>();

    static {
        labelByMode.put(CurrencyType.LOCAL, "Local");
        labelByMode.put(CurrencyType.FOREIGN, "Foreign");
        labelByMode.put(CurrencyType.DCC, "Dcc");
        for (Map.Entry<CurrencyType, String> e : labelByMode.entrySet()) {
            modeByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * For example "Dcc" gives DCC, but "DCC" or an unknown label gives null, so callers must
     * handle a missing mode.
     */
    public static CurrencyType fromLabel(String label) {
        return modeByLabel.get(label);
    }

}
