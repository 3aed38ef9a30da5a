/*
 * Reads the saved reader from ReaderPreferencesManager and turns its stored strings into types:
 * the connection name into a ConnectionMode, and the saved type into a Solo-family check.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.Reader;
import com.fenvevo.reader.core.model.ConnectionMode;

import javax.inject.Inject;

/**
 * What the saved card reader is and how it is connected.
 */
public class CardReaderHelper {

    private final ReaderPreferencesManager readerPreferencesManager;

    @Inject
    public CardReaderHelper(ReaderPreferencesManager readerPreferencesManager) {
        this.readerPreferencesManager = readerPreferencesManager;
    }

    /** Null when no reader was connected yet. */
    public ConnectionMode getConnectionMode() {
        String connectionType = readerPreferencesManager.getConnectionType();
        // Matching is by exact, case-sensitive constant name. A stored null, or a name that is no
        // longer a ConnectionMode constant, falls through to null.
        for (ConnectionMode mode : ConnectionMode.values()) {
            if (mode.name().equals(connectionType)) {
                return mode;
            }
        }
        return null;
    }

    /** Solo and Solo Lite. */
    public boolean isSoloFamilyReaderSaved() {
        Reader.Type type = readerPreferencesManager.getSavedReaderType();
        // A null type, meaning nothing is saved, gives false.
        return type == Reader.Type.SOLO || type == Reader.Type.SOLO_UL;
    }
}
