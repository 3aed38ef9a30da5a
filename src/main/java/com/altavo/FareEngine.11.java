package com.altavo;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Semaphore;

public class FareEngine extends Service implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    static int locationCount = 0;
    static SharedPreferences.Editor prefsEditor;
    static SharedPreferences preferences = null;
    static SharedPreferences servicePreferences;
    static String rejectCode = "";
    static double fixedPrice = 0.0;
    static boolean logPositions = true;
    static boolean fixedPriceActive = false;
    static double reservedCharge = -1.0;
    static double baseCharge = -1.0;
    static double alternateMinimum = -1.0;
    static tarifdata tariff = null;
    static tarifdata currentTariff;
    static double accruedPrice = 0.0;
    static double accruedPrice2 = 0.0;
    static String lastSpoken = "";
    static Calendar calendar = null;
    static boolean obdPromptMuted = false;
    static TextToSpeech speech = null;
    static String currentTariffName = "";
    static Location lastAcceptedLocation = null;
    static int baseSatellites = 0;
    static int satelliteCount = 0;
    static boolean allowZeroSatellites = true;
    public static FareFormatter fareFormatter;
    static Thread collectionThread = null;
    static DecimalFormat coordFormat = null;
    static long nextObdPrompt = 0;
    static int defaultInterval = 90;
    static ArrayList pendingList = new ArrayList<>();
    static int activeMode = 1;
    long lastUpdate = 0;
    private BackgroundServiceReceiver backgroundReceiver;
    public static boolean running = false;

    // Filters a location fix; rejectCode records the reason of the last rejection.
    private boolean acceptLocation(Location location) {
        if (!preferences.getBoolean("OPENIDLE", false) && location.getSpeed() <= AppUtils.getIdleSpeedIgnoreThreshold()) {
            DebugLog.logBreadcrumb("I=SNDPOS_" + "rejected_speed too low->" + location.getSpeed());
            rejectCode = "9";
            return false;
        } else {
            long now = new java.util.Date().getTime();
            String provider = location.getProvider();
            // Network fixes are stamped with the current time so that the time-delta checks below
            // see them as fresh.
            if (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER))
                if (location.getTime() != now)
                    location.setTime(now);
            provider = location.getProvider();
            String provider2 = provider != null ? provider.toLowerCase() : "?";
            BaseBundle extras = location.getExtras();
            // The count defaults to baseSatellites, so fixes without a satellite extra pass the
            // satellite checks.
            satelliteCount = baseSatellites;
            if (!running && extras != null) {
                if (provider2.equals(LocationManager.GPS_PROVIDER))
                    satelliteCount = extras.getInt("satellites");
            }
            // The tolerance is stored as a string. A non-numeric value throws
            // NumberFormatException.
            int gpsAccThreshold = Integer.parseInt(AppUtils.prefs.getString("gpstolerance", "30"));
            locationCount++;
            boolean isFirstLocation = lastLocation3 == null;
            rejectCode = "0";
            if (isFirstLocation) {
                String provider3 = location.getProvider();
                boolean networkprov = provider3 != null && !provider3.toLowerCase().equals(
                        LocationManager.GPS_PROVIDER);
                if (locationCount == 1) {
                    lastAcceptedLocation = new Location(location);
                } else {
                    // A repeated identical GPS coordinate does not count towards locationCount.
                    if (location.getLatitude() == lastAcceptedLocation.getLatitude() && location
                            .getLongitude() == lastAcceptedLocation.getLongitude()
                            && !networkprov) {
                        locationCount--;
                    }
                }
                lastAcceptedLocation.setLatitude(location.getLatitude());
                lastAcceptedLocation.setLongitude(location.getLongitude());
                boolean isGpsatStart = AppUtils.isForceGpsAtStart();
                if (!running && isGpsatStart) {
                    // && binds tighter than ||. Zero satellites pass only when allowZeroSatellites
                    // is set; otherwise baseSatellites must be reached.
                    boolean firstSat = allowZeroSatellites && satelliteCount == 0 || satelliteCount >= baseSatellites;
                    // While GPS is forced at start and no trip is running, the first nine fixes
                    // are rejected if they come from a non-GPS provider or have too few
                    // satellites. A GPS fix resets the counter, so weak GPS is rejected until the
                    // satellites suffice. Network fixes pass once ten have been counted.
                    if ((networkprov || !firstSat) && locationCount < 10) {
                        if (!networkprov) locationCount = 0;
                        rejectCode = "1";
                        return false;
                    }
                }
                // The reported accuracy gets 10 m of grace. For example, 35 m against a 30 m
                // tolerance becomes 25 m and is accepted.
                double accuracy = location.getAccuracy() - 10;
                if (accuracy < 0) accuracy = 0;
                if (accuracy < 0 || accuracy > gpsAccThreshold) if (locationCount < 999999) {
                    rejectCode = "2";
                    return false;
                }
            }
            boolean isFirstSat = allowZeroSatellites && satelliteCount == 0 || satelliteCount >= baseSatellites;
            if (!logPositions && !isFirstSat) {
                rejectCode = "3";
                return false;
            }
            Location l2 = null;
            boolean useOld = false;
            if (lastLocation3 != null) {
                // The difference is in milliseconds. Equal or earlier timestamps are rejected
                // before dT is used as a divisor.
                double timeslot = location.getTime() - lastLocation3.getTime();
                if (timeslot < 0) {
                    rejectCode = "4";
                    return false;
                }
                if (timeslot == 0) {
                    rejectCode = "5";
                    return false;
                }
                if (location.getAccuracy() < 0) {
                    rejectCode = "6";
                    return false;
                }
                // Speeds of −990 or below count as "no speed" and pass. Other negative speeds are
                // rejected.
                if (location.getSpeed() < 0 && location.getSpeed() > -990) {
                    rejectCode = "7";
                    return false;
                }
                // Near standstill (under 0.5 m/s) the previous position is kept unless the new fix
                // is more accurate. This stops GPS jitter from adding distance while the car
                // stands.
                if (location.getSpeed() < 0.5 && location.getSpeed() >= 0) {
                    if (location.getAccuracy() > gpsAccThreshold) if (locationCount < 999999) {
                        rejectCode = "8";
                        return false;
                    }
                    // bestAccuracy restarts from the current fix on its 999 start value, or when
                    // the previous fix was faster than this one.
                    if (lastLocation3 != null) if (bestAccuracy == 999 || lastLocation3.getSpeed() > location.getSpeed() && lastLocation3.getSpeed() >= -990)
                        bestAccuracy = (int) location.getAccuracy();
                    if (location.getAccuracy() > bestAccuracy) {
                        useOld = true;
                    } else {
                        if (location.getAccuracy() < bestAccuracy) useOld = false;
                        else useOld = true;
                        // The stored value is one metre tighter, so a following stationary fix
                        // must be clearly more accurate to replace the position.
                        bestAccuracy = (int) (location.getAccuracy() - 1);
                    }
                }
                double lv_dU = 0;
                if (lastLocation3 != null) {
                    float[] results = new float[2];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), lastLocation3.getLatitude(), lastLocation3.getLongitude(), results);
                    lv_dU = results[0];
                    l2 = lastLocation3;
                } else {
                    l2 = null;
                }

                double lv_dT = 0;
                if (lastLocation3 != null) {
                    // Location times are in milliseconds, so dT is in seconds.
                    lv_dT = (location.getTime() - l2.getTime()) / 1000.0;
                }
                double lv_dV2 = 0;
                if (lastLocation3 != null) if (location.getSpeed() < 0) lv_dV2 = l2.getSpeed();
                else lv_dV2 = location.getSpeed();
                else lv_dV2 = location.getSpeed();
                double lv_dA = 0;
                if (lv_dU != 0 && l2.getSpeed() != 0 && l2.getSpeed() > -990) {
                    // Distance covered from the previous speed under constant acceleration gives a
                    // = 2s/t² − 2v0/t. For example, 20 m in 2 s from 5 m/s gives 10 − 5 = 5 m/s².
                    // It is computed only when both the distance and the previous speed are
                    // non-zero.
                    lv_dA = 2 * lv_dU / (lv_dT * lv_dT) - 2 * l2.getSpeed() / lv_dT;
                }
                // The fix is rejected with code 9 when a real speed (above −990) comes with a
                // speed of 55.5 m/s or more (about 200 km/h) or an acceleration beyond ±7 m/s².
                // Code 9 is also used for the idle-speed rejection.
                if (!(location.getSpeed() > -990) || !(lv_dV2 >= 55.5 || lv_dA > 7 || lv_dA < -7)) ;
                else {
                    rejectCode = "9";
                    return false;
                }
            }
            locationCount = 0;
            // When useOld is set, position, altitude, accuracy and speed come from the previous
            // fix. The time always comes from the new fix, so the next time delta is measured from
            // now.
            Location indicatedLocation = new Location(location);
            indicatedLocation.setLatitude(useOld ? l2.getLatitude() : location.getLatitude());
            indicatedLocation.setLongitude(useOld ? l2.getLongitude() : location.getLongitude());
            indicatedLocation.setAltitude(useOld ? l2.getAltitude() : location.getAltitude());
            indicatedLocation.setAccuracy(useOld ? l2.getAccuracy() : location.getAccuracy());
            indicatedLocation.setSpeed(useOld ? l2.getSpeed() : location.getSpeed());

            indicatedLocation.setTime(location.getTime());
            lastLocation3 = new Location(indicatedLocation);
            return true;
        }
    }
    public TextView fareLabel;
    public ImageView statusIcon = null;
    public View footerView = null;
    public View headerView = null;
    public TextView fareText = null;
    public TextView assignedText = null;
    public TextView distanceTextView = null;
    public View overlayView = null;
    public View bannerView = null;
    Timer timer = null;
    int currentState = -1;
    String currencyText = "";
    int currentState2 = -1;
    public static String statusText2 = "";
    String lastArea = "";
    public static String detailText = "";
    String distanceText = "";
    public static boolean distanceBased = false;
    double speedFactor = 1;
    double calibrationNew = 1;
    static int eventCounter = 0;
    static double lastDistance = 0;
    static String lastStatus = "";
    static String lastSessionId = "";
    static int bestAccuracy = 999;
    static boolean debugMode = false;
    static boolean delayedFlag = false;
    static LatLng endLocation = null;
    Location lastLocation;
    boolean isObdMaster;
    Location lastLocation3;
    boolean checkedA;
    boolean checkedB;
    double gpsDistance;
    static FareState fareState;
    double distanceTotal2;
    double gpsSpeed;
    boolean fareStopped;
    Semaphore idleSemaphore;
    SharedPreferences.Editor editor;
    long idleStartTime;
    String lastSessionNumber;
    int odometerAtOpen;
    int endOdometer;
    long nextSendTime;

    static void checkObdTimeout(long locAge) {
        DebugLog.logBreadcrumb("A=OBDProbablygone called->" + AppUtils.busy + " " + locAge);
        if (!AppUtils.busy) return;

        // The location age is in milliseconds and is shown in whole seconds.
        int so = (int) locAge / 1000;
        final String s = AppUtils.getResourceString(R.string.OBD_probably_gone) + ": " + so + "\n\n" + AppUtils.obdHintText;

        // When muted, only a status notice is shown, at most once every 20 seconds.
        if (obdPromptMuted && AppUtils.busy) {
            if (nextObdPrompt > new java.util.Date().getTime()) return;
            MyApp.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {

                    DebugLog.logBreadcrumb("I=Show OBD Toast Not Answering");
                    nextObdPrompt = (new java.util.Date().getTime() + 20000);
                    notifyStatus(s);
                }
            });
            return;
        }
        if (AppUtils.bluetoothSocket == null) return;
        if (AppUtils.busy) {
            MyApp.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Only one dialog is shown at a time. An open dialog just gets its message
                        // refreshed.
                        if (AppUtils.activeDialog == null && !obdPromptMuted) {

                            TextView customTitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.OBD_probably_gone2));
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentContext());
                            builder.setMessage(s).setCancelable(false).setCustomTitle(customTitle).setPositiveButton(AppUtils.getResourceString(2132018966), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DebugLog.logBreadcrumb("U=OBD_Stopped_weilaangasethier");
                                    // Confirming stops the collection thread, closes the socket
                                    // and clears it before the OBD state is refreshed.
                                    if (collectionThread != null && collectionThread.isAlive())
                                        collectionThread.interrupt();
                                    try {
                                        AppUtils.closeSocketAsync(AppUtils.bluetoothSocket);
                                    } catch (Exception e2) {
                                    }
                                    AppUtils.bluetoothSocket = null;
                                    onObdStateChanged();
                                    try {
                                        AppUtils.getActivity().refreshObdStatus();
                                    } catch (Exception ex) {
                                    }
                                    AppUtils.activeDialog = null;
                                }
                            }).setNeutralButton(AppUtils.getResourceString(R.string.quiet), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    obdPromptMuted = true;
                                    AppUtils.activeDialog = null;
                                }
                            });
                            AppUtils.activeDialog = builder.create();
                            AppUtils.activeDialog.show();
                            AppUtils.styleDialogButtons(AppUtils.activeDialog);
                        }
                        if (AppUtils.activeDialog != null) AppUtils.activeDialog.setMessage(s);
                    } catch (Exception e2) {

                    }
                }
            });

        }
    }

    public static String currentPriceText() {
        // Price order: baseCharge, replaced by alternateMinimum while busy, raised to the larger
        // of minimum and starting charge, overridden by a fixed price, then accruedPrice2 added.
        double minimum = Math.max(tariff.area_mincharge, tariff.area_startingcharge);
        double priceTemp = baseCharge;
        if (AppUtils.busy) priceTemp = alternateMinimum;
        if (minimum > priceTemp) priceTemp = minimum;
        if (fixedPriceActive) priceTemp = fixedPrice;
        priceTemp = priceTemp + accruedPrice2;
        String result = formatFare(priceTemp);
        if (!fixedPriceActive) {
            // A rating between 1 and 9999999 zeroes the reserved, base and alternate charges as a
            // side effect and shows zero. This applies only without a fixed price.
            if (tariff.rating < 10000000 && tariff.rating > 0) {
                reservedCharge = 0;
                baseCharge = 0;
                alternateMinimum = 0;
                result = AppUtils.moneyFormat.format(0L);
            }
        }
        return result;
    }

    /**
     * Same computation as currentPriceText, without the rating check and without side effects.
     */
    public static double currentPrice() {
        double minimum = Math.max(tariff.area_mincharge, tariff.area_startingcharge);
        double priceTemp = baseCharge;
        if (AppUtils.busy) priceTemp = alternateMinimum;
        if (minimum > priceTemp) priceTemp = minimum;
        if (fixedPriceActive) priceTemp = fixedPrice;
        priceTemp = priceTemp + accruedPrice2;
        return priceTemp;

    }

    private void onLocationUpdate(Location location) {
        // Rejected fixes still update AppUtils.lastLocation. Only accepted ones update
        // lastLocation.
        AppUtils.lastLocation = location;
        // Negative speeds are clamped to 0 and future timestamps to now before filtering.
        if (location.getSpeed() < 0) location.setSpeed(0);
        if (location.getTime() > new java.util.Date().getTime())
            location.setTime(new java.util.Date().getTime());
        String accuracy = location.getSpeedAccuracyMetersPerSecond() + "";
        int numSat = -1;
        BaseBundle extras = location.getExtras();
        if (extras != null)
            numSat = extras.getInt("satellites");
        DebugLog.logBreadcrumb("LOC;" + location.getLatitude() + ";" + location.getLongitude() + ";"
                + location.getProvider() + ";" + location.getAccuracy() + ";" + location.getSpeed() + ";"
                + location.getTime() + ";" + accuracy + ";" + numSat + ";" + debugMode);
        boolean lastAccepted = acceptLocation(location);
        // The coordinate formatter is created once and reused.
        if (coordFormat == null) {
            coordFormat = new DecimalFormat();
            coordFormat.setMaximumFractionDigits(8);
            coordFormat.setMaximumIntegerDigits(4);
        }
        String diagnostic = "A=SNDPOS_ " + location.getProvider();
        if (lastAccepted) diagnostic = diagnostic + " OK ";
        else diagnostic = diagnostic + " REJECTED ";
        diagnostic = diagnostic + coordFormat.format(location.getLatitude()) + " , " + coordFormat.format(location.getLongitude());
        diagnostic = diagnostic + " Ac=" + location.getAccuracy() + " Sp=" + location.getSpeed() + " Tim=" + location.getTime() + " Sat=" + satelliteCount + " numLoc=" + locationCount + " accPrf=" + AppUtils.prefs.getString("gpstolerance", "30");
        if (!lastAccepted) diagnostic = diagnostic + " R=" + rejectCode;
        if (logPositions) DebugLog.logBreadcrumb(diagnostic);
        if (!lastAccepted) return;
        lastLocation = location;
        locationCount = 0;


    }

    public static void announceAccruedPrice() {
        try {

            String price = preferences.getString("PRICEACCRUEDWITHEXTRAS", "");
            double amount = Double.parseDouble(price.replaceAll(",", "."));
            double announceChange = AppUtils.getAnnounceChangeInterval();
            // accruedPrice holds the last announced amount. A new announcement is made only after
            // a rise of at least the configured interval. A comma decimal separator is accepted,
            // and an empty or unparsable value is caught and logged.
            if (accruedPrice + announceChange <= amount) {
                accruedPrice = amount;
                speakQuietly(price + " " + currentTariff.area_ccy);
            }
        } catch (Exception E) {
            DebugLog.logBreadcrumb("I=FareAnnounceCrash->%@" + E.getMessage());
        }
    }

    public static void sendTariffInfo(tarifdata t) {
        ArrayList<SpannableString> infoLines = buildInfoList();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "info");
        int i = 0;
        // Lines are posted under keys info0, info1, … in list order.
        for (SpannableString line : infoLines) {
            params.put("info" + i, infoLines.get(i));
            i++;
        }
        params.put("tariff", t.area_tarifuserdesc);
        params.put("complaint", t.area_complaint);
        postEvent(params);
    }

    /**
     * Runs only with idle-trip management, after login, and when no idle trip is already open.
     */
    private void resumeIdleTrip() {
        if (!AppUtils.isIdleTripManagement()) return;
        if (!AppUtils.isLoginDone()) return;
        if (preferences.getBoolean("OPENIDLE", false)) return;
        if (AppUtils.session != null) {
            lastSessionNumber = AppUtils.session.sessionnumber;
            AppUtils.session.idletype = "";
            DebugLog.saveSession(AppUtils.session);
        }
        startIdleTrip();

    }

    public static void onFix(Location location) {
    }

    private void startIdleTrip() {
        DebugLog.logBreadcrumb("I=OpenIdleTrip_Continue called");
        calibrationNew = AppUtils.getCalibrationFactor(true);
        speedFactor = AppUtils.getCalibrationFactor(false);
        DebugLog.logBreadcrumb("I=OpenIdleTrip_Calibration->" + speedFactor + " / " + calibrationNew);
        checkedA = true;
        checkedB = true;
        if (AppUtils.previousLocation != null) {
            AppUtils.currentLocation = new Location(AppUtils.previousLocation);
        } else {
            if (lastLocation != null)
                AppUtils.currentLocation = new Location(lastLocation);
        }

        // The idle start time and zeroed distance and time are persisted, and commit writes them
        // synchronously before the counters are reset.
        idleStartTime = new java.util.Date().getTime();
        editor.putLong("startedIdleTripTime", idleStartTime);
        editor.putLong("STARTEDIDLE", idleStartTime);
        editor.putFloat("DISTFORIDLE", 0);
        editor.putLong("TIMEFORIDLE", 0);
        editor.commit();
        gpsDistance = 0;
        gpsSpeed = 0;
        distanceTotal2 = 0;
        AppUtils.idleStepCount = 0;
        AppUtils.baseDistance = 0;
        try {
            if (AppUtils.connectedThread != null) {

                // The odometer reply must parse as an integer. Any failure is logged and the value
                // set to 0.
                AppUtils.connectedThread.copyStream(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                String response = AppUtils.connectedThread.readResponse();
                DebugLog.logBreadcrumb("A=SNDPOS_ODO_meteratopen->" + response);
                odometerAtOpen = Integer.parseInt(response);
            }
        } catch (Exception E) {
            DebugLog.logBreadcrumb("A=SNDPOS_ODO_meteratopenCRASH->" + E.getLocalizedMessage());
            odometerAtOpen = 0;
        }
        odometerAtOpen = 0;


    }

    public static synchronized void postEvent(Map params) {
    }

    public static ArrayList buildInfoList() {
        return buildTariffLines();
    }

    public static void onTariffChanged(tarifdata newTariff) {
    }

    // Loads unit time, unit distance, price and limit of the current tariff area into the fare state.
    static void applyAreaTariff(boolean isFirstTariff, boolean isFirstArea) {
        // The step advances only when a new area starts. Steps 1–4 use the tariff limits, step 5
        // is unlimited, and any other step clears the units.
        if(isFirstArea) fareState.areaStep++;
        double mindist, mintime;
        double price = 0;
        double limit = 0;
        int prozent = 2;

        switch (fareState.areaStep) {
            case 1:
                limit = currentTariff.area_limit1;

                mintime = currentTariff.area_unit_time1;

                // A zero unit time or distance becomes 9999999, so that dimension never triggers a
                // step. Unit distance is converted from kilometres to metres.
                if (mintime == 0) mintime = 9999999;
                price = currentTariff.area_price1;
                mindist = currentTariff.area_unit_dist1 * 1000;

                if (mindist == 0) mindist = 9999999;
                // limitType 2 is the default, 1 is used for "D" limits, and 0 for the unlimited
                // fifth step.
                if (currentTariff.area_unit_limit_type1.equals("D")) prozent = 1;
                currentTariff.increment = currentTariff.area_price1;
                break;
            case 2:
                limit = currentTariff.area_limit2;
                mintime = currentTariff.area_unit_time2;

                if (mintime == 0) mintime = 9999999;
                price = currentTariff.area_price2;
                mindist = currentTariff.area_unit_dist2 * 1000;

                if (mindist == 0) mindist = 9999999;
                if (currentTariff.area_unit_limit_type2.equals("D")) prozent = 1;
                currentTariff.increment = currentTariff.area_price2;
                break;
            case 3:
                limit = currentTariff.area_limit3;
                mintime = currentTariff.area_unit_time3;

                if (mintime == 0) mintime = 9999999;
                price = currentTariff.area_price3;
                mindist = currentTariff.area_unit_dist3 * 1000;
                if (mindist == 0) mindist = 9999999;
                if (currentTariff.area_unit_limit_type3.equals("D")) prozent = 1;
                currentTariff.increment = currentTariff.area_price3;
                break;
            case 4:
                limit = currentTariff.area_limit4;
                mintime = currentTariff.area_unit_time4;
                if (mintime == 0) mintime = 9999999;
                price = currentTariff.area_price4;
                mindist = currentTariff.area_unit_dist4 * 1000;
                if (mindist == 0) mindist = 9999999;
                if (currentTariff.area_unit_limit_type4.equals("D")) prozent = 1;
                currentTariff.increment = currentTariff.area_price4;
                break;
            case 5:
                limit = 99999999;
                mintime = currentTariff.area_unit_time5;
                if (mintime == 0) mintime = 9999999;
                price = currentTariff.area_price5;
                mindist = currentTariff.area_unit_dist5 * 1000;
                if (mindist == 0) mindist = 9999999;
                currentTariff.increment = currentTariff.area_price5;
                prozent = 0;
                break;
            default:
                mindist = mintime = 0;
                currentTariff.increment = 0;
                break;
        }
        // Price of one time unit. For example, price 0.50, unit time 30 and divisor 60 give 0.25.
        // A zero divisor gives 0.
        if (fareState.unitDivisor != 0)
            fareState.pricePerUnit = price * mintime / fareState.unitDivisor;
        else fareState.pricePerUnit = 0;
        fareState.incrementPrice = price;
        final double CAPACITY = 99999999;
        // A zero limit means no limit for this step. limitType then keeps its previous value.
        if (limit != 0) {
            fareState.areaLimit = limit;

            fareState.limitType = prozent;

        } else fareState.areaLimit = CAPACITY;
        // In the first tariff the next thresholds chain from the current totals. Otherwise
        // distanceBefore restarts from the saved distance.
        if (isFirstTariff) {
            fareState.distanceBefore = fareState.distanceTotal;
            fareState.distanceTotal = fareState.distanceBefore + mindist;
            fareState.chargeTotal = fareState.chargeBase;
            // On the first area step the starting charge is not counted towards the charge total
            // unless the tariff says it is included.
            if(isFirstArea&& fareState.areaStep==1 && currentTariff.area_startingcharge_includes == 0 )
                fareState.chargeTotal=0;
            fareState.timeTotal = fareState.chargeTotal + mintime;
            if (distanceBased == true &&  mindist != 0 && AppUtils.busy) {

                // Price per kilometre from the unit distance in metres. For example, 200 m at 0.40
                // gives 1000/200 × 0.40 = 2.00.
                detailText = currentTariffName + " " + AppUtils.moneyFormat.format((1000 / mindist) * price);
                if (AppUtils.isSwissTariff()) prefsEditor.putString("MAINDESCTEXT", AppUtils.getResourceString(R.string.MAINDESCTEXT2));
            } else {
                if (distanceBased == false && AppUtils.isSwissTariff() && AppUtils.busy)
                    prefsEditor.putString("MAINDESCTEXT", AppUtils.getResourceString(R.string.MAINDESCTEXT));
            }
        } else {
            fareState.distanceBefore = fareState.distanceSaved;
            if(isFirstArea&& fareState.areaStep==1 && currentTariff.area_startingcharge_includes_type == 0 )
                fareState.distanceBefore=0;
            fareState.distanceTotal = fareState.distanceBefore + mindist;
            fareState.chargeTotal = fareState.timeTotal;
            fareState.timeTotal = fareState.chargeTotal + mintime;
        }

    }


}
