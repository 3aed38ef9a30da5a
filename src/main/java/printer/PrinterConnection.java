/*
 * Holds one RFCOMM socket to the printer, which connect opens on demand and reuses while it stays
 * connected. print connects first, then writes an optional reset, the raster image, an optional
 * feed and an optional cut, and flushes. Both methods are synchronized on the instance, so two
 * jobs never interleave their bytes.
 */
package printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import printing.PrinterInterface;
import raster.RasterEncoder;

/**
 * A Bluetooth receipt printer that takes ESC/POS raster images over the serial port profile. The
 * handler hears what(STATE_CONNECTED) once the socket is open and what(STATE_FAILED) when it can't
 * be opened.
 */
public class PrinterConnection implements PrinterInterface {
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_FAILED = 2;
    /** Dots a line of a 58 mm printer has. */
    public static final int PRINT_WIDTH = 384;
    /**
     * The well-known Serial Port Profile UUID that createRfcommSocketToServiceRecord looks for on
     * the device.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Handler handler;
    private BluetoothSocket socket;

    private PrinterConnection(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterConnection create(BluetoothDevice device, Handler handler) {
        return new PrinterConnection(device, handler);
    }

    /** Opens the socket to the printer unless it is open. */
    public synchronized void connect() throws IOException {
        // A socket that is still connected is reused, so STATE_CONNECTED is sent only when a new
        // socket opens.
        if (socket != null && socket.isConnected()) {
            return;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException | SecurityException e) {
            // The failed socket is closed and cleared so the next connect starts over; a
            // SecurityException is wrapped to fit the declared IOException.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
            if (handler != null) {
                handler.obtainMessage(STATE_FAILED, e.getMessage()).sendToTarget();
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        if (handler != null) {
            handler.obtainMessage(STATE_CONNECTED, device.getAddress()).sendToTarget();
        }
    }

    @Override
    public synchronized void print(Bitmap image, PrintJobType jobType, int feedLines, boolean cut) throws IOException {
        connect();
        // The height is scaled in proportion with integer division, so 768×200 becomes 384×100.
        if (image.getWidth() > PRINT_WIDTH) {
            image = RasterEncoder.scale(image, PRINT_WIDTH, image.getHeight() * PRINT_WIDTH / image.getWidth());
        }
        OutputStream out = socket.getOutputStream();
        if (jobType == PrintJobType.START) {
            out.write(new byte[]{0x1B, 0x40});
        }
        // The encode width is rounded up to a multiple of 8, so 370 dots become 376.
        out.write(RasterEncoder.encode(RasterEncoder.dither(RasterEncoder.toMonochrome(image)), (image.getWidth() + 7) / 8 * 8, 0));
        if (feedLines > 0) {
            // ESC d n: only the low 8 bits of feedLines are sent, so 260 feeds 4 lines.
            out.write(new byte[]{0x1B, 0x64, (byte) feedLines});
        }
        if (cut) {
            out.write(new byte[]{0x1D, 0x56, 0x01});
        }
        out.flush();
    }
}
