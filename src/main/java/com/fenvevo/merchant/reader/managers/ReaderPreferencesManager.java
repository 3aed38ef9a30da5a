/*
 * Keeps the saved reader's values as strings in a private preferences file. The type is stored by
 * its Reader.Type constant name and parsed back by matching names. The connection type stays raw
 * text for CardReaderHelper to parse. Every setter goes through putString, where null removes the
 * key, so nothing saved always reads back as null.
 */
package com.fenvevo.merchant.reader.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevo.merchant.reader.models.Reader;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The saved card reader: its type, software version and connection, and the merchant's activation
 * code.
 */
@Singleton
public class ReaderPreferencesManager {

    /**
     * These key strings name values already on disk; changing one loses whatever was saved under
     * it.
     */
    private static final String KEY_READER_TYPE = "saved_reader_type";
    private static final String KEY_MAIN_SOFTWARE_VERSION = "saved_reader_main_software_version";
    private static final String KEY_CONNECTION_TYPE = "connection_type";
    private static final String KEY_ACTIVATION_CODE = "activation_code";

    private final SharedPreferences preferences;

    @Inject
    public ReaderPreferencesManager(Context context) {
        preferences = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
    }

    /** Null when no reader was saved, or it was forgotten. */
    public Reader.Type getSavedReaderType() {
        String name = preferences.getString(KEY_READER_TYPE, null);
        // Example: a stored "SOLO_UL" returns SOLO_UL. A stored "solo", a renamed constant or a
        // missing key matches nothing and returns null.
        for (Reader.Type type : Reader.Type.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public void setSavedReaderType(Reader.Type type) {
        putString(KEY_READER_TYPE, type == null ? null : type.name());
    }

    public String getSavedReaderMainSoftwareVersion() {
        return preferences.getString(KEY_MAIN_SOFTWARE_VERSION, null);
    }

    /** The name of the ConnectionMode the reader was last connected in. */
    public String getConnectionType() {
        return preferences.getString(KEY_CONNECTION_TYPE, null);
    }

    public void setConnectionType(String connectionType) {
        putString(KEY_CONNECTION_TYPE, connectionType);
    }

    public void setActivationCode(String activationCode) {
        putString(KEY_ACTIVATION_CODE, activationCode);
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply() updates the in-memory values at once and writes them to disk later.
        editor.apply();
    }
}
