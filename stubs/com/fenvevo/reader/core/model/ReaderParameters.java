package com.fenvevo.reader.core.model;

import java.util.UUID;

/**
 * Stand-in for the card-reader core library: the parameters a reader is reached with. Its shrunk
 * members are {@code c()} = {@link #getConnectionMode()} and {@code d()} = {@link #getServiceUuid()}.
 */
public class ReaderParameters {

    private final ConnectionMode connectionMode;
    private final UUID serviceUuid;

    public ReaderParameters(ConnectionMode connectionMode, UUID serviceUuid) {
        this.connectionMode = connectionMode;
        this.serviceUuid = serviceUuid;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    /** The Bluetooth service the reader offers; it tells the reader family apart. */
    public UUID getServiceUuid() {
        return serviceUuid;
    }
}
