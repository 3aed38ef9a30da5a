package com.altavo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import maps.MapPolyline;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Android service that runs the fare calculation. Fare and tariff state live in static fields
 * shared with the rest of the app.
 */
public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    static boolean serviceFlag;
    public static DeviceStateHelper fareFormatter;
    static Notification cachedNotification;
    static ExecutorService executor;
    static List obdTasks;
    static Calendar calendar;
    static FareState gpsFare;
    static FareState obdFare;
    public static com.google.android.gms.location.i_2 locationClient;
    static tarifdata currentTariff;
    static SharedPreferences.Editor appEditor;
    static Location lastLocation;
    static int maxSpeed = 90;
    static MapPolyline polyline = null;
    static ArrayList queuedItems = new ArrayList<>();
    static Map cache = new HashMap<>();
    static ArrayList cachedLocations = new ArrayList<>();
    public static boolean running = false;
    static boolean calcRunning2 = false;
    static String statusText = "";
    static boolean holdMode = false;
    static boolean lastHoldMode = false;
    static int currentStep = 1;
    public static String statusText2 = "";
    public static boolean distanceBased = false;
    static double unitSeconds = 0.0d;
    static String lastStatus = "";
    static double lastDistance = 0.0d;
    static int errorCount = 0;
    static String command = "";
    static double bcTime = 0.0d;
    static double bcDist = 0.0d;
    static double bcSlow = 0.0d;
    static boolean displayFlag = false;
    static String fromAddress = "";
    static TextToSpeech speech = null;
    public static boolean ttsReady = false;
    static String lastSpoken = "";
    static Intent serviceIntent = null;
    static int calcDepth = 0;
    static boolean calcRunning = false;
    static boolean fareResumed = false;
    static int bestAccuracy = 999;
    /**
     * Entries may be Date or SpeedSample, and index 0 is read as a Date.
     */
    static ArrayList obdSamples = new ArrayList<>();
    static int baseIndex = 0;
    static int sampleIndex = 0;
    static int appliedTariffIndex = -1;
    static boolean pendingTariff = false;
    static int tariffIndex = -1;
    static Location lastKnownLocation = null;
    static boolean enabled = true;
    static boolean isStopped = true;
    static boolean firstFare = false;
    /**
     * Age in milliseconds of the last SpeedSample at which checkObdTimeout is called.
     */
    static int obdTimeoutMillis = 20000;
    static boolean tariffApplied = false;
    static double bcTimeDelta = 0.0d;
    static double bcDistDelta = 0.0d;
    static boolean carOn = true;
    static double slowAmount = 0.0d;
    static double slowDist = 0.0d;
    static double slowTime = 0.0d;
    static double moveAmount = 0.0d;
    static double stopAmount = 0.0d;
    static double extraAmount = 0.0d;
    static boolean counting = true;
    static int idleCount = 0;
    static boolean obdPaused = true;
    static double accruedPrice2 = 0.0d;

    PowerManager powerManager;
    private BackgroundServiceReceiver br;
    private DataSource dataSource;
    public TextView fareLabel;
    public TextView fareLabel2;
    public TextView distanceLabel;
    private boolean fareRunning = false;
    String separator = "  ";
    long lastUpdate = 0;
    public ImageView statusIcon = null;
    public View panelView = null;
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
    String lastArea = "";
    String distanceText = "";
    double speedFactor = 1.0d;
    double calibrationNew = 1.0d;
    Thread worker = null;
    long idleSince = 0;
    AlertDialog dialog = null;
    String lastKey;
    long startTime;
    final String logTag;
    boolean isObdMaster;
    double gpsDistance;
    double gpsSpeed;
    boolean fareStopped;
    Semaphore idleSemaphore;

    /**
     * Holds the values of one sample step. distance, seconds and sampleValue are cleared before
     * each computeObdDelta call, while speed, waitCharge and accruedCharge are read after it.
     */
    private static class DistanceState {
        static double lastValue;
        double distance = 0.0;
        double seconds = 0.0;
        double waitCharge = 0.0;
        double accruedCharge = 0.0;
        double speed = 0.0;
        double sampleValue = 0.0;
        double carry = 0.0;
    }

    static void logShowmeGps(int i, int i2) {
        DebugLog.logBreadcrumb("I=ShowmeGPS->" + i2 + " " + i + " Wait: " + gpsFare.waitCharge + " Accrue: " + gpsFare.accruedCharge + " Seconds: " + gpsFare.seconds + " TOT: " + gpsFare.total + " Dist: " + gpsFare.distance + " BCD: " + bcDist + " BCT: " + bcTime + " BCSlow: " + bcSlow + " BCDist:" + bcDistDelta + " BCTime:" + bcTimeDelta + " CO: " + carOn);
    }

    // Works through the collected OBD samples and accrues the fare until stopped.
    static void calcTarifObd() {
        try {
            DebugLog.logBreadcrumb("A=calctarifOBD started");
            calcDepth++;
            final DistanceState distanceState = new DistanceState();
            calcRunning = true;
            unitSeconds = 30.0;
            sampleIndex = 0;
            appliedTariffIndex = -1;
            obdFare.tariffHash = 0;
            obdFare.areaLcd = "";
            obdFare.areaRef = 0;
            obdFare.areaSeq = 0;
            String today = new SimpleDateFormat("yyyy-MMM-dd", Locale.US).format(new Date());
            double calibration = 1.0;
            double roundingRemainder = 0.0;

            while (!Thread.currentThread().isInterrupted()) {
                // The date cache is pruned each time hold mode flips.
                if (lastHoldMode != holdMode) {
                    lastHoldMode = holdMode;
                    pruneDateCache();
                }
                // A tariff change is picked up only outside hold mode, when tariffIndex differs
                // from the applied one.
                boolean needRecalc = !holdMode && appliedTariffIndex != tariffIndex;

                if (needRecalc) {
                    DebugLog.logBreadcrumb("A=calctarifOBD tarif " + needRecalc + "->" + appliedTariffIndex + "-" + tariffIndex);
                    appliedTariffIndex = tariffIndex;
                    tarifdata currentTariffInstance = currentTariff;
                    // The fare is not reinitialised when the area ref, seq and lcd match the
                    // values already stored. The only exception is a tariff whose area_lcd equals
                    // today's date in "yyyy-MMM-dd" US form.
                    if (currentTariffInstance.area_ref == obdFare.areaRef && currentTariffInstance.area_seq == obdFare.areaSeq && currentTariffInstance.area_lcd.equals(obdFare.areaLcd) && !currentTariff.area_lcd.equals(today)) {
                        needRecalc = false;
                    }
                }
                // Leaves the loop only once stopped, with no tariff change pending and no
                // unprocessed sample left, so trailing samples are still charged after a stop.
                if (isStopped && !needRecalc && (obdSamples.size() < 2 || sampleIndex >= obdSamples.size() - 1)) {
                    break;
                }
                if (needRecalc) {
                    distanceBased = AppUtils.isPriceIsDistance();
                    if (AppUtils.busy) {
                        AppUtils.setLoginString("WEGSTRECKE", "");
                    }
                    obdFare.tariffHash = currentTariff.hashCode();
                    obdFare.areaLcd = currentTariff.area_lcd;
                    obdFare.areaRef = currentTariff.area_ref;
                    obdFare.areaSeq = currentTariff.area_seq;
                    // unitSeconds defaults to 30 and is replaced by area_unit_time1 when that is
                    // set. Otherwise it uses the slow-surcharge seconds when a slow surcharge with
                    // slow seconds is defined.
                    unitSeconds = 30.0;
                    if (currentTariff.area_unit_time1 != 0.0) {
                        unitSeconds = currentTariff.area_unit_time1;
                    }
                    if (!(currentTariff.area_slow_surch == 0.0 || currentTariff.area_unit_time1 != 0.0 || currentTariff.area_slow_seconds == 0.0)) {
                        unitSeconds = currentTariff.area_slow_seconds;
                    }
                    currentTariff.increment = currentTariff.area_price1;
                    obdFare.waitMinimum = currentTariff.area_wait_min;
                    if (currentTariff.area_wait_price != 0.0) {
                        // The wait minimum is scaled by price1 / wait price. For example, 3 × 0.20
                        // / 0.60 = 1.0.
                        obdFare.waitMinimum = (obdFare.waitMinimum * currentTariff.increment) / currentTariff.area_wait_price;
                    }
                    // Tariffs without a time unit have no wait minimum.
                    if (currentTariff.area_unit_time1 == 0.0) {
                        obdFare.waitMinimum = 0.0;
                    }
                    tariffApplied = true;
                    // A resumed fare keeps its totals and counters, and only a fresh fare is reset
                    // here.
                    if (!fareResumed) {
                        firstFare = true;
                        obdFare.romeMode = currentTariff.rome;
                        obdFare.total = 0.0f;
                        obdFare.waitCharge = 0.0d;
                        obdFare.accruedCharge = 0.0d;
                        obdFare.otherCharge = 0.0d;
                        obdFare.stage = -1;
                        obdFare.switchMode = 0;
                        obdFare.switchThreshold = 0.0d;
                        obdFare.secondaryThreshold = 0.0d;
                        obdFare.unitCount = 0;
                        obdFare.includedDistance = 0.0d;
                        obdFare.includedSeconds = 0.0d;
                        obdFare.distance = 0.0d;
                        obdFare.seconds = 0.0d;
                        obdFare.pendingAmount = 0.0d;
                        obdFare.pendingSeconds = 0.0d;
                        obdFare.distanceLimit = 0.0d;
                        obdFare.secondsLimit = 0.0d;
                        obdFare.partialUnit = false;
                        obdFare.slowDelayPassed = currentTariff.area_slow_delay == 0.0d;
                        obdFare.slowSeconds = 0.0d;
                        obdFare.slowCharge = 0.0d;
                        obdFare.slowChargeTotal = 0.0d;
                        obdFare.slowExtra = 0.0d;
                        obdFare.maxSpeed = 0;
                        calibration = AppUtils.getCalibrationFactor(true);
                        slowAmount = 0.0d;
                        slowDist = 0.0d;
                        slowTime = 0.0d;
                        moveAmount = 0.0d;
                        stopAmount = 0.0d;
                        extraAmount = 0.0d;
                        sampleIndex = 0;
                        obdFare.total = (float) currentTariff.area_startingcharge;
                        refreshObdPrice();
                        logShowmeObd(baseIndex);
                        // 9999999 marks "no limit" on the side that is not configured. The
                        // included value is multiplied by 1000, so 1.5 becomes 1500 in the units
                        // of obdFare.distance.
                        if (!(currentTariff.area_startingcharge_includes == 0.0d && currentTariff.area_startingcharge_includes_type == 0.0d)) {
                            obdFare.stage = 0;
                            if (currentTariff.area_startingcharge_includes != 0.0d) {
                                obdFare.includedDistance = currentTariff.area_startingcharge_includes * 1000.0d;
                            } else {
                                obdFare.includedDistance = 9999999.0d;
                            }
                            if (currentTariff.area_startingcharge_includes_type != 0.0d) {
                                obdFare.includedSeconds = currentTariff.area_startingcharge_includes_type;
                            } else {
                                obdFare.includedSeconds = 9999999.0d;
                            }
                        }
                        obdFare.distanceLimit = obdFare.includedDistance;
                        obdFare.secondsLimit = obdFare.includedSeconds;
                        obdFare.stage = 0;
                    }
                    // The rounding carry never crosses a tariff change.
                    roundingRemainder = 0.0;
                }

                if (obdSamples.size() == 0) {
                    try {
                        DebugLog.logBreadcrumb("A=calctarifOBD sleeping 1");
                        Thread.sleep(1000L);
                    } catch (InterruptedException v) {
                        break;
                    }
                } else {
                    DebugLog.logBreadcrumb("A=calctarif OBD with num->" + sampleIndex + " " + obdSamples.size());
                    // Saves counting so that paths which charge nothing can restore it before the
                    // next pass.
                    boolean matchesPre = counting;
                    counting = false;
                    // A single sample gives no delta to compute. If that first entry, which is
                    // read as a Date, is over 10 seconds old, checkObdTimeout is called.
                    if (sampleIndex == 0) {
                        Date firstDateSample = (Date) obdSamples.get(0);
                        if (obdSamples.size() == 1) {
                            long measurementError = System.currentTimeMillis() - firstDateSample.getTime();
                            if (measurementError > 10000L) {
                                checkObdTimeout(measurementError);
                            }
                            try {
                                DebugLog.logBreadcrumb("A=calctarif OBD sleeping 3");
                                Thread.sleep(1000L);
                            } catch (InterruptedException v) {
                                break;
                            }
                            counting = matchesPre;
                            continue;
                        }
                    }
                    if (sampleIndex < obdSamples.size()) {
                        // With the newest sample already reached, this branch either updates the
                        // waiting charges or checks the OBD timeout, then sleeps until more
                        // samples arrive.
                        if (sampleIndex + 1 == obdSamples.size()) {
                            // Last sample so far: wait for more data
                            if (!firstFare) {
                                computeElapsedSeconds(sampleIndex, distanceState);
                                obdFare.accruedCharge = distanceState.accruedCharge;
                                obdFare.waitCharge += distanceState.waitCharge;
                                calcWaitChargeAlt();
                                counting = true;
                                refreshObdPrice();
                                logShowmeObd(baseIndex);
                            } else {
                                long speedTimeGapMs;
                                // obdSamples holds both Date and SpeedSample entries. Date entries
                                // give -1 here, so they never trigger the timeout.
                                if (!obdSamples.get(sampleIndex).getClass().getName().contains("Date")) {
                                    SpeedSample rawTimestamp = (SpeedSample) obdSamples.get(sampleIndex);
                                    speedTimeGapMs = System.currentTimeMillis() - rawTimestamp.elapsedTime;
                                } else {
                                    speedTimeGapMs = -1L;
                                }
                                if (speedTimeGapMs > obdTimeoutMillis) {
                                    checkObdTimeout(speedTimeGapMs);
                                }
                            }
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException v) {
                                break;
                            }
                            counting = matchesPre;
                            continue;
                        }
                        // While on hold, the date cache is pruned every 20 samples.
                        if (holdMode && sampleIndex % 20 == 0) {
                            pruneDateCache();
                        }
                        // Advances first, so the new index is what computeObdDelta receives.
                        // distance, seconds and sampleValue are cleared beforehand because they
                        // are rebuilt for each sample.
                        int index = ++sampleIndex;
                        distanceState.distance = 0.0;
                        distanceState.seconds = 0.0;
                        distanceState.sampleValue = 0.0;
                        obdFare.speed = 0.0d;
                        boolean waiting = computeObdDelta(index, distanceState);
                        obdFare.speed = distanceState.speed;
                        obdFare.maxSpeed = Math.max((int) obdFare.speed, obdFare.maxSpeed);
                        // A waiting sample only updates the time-based charges and adds no
                        // distance.
                        if (waiting) {
                            computeElapsedSeconds(sampleIndex, distanceState);
                            obdFare.accruedCharge = distanceState.accruedCharge;
                            obdFare.waitCharge += distanceState.waitCharge;
                            calcWaitChargeAlt();
                            counting = false;
                            refreshObdPrice();
                            logShowmeObd(sampleIndex);
                            continue;
                        }
                        // The calibration factor scales distance only, and seconds are added
                        // unscaled.
                        double tripDistance = obdFare.distance + distanceState.distance * calibration;
                        obdFare.distance = tripDistance;
                        double tripSeconds = obdFare.seconds += distanceState.seconds;
                        obdFare.partialUnit = false;
                        // In stage 0 nothing is charged until either the included distance or the
                        // included time is passed. applyAreaTariff is told which of the two caused
                        // it.
                        if (obdFare.stage == 0) {
                            double includedDistance = obdFare.includedDistance;
                            if (tripDistance < includedDistance && tripSeconds < obdFare.includedSeconds) {
                                counting = false;
                                refreshObdPrice();
                                logShowmeObd(sampleIndex);
                                continue;
                            }
                            applyAreaTariff(tripDistance >= includedDistance, true);
                        }

                        // Slow-driving surcharge
                        if (currentTariff.area_unit_time1 == 0.0d && currentTariff.area_slow_surch != 0.0d && obdFare.speed >= 0.0d) {
                            if (obdFare.speed <= currentTariff.area_slow_speed) {
                                double slowSeconds = obdFare.slowSeconds + distanceState.seconds;
                                obdFare.slowSeconds = slowSeconds;
                                if (!obdFare.slowDelayPassed) {
                                    // Until the slow delay is exceeded the loop moves on. Only the
                                    // excess then counts, so with a 60-second delay and 75 slow
                                    // seconds, 15 seconds remain.
                                    if (!(currentTariff.area_slow_delay < slowSeconds)) {
                                        counting = matchesPre;
                                        continue;
                                    }
                                    obdFare.slowDelayPassed = true;
                                    obdFare.slowSeconds = slowSeconds - currentTariff.area_slow_delay;
                                }
                                if (currentTariff.area_slow_seconds != 0.0d) {
                                    // Only whole slow units are charged. For example, 95 slow
                                    // seconds at 30 seconds per unit gives 3 units, so slowTime
                                    // becomes 90.
                                    double slowUnits = (int) ((float) (obdFare.slowSeconds / currentTariff.area_slow_seconds));
                                    obdFare.slowCharge = currentTariff.area_slow_surch * slowUnits;
                                    slowTime = currentTariff.area_slow_seconds * slowUnits;
                                }
                            } else if (currentTariff.area_slow_everytime.equals("Y")) {
                                obdFare.slowDelayPassed = currentTariff.area_slow_delay == 0.0d;
                                obdFare.slowSeconds = 0.0d;
                                obdFare.slowChargeTotal += obdFare.slowCharge;
                                obdFare.slowCharge = 0.0d;
                            }
                        }

                        double distanceNow = obdFare.distance;
                        double distanceLimit = obdFare.distanceLimit;
                        // Inside both limits no unit is complete. partialUnit shows that the
                        // included part has been passed, except in Rome mode.
                        if (distanceNow <= distanceLimit) {
                            double secondsNow = obdFare.seconds;
                            if (secondsNow <= obdFare.secondsLimit) {
                                obdFare.partialUnit = obdFare.romeMode == 0 && (distanceNow > obdFare.includedDistance || secondsNow > obdFare.includedSeconds);
                                obdFare.total += 0.0F;
                                counting = matchesPre;
                                refreshObdPrice();
                                logShowmeObd(sampleIndex);
                                continue;
                            }
                        }
                        if (!(distanceNow > distanceLimit) && !(obdFare.seconds > obdFare.secondsLimit)) {
                            counting = matchesPre;
                            logShowmeObd(sampleIndex);
                            continue;
                        }

                        // Number of completed distance and time units since the last limit
                        double distanceRatio;
                        // Counts the distance units completed past the included distance. For
                        // example, with included 1000, limit 1200 and distance 1450, the ratio is
                        // 450 / 200 = 2.25, which truncates to 2 units. A limit at or above 9E06
                        // is the 9999999 "no limit" value and yields 0, and a zero span yields 0
                        // instead of dividing by zero.
                        if (distanceLimit < 9E06) {
                            double includedDistance = obdFare.includedDistance;
                            if (distanceLimit - includedDistance != 0.0) {
                                distanceRatio = (distanceNow - includedDistance) / (distanceLimit - includedDistance);
                            } else {
                                distanceRatio = 0.0;
                            }
                        } else {
                            distanceRatio = 0.0;
                        }
                        int units = (int) distanceRatio;
                        double secondsLimit = obdFare.secondsLimit;
                        double secondsRatio;
                        if (secondsLimit < 9E06) {
                            double includedSeconds = obdFare.includedSeconds;
                            if (secondsLimit - includedSeconds != 0.0) {
                                secondsRatio = (obdFare.seconds - includedSeconds) / (secondsLimit - includedSeconds);
                            } else {
                                secondsRatio = 0.0;
                            }
                        } else {
                            secondsRatio = 0.0;
                        }
                        int timeUnits = (int) secondsRatio;
                        double unitSize;
                        // Whichever of time or distance completed more units is charged, and a tie
                        // goes to distance. counting records the choice, true for time and false
                        // for distance, and it decides whether the charge lands in moveAmount or
                        // stopAmount.
                        if (timeUnits > units) {
                            unitSize = timeUnits * (secondsLimit - obdFare.includedSeconds);
                            slowAmount += unitSize;
                            counting = true;
                        } else {
                            unitSize = units * (distanceLimit - obdFare.includedDistance);
                            slowDist += unitSize;
                            counting = false;
                        }
                        boolean byDistance;
                        if (timeUnits > units) {
                            units = timeUnits;
                            byDistance = false;
                        } else {
                            secondsRatio = distanceRatio;
                            byDistance = true;
                        }
                        obdFare.unitCount += units;
                        double unitCount = units;
                        double totalAccruedDistance = obdFare.unitPrice * unitCount;
                        obdFare.partialUnit = secondsRatio != unitCount;
                        // Time units in Rome mode are rounded to the nearest tariff increment and
                        // the rounding error carries into the next step. For example, with
                        // increment 0.10, 3 units at 0.07 and no carry, the raw charge is 0.21,
                        // (0.05 + 0.21) / 0.10 = 2.6 truncates to 2, so 0.20 is charged and 0.01
                        // carries.
                        if (!byDistance && obdFare.romeMode != 0) {
                            double rawCharge = unitCount * obdFare.romeUnitPrice + roundingRemainder;
                            double increment = currentTariff.increment;
                            totalAccruedDistance = increment * (int) ((increment / 2.0 + rawCharge) / increment);
                            obdFare.partialUnit = false;
                            roundingRemainder = rawCharge - totalAccruedDistance;
                        }
                        // A negative charge is clamped to zero and, if it was booked as distance,
                        // its unit size moves from slowDist to slowAmount.
                        if (totalAccruedDistance < 0.0) {
                            if (!counting) {
                                counting = true;
                                slowDist -= unitSize;
                                slowAmount += unitSize;
                            }
                            totalAccruedDistance = 0.0;
                        }
                        obdFare.total = (float) (obdFare.total + totalAccruedDistance);
                        obdFare.partialUnit = secondsRatio != unitCount;
                        if (counting) {
                            moveAmount += totalAccruedDistance;
                        } else {
                            stopAmount += totalAccruedDistance;
                        }
                        refreshObdPrice();
                        logShowmeObd(sampleIndex);

                        // applyAreaTariff runs once per completed unit. Before each call,
                        // switchMode 2 compares the total and switchMode 1 compares the distance
                        // against switchThreshold scaled by 1000. When the threshold is reached,
                        // the switch call is made instead of the plain one.
                        for (int i = 0; i < units; i++) {
                            // Compares in thousandths so float noise does not decide the switch.
                            // For example, a total of 12.345 becomes 12345.
                            long totalMillis = Math.round(obdFare.total * 1000.0F);
                            int switchMode = obdFare.switchMode;
                            boolean actuallySwitchFare = switchMode == 2 && totalMillis >= (long) (obdFare.switchThreshold * 1000.0);
                            if (switchMode == 1) {
                                actuallySwitchFare = obdFare.distance >= obdFare.switchThreshold * 1000.0;
                            }
                            if (actuallySwitchFare) {
                                applyAreaTariff(obdFare.distance >= obdFare.distanceLimit, true);
                                obdFare.partialUnit = false;
                                refreshObdPrice();
                                logShowmeObd(sampleIndex);
                            } else {
                                applyAreaTariff(byDistance, false);
                            }
                        }
                        continue;
                    }
                    try {
                        DebugLog.logBreadcrumb("A=calctarif OBD sleeping 2");
                        Thread.sleep(1000L);
                    } catch (InterruptedException v) {
                        break;
                    }
                    counting = matchesPre;
                }
            }
            // Both exit paths clear calcRunning and undo the calcDepth increment. Any exception
            // ends the loop and is recorded in Crashlytics.
            DebugLog.logBreadcrumb("A=calctarifOBD finished");
            calcRunning = false;
            calcDepth--;
        } catch (Exception v) {
            DebugLog.logBreadcrumb("I=CALCTARIFCRASHOBD->" + v.getMessage());
            FirebaseCrashlytics.getInstance().recordException(v);
            calcRunning = false;
            calcDepth--;
        }
    }

    static void logShowmeObd(int i)
    {
        DebugLog.logBreadcrumb("I=ShowmeOBD->" + sampleIndex + " Wait: " + obdFare.waitCharge + " Accrue: " + obdFare.accruedCharge + " Seconds: " + obdFare.seconds + " TOT: " + obdFare.total + " Dist: " + obdFare.distance + " BCD: " + slowDist + " BCT: " + (slowAmount + slowTime) +
                "BCDist:" + stopAmount + "BCTime:" + moveAmount + " CO: " + counting);

    }

    // Runs the OBD tasks periodically and resets the OBD connection when a task fails.
    private static boolean collectObd()
    {
        DebugLog.logBreadcrumb("A=OBD_Collection_Starting");
        DebugLog.logBreadcrumb("A=OBD_Collection_Starting_rpmcompleted");

        // Polls every 500 ms and skips the tasks while obdPaused is set. Interruption during the
        // sleep or during invokeAll ends the loop, and true is always returned.
        while (!Thread.currentThread().isInterrupted()) {
            List results;
            try {
                Thread.sleep(500);
                if (obdPaused) {
                    continue;
                }
                try {
                    // Tasks unfinished after 20 seconds are cancelled, and their futures then
                    // throw CancellationException from get. That case is only logged and does not
                    // reset OBD.
                    results = executor.invokeAll(obdTasks, 20L, TimeUnit.SECONDS);
                } catch (InterruptedException ee) {
                    DebugLog.logBreadcrumb("A=MTC_OBD_Timeout_Executor1");
                    return true;
                } catch (CancellationException c) {
                    DebugLog.logBreadcrumb("A=MTC_OBD_Timeout_Executor2");
                    try {
                        AppUtils.getActivity().resetObd();
                    } catch (Exception we) {
                    }
                    continue;
                }
            } catch (InterruptedException e) {
                DebugLog.logBreadcrumb("A=OBDSpeedCommandInterrupted");
                break;
            }
            for (Object item : results) {
                Future f = (Future) item;
                try {
                    // A null result or a failed task resets the OBD connection. Errors from the
                    // reset itself are ignored so polling continues.
                    if (f.get() == null) {
                        DebugLog.logBreadcrumb("A=Needing an OBD Reset1");
                        try {
                            AppUtils.getActivity().resetObd();
                        } catch (Exception we) {
                        }
                        continue;
                    }
                    long sampleTime = ((SpeedSample) f.get()).elapsedTime;
                } catch (InterruptedException | ExecutionException e) {
                    DebugLog.logBreadcrumb("A=Needing an OBD Reset2");
                    try {
                        AppUtils.getActivity().resetObd();
                    } catch (Exception we) {
                    }
                } catch (CancellationException c) {
                    DebugLog.logBreadcrumb("A=MTC_OBD_Timeout_Executor3");
                }
            }
        }
        return true;
    }

    // Resolves the address of the location in the background and hands it on.
    private void resolveAddress(String action, long time, Location startLocation) {
        // Each call starts its own thread and writes the static fromAddress from it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Location location = startLocation;
                Address address = null;
                try {
                    if (location == null) {
                        // Without a location, an empty GPS location is used, whose coordinates are
                        // 0.0.
                        location = new Location("GPS");
                    }
                    // The coordinate text is set first, so it remains the address whenever
                    // geocoding fails or returns nothing.
                    FareEngine.fromAddress = "(" + AppUtils.coordinateFormat.format(location.getLatitude()) + " , "
                            + AppUtils.coordinateFormat.format(location.getLongitude()) + ")";
                    Geocoder geocoder = new Geocoder(FareEngine.this.getApplicationContext(), AppUtils.getLocale());
                    List<Address> list = null;
                    try {
                        list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {}
                    if (list != null) {
                        address = list.get(0);
                        FareEngine.fromAddress = AppUtils.formatAddress(address).toString();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Always called, with address null when no address was found.
                FareEngine.onAddressResolved(FareEngine.this, action, time, address, FareEngine.fromAddress, location);
            }
        }).start();
    }
}
