package com.fenvevo.reader.core.transport;

/**
 * Stand-in for the card-reader core library: no card reader can be reached on this machine, so a
 * transport reports a fatal error as soon as it starts, and again on every send.
 */
public abstract class UnavailableReaderTransport implements Transport {

    private final TransportListener listener;

    protected UnavailableReaderTransport(TransportListener listener) {
        this.listener = listener;
        listener.onFatalTransportError();
    }

    @Override
    public void send(byte[] bytes) {
        listener.onFatalTransportError();
    }
}
