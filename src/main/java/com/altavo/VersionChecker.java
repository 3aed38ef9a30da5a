/*
 * Checks for an app update as a background Runnable. run creates an AppUpdateManager for the
 * current activity and requests AppUpdateInfo. A failure is only logged as a breadcrumb. On
 * success, showUpdateDialog posts an UpdateDialogRunnable to the UI thread when an update is
 * available and an immediate update is allowed.
 */
package com.altavo;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class VersionChecker implements Runnable {
    private void showUpdateDialog(final AppUpdateManager appUpdateManager, final AppUpdateInfo appUpdateInfo) {
        DebugLog.logBreadcrumb("I=VersionCheck->Wewillsee");
        // Both must hold; no update, or an update that allows no immediate flow, shows nothing.
        if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            DebugLog.logBreadcrumb("I=VersionCheck->OK");
            // With no current activity there is no UI thread to post to, so this check offers no
            // update.
            if(AppUtils.getActivity()!=null) {
                AppUtils.getActivity().runOnUiThread(new UpdateDialogRunnable(this,appUpdateManager,appUpdateInfo));
            }
        }
    }


    @Override
    public void run() {
        Thread.currentThread().setName("mtc_newversion");
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(MyApp.getCurrentActivity());
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exc) {
                DebugLog.logBreadcrumb("I=VersionCheck->Failure->" + exc.getLocalizedMessage());
            }
        });
        final VersionChecker checker = this;
        // The listener keeps the manager and the returned info together for the dialog and the
        // confirm button.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> checker.showUpdateDialog(appUpdateManager, appUpdateInfo));
    }
}
