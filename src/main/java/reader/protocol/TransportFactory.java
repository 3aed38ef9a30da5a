package reader.protocol;

import android.content.Context;

import bluetooth.ReaderServiceUuids;
import com.fenvevo.analyticskit.RemoteConfig;
import com.fenvevo.reader.core.CardReaderManager;
import com.fenvevo.reader.core.model.ReaderParameters;
import com.fenvevo.reader.core.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.reader.core.pinplus.transport.BtSmartPinPlusTransport;
import com.fenvevo.reader.core.pinplus.transport.UsbCableTransport;
import model.ConnectionMode;
import transport.SerialCallback;
import transport.Transport;

import java.util.Objects;

public abstract class TransportFactory {

    /**
     * Cable gives a USB transport and BLUETOOTH_SMART gives the Air transport. Any other mode
     * throws IllegalStateException.
     */
    private static Transport createSmartOrCableTransport(Context context, SerialCallback serialCallback, ReaderParameters readerParameters, RemoteConfig remoteConfig, CardReaderManager cardReaderWrapper) {
        switch (readerParameters.c()) {
            case CABLE:
                return new UsbCableTransport(context, serialCallback);
            case BLUETOOTH_SMART:
                return new BtSmartAirTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.c());
        }
    }

    /**
     * The PinPlus service is served only over BLUETOOTH_SMART. Every other mode throws.
     */
    private static Transport createPinPlusTransport(Context context, SerialCallback serialCallback, ReaderParameters readerParameters, RemoteConfig remoteConfig, CardReaderManager cardReaderWrapper) {
        switch (readerParameters.c()) {
            case BLUETOOTH_SMART:
                return new BtSmartPinPlusTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.c());
        }
    }

    public static Transport createTransport(Context context, SerialCallback serialCallback, ReaderParameters readerParameters, RemoteConfig remoteConfig, CardReaderManager cardReaderWrapper) {
        Objects.toString(readerParameters.c());
        Objects.toString(readerParameters.d());
        // The service UUID picks the transport family first. The connection mode is checked only
        // within that family.
        if (ReaderServiceUuids.isPinPlusService(readerParameters.d())) {
            return createPinPlusTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
        } else if (ReaderServiceUuids.isAirService(readerParameters.d())) {
            return createSmartOrCableTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
        } else if (readerParameters.c() == ConnectionMode.CABLE) {
            return new UsbCableTransport(context, serialCallback);
        } else {
            throw new IllegalStateException("Unknown reader service UUID: " + readerParameters.d());
        }
    }
}
