/*
 * Names its thread and runs FareEngine.calcTarifObd, logging the message of any Exception under
 * the same tag as FareCalcTask.
 */
package com.altavo;

public class ObdFareCalcTask implements Runnable {
    @Override
    public void run() {
        try {
            Thread.currentThread().setName("FareEngine_calctarifOBD");
            FareEngine.calcTarifObd();
        } catch (Exception ex) {
            DebugLog.logBreadcrumb("I=CalctarifCRASH_>" + ex.getMessage());
        }
    }
}
