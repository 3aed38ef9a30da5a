/*
 * Waits off the UI thread until the PDF file name label no longer needs redrawing, then posts the
 * export to the UI thread through PdfWriteRunnable. It polls every 100 ms for at most 15 s; if the
 * label is still dirty it logs and reports that, and the export goes ahead anyway.
 */
package com.altavo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Date;

class PdfSaveTask implements Runnable {
    final CalendarDaySuisse owner;
    final File file;

    PdfSaveTask(CalendarDaySuisse owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void run() {
        long stopTime = new Date().getTime()+15000;
        boolean b=false;

        // wait up to 15 s until the file name label has been drawn
                    while((b=owner.printStatus.isDirty()) && new Date().getTime() < stopTime) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // Do nothing
                        }
                    }
        if(b) {
            DebugLog.logBreadcrumb("I=Nameoffile Calendar is still dirty");
            FirebaseCrashlytics.getInstance().
                    recordException(new Throwable("Nameoffile Calendar" +
                            "as still dirty"));
        }
        owner.runOnUiThread(new PdfWriteRunnable(this));
    }
}
