/*
 * Names the current thread and runs FareEngine.reverseGeocode with "2", ignoring any exception.
 */
package com.altavo;

public class GeoReceiptTask implements Runnable {


    public void run()
    {

        try{
            Thread.currentThread().setName("mtc_georeceiptTO");

            FareEngine.reverseGeocode("2");}catch (Exception e)
        {
        }

    }

}
