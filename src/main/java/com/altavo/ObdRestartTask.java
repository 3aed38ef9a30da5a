/*
 * Runs on its own thread and, while the OBD preference is on and no socket is connected, calls
 * setObdActive(false) on the current activity once a minute. It stops when either condition
 * changes or the thread is interrupted.
 */
package com.altavo;

public class ObdRestartTask implements Runnable{
    AltaVoActivity activity;

    @Override
    public void run() {
        DebugLog.logBreadcrumb("I=OBD_restart5");
        Thread.currentThread().setName("mtc_obdrestartatendoftrip");
        activity = AppUtils.getActivity();
        if (activity == null){
            return;
        }

        boolean obdShouldRestart = AppUtils.prefs.getBoolean("OBD", false);

        while (obdShouldRestart && !AppUtils.isSocketConnected()) {
            // The flag is reread on each pass, so clearing the preference ends the loop after the
            // current sleep and skips the call below on that last pass.
            obdShouldRestart = AppUtils.prefs.getBoolean("OBD", false);
            DebugLog.logBreadcrumb("I=OBD_restart6->"+String.valueOf(obdShouldRestart));
            if (obdShouldRestart){
                activity.setObdActive(false);
            }
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
