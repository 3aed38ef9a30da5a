/*
 * Chooses and builds the Transport for a reader from its service UUID and connection mode. The
 * UUID is checked first: a PinPlus service accepts only Bluetooth Smart, an Air service accepts
 * cable or Bluetooth Smart, and an unrecognised UUID falls back to a USB cable transport when the
 * mode is CABLE. Every other combination throws IllegalStateException, so a caller gets a new
 * transport or an exception, never null.
 */
package reader.protocol;

import android.content.Context;

import app.ble.BleUuids;
import com.fenvevo.analyticskit.RemoteConfig;
import com.fenvevo.reader.core.CardReaderManager;
import com.fenvevo.reader.core.model.ReaderParameters;
import com.fenvevo.reader.core.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.reader.core.pinplus.transport.BtSmartPinPlusTransport;
import com.fenvevo.reader.core.pinplus.transport.UsbCableTransport;
import com.fenvevo.reader.core.model.ConnectionMode;
import com.fenvevo.reader.core.transport.Transport;
import com.fenvevo.reader.core.transport.TransportListener;

import java.util.Objects;

public abstract class TransportFactory {

    /**
     * For an Air-service reader, CABLE builds a USB transport that takes only the context and
     * listener, BLUETOOTH_SMART builds the Air transport with all parameters, and any other mode
     * throws.
     */
    private static Transport createSmartOrCableTransport(Context context, TransportListener serialCallback, ReaderParameters readerParameters, RemoteConfig remoteConfig, CardReaderManager cardReaderWrapper) {
        switch (readerParameters.getConnectionMode()) {
            case CABLE:
                return new UsbCableTransport(context, serialCallback);
            case BLUETOOTH_SMART:
                return new BtSmartAirTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.getConnectionMode());
        }
    }

    /**
     * Only BLUETOOTH_SMART is accepted, so a PinPlus UUID with CABLE mode throws here instead of
     * reaching the cable fallback in createTransport.
     */
    private static Transport createPinPlusTransport(Context context, TransportListener serialCallback, ReaderParameters readerParameters, RemoteConfig remoteConfig, CardReaderManager cardReaderWrapper) {
        switch (readerParameters.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new BtSmartPinPlusTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.getConnectionMode());
        }
    }

    public static Transport createTransport(Context context, TransportListener serialCallback, ReaderParameters readerParameters, RemoteConfig remoteConfig, CardReaderManager cardReaderWrapper) {
        Objects.toString(readerParameters.getConnectionMode());
        Objects.toString(readerParameters.getServiceUuid());
        // A UUID that matches a service decides the branch before the connection mode is looked
        // at, so the plain CABLE fallback applies only when the UUID matches neither service.
        if (BleUuids.isPinPlusService(readerParameters.getServiceUuid())) {
            return createPinPlusTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
        } else if (BleUuids.isAirService(readerParameters.getServiceUuid())) {
            return createSmartOrCableTransport(context, serialCallback, readerParameters, remoteConfig, cardReaderWrapper);
        } else if (readerParameters.getConnectionMode() == ConnectionMode.CABLE) {
            return new UsbCableTransport(context, serialCallback);
        } else {
            // For example an unrecognised UUID with CABLE returns UsbCableTransport, while the
            // same UUID with BLUETOOTH_SMART ends here and the message names the UUID.
            throw new IllegalStateException("Unknown reader service UUID: " + readerParameters.getServiceUuid());
        }
    }
}
