/*
 * Resolves the names "OnECR" and "OnEFT" to ProcessingSite constants through a map built at class
 * load, with a matching map for the reverse direction.
 */
package app.codes;

import app.model.ProcessingSite;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps processing sites to their names and back.
 */
public abstract class ReceiptTargets {

    private static final Map nameByTarget = new HashMap();

    static {
        nameByTarget.put(ProcessingSite.ON_ECR, "OnECR");
        nameByTarget.put(ProcessingSite.ON_EFT, "OnEFT");
    }

    private static final Map targetByName = new HashMap();

    static {
        targetByName.put("OnECR", ProcessingSite.ON_ECR);
        targetByName.put("OnEFT", ProcessingSite.ON_EFT);
    }

    public static ProcessingSite targetFromName(String name) {
        // Any other name gives null, case variants and null included.
        return !targetByName.containsKey(name)
                ? null
                : (ProcessingSite) targetByName.get(name);
    }

}
