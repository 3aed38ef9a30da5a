/*
 * Runs on a worker thread to open an RFCOMM socket to the device at
 * AltaVoActivity.obdDeviceAddress. It tries up to four ways in order: the fixed service UUID, each
 * UUID the device advertises, an insecure socket obtained by reflection, and createRfcommSocket on
 * channel 1 obtained by reflection. The first socket that connects is stored in
 * AppUtils.bluetoothSocket and checkTripsLeft is called; if that throws, the socket is closed and
 * the field cleared. AltaVoActivity.obdSetupRunning is true during the run and is set back to
 * false on every exit path, together with hiding the progress shown at the start.
 */
package com.altavo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnectTask implements Runnable {
    BluetoothAdapter adapter;
    public BluetoothConnectTask(BluetoothAdapter adapter){
        this.adapter = adapter;
    }

    public void run() {
        // The name makes this worker identifiable in thread listings and logs.
        Thread.currentThread().setName("mtc_obdsetup");
        try {
            AppUtils.getActivity().showProgress(R.string.obd_bt);
            AltaVoActivity.obdSetupRunning = true;
            //Close any previous socket just in case
            try {
                // Closes any socket left from an earlier setup before a new one is opened. A
                // failure here is ignored so it cannot stop the connection attempt.
                AppUtils.closeSocketAsync(AppUtils.bluetoothSocket);
            } catch (Exception e) {
            }
            DebugLog.logBreadcrumb("A=OBD_obd_setup_continue0");
            // now connect
            AppUtils.bluetoothSocket = null;
            BluetoothSocket tmp = null;
            boolean connected = false;
            // An invalid address makes getRemoteDevice throw IllegalArgumentException. The outer
            // handler catches it, resets the running flag and hides progress.
            BluetoothDevice device = adapter
                    .getRemoteDevice(AltaVoActivity.obdDeviceAddress);
            DebugLog.logBreadcrumb("A=OBD_Device_Address->" + AltaVoActivity.obdDeviceAddress);
            try {
                UUID randomUUID = UUID
                        .fromString("00001101-0000-1000-8000-00805F9B34FB");
                // An IOException or SecurityException on this first attempt leaves connected false
                // and moves on to the fallbacks.
                tmp = device.createRfcommSocketToServiceRecord(randomUUID);
                tmp.connect();
                connected = true;
                DebugLog.logBreadcrumb("A=OBD_obd_setup_continue1");
            } catch (IOException e) {
                DebugLog.logBreadcrumb("OBDConnect_1 : failed to connect : exception= "
                        + e.getMessage());
            } catch (SecurityException e) {
                DebugLog.logBreadcrumb("OBDConnect_2 : failed to connect : exception= "
                        + e.getMessage());
            }
            if (!connected && device != null) {
                ParcelUuid pUuids[] = device.getUuids();
                // All fallbacks, including both reflection attempts, run only when the device
                // reports UUIDs. A null array from getUuids goes straight to the failure branch.
                if (pUuids != null) {
                    // Stops at the first advertised UUID that connects. Each failed socket is
                    // replaced by the next attempt.
                    for (ParcelUuid uuid : pUuids) {
                        try {
                            tmp = device.createRfcommSocketToServiceRecord(uuid
                                    .getUuid());
                            tmp.connect();
                            connected = true;
                            DebugLog.logBreadcrumb("A=OBD_obd_setup_continue2");
                            break;
                        } catch (IOException e) {
                            DebugLog
                                    .logBreadcrumb("OBDConnect_3 : failed to connect : exception= "
                                            + e.getMessage());
                        } catch (SecurityException e) {
                            DebugLog
                                    .logBreadcrumb("OBDConnect_4 : failed to connect : exception= "
                                            + e.getMessage());
                        }
                    }
                    if (connected == false) {
                        //the device's own UUIDs did not work, try an insecure socket
                        try {
                            // The method is looked up by name at runtime. Any failure, including a
                            // missing method or an invocation error, is caught by the generic
                            // handler.
                            Method m = device.getClass().getMethod(
                                    "createInsecureRfcommSocketToServiceRecord",
                                    new Class[]{UUID.class});
                            tmp = (BluetoothSocket) m.invoke(device, UUID
                                    .fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            tmp.connect();
                            connected = true;
                            DebugLog.logBreadcrumb("A=OBD_obd_setup_continue3");
                        } catch (Exception e) {
                            DebugLog
                                    .logBreadcrumb("OBDConnect_5 : failed to connect : exception= "
                                            + e.getMessage());
                        }
                    }
                    //fall back to the hidden createRfcommSocket(int) method
                    if ((connected == false)) {
                        try {
                            Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                            // Channel 1 is passed directly rather than resolved from a service
                            // record.
                            tmp = (BluetoothSocket) m.invoke(device, 1);
                            tmp.connect();
                            connected = true;
                            DebugLog.logBreadcrumb("A=OBD_obd_setup_continue4");
                        } catch (IOException e) {
                            DebugLog.logBreadcrumb("OBDConnect_6 : failed to connect : exception= " + e.getMessage());
                        } catch (Exception e) {
                            DebugLog.logBreadcrumb("OBDConnect_7 : failed to connect : exception= " + e.getMessage());
                        }
                    }
                }
            }
            // On failure the progress is hidden, the flag is cleared, and AppUtils.bluetoothSocket
            // remains null.
            if (!connected) {
                DebugLog.logBreadcrumb("A=OBD_obd_setup_continue5");
                AppUtils.getActivity().hideObdProgress();
                AltaVoActivity.obdSetupRunning = false;
                return;
            }
            AppUtils.bluetoothSocket = tmp;
            DebugLog.logBreadcrumb("A=OBD_obd_setup_continue1:YES!");
            // Always true here, because the unconnected case has already returned.
            if (connected) {
                try {
                    DebugLog.logBreadcrumb("A=OBD_obd_reset1");
                    // If checkTripsLeft throws, the new socket is closed and the field set to
                    // null, leaving the same state as a failed connection.
                    AppUtils.getActivity().checkTripsLeft();
                } catch (Exception e) {
                    DebugLog
                            .logBreadcrumb("OBDConnect_8 : failed to connect : exception= "
                                    + e.getMessage());
                    try {
                        DebugLog.logBreadcrumb("A=OBD_obd_reset2");
                        AppUtils.closeSocketAsync(AppUtils.bluetoothSocket);
                    } catch (Exception ex) {
                        DebugLog
                                .logBreadcrumb("OBDConnect_9 : failed to close socket after connection failure : exception= "
                                        + ex.getMessage());
                    }
                    AppUtils.bluetoothSocket = null;
                }
            }
            // Reached after a connection whether or not checkTripsLeft succeeded.
            DebugLog.logBreadcrumb("A=OBD_obd_reset3");
            AltaVoActivity.obdSetupRunning = false;
            AppUtils.getActivity().hideObdProgress();
        } catch(Exception e){
            // Catches anything not handled above, such as a failing activity lookup or
            // getRemoteDevice. Hiding progress is wrapped separately because the activity call may
            // itself fail here.
            DebugLog.logBreadcrumb("OBDConnect_10 : setup failed : exception= " + e.getMessage());
            AltaVoActivity.obdSetupRunning = false;
            try {
                AppUtils.getActivity().hideObdProgress();
            } catch (Exception ex) {
                DebugLog.logBreadcrumb("OBDConnect_11 : failed to hide progress : exception= " + ex.getMessage());
            }
        }
    }
}
