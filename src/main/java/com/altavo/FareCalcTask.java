/*
 * Names the current thread and runs FareEngine.runCalculation. Any Exception is logged as a
 * breadcrumb with its message and does not reach the thread.
 */
package com.altavo;

public class FareCalcTask implements Runnable {
    @Override
    public void run() {
        try {
            Thread.currentThread().setName("FareEngine_calctarif");
            FareEngine.runCalculation();
        } catch (Exception ex) {
            DebugLog.logBreadcrumb("I=CalctarifCRASH_>" + ex.getMessage());
        }
    }
}
