/*
 * Parses the strings "Signature" and "None" into SignatureRequirement values from a table filled
 * once at class load.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

// класс нужен для того, чтобы сериализовать/десериализовать SignatureRequirement из строки и обратно
public abstract class SignatureLookup {


    /**
     * Any other string, a different capitalisation or null yields null, so callers must decide
     * what a missing requirement means.
     */
    public static app.model.SignatureRequirement parseSignature(String str) {
        return signatureByName.containsKey(str) ? (app.model.SignatureRequirement) signatureByName.get(str) : null;
    }

    private static final Map nameBySignature = new HashMap();
    private static final Map signatureByName;

    static {
        nameBySignature.put(app.model.SignatureRequirement.SIGNATURE, "Signature");
        nameBySignature.put(app.model.SignatureRequirement.NONE, "None");

        signatureByName = new HashMap();
        signatureByName.put("Signature", app.model.SignatureRequirement.SIGNATURE);
        signatureByName.put("None", app.model.SignatureRequirement.NONE);
    }

}
