/*
 * While no location fix is known, shows a GPS-wait message and blinks the main description once a
 * second until a fix arrives or FareEngine.isStopped is set, then restores full opacity. All view
 * work is posted to the UI thread; this thread only polls and sleeps, and any exception ends it
 * silently.
 */
package com.altavo;

public class GpsWaitTask implements Runnable {
    @Override
    public void run() {
        Thread.currentThread().setName("mtc_gpswait");
        try {
            AppUtils.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The wait message is not shown over the changing-language text, nor when a
                    // location already exists.
                    if(!AppUtils.getActivity().mainDescriptionView.getText().toString().equals(AppUtils.getResourceString(R.string.changing_language))){
                        if (FareEngine.lastKnownLocation == null)
                        {
                            AppUtils.getActivity().setMainDescription(AppUtils.getActivity().getGpsWaitMessage());
                            // Writes a fixed value to the same MAINDESCTEXTCOLOR preference other
                            // tasks use, committed synchronously.
                            FareEngine.prefsEditor.putString("MAINDESCTEXTCOLOR", "-256");
                            FareEngine.prefsEditor.commit();
                        }
                    }
                }
            });
            while (FareEngine.lastKnownLocation == null) {
                boolean stopped = FareEngine.isStopped;
                if(stopped)break;
                if(!stopped) {//flash the description while waiting for a location
                    AppUtils.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.getActivity().mainDescriptionView != null) {
                                float newAlpha;
                                // Alpha toggles each pass: 1.0 becomes 0.5, then 0.5 becomes 1.0,
                                // so one full blink takes two seconds.
                                if (AppUtils.getActivity().mainDescriptionView.getAlpha() > 0.9) {
                                    newAlpha = 0.5f;
                                } else {
                                    newAlpha = 1.0f;
                                }
                                AppUtils.getActivity().mainDescriptionView.setAlpha(newAlpha);
                                AppUtils.getActivity().mainDescriptionView.invalidate();
                                // gpsBlinkHandled is cleared after every blink.
                                AppUtils.getActivity().gpsBlinkHandled = false;
                            }
                        }
                    });
                }
                try {
                    // An interrupt is swallowed and the loop continues; only a location or
                    // isStopped ends it.
                    Thread.sleep(1000);//sleep one second
                }catch(InterruptedException e){
                }
            }
            AppUtils.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //when waiting ends we reset alpha to 1.0
                    try{
                        AppUtils.getActivity().mainDescriptionView.setAlpha(1.0f);
                        AppUtils.getActivity().mainDescriptionView.invalidate();
                    }catch(Exception e3){
                    }
                }
            });
        }catch(Exception e2){
        }
    }
}
