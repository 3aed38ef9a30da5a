package com.altavo;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Must run on the UI thread; VersionChecker posts it through runOnUiThread.
 */
class UpdateDialogRunnable implements Runnable {
    final VersionChecker checker;
    final D2.b_2 appUpdateManager;
    final D2.a_2 info;

    UpdateDialogRunnable(VersionChecker checker, D2.b_2 appUpdateManager, D2.a_2 appUpdateInfo) {
        this.checker = checker;
        this.appUpdateManager = appUpdateManager;
        this.info = appUpdateInfo;
    }

    @Override
    public void run() {
        // The prompt appears only while FareEngine.isStopped is true; otherwise this run does
        // nothing.
        if (FareEngine.isStopped) {
            AppUtils.getActivity();
            TextView messageText = AltaVoActivity.createMessageView(AppUtils.getResourceString(2132018577));
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getActivity()).i(AppUtils.getResourceString(2132018048));
            builder.d(true);
            builder.e(messageText);
            builder.r(AppUtils.getResourceString(2132018133), new UpdateConfirmListener(this));
            builder.k(AppUtils.getResourceString(2132017369), new UpdateDismissListener(this));
            AlertDialog alertDialog = builder.a();
            alertDialog.show();
            // Styling comes after show(), because AlertDialog creates its buttons only when shown.
            AppUtils.styleAppCompatDialogButtons(alertDialog);
        }
    }
}
