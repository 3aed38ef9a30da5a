package com.altavo;

/**
 * Checks every 500 ms until the content view has a height, then calls onLayoutReady. Any exception
 * ends the wait early.
 */
public class MapReadyWaiter implements java.lang.Runnable{

    public void run()
    {
        // Wait until the view has been laid out before continuing
        try {
            while (AppUtils.getActivity().contentView.getHeight() == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
            }
        } catch (Exception e) {}

        try{AppUtils.getActivity().onLayoutReady();}catch(Exception e2){}
    }
}
