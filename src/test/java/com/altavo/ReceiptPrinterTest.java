/*
 * Checks that a receipt bitmap reaches the chosen Bluetooth printer as raw bytes. Settings are
 * first stored without a printer address, and no connecting dialog may stay shown. The address is
 * then stored and the main screen is paused and resumed, which must connect it and turn
 * AppFlags.enabled true. DebugLog.printBitmap then sends the bitmap, and the bytes are read back
 * from the output sink of that device's RFCOMM socket.
 */
package com.altavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {

    @Test
    public void receiptPrintsAsARasterImageOnTheBluetoothPrinterTheSettingsChoseConnectedOnceChosen() throws Exception {
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // receipts asked for before a printer is chosen
        AppUtils.prefs.edit().putString("PRINTERDEVICENAME", "CH58").putInt("PRINTINGCHOICE", 0).putBoolean("printreceipt", true).commit();
        // a receipt of two lines of 16 dots: the left half black, the right half white
        Bitmap receipt = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 2; y++) {
                // Each line is 16 dots, so 2 bytes of 8 dots each: dots 0 to 7 are black and give
                // 0xFF, dots 8 to 15 are white and give 0.
                receipt.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
            }
        }
        // Cleared before the screen starts, so the later wait passes only when this screen raises
        // the flag again.
        AppFlags.enabled = false;
        try (ActivityController<AltaVoActivity> screen = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            // no printer to connect: no "connecting the printer" dialog stays over the main screen
            assertFalse(MeterFixtures.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()), 1000));
            // the printer chosen: back on the main screen it is connected
            AppUtils.prefs.edit().putString("PRINTERDEVICEADDRESS", "00:11:22:33:44:66").commit();
            // Pausing and resuming makes the screen read the address it lacked at start.
            screen.pause().resume();
            assertTrue(MeterFixtures.await(() -> AppFlags.enabled, 3000));

            DebugLog.printBitmap(receipt);

            // what reached the printer's socket: reset, then GS v 0 with 2 bytes a line, 2 lines
            // (Robolectric gives a device's one RFCOMM socket to each who asks: the printer's)
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66").createRfcommSocketToServiceRecord(null);
            InputStream printer = shadowOf(socket).getOutputStreamSink();
            byte[] sent = new byte[14];
            new DataInputStream(printer).readFully(sent);
            // 14 bytes: 2 of reset, 4 of command and mode, 4 for width 2 and height 2 (each as a
            // low byte then a high byte), then FF 00 for each of the 2 lines; readFully blocks
            // until all 14 have come.
            assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xFF, 0, (byte) 0xFF, 0}, sent);
        }
    }
}
