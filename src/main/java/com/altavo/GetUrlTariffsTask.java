/*
 * Fetches tariff data from a URL on a worker thread, checks it and asks the main activity to
 * reload its tariffs, posting all view changes through runOnUiThread. The body is stored in the
 * activity's serverResponse field. It must be at least 5 characters long and contain both "MMMTC"
 * and "<00" before FareEngine.tariffList is cleared and reloadTariffs is called. The open
 * connection is kept in the static FareEngine.tariffConnection until it is disconnected and nulled
 * after the fetch. Each exit branch dismisses the progress dialog (some only while the activity is
 * alive) and sets FareEngine.enabled back to true; the malformed-URL branch does so only from its
 * posted UI task.
 */
package com.altavo;

import android.app.ProgressDialog;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetUrlTariffsTask implements Runnable{
    String url;
    ProgressDialog progressDialog;
    public GetUrlTariffsTask(String theUrl, ProgressDialog dialog){
        url = theUrl;
        progressDialog = dialog;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("mtc_geturltariffs");
        // Only spaces are encoded, e.g. "a b" becomes "a%20b"; other characters are passed to URL
        // unchanged.
        String requestUrl = url.replaceAll(" ","%20");
        try {
            boolean failure;
            int connectRetry = 0;
            while (true) {
                // The counter caps the loop at two passes. Every path breaks out or returns on the
                // first pass.
                if (++connectRetry > 2) {
                    failure = false;
                    break;
                }
                try {
                    URL myURL = new URL(requestUrl);
                    // The connection is published in a static FareEngine field, so it is shared
                    // state until it is nulled after the loop.
                    FareEngine.tariffConnection = (HttpURLConnection) myURL.openConnection();
                    FareEngine.tariffConnection.setDoOutput(true);
                    FareEngine.tariffConnection.setRequestProperty("MAKEITSAFE", AppUtils.getSafetyToken());
                    // A connect or read taking over 10 seconds throws, lands in the generic catch
                    // below and is reported as a failure.
                    FareEngine.tariffConnection.setConnectTimeout(10000);
                    FareEngine.tariffConnection.setReadTimeout(10000);
                    FareEngine.tariffConnection.setDoInput(true);
                    FareEngine.tariffConnection.setUseCaches(false);
                    InputStream in;
                    // For status 400 and above the error stream is read, so an error page body
                    // still ends up in serverResponse and goes through the checks below.
                    if (FareEngine.tariffConnection.getResponseCode() >= 400) {
                        in = FareEngine.tariffConnection.getErrorStream();
                    } else {
                        in = FareEngine.tariffConnection.getInputStream();
                    }
                    BufferedInputStream bin = new BufferedInputStream(in);
                    AppUtils.getActivity().serverResponse = AppUtils.readStream(bin);
                    failure = false;
                    break;
                } catch (MalformedURLException e) {
                    AppUtils.sendFeedback("&msg=MalformedURL" + e.getMessage(), "error");
                    try {
                        AppUtils.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String noUrl = AppUtils.getResourceString(R.string.no_url_defined);
                                AppUtils.getActivity().setMainDescription(noUrl);
                                AppUtils.getActivity().mainDescriptionView.setTextColor(ContextCompat.getColor(AppUtils.getActivity(), R.color.yellow));
                                FareEngine.prefsEditor.putString("MAINDESCTEXTCOLOR", ContextCompat.getColor(AppUtils.getActivity(), R.color.yellow) + "");
                                FareEngine.prefsEditor.commit();
                                progressDialog.dismiss();
                                AppUtils.getActivity().refreshMainView();
                                FareEngine.enabled = true;
                            }
                        });
                    } catch (Exception e1) {
                    }
                    return;
                } catch (Exception e) {
                    // Blanking the response lets the empty-response test below treat this pass as
                    // failed.
                    AppUtils.getActivity().serverResponse = "";
                    if (FareEngine.tariffConnection != null)
                        FareEngine.tariffConnection.disconnect();
                    requestUrl.replace("https", "http");
                    failure = true;
                    break;
                }
            }
            // Reached after a successful read or a failed pass; the field is cleared here, not in
            // the catch.
            FareEngine.tariffConnection.disconnect();
            FareEngine.tariffConnection = null;
            //we check if there is a response
            String logResponse = AppUtils.getActivity().serverResponse.toString();
            AppUtils.getActivity().serverResponse = logResponse.replaceAll("&", " ");
            String logIntro = "A=" + (failure?"Failed":"OK");
            // The log is cut to 200 characters; Math.min keeps substring in range for shorter
            // bodies, e.g. a 50-character body is logged whole.
            DebugLog.logBreadcrumb(logIntro + url + " GOT:" + logResponse.substring(0, Math.min(200, logResponse.length())));
            // Bodies under 5 characters count as failures, e.g. "OK"; serverResponse is then set
            // to null before returning.
            if (failure || AppUtils.getActivity().serverResponse.equals("") || AppUtils.getActivity().serverResponse.length() < 5) {
                try {
                    AppUtils.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String failureString = AppUtils.getResourceString(R.string.failure_network_request);
                            try {
                                AppUtils.getActivity().setMainDescription(failureString);
                                FareEngine.prefsEditor.putString("MAINDESCTEXTCOLOR", ContextCompat.getColor(AppUtils.getActivity(), R.color.yellow) + "");
                                FareEngine.prefsEditor.commit();
                                AppUtils.getActivity().mainDescriptionView.postInvalidate();
                                AppUtils.getActivity().mainDescriptionView.invalidate();
                                // The dialog is dismissed only while the activity is neither
                                // finishing nor destroyed.
                                if(!AppUtils.getActivity().isFinishing() && !AppUtils.getActivity().isDestroyed()) {
                                    progressDialog.dismiss();
                                }
                                AppUtils.getActivity().refreshMainView();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e1) {
                }
                FareEngine.enabled = true;
                AppUtils.getActivity().serverResponse = null;
                return;
            }

            // Both markers must be present anywhere in the body; their order is not checked.
            int position = AppUtils.getActivity().serverResponse.indexOf("MMMTC");
            int position2 = AppUtils.getActivity().serverResponse.indexOf("<00");

            if (position < 0 || position2 < 0) { //no valid answer
                AppUtils.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String failureString = AppUtils.getResourceString(R.string.failure_network_request);
                        AppUtils.getActivity().setMainDescription(failureString);
                        FareEngine.prefsEditor.putString("MAINDESCTEXTCOLOR", ContextCompat.getColor(AppUtils.getActivity(), R.color.yellow) + "");
                        FareEngine.prefsEditor.commit();
                        progressDialog.dismiss();
                        AppUtils.getActivity().refreshMainView();
                    }
                });
                FareEngine.enabled = true;
                return;
            }
            // The old tariff list is emptied before the activity reloads tariffs and is marked as
            // loaded.
            FareEngine.tariffList.clear();
            AppUtils.getActivity().reloadTariffs();
            AppUtils.getActivity().setTariffsLoaded(true);
            AppUtils.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // FareEngine.lastKnownLocation is preferred and AppUtils.lastLocation is the
                    // fallback; with neither, both coordinates stay 0.
                    double lati = 0, lngi = 0;
                    if (FareEngine.lastKnownLocation != null) {
                        lati = FareEngine.lastKnownLocation.getLatitude();
                        lngi = FareEngine.lastKnownLocation.getLongitude();
                    } else {
                        if (AppUtils.lastLocation != null) {
                            lati = AppUtils.lastLocation.getLatitude();
                            lngi = AppUtils.lastLocation.getLongitude();
                        }
                    }
                    // The detail view is shown only when latitude and longitude are both non-zero,
                    // so a fix with either coordinate exactly 0 is skipped too.
                    if (lati != 0 && lngi != 0) {
                        AppUtils.getActivity().updateLocation(lati, lngi);
                        FareEngine.enabled = true;
                        // The detail index is reset to 0 before the area unit is saved and that
                        // tariff is shown.
                        FareEngine.detailTariffIndex = 0;
                        FareEngine.saveAreaUnit();
                        AppUtils.getActivity().showTariffDetail(FareEngine.detailTariffIndex);
                    }
                }
            });
            progressDialog.dismiss();

            AppUtils.getActivity().refreshMainView();
            FareEngine.enabled = true;
            if (FareEngine.isStopped) {
                AppUtils.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }catch(Exception e){
            // Any unexpected exception re-enables FareEngine, clears serverResponse and shows the
            // network failure text.
            FareEngine.enabled = true;
            try {
                AppUtils.getActivity().serverResponse = null;
                AppUtils.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppUtils.getActivity().setMainDescription(AppUtils.getResourceString(R.string.failure_network_request));
                            if(!AppUtils.getActivity().isFinishing() && !AppUtils.getActivity().isDestroyed()) {
                                progressDialog.dismiss();
                            }
                            AppUtils.getActivity().refreshMainView();
                        } catch (Exception e2) {
                        }
                    }
                });
            } catch (Exception e1) {
            }
        }
    }
}
