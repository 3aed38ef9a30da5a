/*
 * Parses protocol variant names such as "ep2" or "3CXml" into ProtocolVariant values, using a
 * table built once when the class loads.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

// класс нужен для того, чтобы сериализовать/десериализовать ProtocolVariant из строки и обратно

public abstract class ProtocolVersions2 {

    /**
     * The table holds no null values, so this returns exactly what parseVersion does: null for an
     * unknown or null string.
     */
    public static app.model.ProtocolVariant parseVersionSafe(String str) {
        return versionByName.containsKey(str) ? (app.model.ProtocolVariant) versionByName.get(str) : null;
    }

    /**
     * Matching is exact and case-sensitive, so "EP2" or "3cxml" gives null.
     */
    public static app.model.ProtocolVariant parseVersion(String str) {
        return (app.model.ProtocolVariant) versionByName.get(str);
    }

    private static final Map nameByVersion = new HashMap();
    private static final Map versionByName;

    static {
        nameByVersion.put(app.model.ProtocolVariant.EP2, "ep2");
        nameByVersion.put(app.model.ProtocolVariant.EV, "ev");
        nameByVersion.put(app.model.ProtocolVariant.VM, "vm");
        nameByVersion.put(app.model.ProtocolVariant.V3CXML, "3CXml");

        versionByName = new java.util.HashMap();
        versionByName.put("ep2", app.model.ProtocolVariant.EP2);
        versionByName.put("ev", app.model.ProtocolVariant.EV);
        versionByName.put("vm", app.model.ProtocolVariant.VM);
        versionByName.put("3CXml", app.model.ProtocolVariant.V3CXML);
    }

}
