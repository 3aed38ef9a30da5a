/*
 * Turns a FallbackPolicy into its text name, such as ALLOWED_WITH_FALLBACK into
 * "AllowedWithFallback", from a table filled once when the class loads.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

// класс нужен для того, чтобы сериализовать/десериализовать FallbackPolicy из строки и обратно
public abstract class PolicyNames {

    /**
     * Returns null for null or for a policy with no entry in the table, so callers writing the
     * name out must handle that case.
     */
    public static String nameOf(app.model.FallbackPolicy fallbackPolicy) { return (String) nameByPolicy.get(fallbackPolicy); }

    private static final Map nameByPolicy = new HashMap();
    private static final Map policyByName;

    static {
        nameByPolicy.put(app.model.FallbackPolicy.MANDATORY, "Mandatory");
        nameByPolicy.put(app.model.FallbackPolicy.ALLOWED_WITH_FALLBACK, "AllowedWithFallback");
        nameByPolicy.put(app.model.FallbackPolicy.NOT_ALLOWED, "NotAllowed");

        policyByName = new HashMap();
        policyByName.put("Mandatory", app.model.FallbackPolicy.MANDATORY);
        policyByName.put("AllowedWithFallback", app.model.FallbackPolicy.ALLOWED_WITH_FALLBACK);
        policyByName.put("NotAllowed", app.model.FallbackPolicy.NOT_ALLOWED);
    }

}
