/*
 * Handles the update dialog's negative button; onClick does nothing, so pressing it only closes
 * the dialog.
 */
package com.altavo;

import android.content.DialogInterface;

class UpdateDismissListener implements DialogInterface.OnClickListener {
    final UpdateDialogRunnable runnable;

    UpdateDismissListener(UpdateDialogRunnable r1) {
        this.runnable = r1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
