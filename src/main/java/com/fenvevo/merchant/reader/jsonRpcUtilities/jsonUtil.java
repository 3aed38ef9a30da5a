/*
 * Static helpers that read one field of a JSON answer and return a default instead of throwing
 * when the field is absent.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import org.json.JSONObject;

/**
 * Reads fields of a JSON answer.
 */
public final class jsonUtil {

    private jsonUtil() {
    }

    /** The field as text; "" when it is missing. */
    public static String getString(JSONObject json, String key) {
        return json.optString(key, "");
    }

    /**
     * The field as a boolean; defaultValue when it is missing or null. A field of another type
     * throws ClassCastException.
     */
    public static Boolean getBool(JSONObject json, String key, Boolean defaultValue) {
        Object value = json.opt(key);
        // JSON null arrives as JSONObject.NULL, not as Java null, so both are checked.
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        return (Boolean) value;
    }
}
