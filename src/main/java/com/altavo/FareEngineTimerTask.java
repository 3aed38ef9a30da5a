/*
 * On each timer tick, when STOPPED is set (default true) and there is no V3 URL, an empty record
 * is applied to the engine; otherwise only the display is refreshed.
 */
package com.altavo;

import java.util.TimerTask;

class FareEngineTimerTask extends TimerTask {
    final FareEngine fareEngine;

    FareEngineTimerTask(FareEngine engine) {
        this.fareEngine = engine;
    }

    @Override
    public void run() {
        boolean timeMode = AppUtils.prefs.getBoolean("STOPPED", true);
        if (timeMode && !AppUtils.hasV3Url()) {
            FareEngine.applyRecord(this.fareEngine, "", null, null, true);
        } else {
            this.fareEngine.updateDisplay();
        }
    }
}
