package com.fenvevo.reader.core.transport;

/**
 * Stand-in for the card-reader core library: what a transport reports to. Imported in the tree as
 * {@code transport.TransportListener} and, by the transport factory, as {@code transport.SerialCallback}.
 */
public interface TransportListener {

    void onTransportReady();

    void onReceive(byte[] bytes);

    void onFatalTransportError();

    void onTransportDisconnected();

    void onMessageSent();

    void onReaderSleeping(boolean isSleeping);

    void installInitTimeout();

    void cancelInitTimeout();
}
