/*
 * Runs on its own named thread, polling AltaVoActivity.printStillRunning once a second until it is
 * false, then asks the activity to start the printer with the given adapter unless AppUtils
 * reports a connection.
 */
package com.altavo;

import android.bluetooth.BluetoothAdapter;

public class PrinterStarter implements Runnable {
    BluetoothAdapter adapter;

    public PrinterStarter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }
    public void run() {
        Thread.currentThread().setName("mtc_printstillrunning");
        try {
            // Wait until the running print job has finished.
            while (AltaVoActivity.printStillRunning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    ;
                }
            }

            if (!AppUtils.isAnyConnected())
                AppUtils.getActivity().startPrinter(adapter);
        } catch (Exception e) {

        }
    }
}
