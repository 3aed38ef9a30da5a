package com.fenvevo.reader.core.pinplus.transport;

import android.content.Context;

import com.fenvevo.analyticskit.RemoteConfig;
import com.fenvevo.reader.core.CardReaderManager;
import com.fenvevo.reader.core.model.ReaderParameters;
import com.fenvevo.reader.core.transport.TransportListener;
import com.fenvevo.reader.core.transport.UnavailableReaderTransport;

/**
 * Stand-in for the card-reader core library: the Bluetooth Smart link to an Air reader. No reader can
 * be reached here: it reports a fatal error (see {@link UnavailableReaderTransport}).
 */
public class BtSmartAirTransport extends UnavailableReaderTransport {

    public BtSmartAirTransport(Context context, TransportListener listener, ReaderParameters readerParameters,
            RemoteConfig remoteConfig, CardReaderManager cardReaderManager) {
        super(listener);
    }
}
