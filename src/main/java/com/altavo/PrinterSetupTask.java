/*
 * Reconnects on a worker thread to the printer saved in AppUtils.prefs. With a stored name and
 * PRINTINGCHOICE 1, it records the name and device and starts the generic printer thread. With
 * choice 0, it creates a PrinterConnection and starts the CH printer thread. The setup flag is
 * true only while this method runs, and the progress shown at the start is hidden here only when
 * an exception occurs.
 */
package com.altavo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import printer.PrinterConnection;

public class PrinterSetupTask implements Runnable {
    BluetoothAdapter adapter;
    public PrinterSetupTask(BluetoothAdapter adapter){
        this.adapter = adapter;
    }

    public void run() {
        Thread.currentThread().setName("mtc_printsetup");
        try {
            AppUtils.getActivity().showProgress(R.string.connect_printer);
            AltaVoActivity.printerSetupRunning = true;
            String prefsinfo = AppUtils.prefs.getString("PRINTERDEVICENAME", "");
            // With no saved address, the empty string reaches getRemoteDevice, which throws
            // IllegalArgumentException. The catch then clears the flag and hides progress.
            BluetoothDevice lastDevice = adapter.getRemoteDevice(AppUtils.prefs.getString("PRINTERDEVICEADDRESS", ""));
            int printerType = AppUtils.prefs.getInt("PRINTINGCHOICE", -1);
            // The two branches exclude each other because printerType holds one value. An empty
            // name, or any type other than 0 or 1, starts no thread.
            if (!prefsinfo.equals("") && printerType == 1) {
                AppUtils.getActivity().genericPrinterName = prefsinfo;
                DebugLog.logBreadcrumb("A=Printer found generic->" + prefsinfo);
                AppUtils.lastDevice = lastDevice;
                new AltaVoActivity.GenericPrinterThread().start();
            }
            if (!prefsinfo.equals("") && printerType == 0) {
                AppUtils.getActivity().chPrinterName = prefsinfo;
                DebugLog.logBreadcrumb("A=Printer found CH->" + prefsinfo);
                AppUtils.printer = PrinterConnection.create(lastDevice, AppUtils.printerMessageHandler);
                new AltaVoActivity.ChPrinterThread().start();
            }
            // Cleared as soon as any thread has started, not when the printer thread finishes.
            AltaVoActivity.printerSetupRunning = false;
        } catch(Exception e){
            AltaVoActivity.printerSetupRunning = false;
            DebugLog.logBreadcrumb("A=Printer setup failed->" + e);
            if (AppUtils.getActivity() != null) AppUtils.getActivity().hideObdProgress();
        }
    }
}
