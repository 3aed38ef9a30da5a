package com.altavo;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class VersionChecker implements Runnable {
    private void showUpdateDialog(final D2.b_2 appUpdateManager, final D2.a_2 appUpdateInfo) {
        DebugLog.logBreadcrumb("I=VersionCheck->Wewillsee");
        if(appUpdateInfo.c() == 2 && appUpdateInfo.a(1)) {
            DebugLog.logBreadcrumb("I=VersionCheck->OK");
            // With no current activity the result is dropped. The dialog is posted with
            // runOnUiThread because views may only be touched on that thread.
            if(AppUtils.getActivity()!=null) {
                AppUtils.getActivity().runOnUiThread(new UpdateDialogRunnable(this,appUpdateManager,appUpdateInfo));
            }
        }
    }


    @Override
    public void run() {
        // Names the running thread so its log lines can be told apart.
        Thread.currentThread().setName("mtc_newversion");
        final D2.b_2 appUpdateManager = D2.c_2.a(MyApp.getCurrentActivity());
        Task<D2.a_2> appUpdateInfoTask = appUpdateManager.b();
        // A failed lookup is only logged, and no dialog follows.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exc) {
                DebugLog.logBreadcrumb("I=VersionCheck->Failure->" + exc.getLocalizedMessage());
            }
        });
        final VersionChecker checker = this;
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> checker.showUpdateDialog(appUpdateManager, appUpdateInfo));
    }
}
