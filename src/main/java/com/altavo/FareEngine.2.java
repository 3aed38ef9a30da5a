package com.altavo;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Semaphore;

public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static FareEngine instance;
    static SharedPreferences.Editor displayEditor;
    static boolean active;
    static SharedPreferences tarifPrefs;
    public static SharedPreferences.Editor prefTarifEditor;
    private static Location projectedLocation;
    static Locale appLocale;
    static Calendar tripCalendar;
    static FareState fareState;
    static FareState savedFareState;
    public static com.google.android.gms.location.i_2 fasdstLocationClient;
    static tarifdata extrasTariff;
    static SharedPreferences prefs;
    static tarifdata currentTariff;
    static SharedPreferences.Editor prefsEditor;
    static int memoryAlertLevel = 90;
    static PolylineOptions polylineOptions = null;
    static ArrayList routePoints = new ArrayList<>();
    static ArrayList stopPoints = new ArrayList<>();
    public static String ACTION_START_BACKGROUNDAPPRECEIVER = "ACTION_START_BACKGROUNDAPPRECEIVER";
    static ArrayList historyList = new ArrayList<>();
    static Map geofenceMap = null;
    static boolean initialized = false;
    static String lastMessage = "";
    static boolean tariffChanged = false;
    static boolean recalcMode = false;
    static boolean lastRecalcMode = false;
    static int refreshSeconds = 1;
    static int memoryUsage = 0;
    static boolean firstRun = true;
    public static String statusText = "";
    static double stopDeadlineMillis = 0.0;
    public static boolean extendedMode = false;
    static ArrayList tariffHistory = new ArrayList<>();
    static ArrayList tariffHistoryDates = new ArrayList<>();
    static int backgroundStopDelay = 0;
    static double backgroundCheckTime = 0.0;
    static int pendingCount = 0;
    static String tripInfo = "";
    static String areaInfo = "";
    static String extraInfo = "";
    static double bcTime = 0.0;
    static double bcDist = 0.0;
    static double slowSecondsTotal = 0.0;
    static String lastArea = "";
    static String lastStatus = "";
    static boolean pendingStop = false;
    static Date startDate = null;
    static WindowManager windowManager = null;
    static TextToSpeech textToSpeech = null;
    public static boolean ttsReady = false;
    static boolean speaking = false;
    static double accruedPrice = 0.0;
    static String lastSpoken = "";
    static Intent serviceIntent = null;
    static ArrayList pendingList = new ArrayList<>();
    static int stopState = 0;
    static int activeCalcCount = 0;
    static boolean calcInProgress = false;
    static int resetIndex = 0;
    static int resetCount = 0;
    static boolean userSwitchedEngine = false;
    static int maxEntries = 999;
    static Calendar tariffSelectTime = null;
    static ArrayList availableTariffs = new ArrayList<>();
    static ArrayList locationHistory = new ArrayList<>();
    static ArrayList syncedHistory = new ArrayList<>();
    static ArrayList pauseDates = new ArrayList<>();
    static ArrayList markerList = new ArrayList<>();
    static int processedIndex = 0;
    static int appliedTariffIndex = -1;
    static boolean dialogShown = false;
    static int selectedTariffIndex = -1;
    static boolean tariffSelecting = true;
    static Location lastKnownLocation = null;
    static boolean locationEnabled = true;
    static boolean locationReceived = false;
    static String lastTariffName = "";
    static boolean isStopped = true;
    static boolean projectionMode = false;
    static double bcTimeDelta = 0.0;
    static double bcDistDelta = 0.0;
    static double bcExtraDelta = 0.0;
    static boolean timeCharging = true;
    static float lastAccuracy = Float.MAX_VALUE;
    static int stopCount = 0;
    static long lastEventTime = 0L;
    static boolean processingStopped = true;
    static double totalPrice = 0.0;
    static double pendingToll = 0.0;
    static double pendingExtra = 0.0;
    /**
     * These hold the amount slot of an extra in extrasTariff.extras, and its on/off flag key is
     * that index minus 2; -1 means no such extra.
     */
    static int autoExtraIndex = -1;
    static int quoteExtraIndex = -1;
    static int tollExtraIndex = -1;
    static boolean autoExtraStored = false;
    PowerManager powerManager;
    private BackgroundServiceReceiver backgroundServiceReceiver;
    private FareService fareService;
    public TextView priceEarned;
    public TextView assignedArea;
    public TextView distanceCovered;
    private boolean calculationThreadRunning = false;
    String separator = "  ";
    long lastUpdate = 0L;
    public ImageView statusIcon = null;
    public View overlayView = null;
    public View priceLayout = null;
    public View detailLayout = null;
    public TextView priceText = null;
    public TextView tariffText = null;
    public TextView extraText = null;
    public View closeButton = null;
    public View menuButton = null;
    Timer refreshTimer = null;
    int lastTariffIndex = -1;
    String tariffLabel = "";
    int lastAreaIndex = -1;
    String areaLabel = "";
    String extraLabel = "";
    double distanceFactor = 1.0;
    double timeFactor = 1.0;
    Thread calcThread = null;
    long threadStartTime = 0L;
    AlertDialog alertDialog = null;
    final int notificationId;
    int state;
    String stateText;
    long stateTime;
    final int requestCode;
    final String channelId;
    final String channelName;
    int retryCounter;
    Location lastLocation;
    String lastAddress;
    Location startLocation;
    boolean jobActive;
    boolean meterActive;
    double odometer;
    String queueText;
    Semaphore locationLock;

    /**
     * One instance per calctarif run. carry is static and shared by all instances; it is reset on
     * each tariff change.
     */
    private static class DistanceState {
        static double carry;
        double distance = 0.0;
        double seconds = 0.0;
        double waitAccrued = 0.0;
        double waitCurrent = 0.0;
        double speed = 0.0;
        double accruedSpeed = 0.0;
        double slowSeconds = 0.0;
    }

    // Fare state: Calculating price from locations
    static void calctarif() {
        try {
            lastRecalcMode = false;
            DebugLog.logBreadcrumb("A=calctarif started");
            AppUtils.setLoginString("STOPPEDAFTER2HOURS", "N");
            AppUtils.setLoginString("STOPPEDAFTERMEMORY", "N");
            memoryUsage = 0;
            ArrayList geofenceNames = new ArrayList<>();
            ArrayList geofenceLocations = new ArrayList<>();
            ArrayList geofenceRadius = new ArrayList<>();
            ArrayList geofenceFare = new ArrayList<>();
            ArrayList geofenceTimes = new ArrayList<>();
            activeCalcCount++;
            DistanceState distanceState = new DistanceState();
            resetIndex = 0;
            resetCount = 0;
            userSwitchedEngine = false;
            calcInProgress = true;
            processedIndex = 0;
            appliedTariffIndex = -1;
            fareState.areaLcd = "";
            fareState.areaRef = 0;
            fareState.areaSeq = 0;
            fareState.tariffHash = 0;
            Locale usLocale = Locale.US;
            // Locale.US keeps the month abbreviation in English whatever the device language, so
            // it matches area_lcd.
            String todayKey = new SimpleDateFormat("yyyy-MMM-dd", usLocale).format(new Date());
            double kmCorrection = 1.0;
            boolean processingHalted = false;
            float stayDelay = 0.0F;
            int unitSeconds = 30;
            double roundingRemainder = 0.0;
            mainLoop:
            while (!Thread.currentThread().isInterrupted()) {
                if (lastRecalcMode != recalcMode) {
                    lastRecalcMode = recalcMode;
                    updateRecalcState();
                }
                // the first entry of the history has to be the start date
                if (locationHistory.size() > 0 && !active) {
                    active = true;
                    if (!locationHistory.get(0).getClass().getName().contains("Date")) {
                        DebugLog.logBreadcrumb("!!!!!!\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f\u26d4\ufe0f");
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("!!!!!!"));
                        String iMEI = Settings.Secure.getString(MyApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        String Message = "!!!!!!->V: D=" + (Build.MANUFACTURER + "_" + Build.MODEL).replace(' ', '_') + " U=" + iMEI;
                        // sending Server error message
                        new ServerReporter(1, Message, false).send();
                    }
                }
                // memory stop
                if (processedIndex % 10 == 0) {
                    // Runs on every pass while processedIndex is a multiple of 10, including index
                    // 0, so it repeats each second while waiting there.
                    int usage = AppUtils.logMemoryUsage("CT");
                    memoryUsage = usage;
                    if (usage > AppUtils.memoryStopLimit) {
                        DebugLog.logBreadcrumb("I=MEMORY MADE PROCESSING STOP->" + memoryUsage);
                        AppUtils.setLoginString("STOPPEDAFTERMEMORY", "Y");
                        // How many Date markers are appended depends on stopState: 2 adds a pair,
                        // 1 adds one, then one more for this stop, after which stopState is 2. The
                        // same Date object goes into both histories, which are changed only inside
                        // their synchronized blocks.
                        if (stopState == 2) {
                            Date date = new Date();
                            pauseDates.add(date);
                            pauseDates.add(date);
                            synchronized (locationHistory) {
                                locationHistory.add(date);
                                locationHistory.add(date);
                            }
                            synchronized (syncedHistory) {
                                syncedHistory.add(date);
                                syncedHistory.add(date);
                            }
                            storeLocations(false);
                        }
                        if (stopState == 1) {
                            Date date = new Date();
                            synchronized (locationHistory) {
                                locationHistory.add(date);
                            }
                            synchronized (syncedHistory) {
                                syncedHistory.add(date);
                            }
                            storeLocations(false);
                        }
                        processingStopped = true;
                        stopProcessing();
                        stopState = 2;
                        Date date = new Date();
                        pauseDates.add(date);
                        synchronized (locationHistory) {
                            locationHistory.add(date);
                        }
                        synchronized (syncedHistory) {
                            syncedHistory.add(date);
                        }
                        storeLocations(false);
                        // do no more processing
                        processingHalted = true;
                    }
                    if (usage > AppUtils.memoryWarnLimit) {
                        DebugLog.logBreadcrumb("I=MEMORY_FareEngine->" + usage);
                        // In recalc mode the deadline is pushed 2 minutes ahead, but only once the
                        // previous one has passed.
                        if ((recalcMode) && (stopDeadlineMillis < System.currentTimeMillis())) {
                            stopDeadlineMillis = System.currentTimeMillis() + 120000L;
                        }
                        MyApp.releaseMemory(15);
                        // Each report raises the level by one. Usage steady at 93 reports at
                        // levels 90, 91 and 92, then stops.
                        if (usage > memoryAlertLevel) {
                            memoryAlertLevel++;
                            String iMEI = Settings.Secure.getString(MyApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            String Message = memoryAlertLevel + "% -> D=" + (Build.MANUFACTURER + "_" + Build.MODEL).replace(' ', '_') + " U=" + iMEI;
                            // sending Server error message
                            new ServerReporter(1, Message, false).send();
                        }
                    }
                }
                // RESET STATE TO START
                if (tariffSelectTime != null) {
                    // Until the selection time passes, the loop only waits in 500 ms steps. No
                    // tariff leaves applied 0 and selected -1, so the next check reapplies
                    // currentTariff. Otherwise tariff 0 is chosen against applied -1 and the next
                    // pass recalculates.
                    Calendar Now = Calendar.getInstance();
                    if (tariffSelectTime.before(Now)) {
                        tariffSelectTime = null;
                        appliedTariffIndex = 0;
                        selectedTariffIndex = -1;
                        if (availableTariffs.size() == 0) {
                            // if no tariff was possible also during startup
                            String Message = "";
                            if (!locationReceived) {
                                Message = MyApp.getCurrentActivity().getString(R.string.no_tariff_connected);
                                displayEditor.putString("MAINDESCTEXTCOLOR", "" + ContextCompat.getColor(MyApp.getAppContext(), R.color.sienna_dark));
                                displayEditor.commit();
                            }
                            else if (lastKnownLocation != null) {
                                if (locationEnabled) {
                                    DebugLog.logBreadcrumb("I=current_location_not_supported_2");
                                    Message = MyApp.getCurrentActivity().getString(R.string.lastlocation_not_avail);
                                    displayEditor.putString("MAINDESCTEXTCOLOR", "" + Color.RED);
                                    displayEditor.commit();
                                }
                                else {
                                    Message = MyApp.getCurrentActivity().getString(R.string.change_location_mode);
                                    displayEditor.putString("MAINDESCTEXTCOLOR", "" + Color.RED);
                                    displayEditor.commit();
                                }
                            }
                            displayEditor.putString("MAINDESCTEXT", Message);
                            displayEditor.commit();
                            processedIndex = 0;
                        }
                        else {
                            // take the first available tariff
                            selectedTariffIndex = 0;
                            appliedTariffIndex = -1;
                            tariffSelecting = true;
                            displayEditor.putString("MYTAXICONTROLTOAST", AppUtils.getResourceString(R.string.selecting_tariff));
                            displayEditor.putString("SHOWTARIFFDETAIL", "0");
                            displayEditor.commit();
                            try {
                                Thread.sleep(1 * 1000);
                            } catch (InterruptedException asd) {
                                break mainLoop;
                            }
                            continue;
                        }
                    }
                    else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                            break mainLoop;
                        }
                        continue;
                    }
                }
                boolean recalculateTariff;
                if (!recalcMode && appliedTariffIndex != selectedTariffIndex) {
                    recalculateTariff = true;
                } else {
                    recalculateTariff = false;
                }
                if (recalculateTariff) {
                    DebugLog.logBreadcrumb("A=calctarif tarif " + recalculateTariff + "->" + appliedTariffIndex + "-" + selectedTariffIndex);
                    appliedTariffIndex = selectedTariffIndex;
                    currentTariff.increment = currentTariff.area_price1;
                    tariffChanged = true;
                    accruedPrice = 0.0;
                    // reload extra price
                    autoExtraStored = false;
                    DistanceState.carry = 0.0;

                    // same area as before on another day: don't initialize
                    if ((currentTariff.area_ref == fareState.areaRef) && (currentTariff.area_seq == fareState.areaSeq) && (currentTariff.area_lcd.equals(fareState.areaLcd)) && (!currentTariff.area_lcd.equals(todayKey)))
                        recalculateTariff = false;
                }
                // Set Stopped from Preferences to change global Stop Status
                if ((isStopped = AppUtils.prefs.getBoolean("STOPPED", true)) && !recalculateTariff) {
                    // nothing left to process: the thread ends
                    if (locationHistory.size() < 2) {
                        break mainLoop;
                    }
                    if (processedIndex >= locationHistory.size() - 1) {
                        break mainLoop;
                    }
                }

                // stop processing after the background delay unless overlays may be drawn
                if (MyApp.isAppInBackground() && !processingHalted && !isStopped
                        && processedIndex + 1 == locationHistory.size() && backgroundCheckTime != 0.0 && backgroundStopDelay != 0) {
                    Date now = new Date();
                    if (now.getTime() > backgroundCheckTime + backgroundStopDelay) {
                        if (AppUtils.canDrawOverlays(MyApp.getAppContext())) {
                            backgroundCheckTime = System.currentTimeMillis();
                        }
                        else {
                            DebugLog.logBreadcrumb("A=Background Calctarif stopped after 2 hours->" + backgroundCheckTime + " " + now.getTime());
                            // App in Background stop processing here
                            AppUtils.setLoginString("STOPPEDAFTER2HOURS", "Y");
                            // Stop all data processing
                            if (stopState == 2) {
                                Date date = new Date();
                                pauseDates.add(date);
                                pauseDates.add(date);
                                synchronized (locationHistory) {
                                    locationHistory.add(date);
                                    locationHistory.add(date);
                                }
                                synchronized (syncedHistory) {
                                    syncedHistory.add(date);
                                    syncedHistory.add(date);
                                }
                                storeLocations(false);
                            }
                            if (stopState == 1) {
                                Date date = new Date();
                                synchronized (locationHistory) {
                                    locationHistory.add(date);
                                }
                                synchronized (syncedHistory) {
                                    syncedHistory.add(date);
                                }
                                storeLocations(false);
                            }
                            processingStopped = true;
                            stopProcessing();
                            stopState = 2;
                            Date date = new Date();
                            pauseDates.add(date);
                            synchronized (locationHistory) {
                                locationHistory.add(date);
                            }
                            synchronized (syncedHistory) {
                                syncedHistory.add(date);
                            }
                            storeLocations(false);
                            processingHalted = true;
                        }
                    }
                }

                if (recalculateTariff) {
                    // TARIF CALCULATE BASES
                    extendedMode = AppUtils.isExtendedMode();
                    if (!AppUtils.keepRouteDistance) {
                        AppUtils.setLoginString("WEGSTRECKE", "");
                    }
                    DistanceState.carry = 0.0;
                    // The value is taken in minutes: 120 gives 7,200,000 ms.
                    backgroundStopDelay = AppUtils.parseIntOrDefault(120, AppUtils.getStopFareDelay()) * 60000;
                    // The stored hash and area identity are what the same-area check compares on
                    // the next tariff change.
                    fareState.tariffHash = currentTariff.hashCode();
                    tarifdata tariff = currentTariff;
                    fareState.areaLcd = tariff.area_lcd;
                    fareState.areaRef = tariff.area_ref;
                    fareState.areaSeq = tariff.area_seq;
                    try {
                        sendTariffInfo(tariff);
                        onTariffChanged(currentTariff);
                    } catch (Exception ignored) {
                    }

                    // unitSeconds comes from area_unit_time1, truncated, or 30 if that is 0. For
                    // slow-surcharge tariffs without a unit time, a nonzero area_slow_seconds is
                    // used instead: 0 and 10 give 10.
                    double unitTime = currentTariff.area_unit_time1;
                    if (unitTime != 0.0) {
                        unitSeconds = (int) unitTime;
                    } else {
                        unitSeconds = 30;
                    }
                    if (currentTariff.area_slow_surch != 0.0 && unitTime == 0.0) {
                        double slowSeconds = currentTariff.area_slow_seconds;
                        if (slowSeconds != 0.0) {
                            unitSeconds = (int) slowSeconds;
                        }
                    }
                    DebugLog.logBreadcrumb("I=USERSWITCHFARENEGINE->" + userSwitchedEngine);
                    boolean userSwitched = userSwitchedEngine;
                    if (!userSwitched) {
                        resetIndex = 0;
                        resetCount = 0;
                    }
                    if (!userSwitched) {
                        tariffHistory.clear();
                        tariffHistoryDates.clear();
                    }
                    tariffHistory.add(currentTariff);
                    tariffHistoryDates.add(new Date());
                    // With area_wait_price nonzero, nonGpsWait = wait_min * price1 / wait_price;
                    // 60 * 0.5 / 30 gives 1.0. It is forced to 0 for tariffs without a unit time,
                    // which turns off the wait-time path further down.
                    double increment = currentTariff.increment = currentTariff.area_price1;
                    double waitMin = fareState.nonGpsWait = currentTariff.area_wait_min;
                    if (currentTariff.area_wait_price != 0.0) {
                        fareState.nonGpsWait = waitMin * increment / currentTariff.area_wait_price;
                    }
                    if (currentTariff.area_unit_time1 == 0.0) {
                        fareState.nonGpsWait = 0.0;
                    }
                    DebugLog.logBreadcrumb("I=calcull.nongps->" + fareState.nonGpsWait);
                    fareState.impatienceRate = 0.0;
                    fareState.impatienceNextUpdate = AppUtils.getImpatienceWaitingTimeUpdate();
                    // impatienceRate is wait_price / wait_min, for example 30 / 60 gives 0.5,
                    // before roundRate.
                    if (currentTariff.area_wait_price != 0.0) {
                        fareState.impatienceRate = currentTariff.area_wait_price / currentTariff.area_wait_min;
                    }
                    fareState.impatienceRate = AppUtils.roundRate(fareState.impatienceRate);
                    fareState.roundMode = currentTariff.rome;
                    // A user-switched engine keeps the fare and all totals and continues with the
                    // new tariff; otherwise everything restarts from zero. kmCorrection is read
                    // only here, so in a fresh run without a reset it stays 1.0.
                    if (!userSwitchedEngine) {
                        projectionMode = true;
                        fareState.fare = 0.0F;
                        fareState.waitPriceTotal = 0.0;
                        fareState.waitPriceCurrent = 0.0;
                        fareState.autoExtra = 0.0;
                        fareState.phase = -1;
                        fareState.deadlineMode = 0;
                        fareState.deadline = 0.0;
                        fareState.speedLimit = 0.0;
                        fareState.unitCount = 0;
                        fareState.includedDistance = 0.0;
                        fareState.includedTime = 0.0;
                        fareState.distanceTotal = 0.0;
                        fareState.timeTotal = 0.0;
                        fareState.waitTime = 0.0;
                        fareState.stayTime = 0.0;
                        fareState.distanceLimit = 0.0;
                        fareState.timeLimit = 0.0;
                        fareState.partialUnit = false;
                        fareState.slowDelayPassed = currentTariff.area_slow_delay == 0.0;
                        fareState.slowSeconds = 0.0;
                        fareState.slowSurcharge = 0.0;
                        fareState.slowSecondsBilled = 0.0;
                        fareState.slowSurchargeSum = 0.0;
                        fareState.slowSurchargeTotal = 0.0;
                        fareState.impatiencePrice = 0.0;
                        fareState.maxSpeed = 0;
                        fareState.tollSum = 0.0;
                        fareState.tollLog = "";
                        kmCorrection = AppUtils.getKmCorrection(false);
                        bcTime = 0.0;
                        bcDist = 0.0;
                        slowSecondsTotal = 0.0;
                        bcTimeDelta = 0.0;
                        bcDistDelta = 0.0;
                        bcExtraDelta = 0.0;
                    }

                    // geofence extras of the previous tariff are switched off again
                    try {
                        // geofenceNames still holds the previous tariff's geofences here, as it is
                        // refilled only below. Their charged flags and amounts are set back to
                        // "0". Extras are groups of four with the name in the second slot, hence
                        // the step of 4.
                        for (String name : (ArrayList<String>) geofenceNames) {
                            int index = 0;
                            while (true) {
                                if (index >= extrasTariff.extras.size()) {
                                    index = -1;
                                    break;
                                }
                                if (extrasTariff.extras.get(index + 1).equals(name)) {
                                    break;
                                }
                                index += 4;
                            }
                            if (index >= 0) {
                                String area_CCode = getAreaKey();
                                String lcodedetailsS = area_CCode + "-" + index;
                                if (!tarifPrefs.getString(lcodedetailsS, "0").equals("" + 1)) {
                                    continue;
                                }
                                prefTarifEditor.putString(lcodedetailsS, "0");
                                index += 2;
                                lcodedetailsS = area_CCode + "-" + index;
                                prefTarifEditor.putString(lcodedetailsS, "0");
                                prefTarifEditor.commit();
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // reload the geofences: "name : lat : lng : radius : ? : fare[ : times]"
                    geofenceNames.clear();
                    geofenceLocations.clear();
                    geofenceRadius.clear();
                    geofenceFare.clear();
                    geofenceTimes.clear();
                    int geofenceNumber = 0;
                    // Keys GEOFENCE-1, GEOFENCE-2 and onward are read until the first missing
                    // number, so a gap ends the list. Entries with fewer than 6 parts are skipped.
                    // A number that fails to parse throws and ends calctarif through the outer
                    // catch.
                    while (true) {
                        geofenceNumber++;
                        String entry = (String) geofenceMap.get("GEOFENCE-" + geofenceNumber);
                        // The trip reset runs once, after the last geofence is read, and only when
                        // the engine was not switched by the user. An included distance of 1.5
                        // becomes 1500.0. 9.999999E06 means no limit on that axis; if both
                        // included values are 0 they stay at their reset value of 0. Phase is
                        // always 0 afterwards.
                        if (entry == null) {
                            if (!userSwitchedEngine) {
                                processedIndex = 0;
                                resetTrip();
                                fareState.fare = (float) currentTariff.area_startingcharge;
                                refreshEnginePrice();
                                logShowmeGps(processedIndex, 1);
                                DebugLog.logBreadcrumb("I=CalcTarifChange->" + currentTariff.toString() + " "
                                        + currentTariff.area_startingcharge_includes + " "
                                        + currentTariff.area_startingcharge_includes_type);
                                tarifdata changedTariff = currentTariff;
                                double includes = changedTariff.area_startingcharge_includes;
                                if (includes != 0.0 || changedTariff.area_startingcharge_includes_type != 0.0) {
                                    fareState.phase = 0;
                                    if (includes != 0.0) {
                                        fareState.includedDistance = includes * 1000.0;
                                    } else {
                                        fareState.includedDistance = 9.999999E06;
                                    }
                                    double includesType = changedTariff.area_startingcharge_includes_type;
                                    if (includesType != 0.0) {
                                        fareState.includedTime = includesType;
                                    } else {
                                        fareState.includedTime = 9.999999E06;
                                    }
                                }
                                DebugLog.logBreadcrumb("I=CalcTarif_Limituseddistance->" + fareState.includedDistance);
                                fareState.distanceLimit = fareState.includedDistance;
                                fareState.timeLimit = fareState.includedTime;
                                fareState.phase = 0;
                            }
                            // The rounding carry restarts on every tariff recalculation, including
                            // a user switch.
                            roundingRemainder = 0.0;
                            break;
                        }
                        String[] parts = entry.split(" : ");
                        if (parts.length < 6) {
                            DebugLog.logBreadcrumb("A=Invalid Geofence in calctarif" + entry);
                        } else {
                            geofenceNames.add(parts[0]);
                            DebugLog.logBreadcrumb("A=GEOFENCE ADDED " + parts[0]);
                            Location location = new Location("GPS");
                            location.setLatitude(Double.parseDouble(parts[1]));
                            location.setLongitude(Double.parseDouble(parts[2]));
                            geofenceLocations.add(location);
                            geofenceRadius.add(Double.valueOf(Double.parseDouble(parts[3])));
                            geofenceFare.add(Double.valueOf(Double.parseDouble(parts[5])));
                            if (parts.length > 6) {
                                geofenceTimes.add(parts[6]);
                            } else {
                                geofenceTimes.add("");
                            }
                            DebugLog.logBreadcrumb("A=Added Calctarif Geofence " + entry);
                        }
                    }
                }

                if (locationHistory.size() == 0) {
                    // Waiting Locations Synchronizer
                    DebugLog.logBreadcrumb("A=calctarif sleeping 1");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break mainLoop;
                    }
                    continue;
                }

                DebugLog.logBreadcrumb("A=calctarif with num->" + processedIndex + " " + locationHistory.size());
                boolean savedTimeCharging = timeCharging;
                timeCharging = false;

                // Index 0 must hold the trip start Date. The gap up to the second entry, or up to
                // now if there is none yet, is the waiting time before the ride.
                if (processedIndex == 0) {
                    // the first entry is the start date, the waiting time up to the next point is checked
                    boolean hasSecondPoint = false;
                    double timeBetWeen;
                    try {
                        Date fixPoint = (Date) locationHistory.get(0);
                        if (locationHistory.size() == 1) {
                            // Integer millisecond division truncates to whole seconds: 2999 ms
                            // gives 2.
                            timeBetWeen = (System.currentTimeMillis() - fixPoint.getTime()) / 1000L;
                        }
                        else {
                            hasSecondPoint = true;
                            if (locationHistory.get(1).getClass().getName().contains("Location")) {
                                timeBetWeen = (((Location) locationHistory.get(1)).getTime() - fixPoint.getTime()) / 1000L;
                            }
                            else timeBetWeen = 0.0;
                        }
                    }
                    catch (Exception ex) {
                        // Casting Error send to server now
                        AppUtils.sendFeedback("&msg=I_CALCTARIFCRASH_Cast->" + ex.getMessage(), "error");
                        DebugLog.logBreadcrumb("I=CALCTARIFCRASH_Cast ->" + ex.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        String iMEI = Settings.Secure.getString(MyApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        String Message = "CALCTARIFCRASH_Cast->V: D=" + (Build.MANUFACTURER + "_" + Build.MODEL).replace(' ', '_') + " U=" + iMEI;
                        new ServerReporter(1, Message, false).send();
                        timeBetWeen = 0.0;
                    }
                    // The impatience charge starts only beyond the tariff's threshold, minus the
                    // free time, and only if GODELAYED is not "Y". The price only ever grows,
                    // since it keeps the maximum. A refresh happens each time waitingTime reaches
                    // impatienceNextUpdate, which then moves on by one update step.
                    if (timeBetWeen != 0.0 && !AppUtils.getLoginString("GODELAYED").equals("Y")) {
                        double impacienceDelay = AppUtils.getImpatienceWaitingThreshold(currentTariff);
                        if (impacienceDelay < timeBetWeen) {
                            double waitingTime = timeBetWeen - AppUtils.getImpatienceWaitingGift((int) impacienceDelay);
                            if (waitingTime > 0.0) {
                                double impatiencePrice = fareState.impatienceRate * waitingTime;
                                if (impatiencePrice > fareState.impatiencePrice) {
                                    fareState.impatiencePrice = impatiencePrice;
                                }
                                int nextUpdate = fareState.impatienceNextUpdate;
                                if (waitingTime < nextUpdate) {
                                    DebugLog.logBreadcrumb("A=calctarif impatiencecontinue");
                                } else {
                                    fareState.impatienceNextUpdate = nextUpdate + AppUtils.getImpatienceWaitingTimeUpdate();
                                    DebugLog.logBreadcrumb("A=calctarif impatienceupdate");
                                    timeCharging = true;
                                    refreshEnginePrice();
                                    // With only the start date in the history this block repeats
                                    // every second with a growing waitingTime. bcTime is therefore
                                    // added only once a second entry exists, when the block runs
                                    // once before processedIndex moves on.
                                    if (locationHistory.size() != 1) {
                                        bcTime += waitingTime;
                                        bcTimeDelta += impatiencePrice;
                                    }
                                    logShowmeGps(processedIndex, 2);

                                    // the waiting dialog is shown once
                                    if (!AltaVoActivity.impatienceDialogShown && fareState.impatienceRate != 0.0) {
                                        AltaVoActivity.impatienceDialogShown = true;
                                        ArrayList details4 = new ArrayList<>();
                                        details4.add(new DecimalFormat("#0").format(impacienceDelay));
                                        details4.add(new DecimalFormat("#0.0000").format(fareState.impatienceRate));
                                        details4.add(currentTariff.area_ccy);
                                        details4.add(currentTariff);
                                        try {
                                            AppUtils.getActivity().showImpatienceDialog(details4);
                                        } catch (Exception ex) {
                                            // assuming fragment closed
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        fareState.impatiencePrice = 0.0;
                    }
                    if (!hasSecondPoint) {
                        DebugLog.logBreadcrumb("A=calctarif sleeping 3");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break mainLoop;
                        }
                        timeCharging = savedTimeCharging;
                        continue;
                    }
                }

                if (processedIndex >= locationHistory.size()) {
                    if (AppUtils.isRefreshNeeded()) refreshEnginePrice();
                    DebugLog.logBreadcrumb("A=calctarif sleeping 2");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break mainLoop;
                    }
                    timeCharging = savedTimeCharging;
                    continue;
                }

                // check if toll value has changed
                if (tollExtraIndex > 0 && AppUtils.getLoginString("TOLLUPDATED").equals("Y")
                        && AppUtils.getLoginString("TOLLONNEXTTRIP").equals("Y")) {
                    try {
                        String extra = AppUtils.getLoginString("TOLLLASTCALCULATION");
                        extrasTariff.extras.set(tollExtraIndex, "" + extra);
                        // TRANSFER TO PREFERENCES
                        String area_CCode = getAreaKey();
                        String lcodedetailsS = area_CCode + "-" + (tollExtraIndex - 2);
                        prefTarifEditor.putString(lcodedetailsS, "" + 1);
                        lcodedetailsS = area_CCode + "-" + tollExtraIndex;
                        prefTarifEditor.putString(lcodedetailsS, "" + extra);
                        prefTarifEditor.commit();
                        AppUtils.removePref("TOLLONNEXTTRIP");
                    } catch (Exception ignored) {
                    }
                }
                // check if fixfare value has changed
                if (quoteExtraIndex > 0 && AppUtils.getLoginString("QUOTEUPDATED").equals("Y")
                        && AppUtils.getLoginString("FIXEDFAREONNEXTTRIP").equals("Y")) {
                    try {
                        String extra = AppUtils.getLoginString("QUOTESLASTCALCULATIONWITHDISCOUNT");
                        extrasTariff.extras.set(quoteExtraIndex, "" + extra);
                        // TRANSFER TO PREFERENCES
                        String area_CCode = getAreaKey();
                        String lcodedetailsS = area_CCode + "-" + (quoteExtraIndex - 2);
                        prefTarifEditor.putString(lcodedetailsS, "" + 1);
                        lcodedetailsS = area_CCode + "-" + quoteExtraIndex;
                        prefTarifEditor.putString(lcodedetailsS, "" + extra);
                        prefTarifEditor.commit();
                        AppUtils.removePref("QUOTEUPDATED");
                    } catch (Exception ignored) {
                    }
                }

                // Before the last entry, processedIndex moves on and the rest of this pass handles
                // the new index. Only the last entry goes to the projection or idle path below.
                if (processedIndex + 1 != locationHistory.size()) {
                    // still some locations to process
                    if (recalcMode && processedIndex % 20 == 0) {
                        updateRecalcState();
                    }
                    processedIndex++;
                }
                else {
                    if (projectionMode) {
                        // no new point for longer than a unit: project the last one to now
                        Object pointInfF = locationHistory.get(processedIndex);
                        Location fdff = lastKnownLocation;
                        long diffTime;
                        if (pointInfF.getClass().getName().contains("Date")) {
                            diffTime = ((Date) pointInfF).getTime();
                        }
                        else {
                            fdff = (Location) pointInfF;
                            diffTime = fdff.getTime();
                        }
                        // checkdiff is the negative age in ms of the last entry. A point is
                        // projected once it is older than unitSeconds plus accuracy in seconds: 30
                        // and 5 give 35 s. An unknown accuracy counts as 0. The projection keeps
                        // the last position, or lastKnownLocation if the last entry is a Date,
                        // stamps the current time and uses speed -999 as its marker.
                        double checkdiff = diffTime - new Date().getTime();
                        float unitDelay = unitSeconds;
                        float accuracy = lastAccuracy;
                        if (accuracy == Float.MAX_VALUE) {
                            accuracy = 0.0F;
                        }
                        if (checkdiff < -(unitDelay + accuracy) * 1000.0F && lastKnownLocation != null) {
                            Location base = AppUtils.serviceLocation;
                            if (base == null) {
                                base = lastKnownLocation;
                            }
                            projectedLocation = new Location(base);
                            projectedLocation.setAltitude(0.0);
                            projectedLocation.setAccuracy(0.0F);
                            projectedLocation.setBearing(0.0F);
                            projectedLocation.setLatitude(fdff.getLatitude());
                            projectedLocation.setLongitude(fdff.getLongitude());
                            projectedLocation.setProvider("GPS");
                            projectedLocation.setSpeed(-999.0F);
                            projectedLocation.setTime(System.currentTimeMillis());
                            if (!processingStopped) {
                                processLocation(projectedLocation);
                            }
                        }
                    }
                    else {
                        // IDLE TIME CALCULATION
                        computeDateGap(processedIndex, distanceState);
                        fareState.waitPriceCurrent = distanceState.waitCurrent;
                        fareState.waitPriceTotal += distanceState.waitAccrued;
                        calcWaitCharge();
                        int extraIndex = autoExtraIndex;
                        // The first store turns the extra on and saves the amount. Later stores
                        // keep the amount while the flag is not "0" and clear it once the extra
                        // was switched off.
                        if (extraIndex >= 0) {
                            try {
                                extrasTariff.extras.set(extraIndex, "" + fareState.autoExtra);
                                // transfer to extras always
                                if (!autoExtraStored) {
                                    autoExtraStored = true;
                                    // TRANSFER TO PREFERENCES
                                    String area_CCode = getAreaKey();
                                    String lcodedetailsS = area_CCode + "-" + (autoExtraIndex - 2);
                                    prefTarifEditor.putString(lcodedetailsS, "" + 1);
                                    lcodedetailsS = area_CCode + "-" + autoExtraIndex;
                                    prefTarifEditor.putString(lcodedetailsS, "" + fareState.autoExtra);
                                } else {
                                    // TRANSFER TO PREFERENCES
                                    String area_CCode = getAreaKey();
                                    String lcodedetailsS = area_CCode + "-" + (autoExtraIndex - 2);
                                    String rateS = tarifPrefs.getString(lcodedetailsS, "0");
                                    lcodedetailsS = area_CCode + "-" + autoExtraIndex;
                                    if (rateS.equals("0")) {
                                        // extra has been switched off
                                        prefTarifEditor.putString(lcodedetailsS, "");
                                    } else {
                                        prefTarifEditor.putString(lcodedetailsS, "" + fareState.autoExtra);
                                    }
                                }
                                prefTarifEditor.commit();
                            } catch (Exception ignored) {
                            }
                        }
                        timeCharging = true;
                        refreshEnginePrice();
                        logShowmeGps(processedIndex, 3);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break mainLoop;
                    }
                    timeCharging = savedTimeCharging;
                    continue;
                }

                // geofence tolls: any failure ends the check for this point
                int geofenceIndex = 0;
                while (geofenceIndex < geofenceLocations.size()) {
                    Location loc = (Location) geofenceLocations.get(geofenceIndex);
                    try {
                        Location fix = (Location) locationHistory.get(processedIndex);
                        if (!fix.getClass().getName().contains("Location")) {
                            break;
                        }
                        float distance = fix.distanceTo(loc);
                        double radius = (Double) geofenceRadius.get(geofenceIndex);
                        DebugLog.logBreadcrumb("AWAY FROM GEO: " + Math.abs(distance));
                        float away = Math.abs(distance);
                        if (!(radius >= away)) {
                            geofenceIndex++;
                            continue;
                        }
                        String name = (String) geofenceNames.get(geofenceIndex);
                        int extraIndex = 0;
                        while (true) {
                            if (extraIndex >= extrasTariff.extras.size()) {
                                extraIndex = -1;
                                break;
                            }
                            if (extrasTariff.extras.get(extraIndex + 1).equals(name)) {
                                break;
                            }
                            extraIndex += 4;
                        }
                        // the geofence gets its own extra when it has none yet
                        if (extraIndex < 0 && AppUtils.isGeofenceAutoAdd()) {
                            extraIndex = extrasTariff.extras.size();
                            extrasTariff.extras.add("A");
                            extrasTariff.extras.add(name);
                            extrasTariff.extras.add("" + geofenceFare.get(geofenceIndex));
                            extrasTariff.extras.add("1");
                            String lcodedetailsS = getAreaKey() + "-" + (extraIndex + 2);
                            prefTarifEditor.putString(lcodedetailsS, "" + geofenceFare.get(geofenceIndex));
                            prefTarifEditor.commit();
                            totalPrice = getCurrentTotal();
                        }
                        // Time windows are checked with a day of week from 0 (Sunday) to 6 and the
                        // time as HHMM: 14:35 gives 1435. Outside the window the toll is not
                        // charged.
                        if (extraIndex >= 0) {
                            String times = (String) geofenceTimes.get(geofenceIndex);
                            if (!(times.length() == 0 || times.equals(""))) {
                                String timeRanges = AppUtils.hexToBinary(times);
                                Calendar instance = Calendar.getInstance();
                                int hours = instance.get(Calendar.HOUR_OF_DAY) * 100;
                                int minutes = instance.get(Calendar.MINUTE);
                                if (!AppUtils.isScheduleSlotOn(timeRanges, true, instance.get(Calendar.DAY_OF_WEEK) - 1, hours + minutes)) {
                                    DebugLog.logBreadcrumb("A=Toll time rejected->" + loc);
                                    extraIndex = -1;
                                }
                            }
                        }
                        // The flag stored under the area key and extraIndex keeps a geofence from
                        // being charged twice. It stays "1" until a tariff change clears it, and
                        // the amount is stored two slots further.
                        if (extraIndex >= 0) {
                            String area_CCode = getAreaKey();
                            String lcodedetailsS = area_CCode + "-" + extraIndex;
                            // not yet charged on this trip
                            if (!tarifPrefs.getString(lcodedetailsS, "0").equals("" + 1)) {
                                prefTarifEditor.putString(lcodedetailsS, "" + 1);
                                extraIndex += 2;
                                double toll = 1 * Double.parseDouble(extrasTariff.extras.get(extraIndex));
                                fareState.tollSum += toll;
                                lcodedetailsS = area_CCode + "-" + extraIndex;
                                prefTarifEditor.putString(lcodedetailsS, "" + toll);
                                prefTarifEditor.commit();
                                totalPrice = getCurrentTotal();
                                AppUtils.prefsEditor.putBoolean("GEOFENCEWASUPDATED", true);
                                AppUtils.prefsEditor.commit();
                                DebugLog.logBreadcrumb("A=GeofenceToll added->" + loc);
                                String[] parts = ((String) geofenceMap.get("GEOFENCE-" + (geofenceIndex + 1))).split(" : ");
                                fareState.tollLog = fareState.tollLog + parts[0] + ";"
                                        + AppUtils.coordinateFormat.format(fix.getLatitude()) + ";"
                                        + AppUtils.coordinateFormat.format(fix.getLongitude()) + ";"
                                        + AppUtils.timeFormat.format(Long.valueOf(fix.getTime()))
                                        + ";";
                                try {
                                    AppUtils.getActivity().showGeofenceToll(parts);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        geofenceIndex++;
                    } catch (Exception e) {
                        break;
                    }
                }

                // Get The DISTANCE DELTA
                distanceState.slowSeconds = 0.0;
                distanceState.distance = 0.0;
                distanceState.seconds = 0.0;
                distanceState.accruedSpeed = 0.0;
                fareState.speed = 0.0;
                // A changed state only settles the wait charge for this point; distance is not
                // charged.
                boolean differentState = computeLocationDelta(processedIndex, distanceState);
                fareState.maxSpeed = Math.max((int) (fareState.speed = distanceState.speed), fareState.maxSpeed);

                // STOP AND GO NEW CALCULATION
                if (differentState) {
                    computeDateGap(processedIndex, distanceState);
                    fareState.waitPriceCurrent = distanceState.waitCurrent;
                    fareState.waitPriceTotal += distanceState.waitAccrued;
                    calcWaitCharge();
                    timeCharging = false;
                    refreshEnginePrice();
                    logShowmeGps(processedIndex, 4);
                    continue;
                }

                // CALCULATING THE NEW DISTANCE
                double newDistance = fareState.distanceTotal + distanceState.distance * kmCorrection;
                fareState.distanceTotal = newDistance;
                int index = processedIndex;
                // The wait-time path runs only after the first two entries and away from
                // resetIndex, and only while nonGpsWait is nonzero; it skips unit stepping for
                // this point. In phase 0 the included time is taken off only for
                // calcDistanceCharge; the full waitTime is put back afterwards so the next point
                // doesn't subtract it twice.
                if (index != resetIndex && index >= 2) {
                    if (fareState.nonGpsWait != 0.0) {
                        double waitTime = fareState.waitTime + distanceState.seconds;
                        fareState.waitTime = waitTime;
                        // the included time is not charged in the first part
                        if ((fareState.waitTime = waitTime - (fareState.phase == 0 ? fareState.includedTime : 0.0)) < 0.0) {
                            fareState.waitTime = 0.0;
                        }
                        calcDistanceCharge();
                        timeCharging = true;
                        refreshEnginePrice();
                        logShowmeGps(processedIndex, 5);
                        if (fareState.phase == 0) {
                            fareState.waitTime = waitTime;
                        }
                        continue;
                    }
                }
                else {
                    // reset
                    fareState.timeTotal += distanceState.seconds;
                    fareState.waitTime = 0.0;
                    stayDelay = (float) fareState.stayTime;
                    fareState.stayTime = 0.0;
                }
                fareState.partialUnit = false;

                // CHECK WHETHER STILL 1ST PART ISNT COMPLETED
                if (fareState.phase == 0) {
                    double includedDistance = fareState.includedDistance;
                    if (newDistance < includedDistance && fareState.timeTotal < fareState.includedTime) {
                        timeCharging = false;
                        refreshEnginePrice();
                        logShowmeGps(processedIndex, 6);
                        continue;
                    }
                    applyTariffLevel(newDistance >= includedDistance, true);
                }

                // slow driving surcharge
                double speed = fareState.speed;
                boolean speedKnown;
                // A speed of -990 or below marks an unknown speed, such as -999 on a projected
                // point. It is ignored unless area_slow_speed is 200 or more; in that case -999
                // also meets speed <= area_slow_speed and counts as slow.
                if (!(speed > -990.0) && currentTariff.area_slow_speed < 200) {
                    speedKnown = false;
                } else {
                    speedKnown = true;
                }
                if (stayDelay == 0.0F && speedKnown) {
                    tarifdata tariff = currentTariff;
                    if (tariff.area_unit_time1 == 0.0 && tariff.area_slow_surch != 0.0) {
                        if (speed <= tariff.area_slow_speed) {
                            fareState.slowSeconds += distanceState.slowSeconds;
                            DebugLog.logBreadcrumb("I=SLOW->" + distanceState.slowSeconds + " -> " + fareState.slowSeconds);
                            // Until the slow seconds exceed area_slow_delay, the point adds no
                            // charge and the pass ends. Once passed, only the excess is kept: a
                            // delay of 60 with 75 slow seconds leaves 15.
                            if (!fareState.slowDelayPassed) {
                                double slowDelay = currentTariff.area_slow_delay;
                                double slowSeconds = fareState.slowSeconds;
                                if (!(slowDelay < slowSeconds)) {
                                    timeCharging = savedTimeCharging;
                                    DebugLog.logBreadcrumb("I=Cantbeleive" + currentTariff.area_slow_delay + " "
                                            + fareState.slowSeconds);
                                    continue;
                                }
                                fareState.slowDelayPassed = true;
                                fareState.slowSeconds = slowSeconds - slowDelay;
                            }
                            if (currentTariff.area_slow_seconds != 0.0) {
                                if (fareState.slowSeconds != fareState.timeTotal) {
                                    DebugLog.logBreadcrumb("E=SLOWSECONDS->" + fareState.slowSeconds + " " + fareState.timeTotal);
                                }
                                double slowSeconds = fareState.slowSeconds;
                                double billedSeconds = fareState.slowSecondsBilled;
                                double slowUnit = currentTariff.area_slow_seconds;
                                // Only whole slow units beyond those already billed are charged.
                                // With 95 slow seconds, 60 billed and a unit of 10: 3 units,
                                // billed becomes 90 and the surcharge is 3 times area_slow_surch.
                                // slowSurcharge then shows the running sum; with 0.2 per unit and
                                // 1.0 before, both slowSurcharge and slowSurchargeSum become 1.6.
                                double slowUnits = (int) (float) ((slowSeconds - billedSeconds) / slowUnit);
                                fareState.slowSecondsBilled = billedSeconds + slowUnits * slowUnit;
                                double surcharge = currentTariff.area_slow_surch * slowUnits;
                                fareState.slowSurcharge = surcharge;
                                double surchargeSum = fareState.slowSurchargeSum;
                                fareState.slowSurcharge = surcharge + surchargeSum;
                                fareState.slowSurchargeSum = surchargeSum + surcharge;
                                timeCharging = true;
                                slowSecondsTotal += slowUnit * slowUnits;
                                savedTimeCharging = true;
                            }
                        } else if (tariff.area_slow_everytime.equals("Y")) {
                            fareState.slowDelayPassed = currentTariff.area_slow_delay == 0.0;
                            fareState.slowSeconds = 0.0;
                            fareState.slowSurchargeTotal += fareState.slowSurcharge;
                            fareState.slowSurcharge = 0.0;
                            fareState.slowSurchargeSum = 0.0;
                            fareState.slowSecondsBilled = 0.0;
                        }
                    }
                }

                double distanceTotal = fareState.distanceTotal;
                double distanceLimit = fareState.distanceLimit;
                // While both totals are within the current limits, no unit is complete. A partial
                // unit is shown only in round mode 0 once past the included part; stayDelay is
                // added to the fare.
                if (distanceTotal <= distanceLimit && fareState.timeTotal <= fareState.timeLimit) {
                    DebugLog.logBreadcrumb("I=Cantbeleive3->" + fareState.distanceTotal + ":" + fareState.distanceLimit + "   "
                            + fareState.timeTotal + ":" + fareState.timeLimit);
                    boolean partial;
                    if (fareState.roundMode == 0 && (fareState.distanceTotal > fareState.includedDistance || fareState.timeTotal > fareState.includedTime)) {
                        partial = true;
                    } else {
                        partial = false;
                    }
                    fareState.partialUnit = partial;
                    fareState.fare += stayDelay;
                    timeCharging = savedTimeCharging;
                    refreshEnginePrice();
                    logShowmeGps(processedIndex, 7);
                    continue;
                }
                if (!(distanceTotal > distanceLimit) && !(fareState.timeTotal > fareState.timeLimit)) {
                    timeCharging = savedTimeCharging;
                    logShowmeGps(processedIndex, 10);
                    continue;
                }

                // divides the total distance into number of units
                double distanceSteps;
                // Units on the distance axis are whole multiples of the step beyond the included
                // part. With included 2000, limit 2200 and total 2450, the result is 450 / 200 =
                // 2.25, truncated below to 2 units. A limit at or above 9E06 marks the axis as
                // unlimited and gives 0; equal limit and included values also give 0.
                if (distanceLimit < 9E06) {
                    double includedDistance = fareState.includedDistance;
                    if (distanceLimit - includedDistance != 0.0) {
                        distanceSteps = (distanceTotal - includedDistance) / (distanceLimit - includedDistance);
                    } else {
                        distanceSteps = 0.0;
                    }
                } else {
                    distanceSteps = 0.0;
                }
                int units = (int) distanceSteps;
                // divides the total time into number of units
                double timeLimit = fareState.timeLimit;
                double timeSteps;
                if (timeLimit < 9E06) {
                    double includedTime = fareState.includedTime;
                    if (timeLimit - includedTime != 0.0) {
                        timeSteps = (fareState.timeTotal - includedTime) / (timeLimit - includedTime);
                    } else {
                        timeSteps = 0.0;
                    }
                } else {
                    timeSteps = 0.0;
                }
                int timeUnits = (int) timeSteps;
                // whichever bigger will be taken
                double chargedAmount;
                // The axis with more whole units is charged; a tie goes to distance. The charged
                // amount is booked into bcTime or bcDist to match, and timeCharging records which
                // axis won.
                if (timeUnits > units) {
                    chargedAmount = timeUnits * (timeLimit - fareState.includedTime);
                    bcTime += chargedAmount;
                    timeCharging = true;
                } else {
                    chargedAmount = (distanceLimit - fareState.includedDistance) * units;
                    bcDist += chargedAmount;
                    timeCharging = false;
                }
                boolean distanceBased;
                if (timeUnits > units) {
                    units = timeUnits;
                    distanceSteps = timeSteps;
                    distanceBased = false;
                } else {
                    distanceBased = true;
                }
                fareState.unitCount += units;
                double unitCount = units;
                double valuePrice = fareState.unitPrice * unitCount;
                fareState.partialUnit = distanceSteps != unitCount;
                // Time units are rounded to the tariff increment and the rounding error is carried
                // into the next unit. With exactUnitPrice 0.37, 2 units, remainder 0 and increment
                // 0.1: 0.74 + 0.05 = 0.79, giving 7 increments, so 0.7 with 0.04 carried. The next
                // 0.74 + 0.04 gives 0.8 with -0.02 carried.
                if (!distanceBased && fareState.roundMode != 0) {
                    // round to the tariff increment and carry the remainder
                    double exactPrice = unitCount * fareState.exactUnitPrice + roundingRemainder;
                    double increment = currentTariff.increment;
                    valuePrice = increment * (int) ((exactPrice + increment / 2.0) / increment);
                    fareState.partialUnit = false;
                    roundingRemainder = exactPrice - valuePrice;
                }
                // stayDelay acts as a floor for the step price. When the floor applies to a
                // distance step, that step is rebooked from bcDist to bcTime and counted as time
                // charging.
                double minimumPrice = stayDelay;
                if (valuePrice < minimumPrice) {
                    if (!timeCharging) {
                        timeCharging = true;
                        bcDist -= chargedAmount;
                        bcTime += chargedAmount;
                    }
                    valuePrice = minimumPrice;
                }
                DebugLog.logBreadcrumb("I=Cantbeleive2 " + valuePrice + " " + distanceSteps + " " + timeSteps);
                fareState.fare = (float) (fareState.fare + valuePrice);
                fareState.partialUnit = distanceSteps != unitCount;
                if (timeCharging) {
                    bcTimeDelta += valuePrice;
                } else {
                    bcDistDelta += valuePrice;
                }
                refreshEnginePrice();
                logShowmeGps(processedIndex, 8);

                // Each unit found above is stepped through once, checking the deadline before
                // every step. Mode 2 compares fare and deadline in thousandths so float error
                // can't decide equality: a fare of 12.5 gives 12500 against a deadline of 12.5
                // giving 12500. Mode 1 compares metres against the deadline times 1000, so 5 means
                // 5000. When mode is 1, its result replaces the price check. With zero units
                // nothing is stepped.
                for (int count = 0; count < units; count++) {
                    long farePermille = Math.round(fareState.fare * 1000.0F);
                    int deadlineMode = fareState.deadlineMode;
                    boolean deadlineReached;
                    // deadline by price (2) or by distance (1)
                    if (deadlineMode == 2 && farePermille >= (long) (fareState.deadline * 1000.0)) {
                        deadlineReached = true;
                    } else {
                        deadlineReached = false;
                    }
                    if (deadlineMode == 1) {
                        deadlineReached = fareState.distanceTotal >= fareState.deadline * 1000.0;
                    }
                    if (deadlineReached) {
                        applyTariffLevel(fareState.distanceTotal >= fareState.distanceLimit, true);
                        fareState.partialUnit = false;
                        refreshEnginePrice();
                        logShowmeGps(processedIndex, 9);
                    } else {
                        applyTariffLevel(distanceBased, false);
                    }
                }
            }
            DebugLog.logBreadcrumb("A=calctarif finished");
        }
        catch (Exception e)
        {
            // This is the line of the innermost frame, which can be inside a called method.
            int L = e.getStackTrace()[0].getLineNumber();
            AppUtils.sendFeedback("&msg=I_CALCTARIFCRASH->" + L + " Msg:" + e.getMessage(), "error");
            DebugLog.logBreadcrumb("I=CALCTARIFCRASH ->" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            String iMEI = Settings.Secure.getString(MyApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String Message = "CALCTARIFCRASH ->L:" + L + " V: D=" + (Build.MANUFACTURER + "_" + Build.MODEL).replace(' ', '_') + " U=" + iMEI;
            new ServerReporter(1, Message, false).send();
        }
        // Runs after a normal end and after a caught Exception, so activeCalcCount drops by one
        // for each start.
        calcInProgress = false;
        activeCalcCount = activeCalcCount - 1;
    }
}
