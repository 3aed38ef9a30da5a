/*
 * Downloads an image over HTTP on whatever thread runs it, stores it as the private PNG file
 * OWNLOGO, then asks the activity to reload its logo on the UI thread. An undecodable response or
 * an IOException shows the connectionLogoError text with the URL or the error message; other
 * exceptions and out-of-memory are only logged.
 */
package com.altavo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogoDownloader implements Runnable {
    String url;
    String name;

    public LogoDownloader(String url, String name) {
        this.url = url;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            try {
                URL url = new URL(this.url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                // decodeStream returns null when the response body is not a decodable image.
                Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());
                if (bmp != null) {

                    FileOutputStream fos;
                    // Mode 0 overwrites any earlier logo; PNG is lossless, so the quality value of
                    // 100 has no effect.
                    fos = MyApp.getAppContext().openFileOutput("OWNLOGO", 0);

                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    AppUtils.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.getActivity().showMessage(AppUtils.getResourceString(R.string.connectionLogoError) + " " + LogoDownloader.this.url);
                        }
                    });
                }
            } catch (IOException e) {
                String errKey = "";
                if (e.getMessage() != null) {
                    errKey = e.getMessage();
                }
                // A final copy lets the UI Runnable capture the message.
                final String finalErrKey = errKey;
                AppUtils.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.getActivity().showMessage(AppUtils.getResourceString(R.string.connectionLogoError) + " " + finalErrKey);
                    }
                });

                Log.e("mtc", "error1 ");
            }
        } catch (Exception e) {
            Log.e("mtc", "error2 ");
        } catch (java.lang.OutOfMemoryError e) {
            DebugLog.logBreadcrumb("A" + "=" + "OutOfMemory 1");
        }
        // This sits outside the download's try blocks, so the reload is requested after success
        // and after every caught failure.
        try {
            // Refresh the logo on the UI thread whether or not the download worked
            AppUtils.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUtils.getActivity().reloadLogo();

                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
