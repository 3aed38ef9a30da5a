package com.altavo;

/**
 * The new thread name persists, so a pooled thread keeps it afterwards.
 */
public class SatelliteUpdateTask implements Runnable {

    @Override
    public void run() {

        // Name the thread so it can be identified
        Thread.currentThread().setName("mtc_satellites");

        AppUtils.getActivity().updateSatellites();
    }
}
