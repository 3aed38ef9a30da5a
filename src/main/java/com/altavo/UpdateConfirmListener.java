/*
 * Handles the update dialog's positive button. It starts an immediate in-app update flow with the
 * manager and info held by the runnable that built the dialog, and the current activity receives
 * the result.
 */
package com.altavo;

import android.content.DialogInterface;

import com.google.android.play.core.install.model.AppUpdateType;

import java.util.Objects;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    final UpdateDialogRunnable runnable;

    UpdateConfirmListener(UpdateDialogRunnable r1) {
        this.runnable = r1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            AltaVoActivity activity = AppUtils.getActivity();
            // Throws when no activity is available; the catch then prints the trace and no flow
            // starts.
            Objects.requireNonNull(AppUtils.getActivity());
            // 892 is the request code that comes back with the result to the activity's
            // onActivityResult.
            this.runnable.appUpdateManager.startUpdateFlowForResult(this.runnable.info, AppUpdateType.IMMEDIATE, activity, 892);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
