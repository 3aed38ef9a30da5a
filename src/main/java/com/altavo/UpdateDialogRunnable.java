/*
 * Shows the update prompt on the UI thread: a dialog with a custom title view, a message, and
 * buttons wired to UpdateConfirmListener and UpdateDismissListener. Both listeners hold this
 * runnable to reach the AppUpdateManager and AppUpdateInfo. The fields are set once in the
 * constructor.
 */
package com.altavo;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;

class UpdateDialogRunnable implements Runnable {
    final VersionChecker checker;
    final AppUpdateManager appUpdateManager;
    final AppUpdateInfo info;

    UpdateDialogRunnable(VersionChecker checker, AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        this.checker = checker;
        this.appUpdateManager = appUpdateManager;
        this.info = appUpdateInfo;
    }

    @Override
    public void run() {
        // The dialog appears only while FareEngine.isStopped is true; otherwise run does nothing
        // and this check offers no update.
        if (FareEngine.isStopped) {
            AppUtils.getActivity();
            TextView messageText = AltaVoActivity.createMessageView(AppUtils.getResourceString(2132018577));
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getActivity()).setMessage(AppUtils.getResourceString(2132018048));
            // Cancelable, so back or an outside tap closes the dialog without either button.
            builder.setCancelable(true);
            builder.setCustomTitle(messageText);
            builder.setPositiveButton(AppUtils.getResourceString(2132018133), new UpdateConfirmListener(this));
            builder.setNegativeButton(AppUtils.getResourceString(2132017369), new UpdateDismissListener(this));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Runs after show, since AlertDialog buttons exist only once the dialog is shown.
            AppUtils.styleAppCompatDialogButtons(alertDialog);
        }
    }
}
