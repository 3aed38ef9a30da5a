/*
 * Renames the running thread and calls the activity's loadTariffs with the stored URL, silently
 * swallowing any exception.
 */
package com.altavo;

public class TariffFetchRunnable implements Runnable{
    String url;
    public TariffFetchRunnable(String theUrl){
        url = theUrl;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("mtc_geturltarifsthread");
        try {
            AppUtils.getActivity().loadTariffs(url);
        }catch(Exception e){
        }
    }
}
