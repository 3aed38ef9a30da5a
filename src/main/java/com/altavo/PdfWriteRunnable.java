/*
 * Runs on the UI thread: opens the output file and calls exportPdf. If the file can't be opened,
 * the trace is printed and exportPdf gets a null stream.
 */
package com.altavo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class PdfWriteRunnable implements Runnable {
    final PdfSaveTask task;

    PdfWriteRunnable(PdfSaveTask task) {
        this.task=task;
    }

    @Override
    public void run() {

        FileOutputStream out = null;
        try{
            out = new FileOutputStream(task.file);
        }catch(FileNotFoundException e)    {
            e.printStackTrace();
        }
        task.owner.exportPdf(out, task.file);
    }
}
