/*
 * Sends one request built from the given key on the calling thread, then handles the reply on the
 * activity's UI thread. A successful reply either hands the message array to the activity as its
 * profile list or, when a profile was asked for, saves the chosen vehicle's plate, make and title
 * in the stored user profile. In that case it also shows them in the vehicle text views and
 * records a status snippet in the current session. A failed reply shows the translated server
 * message, with a contact option for inactive cars. A missing or empty reply shows a try-again
 * dialog.
 */
package com.altavo;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

public class VehicleProfileUpdater implements Runnable {
    String vehicleId;
    String key;
    int vehicleIndex;
    boolean withProfile;

    /**
     * Arguments map in order: k to key, vi to vehicleIndex, wp to withProfile and vid to
     * vehicleId; run only reads them.
     */
    public VehicleProfileUpdater(String k, int vi, boolean wp, String vid) {
        key = k;
        vehicleIndex = vi;
        withProfile = wp;
        vehicleId = vid;
    }

    @Override
    public void run() {
        // The network call runs on whatever thread executes this Runnable. Only the result is
        // carried to the UI thread, where every view and dialog below is touched.
        final String response = AppUtils.postRequest(key);

        try {
            AppUtils.getActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        // Any exception while handling the reply is caught and dropped, so a
                        // failure part-way leaves earlier steps applied and shows no dialog.
                        try {
                            if (response != null && !response.equals("")) {
                                // Success
                                if ((AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, response))) {
                                    // STEP 1
                                    if (!withProfile) {
                                        // Without withProfile the step ends here: only the profile
                                        // list is updated, and no vehicle data or session text
                                        // changes.
                                        AppUtils.getActivity().setProfiles(AppUtils.getJsonArray(AppConstants.RESPONSE_MESSAGE_KEY, response));
                                    }

                                    // STEP 2
                                    else {
                                        String vLicensePlate = "";
                                        String vMake = "";
                                        String vTitle = "";

                                        // A negative vehicleIndex takes the vehicle from the
                                        // stored OBDData string, and a missing or empty one leaves
                                        // plate, make and title as empty strings. Otherwise the
                                        // index selects an entry in the activity's vehicleList.
                                        if(vehicleIndex < 0) {
                                            String obd = AppUtils.getLoginString("OBDData");

                                            if (obd != null && !obd.equals("")) {
                                                vLicensePlate = AppUtils.getJsonValue("vLicencePlate", obd);
                                                vMake = AppUtils.getJsonValue("vMake", obd);
                                                vTitle = AppUtils.getJsonValue("vTitle", obd);
                                            }
                                        } else {
                                            vLicensePlate = AppUtils.getJsonValue("vLicencePlate", AppUtils.getActivity().vehicleList.get(vehicleIndex));
                                            vMake = AppUtils.getJsonValue("vMake", AppUtils.getActivity().vehicleList.get(vehicleIndex));
                                            vTitle = AppUtils.getJsonValue("vTitle", AppUtils.getActivity().vehicleList.get(vehicleIndex));
                                        }

                                        // The profile is reparsed from storage, the vehicle fields
                                        // are put into it, and it is written back even if a put
                                        // throws, so the stored copy keeps whichever puts
                                        // succeeded.
                                        AppUtils.configJson = AppUtils.parseJsonObject(AppUtils.getLoginString("User_Profile"));
                                        AppUtils.getActivity().selectedVehicleId = vehicleId;
                                        try {
                                            AppUtils.configJson.put("iDriverVehicleId", AppUtils.getActivity().selectedVehicleId);
                                            AppUtils.configJson.put("vLicencePlate", vLicensePlate);
                                            AppUtils.configJson.put("vMake", vMake);
                                            AppUtils.configJson.put("vTitle", vTitle);
                                        }catch (Exception ignored){}
                                        AppUtils.setLoginString("User_Profile", AppUtils.configJson.toString());

                                        // Values are read back from configJson so the views show
                                        // what was just stored.
                                        String license = AppUtils.getJsonStringOrEmpty("vLicencePlate", AppUtils.configJson);
                                        String make = AppUtils.getJsonStringOrEmpty("vMake", AppUtils.configJson);
                                        String title = AppUtils.getJsonStringOrEmpty("vTitle", AppUtils.configJson);

                                        TextView licenseTxt = AppUtils.getActivity().findViewById(R.id.txt_vehicle_plate);
                                        TextView modelDetailTxt = AppUtils.getActivity().findViewById(R.id.txt_model_detail);

                                        // Modify selected vehicle model detail
                                        if (modelDetailTxt != null) {
                                            // For make Ford, title Focus and plate AB12, both
                                            // views read "Ford Focus AB12". A null part becomes an
                                            // empty string but its surrounding spaces remain.
                                            modelDetailTxt.setText((make != null ? make : "") + " " + (title != null ? title : "") + " " + (license != null ? license : ""));
                                            modelDetailTxt.setVisibility(View.VISIBLE);
                                        }
                                        // Modify selected vehicle license
                                        if (licenseTxt != null) {
                                            licenseTxt.setText((make == null ? "" : make) + " " + (title == null ? "" : title) + " " + (license != null ? license : ""));
                                            licenseTxt.setVisibility(View.VISIBLE);
                                        }

                                        // do not append the same entry twice or more
                                        String existing = AppUtils.currentSession.reserve08;

                                        AltaVoActivity act = AppUtils.getActivity();
                                        String snippet = act.buildStatusText(true).toString();
                                        // The existing text is split on " -> ", and the snippet is
                                        // appended only when no resulting piece equals it exactly.
                                        String[] conts = existing.split(" -> ");

                                        if (!Arrays.asList(conts).contains(snippet)) {
                                            // The <br> separator goes only before a non-first
                                            // entry, so an empty reserve08 becomes just the
                                            // snippet. The session is saved only when text was
                                            // added.
                                            if (!AppUtils.currentSession.reserve08.isEmpty()) {
                                                AppUtils.currentSession.reserve08 = AppUtils.currentSession.reserve08 + "<br>";
                                            }
                                            AppUtils.currentSession.reserve08 = AppUtils.currentSession.reserve08 + snippet;
                                            DebugLog.saveSession(AppUtils.currentSession);
                                        }
                                    }
                                }
                                // Error
                                else {
                                    String responseString = AppUtils.getJsonValue(AppConstants.RESPONSE_MESSAGE_KEY, response);

                                    // The comparison ignores case. This key gets a two-button
                                    // dialog, and any other message goes to a plain alert.
                                    if (responseString.equalsIgnoreCase("LBL_INACTIVE_CARS_MESSAGE_TXT")) {
                                        final AlertDialogHelper dialog = new AlertDialogHelper(AppUtils.getActivity());

                                        dialog.setTitleAndMessage("", AppUtils.translate("", responseString));
                                        dialog.setPositiveButton(AppUtils.translate("", "LBL_BTN_OK_TXT"));
                                        dialog.setNegativeButton(AppUtils.translate("", "LBL_CONTACT_US_TXT"));
                                        dialog.setListener(
                                            new AlertDialogHelper.ButtonClickListener() {
                                                @Override
                                                public void onButtonClicked(int button) {
                                                    dialog.dismiss();
                                                    // Button 0 from the listener opens ContactUsActivity
                                                    // in a new task; any button dismisses the dialog
                                                    // first.
                                                    if (button == 0) {
                                                        new ActivityNavigator(AppUtils.getActivity())
                                                            .startActivityNewTask(ContactUsActivity.class);
                                                    }
                                                }
                                            }
                                        );
                                        dialog.show();
                                    } else {
                                        AppUtils.showAlert("", AppUtils.translate("", responseString), AppUtils.getActivity());
                                    }
                                }
                            } else {
                                // Server error
                                AppUtils.showTryAgainDialog(MyApp.getCurrentActivity());
                            }
                        } catch (Exception e){
                        }
                    }
                }
            );
        } catch (Exception e) {
        }
    }
}
