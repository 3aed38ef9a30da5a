package com.fenvevo.reader.core.transport;

/**
 * Stand-in for the card-reader core library: a link to a card reader (imported in the tree as
 * {@code transport.Transport}).
 */
public interface Transport {

    void send(byte[] bytes);
}
