package com.altavo;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;
import java.io.IOException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    static long delayMillis = 1500L;
    static ExecutorService executor;
    static List pendingTasks;
    static FareState dataLogger;
    public static com.google.android.gms.location.i_2 locationClient;
    static SharedPreferences settings;
    static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    static String statusMessage = "";
    public static boolean ttsReady = false;
    static boolean calcRunning = false;
    static boolean busy = false;
    public static String statusText = "";
    public static boolean serviceStarted = false;
    static int errorCount = 0;
    static String lastFeed = "";
    static double lastSpeed = 0.0;
    static String extraReportParams = "";
    static String lastResponse = "";
    static boolean uploadPending = false;
    static boolean syncRunning = false;
    static ArrayList pendingPositions = new ArrayList<>();
    static Bitmap lastBitmap = null;
    static String lastMessage = "";
    static boolean messageShown = false;
    public static boolean overlayVisible = false;
    static String lastOrderId = "";
    static Intent startIntent = null;
    static SharedPreferences preferences = null;
    static boolean receiversRegistered = false;
    static int lastStatusCode = -1;
    static boolean firstFix = true;
    static boolean vehicleStopped = true;
    static double extraFare = 0.0;
    static long lastUpdateTime = 0L;
    static double totalDistance = 0.0;
    static IdleTracker rpmCommand = null;
    static boolean firstTimeSend = true;
    public static boolean sendPositionRunning = false;
    PowerManager powerManager;
    private EngineController controller;
    private boolean fareRunning = false;
    long lastTick = 0L;
    public ImageView overlayImage = null;
    public View overlayView = null;
    int idleState;
    String lastKey;
    final String logTag;
    int count;
    int gpsDelayStarted;
    int fixCount;
    String baseUrl;
    String lastTripId;
    boolean hasGps;
    int fixType;
    Location lastFix;
    ValuePair lastObdSample;
    ValuePair currentSample;
    boolean isObdMaster;
    Location previousFix;
    boolean checkedA;
    boolean checkedB;
    String activeRoute;
    boolean fareStopped;
    Semaphore idleSemaphore;
    SharedPreferences.Editor editor;
    long lastFixTime;
    int odometerAtOpen;
    long nextSendTime;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes in AppUtils.prefs are handled; other stores registering this listener are
        // ignored.
        if (sharedPreferences.equals(AppUtils.prefs)) {
            switch (key) {
                case ("BUTTON2EXAMPLE"):
                    // BUTTON2EXAMPLE acts as a one-shot request and is reset to false after the
                    // idle trip starts. That write fires this listener again, but the false value
                    // stops a second start.
                    if (sharedPreferences.getBoolean("BUTTON2EXAMPLE", false) && !checkedA) {
                        startIdleTrip();
                        AppUtils.prefsEditor.putBoolean("BUTTON2EXAMPLE", false);
                        AppUtils.prefsEditor.commit();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent startupIntent, int flags, int startId) {
        DebugLog.logBreadcrumb("FAREENGINE->OnStartCommand");
        // Called before the null-intent check, so it runs even when the service stops at once.
        startForegroundMode();
        // Without an intent there is nothing to register receivers from, so the service stops.
        // START_NOT_STICKY keeps the system from restarting it.
        if (startupIntent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        serviceStarted = true;
        // Receivers are registered off the calling thread so onStartCommand returns at once.
        Thread t = new Thread(() -> registerReceivers(startupIntent));
        t.start();

        return START_NOT_STICKY;
    }

    public void sendPosition(String param) {
        DebugLog.logBreadcrumb("ONSTARTCOMMAND_SENDPOSITION");
        DebugLog.logBreadcrumb("A=SNDPOS started");
        firstTimeSend = AppUtils.prefs.getBoolean("FIRSTTIMESENDPOSITION", firstTimeSend);
        if (param.equals("Y")) {
            firstTimeSend = true;
        }
        // Only one send loop runs at a time; the flag stays set for the loop's whole life.
        if (FareEngine.sendPositionRunning) {
            DebugLog.logBreadcrumb("A=SNDPOS isRunning");
            return;
        } else {
            FareEngine.sendPositionRunning = true;
        }

        DebugLog.logBreadcrumb("A=SNDPOS started ok");
        AppUtils.decimalFormat = new DecimalFormat();
        // Coordinates are formatted with at most 6 decimal places.
        AppUtils.decimalFormat.setMaximumFractionDigits(6);

        AppUtils.prefs.registerOnSharedPreferenceChangeListener(this);
        lastKey = AppUtils.prefs.getString("UDIDLOGIN", "");
        editor = preferences.edit();
        // OPENIDLE and the idle close request are read from preferences, not from AppUtils.prefs.
        fareStopped = preferences.getBoolean("OPENIDLE", false);
        extraReportParams = AppUtils.prefs.getString("FEEDC4IDLE", "FEEDC4IDLE");
        gpsDelayStarted = AppUtils.prefs.getInt("GPSDELAYSTARTED", 10);
        fixCount = AppUtils.prefs.getInt("GPSDELAYSTOPPED", 10);
        baseUrl = AppUtils.getDriverPositionUrl();
        lastTripId = AppUtils.getLoginUsername();

        hasGps = false;
        try {
            boolean stopped = AppUtils.prefs.getBoolean("STOPPED", true);
            vehicleStopped = stopped;
            // Picks the send delay for the saved stop state: GPSDELAYSTOPPED when stopped,
            // GPSDELAYSTARTED when moving.
            count = stopped ? fixCount : gpsDelayStarted;
        } catch (Exception exception) {
        }
        nextSendTime = 0;
        // The tolerance in metres is stored as a string, with a default of "30".
        int toleranceMeters = Integer.parseInt(AppUtils.prefs.getString("gpstolerance", "30"));
        fixType = toleranceMeters;
        startLocationUpdates();

        FareEngine.executor = Executors.newCachedThreadPool();
        pendingTasks = new ArrayList();
        pendingTasks.add(new Callable() {
            @Override
            public ValuePair call() {

                // Taken before any command runs, so the sample is stamped with the request start,
                // not the reply time.
                long sampleTime = System.currentTimeMillis();
                try {
                    currentSample = null;
                    boolean rpmOk = false;
                    String rpmValue = "1";
                    try {
                        DebugLog.logBreadcrumb("A=SNDPOS_OBD_TryingRPCommand");
                        FareEngine.rpmCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                        rpmValue = FareEngine.rpmCommand.getResult();

                        DebugLog.logBreadcrumb("A=SNDPOS_OBD_RPCommand->" + rpmValue);
                        rpmOk = true;
                    } catch (UnknownErrorException ue) {
                        rpmOk = false;
                        String msg = "SNDPOS_RPMCommand Unknown Exception1 " + ue.getLocalizedMessage();

                        DebugLog.logBreadcrumb("A=" + msg);

                    } catch (NoDataException noDataException) {
                        rpmOk = true;
                        rpmValue = "0";

                        DebugLog.logBreadcrumb("A=SNDPOS_RPMCommand_NoData");
                        // No RPM data: reset the adapter before the speed query
                        try {
                            obdprotocol.ResetCommand resetCommand = new obdprotocol.ResetCommand();
                            resetCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                            obdstate.ObdState.clear();
                        } catch (Exception exception) {
                            DebugLog.logBreadcrumb("A=SNDPOS_OBDReset->" + exception.getMessage());
                        }
                    }

                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_TryingSpeedCommand");
                    AppUtils.bluetoothService.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                    String benzi = AppUtils.bluetoothService.getResult();
                    double speedKmh = Double.parseDouble(benzi);
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_speed_Got->" + speedKmh);

                    // The speed is forced to zero when either RPM reading is zero, so a reported
                    // speed with the engine off does not count as movement. Example: speed 12 km/h
                    // with first RPM "0" from NoData gives a sample of 0. This check is skipped
                    // when the first RPM read failed with an unknown error.
                    if (AppUtils.shouldCheckRpm() && speedKmh != 0 && rpmOk) {
                        DebugLog.logBreadcrumb("A=SNDPOS_OBD_tryingRPM");
                        try {
                            rpmCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                            String rpm = rpmCommand.getResult();
                            DebugLog.logBreadcrumb("A=SNDPOS_OBD_gotRPM->" + rpm);
                            if (Integer.parseInt(rpm) == 0 || Integer.parseInt(rpmValue) == 0) {
                                speedKmh = 0;
                            }
                        } catch (UnknownErrorException ue) {
                            String msg = "SNDPOS_RPMCommand Unknown Exception2 " + ue.getLocalizedMessage();
                            DebugLog.logBreadcrumb("A=" + msg);
                        }
                    }

                    currentSample = new ValuePair();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = speedKmh;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD->" + currentSample.value + " " + currentSample.elapsedTime);
                } catch (NullPointerException nullPointerException) {
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_LostNullPoin->");
                } catch (UnableToConnectException ac) {
                    currentSample = new ValuePair();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_UNABLE2CONNECT->");
                } catch (UnknownErrorException ac) {
                    currentSample = new ValuePair();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_UNK->");
                } catch (NonNumericResponseException ac) {
                    currentSample = new ValuePair();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_NONMUM->");
                } catch (NoDataException ac) {
                    currentSample = new ValuePair();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_NODATA->");
                } catch (CancellationException cancellationException) {
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_Cancellation->");
                } catch (SocketException se) {
                    currentSample = null;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_Socket->" + se.getLocalizedMessage());
                } catch (IOException ie) {
                    currentSample = new ValuePair();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_LostIOExce->");
                } catch (Exception e) {
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_EXC->" + e.getLocalizedMessage());
                }
                return currentSample;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("sndpos_loop");
                boolean interrupted = false;
                firstTimeSend = true;
                while (true) {
                    // Thread.interrupted() clears the flag, so it is kept in a local. Once set,
                    // the branch condition below fails and the loop closes idle and exits.
                    if (Thread.interrupted()) {
                        DebugLog.logBreadcrumb("A=SNDPOS_interrupted");
                        interrupted = true;
                    }
                    isObdMaster = AppUtils.isSocketConnected();
                    if (AppUtils.isLoginDone() && (AppUtils.isLoginPositionSet() || AppUtils.isIdleTripManagement()) && (!interrupted && !Login.offlineLogin)) {
                        if (FareEngine.isEngineReady(FareEngine.this)) {
                            FareEngine.sendDriverStatus("Not Available");
                        }

                        boolean stopped = AppUtils.prefs.getBoolean("STOPPED", true);
                        // While PROCESSINGSTOPPED is set, a stopped vehicle is treated as moving.
                        if (stopped && AppUtils.prefs.getBoolean("PROCESSINGSTOPPED", false)) {
                            stopped = false;
                        }
                        if (FareEngine.vehicleStopped && stopped == FareEngine.vehicleStopped) {
                            boolean closeIdleManual = FareEngine.preferences.getBoolean("CLOSEIDLEMANUALREQUEST", false);

                            // idleState goes back to 0 only when the login is not paused. This
                            // makes the paused-login close below run once per pause.
                            if (!AppUtils.isLoginPaused())
                                idleState = 0;
                            // After this forced close vehicleStopped is false. If STOPPED is still
                            // true, the transition block below then opens idle again.
                            if (closeIdleManual || (AppUtils.isLoginPaused() && idleState == 0 && FareEngine.preferences.getBoolean("OPENIDLE", false))) {
                                idleState = 1;
                                DebugLog.logBreadcrumb("A=SNDPOS_closeidleUserrequest1");
                                idleSemaphore = new Semaphore(0);
                                DebugLog.logBreadcrumb("A=SNDPOS_closeidleUserrequest2");
                                FareEngine.handleLocationNotice(FareEngine.this, AppUtils.previousLocation, Login.lastIdleTripTime);
                                try {
                                    // Blocks the loop until idleSemaphore is released. A semaphore
                                    // created with 0 permits has nothing to take until then.
                                    idleSemaphore.acquire();
                                    DebugLog.logBreadcrumb("A=SNDPOS_closeidleUserrequest3");
                                } catch (InterruptedException interruptedException) {
                                }
                                FareEngine.vehicleStopped = false;
                            }
                        }
                        // Runs on a change between stopped and moving, and on the first pass of
                        // the loop. The first-pass flag is saved as false so later calls start
                        // from it.
                        if ((FareEngine.vehicleStopped != stopped) || firstTimeSend) {
                            firstTimeSend=false;
                            AppUtils.prefsEditor.putBoolean("FIRSTTIMESENDPOSITION",firstTimeSend);
                            AppUtils.prefsEditor.commit();
                            FareEngine.vehicleStopped = stopped;
                            if (stopped) {
                                DebugLog.logBreadcrumb("A=SNDPOS_openidle");
                                FareEngine.refreshView(FareEngine.this);
                                // Previous fixes and the OBD sample are dropped on entering idle,
                                // so nothing is computed across the idle period.
                                lastFix = null;
                                previousFix = null;
                                lastObdSample = null;
                            } else {
                                DebugLog.logBreadcrumb("A=SNDPOS_closeidle1");
                                idleSemaphore = new Semaphore(0);
                                DebugLog.logBreadcrumb("A=SNDPOS_closeidle2");
                                FareEngine.handleLocation(FareEngine.this, AppUtils.previousLocation);
                                try {
                                    idleSemaphore.acquire();
                                    DebugLog.logBreadcrumb("A=SNDPOS_closeidle3");
                                } catch (InterruptedException interruptedException) {
                                }
                            }
                            if (AppUtils.hasV3Url() && AppUtils.isUserLoggedIn()) {
                                String locationUpdateInterval = AppUtils.getLoginString("DRIVER_LOC_UPDATE_TIME_INTERVAL");
                                // The interval is in minutes and count is in seconds. Example:
                                // "1.5" gives 90, the 1.0 default gives 60, and the int cast
                                // truncates 0.25 minutes to 15.
                                int minutes = (int) (AppUtils.parseDoubleOrDefault(1.0, locationUpdateInterval) * 60.0);
                                count = minutes;
                            } else {
                                gpsDelayStarted = AppUtils.prefs.getInt("GPSDELAYSTARTED", 60);
                                fixCount = AppUtils.prefs.getInt("GPSDELAYSTOPPED", 60);
                                // count is the delay in seconds. It uses GPSDELAYSTOPPED when
                                // stopped and GPSDELAYSTARTED when moving, defaulting here to 60,
                                // not the 10 used at start.
                                count = FareEngine.vehicleStopped ? fixCount : gpsDelayStarted;
                            }
                            DebugLog.logBreadcrumb("A=SNDPOS_GPSDelay->" + count);
                        }
                        if (AppUtils.hasV3Url()) {
                            checkPrebookings();
                        }
                        boolean sent = sendPositionNow();
                        if (sent) {
                            // Moved forward only after a successful send. Example: count 60 gives
                            // now + 60000 ms.
                            nextSendTime = System.currentTimeMillis() + (count * 1000);
                        }
                        try {
                            // The loop re-checks login, stop state and prebookings once a second,
                            // whatever count is.
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            interrupted = true;
                        }

                    } else {
                        // Logged out, offline or interrupted: report Not Available, close idle,
                        // wait for the release, then leave the loop.
                        FareEngine.sendDriverStatus("Not Available");
                        idleSemaphore = new Semaphore(0);
                        DebugLog.logBreadcrumb("A=SNDPOS_closeidlefinal_ok");
                        FareEngine.handleLocation(FareEngine.this, AppUtils.previousLocation);
                        try {
                            idleSemaphore.acquire();
                        } catch (InterruptedException interruptedException) {
                        }
                        break;
                    }
                }
                // Cleared only when the loop exits, so a later sendPosition call can start a new
                // loop.
                FareEngine.sendPositionRunning = false;
            }
        }).start();
    }

    private static class DistanceState {
        static double lastDistance;
        double distance = 0.0, distanceDelta = 0.0, accrued = 0.0, ageSeconds = 0.0, speed = 0.0, accruedSpeed = 0.0, adjustedDuration = 0.0;

    }

    public static class FareSummary {
        double amount = 0.0, currentFare = 0.0;
        boolean hasCharge = false;
        String chargeText = "";
        /**
         * -1 marks that no index has been set.
         */
        int firstIndex = -1, lastIndex = -1;

    }
}
