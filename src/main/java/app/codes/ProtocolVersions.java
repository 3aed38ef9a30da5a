package app.codes;

import app.model.TaltezaRevision;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps protocol revisions to their numeric codes and back.
 */
public abstract class ProtocolVersions {

    private static final Map codeByVersion = new HashMap();

    static {
        codeByVersion.put(TaltezaRevision.TALTEZA_2_2, 3);
    }

    private static final Map versionByCode = new HashMap();

    static {
        versionByCode.put(3, TaltezaRevision.TALTEZA_2_2);
    }

    /**
     * Only TALTEZA_2_2 has a code. For any other revision the lookup gives null, and unboxing it
     * throws NullPointerException.
     */
    public static int getCode(TaltezaRevision version) {
        return (Integer) codeByVersion.get(version);
    }

    /**
     * Any code other than 3 gives null.
     */
    public static TaltezaRevision versionFromCode(int code) {
        return !versionByCode.containsKey(code)
                ? null
                : (TaltezaRevision) versionByCode.get(code);
    }

}
