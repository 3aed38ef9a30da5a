package com.fenvevo.reader.core.pinplus.transport;

import android.content.Context;

import com.fenvevo.reader.core.transport.TransportListener;
import com.fenvevo.reader.core.transport.UnavailableReaderTransport;

/**
 * Stand-in for the card-reader core library: the USB cable link to a reader. No reader is attached
 * here: it reports a fatal error (see {@link UnavailableReaderTransport}).
 */
public class UsbCableTransport extends UnavailableReaderTransport {

    public UsbCableTransport(Context context, TransportListener listener) {
        super(listener);
    }
}
