/*
 * Background task that fetches one Square transaction from the v2 locations API with a bearer
 * token and applies the amount of its first tender to the current activity. The amount is read
 * from amount_money.amount in cents and converted to a double. The activity is updated on the UI
 * thread: the payment is applied, then any fare tip, then the pending flag is cleared and the
 * status set to "5". Every failure path calls onSquarePaymentFailed with the location and payment
 * ids.
 */
package com.altavo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquareTransactionFetcher implements Runnable {
    /**
     * Set at the start of run; the result and failure callbacks both go to this activity.
     */
    AltaVoActivity activity = null;
    String paymentId;
    String accessToken;
    String locationId;

    public SquareTransactionFetcher(String in_paymentId, String in_accessToken, String in_locationId) {
        paymentId = in_paymentId;
        accessToken = in_accessToken;
        locationId = in_locationId;
    }


    @Override
    public void run() {
        try {
            // Names the thread so it can be identified while it runs.
            Thread.currentThread().setName("mtc_square");

            activity = AppUtils.getActivity();
            // Without an activity, the task returns silently and no failure callback is made.
            if (activity == null) {
                return;
            }

            String bearerToken = "Bearer " + accessToken;
            String params = AppUtils.getSquareUrl() + "v1/me/payments/" + paymentId;
            String myURL = AppUtils.getSquareUrl() + "v2/locations/" + locationId + "/transactions/" + paymentId;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(myURL).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", bearerToken);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                InputStream responseStream;
                // For HTTP 400 and above the error body is read. It has no "transaction" key, so
                // the org.json get throws and the catch below reports the failure.
                if (conn.getResponseCode() >= 400) {
                    responseStream = conn.getErrorStream();
                } else {
                    responseStream = conn.getInputStream();
                }
                String response = AppUtils.readStream(new BufferedInputStream(responseStream));
                JSONObject transact = (JSONObject) new JSONObject(response).get("transaction");
                if (transact == null) {
                    DebugLog.logBreadcrumb("U=Square Bad return1");
                    AppUtils.getActivity().onSquarePaymentFailed(locationId, paymentId);
                    return;
                }
                JSONArray tenders = (JSONArray) transact.get("tenders");
                if (tenders == null) {
                    DebugLog.logBreadcrumb("U=Square Bad return2");
                    activity.onSquarePaymentFailed(locationId, paymentId);
                    return;
                }
                // Only the first tender is used; an empty array throws and is reported as a
                // failure.
                JSONObject tend1 = (JSONObject) tenders.get(0);
                if (tend1 == null) {
                    DebugLog.logBreadcrumb("U=Square Bad return3");
                    activity.onSquarePaymentFailed(locationId, paymentId);
                    return;
                }

                JSONObject am = (JSONObject) tend1.get("amount_money");
                // A value that org.json parses as a type other than Integer makes this cast throw,
                // and the catch reports it as a failure.
                int iamt = (Integer) am.get("amount");
                // Cents to currency units: 1250 becomes 12.5.
                final double amount = iamt / 100.0;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.applySquarePayment(amount);
                        // A nonzero tip stored in FareEngine is applied after the payment.
                        if (FareEngine.tipAmount != 0) {
                            activity.applyTip(FareEngine.tipAmount);
                        }
                        // The pending flag is cleared only on this success path.
                        activity.squarePaymentPending = false;
                        activity.updateStatus("5");
                    }
                });

            } catch (Exception e) {
                // Any network, parse or cast error inside the request lands here.
                DebugLog.logBreadcrumb("U=Square Bad return4");
                activity.onSquarePaymentFailed(locationId, paymentId);
            }
        } catch (Exception e) {
            // Catches errors thrown before the request starts, such as while naming the thread or
            // building the URLs.
            DebugLog.logBreadcrumb("U=Square Bad return6");
            activity.onSquarePaymentFailed(locationId, paymentId);
        }

    }


}
