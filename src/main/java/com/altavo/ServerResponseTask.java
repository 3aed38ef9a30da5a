/*
 * Sends the stored text through AppUtils.postRequest on the thread that runs this task, then hands
 * the reply to the activity's UI thread. There the loading dialog is dismissed, and when
 * showResult is set the reply's status flag and message choose a path. An empty reply gives a
 * communication error, and SESSION_OUT gives a timeout dialog. A failure gives verify,
 * minimum-balance or plain message dialogs, and a success records a start time and brings a driver
 * online. driverMode decides whether failures and low balance take the activity offline.
 * Exceptions in the UI handling are caught and ignored.
 */
package com.altavo;

import android.os.Bundle;

import java.util.Date;

public class ServerResponseTask implements Runnable {

    /**
     * Text handed to postRequest; the server's answer arrives separately as reply.
     */
    String response;
    boolean showResult;
    boolean driverMode;

    public ServerResponseTask(String response, boolean driverMode, boolean showResult) {
        this.response = response;
        this.showResult = showResult;
        this.driverMode = driverMode;
    }

    @Override
    public void run() {

        // Runs on the caller's thread; only the handling below moves to the UI thread, and reply
        // is final so the inner Runnable can capture it.
        final String reply = AppUtils.postRequest(response);
        try {
            // If the activity cannot be reached, the outer catch drops the reply without any
            // dialog.
            AppUtils.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // Wrapped so a missing or already closed dialog does not stop the reply
                        // handling.
                        AppUtils.getActivity().loadingDialog.dismiss();
                    } catch (Exception e) {
                    }


                    // With showResult off only the dialog is dismissed and status views are not
                    // refreshed.
                    if (showResult == false) {

                        return;
                    }

                    try {

                        if (reply == null || reply.equals("")) {


                            FareEngine.fareFormatter.reset();


                            // A null reply shows "?" and an empty one shows empty text; longer
                            // replies are cut, e.g. a 50-character reply shows its first 20.
                            String rrn = (reply == null ? "?" : reply);
                            rrn = rrn.substring(0, Math.min(rrn.length(), 20));
                            AppUtils.showAlert(AppUtils.getResourceString(R.string.error_communication_title), rrn, AppUtils.getActivity());

                        } else {
                            boolean status = AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, reply);
                            String message = AppUtils.getJsonValue(AppConstants.RESPONSE_MESSAGE_KEY, reply);
                            // A session timeout ends handling before the status flag is used,
                            // skipping the final refresh.
                            if (message.equals("SESSION_OUT")) {

                                new AppUtils().showSessionTimeoutDialog();
                                return;
                            }

                            if (status == false) {
                                // Copied only when present and non-empty, unlike the success
                                // branch, which copies it unconditionally.
                                if ((AppUtils.getJsonValue("Enable_Hailtrip", reply) != null) & (!AppUtils.getJsonValue("Enable_Hailtrip", reply).equalsIgnoreCase(""))) {
                                    AppUtils.getActivity().enableHailtrip = AppUtils.getJsonValue("Enable_Hailtrip", reply);
                                }


                                try {
                                    // For the dialog paths below that return early, this is the
                                    // only status refresh.
                                    AppUtils.getActivity().refreshStatusViews();
                                } catch (Exception e) {
                                }

                                Bundle bn = new Bundle();
                                bn.putString("msg", "" + message);

                                // Shown only when configJson's eStatus is not "inactive" in any
                                // case and the message is one of three verify codes; returning
                                // skips the offline state.
                                if (!AppUtils.getJsonStringOrEmpty("eStatus", AppUtils.configJson).equalsIgnoreCase(
                                        "inactive") && (message.equals("DO_EMAIL_PHONE_VERIFY")
                                        || message.equals("DO_PHONE_VERIFY") || message
                                        .equals("DO_EMAIL_VERIFY"))) {
                                    AppUtils.getActivity().showAccountVerifyDialog(
                                            AppUtils.translate("",
                                                    "LBL_ACCOUNT_VERIFY_ALERT_TXT"), bn);
                                    return;
                                }

                                // In driver mode, low balance goes offline before the dialog,
                                // which gets the cached profile JSON and the reply's Msg field.
                                if (AppUtils.isNotBlank(message) && message.equals("REQUIRED_MINIMUM_BALNCE") && driverMode) {
                                    AppUtils.getActivity().setOfflineState();
                                    bn.putString("UserProfileJson", AltaVoActivity.userProfileJson);
                                    AppUtils.getActivity().showMinimumBalanceDialog(AppUtils.getActivity(), AppUtils.getJsonValue("Msg", reply), bn);
                                    return;
                                }


                                // Any other failure takes a driver offline, even when no message
                                // follows.
                                if (driverMode) {
                                    AppUtils.getActivity().setOfflineState();
                                }


                                if (AppUtils.isNotBlank(message)) {
                                    if (message.equalsIgnoreCase("LBL_INACTIVE_CARS_MESSAGE_TXT")) {
                                        final AlertDialogHelper dialog = new AlertDialogHelper(AppUtils.getActivity());
                                        dialog.setTitleAndMessage("", AppUtils.translate("", message));
                                        dialog.setPositiveButton(AppUtils.translate("", "LBL_BTN_OK_TXT"));
                                        dialog.setNegativeButton(AppUtils.translate("", "LBL_CONTACT_US_TXT"));
                                        dialog.setListener(new AlertDialogHelper.ButtonClickListener() {
                                            @Override
                                            public void onButtonClicked(int button) {
                                                dialog.dismiss();
                                                // Index 0 opens ContactUsActivity in a new task; any
                                                // other index only closes the dialog.
                                                if (button == 0) {
                                                    new ActivityNavigator(AppUtils.getActivity()).startActivityNewTask(ContactUsActivity.class);
                                                }
                                            }
                                        });
                                        dialog.show();
                                    } else {
                                        // Other codes pass the reply's message value as both
                                        // arguments to translate.
                                        AppUtils.showAlert("", AppUtils.translate(AppUtils.getJsonValue(AppConstants.RESPONSE_MESSAGE_KEY, reply), AppUtils.getJsonValue(AppConstants.RESPONSE_MESSAGE_KEY, reply)), AppUtils.getActivity());

                                    }
                                }

                            } else {

                                // Stores the current time in epoch milliseconds as a string.
                                AppUtils.setLoginString("OFFORONLINESTARTTIME", "" + new Date().getTime());

                                AppUtils.getActivity().enableHailtrip = AppUtils.getJsonValue("Enable_Hailtrip", reply);
                                if (driverMode) {

                                    String isExistUberXServices = AppUtils.getJsonValue("isExistUberXServices", reply);
                                    if (isExistUberXServices.equalsIgnoreCase("Yes")) {

                                    }
                                    // Unlike the failure branch, there is no return here; the
                                    // online calls below run only when this message is absent.
                                    if (message.equals("REQUIRED_MINIMUM_BALNCE")) {
                                        AppUtils.getActivity().setOfflineState();

                                        Bundle bn = new Bundle();
                                        bn.putString("UserProfileJson", AltaVoActivity.userProfileJson);
                                        AppUtils.getActivity().showMinimumBalanceDialog(AppUtils.getActivity(), AppUtils.getJsonValue("Msg", reply), bn);

                                    } else {
                                        // The activity is marked online before its services start.
                                        AppUtils.getActivity().onWentOnline();
                                        AppUtils.getActivity().startOnlineServices();
                                    }
                                } else {
                                    // A successful non-driver reply still leaves the activity in
                                    // offline state.
                                    AppUtils.getActivity().setOfflineState();
                                }
                                // Runs on every success path, driver or not, and alerts only for a
                                // non-empty value.
                                if (AppUtils.getJsonValue("UberX_message", reply) != null && !AppUtils.getJsonValue("UberX_message", reply).equalsIgnoreCase("")) {
                                    AppUtils.showAlert("", AppUtils.translate("", AppUtils.getJsonValue("UberX_message", reply)), AppUtils.getActivity());
                                }

                            }
                        }

                        // Skipped by every early return above; an exception here is dropped by the
                        // catch.
                        AppUtils.getActivity().refreshStatusViews();
                    } catch (Exception e) {
                    }
                }

            });
        } catch (Exception E) {
        }
    }
}
