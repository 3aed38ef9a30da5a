/*
 * Maps a WOL mode label to its WakeOnLanMode through a lookup inverted once, at class
 * initialization, from the mode-to-label table.
 */
package app.codes;

import app.model.WakeOnLanMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the WOL mode label to its WakeOnLanMode.
 */
public abstract class WolModeMapper {

    private static final Map<WakeOnLanMode, String> labelByMode = new HashMap<>();
    private static final Map<String, WakeOnLanMode> modeByLabel = new HashMap<>();

    static {
        labelByMode.put(WakeOnLanMode.WOL_MATCH, "WOL-Match");
        labelByMode.put(WakeOnLanMode.WOL_PROGRAM, "WOL-Program");
        for (Map.Entry<WakeOnLanMode, String> e : labelByMode.entrySet()) {
            modeByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Only "WOL-Match" and "WOL-Program" resolve, hyphen included; "WOL_Match" or null returns
     * null.
     */
    public static WakeOnLanMode fromLabel(String label) {
        // Unknown WOL mode label does not throw
        return modeByLabel.containsKey(label) ? modeByLabel.get(label) : null;
    }

}
