/*
 * Sends a licence plate through AppUtils.postRequest from run, then hands the result to the
 * activity's UI thread to update a dialog and three text fields. The dialog's positive button is
 * disabled first. It is enabled again only when the response's status flag is on and its
 * vLicencePlate value equals the text already in plateInput. Any other response shows the
 * wrong-plate message and disables the plate input.
 */
package com.altavo;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

public class LicencePlateChecker implements Runnable {

    String plate;
    MaterialEditText plateInput;
    MaterialEditText statusText;
    MaterialEditText obdText;
    /**
     * When this is true, the OBD line from the response is not written into obdText.
     */
    boolean hideObd;

    public LicencePlateChecker(String plate, MaterialEditText plateInput, MaterialEditText statusText, MaterialEditText obdText, boolean hideObd) {
        super();
        this.plate = plate;
        this.plateInput = plateInput;
        this.statusText = statusText;
        this.obdText = obdText;
        this.hideObd = hideObd;
    }

    @Override
    public void run() {
        // The request runs on the thread that calls run; only the view updates below are posted to
        // the UI thread.
        final String response = AppUtils.postRequest(this.plate);

        try {
            // this is the activity whose runOnUiThread() we'll invoke
            Activity activity = AppUtils.getActivity();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The button starts out disabled so that only a matching plate further
                        // down can turn it back on.
                        AppUtils.getActivity().dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        AppUtils.getActivity().dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.3f);

                        if (response != null && !response.equals("")) {
                            if (AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, response)) {
                                plateInput.setVisibility(View.VISIBLE);
                                plateInput.setHint("\ud83d\ude95");
                                AppUtils.getActivity().dialog.setMessage(AppUtils.getResourceString(R.string.ClickOnTaxi));

                                String sel = AppUtils.getJsonValue("vLicencePlate", response);
                                AppUtils.getActivity().selectedPlate = sel;

                                // The check compares what the user already typed against the plate
                                // the server returned.
                                if (plateInput.getText().toString().equals(AppUtils.getActivity().selectedPlate)) {
                                    AppUtils.getActivity().dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                    AppUtils.getActivity().dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
                                }

                                if (!hideObd) {
                                    String obdInfo = AppUtils.getJsonValue("vOBD", response);
                                    obdText.setBothText("\ud83d\udd00 " + obdInfo);
                                }

                                // Builds the status label: plate "AB1", make "M" and title "T"
                                // give "AB1 (M T)". With an empty make and title "T" it gives "AB1
                                // T", and with both empty it gives just "AB1".
                                String makeTitleModel = sel;

                                String make = AppUtils.getJsonValue("vMake", response);
                                if (!make.isEmpty())
                                    makeTitleModel += " (" + make;

                                String title = AppUtils.getJsonValue("vTitle", response);
                                if (!title.isEmpty())
                                    makeTitleModel += " " + title;
                                if (!make.isEmpty())
                                    makeTitleModel += ")";

                                String text = "\u2705 " + makeTitleModel;
                                statusText.setText(text);
                                // statusText is a display field, so it is disabled after being
                                // filled. On success plateInput is left enabled for the user to
                                // confirm.
                                statusText.setEnabled(false);
                                plateInput.setEnabled(true);

                            } else {
                                statusText.setText("\u274c " + AppUtils.getResourceString(R.string.wrong_plate_s));
                                statusText.setEnabled(false);
                                plateInput.setEnabled(false);
                            }

                        } else {
                            // A null or empty response is shown the same way as a response whose
                            // status flag is off.
                            statusText.setText("\u274c " + AppUtils.getResourceString(R.string.wrong_plate_s));
                            statusText.setEnabled(false);
                            plateInput.setEnabled(false);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception ex) {

        }
    }
}
