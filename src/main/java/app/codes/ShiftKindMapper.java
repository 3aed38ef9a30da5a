/*
 * Resolves a report kind label, "Shift" or "Balance", to its ReportType using a table inverted
 * once at class initialization.
 */
package app.codes;

import app.model.ReportType;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the report kind label to its ReportType.
 */
public abstract class ShiftKindMapper {

    private static final Map<ReportType, String> labelByKind = new HashMap<>();
    private static final Map<String, ReportType> kindByLabel = new HashMap<>();

    static {
        labelByKind.put(ReportType.SHIFT, "Shift");
        labelByKind.put(ReportType.BALANCE, "Balance");
        for (Map.Entry<ReportType, String> e : labelByKind.entrySet()) {
            kindByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Case-sensitive; any other text, or null, returns null rather than a default report type.
     */
    public static ReportType fromLabel(String label) {
        return kindByLabel.get(label);
    }

}
