package com.fenvevo.reader.core.model;

/**
 * Stand-in for the card-reader core library: how a reader is connected. Imported in the tree as
 * {@code model.ConnectionMode} and {@code connection.ConnectionMode} (shrunk package names).
 */
public enum ConnectionMode {
    CABLE,
    BLUETOOTH_SMART
}
