package com.altavo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;

import obdcommands.ResetCommand;
import obdsetup.ObdSetup;

public class FareEngine extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    static String  language    = "en";
    public static boolean running = false;

    // ------------------------------------------------------------------ //
    // Static shared state
    // ------------------------------------------------------------------ //

    static ExecutorService executor;
    static List obdTasks;
    static FareState dataLogger;
    public static com.google.android.gms.location.i_2 locationClient;
    static tarifdata currentTariff;
    static boolean collectActive = false;
    static String  statusText = "";
    static boolean statusFlag = false;
    static int currentStep =1;
    static int errorCount =0;
    static double lastSpeed = 0.0;
    static String closestDefault = "";
    public static boolean ttsReady = false;
    static Intent serviceIntent = null;
    static Thread collectionThread = null;
    /**
     * This is a raw list of SpeedSample objects, appended to under its own lock.
     */
    static ArrayList obdSamples = new ArrayList();
    static boolean enabled = true;
    static double extraFare = 0.0;
    static long lastFixTime2 = 0L;
    static double accumulatedDistance = 0.0;
    static IdleTracker rpmCommand = null;

    // ------------------------------------------------------------------ //
    // Instance fields
    // ------------------------------------------------------------------ //

    PowerManager powerManager;
    private boolean fareRunning = false;
    long lastUpdate = 0L;
    public android.widget.ImageView statusIcon = null;
    public View panelView = null;
    public View footerView = null;
    public TextView fareText = null;
    int currentState2 = -1;
    boolean locationReady;
    Location lastLocation;
    boolean gpsActive;
    boolean obdActive;

    /**
     * The executor and the task list are created only on the first call and then reused. A new
     * collection thread is started on every call.
     */
    public static void startCollection() {
        if (executor == null) {
            executor = java.util.concurrent.Executors.newCachedThreadPool();
        }
        if (obdTasks == null) {
            obdTasks = new java.util.ArrayList();
            obdTasks.add(new Callable<SpeedSample>() {
                @Override
                public SpeedSample call() {
                    if (rpmCommand == null) { AppUtils.obdHandler = new IdleTracker(); }
                    SpeedSample speedSample = null;
                    long sampleTime = 0L;
                    try {
                        // The time is taken before any command is sent, so a sample carries the
                        // time the request started, not when the reply arrived.
                        sampleTime = System.currentTimeMillis();
                        // This placeholder is non-zero, so on its own it never forces the speed to
                        // zero.
                        String engineFlowRate = "1";
                        boolean rpmAvailable = true;
                        DebugLog.logBreadcrumb("A=OBDRPMCommand_1 Started");
                        // If the first RPM read fails, only the later RPM cross-check is turned
                        // off. The speed is still read.
                        try {
                            rpmCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                            engineFlowRate = rpmCommand.getCalculatedResult();
                        } catch (UnknownErrorException uee) {
                            String msg = "OBD RPMCommand Unknown Exception1 " + uee.getLocalizedMessage();
                            DebugLog.logBreadcrumb("A=" + msg);
                            rpmAvailable = false;
                        }
                        DebugLog.logBreadcrumb("A=OBDSpeedCommand Started->" + engineFlowRate);
                        AppUtils.bluetoothService.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                        DebugLog.logBreadcrumb("A=OBDSpeedCommand ended");
                        AppUtils.cachedValue = "";
                        speedSample = new SpeedSample();
                        speedSample.timestamp = sampleTime;
                        double engineSpeed = Double.parseDouble(AppUtils.bluetoothService.getCalculatedResult());
                        // The RPM cross-check runs only when it is enabled, the speed is non-zero
                        // and the first RPM read succeeded.
                        if (AppUtils.shouldCheckRpm() && engineSpeed != 0.0 && rpmAvailable) {
                            DebugLog.logBreadcrumb("A=OBDRPMCommand_2 started");
                            try {
                                rpmCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                                String engineFlowRate2 = rpmCommand.getCalculatedResult();
                                DebugLog.logBreadcrumb("A=OBDRPMCommand_2 ended->" + engineFlowRate2);
                                // A zero RPM reading means the engine is off, so the speed is discarded
                                if (Integer.parseInt(engineFlowRate2) == 0 || Integer.parseInt(engineFlowRate) == 0) { engineSpeed = 0; }
                            } catch (UnknownErrorException uee) {
                                String msg = "OBD RPMCommand Unknown Exception2 " + uee.getLocalizedMessage();
                                DebugLog.logBreadcrumb("A=" + msg);
                            }
                        }
                        speedSample.speed = engineSpeed;
                        // obdSamples is shared between threads through its own monitor. Every
                        // reader and writer must lock this same object.
                        synchronized (FareEngine.obdSamples) {
                            obdSamples.add(speedSample);
                        }
                        DebugLog.logBreadcrumb("A=OBDSpeedCommand->" + FareEngine.obdSamples.size() + " " + speedSample.speed + " " + speedSample.timestamp);
                        return speedSample;
                    } catch (UnableToConnectException utce) {
                        AppUtils.cachedValue = "OBD SpeedCommand Unabletoconnect";
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        speedSample = new SpeedSample();
                        speedSample.timestamp = sampleTime;
                        speedSample.speed = 0.0;
                        synchronized (FareEngine.obdSamples) {
                            obdSamples.add(speedSample);
                        }
                        return speedSample;
                    } catch (NoDataException ne) {
                        DebugLog.logBreadcrumb("A=OBDNoData");
                        speedSample = new SpeedSample();
                        speedSample.timestamp = sampleTime;
                        speedSample.speed = 0.0;
                        synchronized (FareEngine.obdSamples) {
                            obdSamples.add(speedSample);
                        }
                        // The zero-speed sample is recorded before the adapter reset, so a failed
                        // reset or re-initialise only gets logged.
                        try {
                            new ResetCommand().run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                            ObdSetup.initialize();
                        } catch (Exception re) {
                            DebugLog.logBreadcrumb("A=OBDRESET->" + re.getMessage());
                        }
                        return speedSample;
                    } catch (IOException ioe) {
                        AppUtils.cachedValue = "OBD SpeedCommand IO Exception " + ioe.getLocalizedMessage();
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        speedSample = new SpeedSample();
                        // A timestamp of -1 marks a cycle with no usable reading.
                        speedSample.timestamp = -1L;
                        speedSample.speed = 0.0;
                        return speedSample;
                    } catch (UnknownErrorException use) {
                        AppUtils.cachedValue = "OBD SpeedCommand Unknown Exception " + use.getLocalizedMessage();
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        FirebaseCrashlytics.getInstance().recordException(use);
                        speedSample = new SpeedSample();
                        speedSample.timestamp = -1L;
                        speedSample.speed = 0.0;
                        return speedSample;
                    } catch (NonNumericResponseException ne) {
                        AppUtils.cachedValue = "OBDSpeed NonNumeric Exception->" + ne.getLocalizedMessage();
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        FirebaseCrashlytics.getInstance().recordException(ne);
                        speedSample = new SpeedSample();
                        speedSample.timestamp = -1L;
                        speedSample.speed = 0.0;
                        return speedSample;
                    } catch (CancellationException ce) {
                        AppUtils.cachedValue = "A=OBDSpeed Command CancellationException->" + ce.getLocalizedMessage();
                        DebugLog.logBreadcrumb(AppUtils.cachedValue);
                        // This returns null when cancellation happens before the sample is
                        // created.
                        return speedSample;
                    } catch (NullPointerException npe) {
                        AppUtils.cachedValue = "OBD SpeedCommand NullPointerException";
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        return speedSample;
                    } catch (Exception e) {
                        String text = AppUtils.bluetoothService.getResult();
                        AppUtils.cachedValue = "A=OBDSpeed Command Exception->" + e.getLocalizedMessage() + " / " + text;
                        DebugLog.logBreadcrumb(AppUtils.cachedValue);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return speedSample;
                    }
                }
            });
        }
        collectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("FareEngine_OBDCollection");
                    AppUtils.busy = true;
                    DebugLog.logBreadcrumb("I=OBD_IS_MASTER1->" + AppUtils.busy);
                    try {
                        AppUtils.getActivity().refreshObdStatus();
                    } catch (Exception e_inner) {}
                    // When checkFlag() returns true, the thread leaves here with the socket open.
                    // The status refresh at the end is skipped as well.
                    boolean collecting = checkFlag();
                    String text = "I=OBDCollectionMethod->" + collecting;
                    DebugLog.logBreadcrumb(text);
                    if (collecting) {
                        return;
                    }
                    try {
                        // The close is handed the current socket before the shared reference is
                        // cleared, so later code sees null instead of a closing socket.
                        AppUtils.closeSocketAsync(AppUtils.bluetoothSocket);
                    } catch (Exception e_inner2) {}
                    AppUtils.bluetoothSocket = null;
                    onObdStateChanged();
                } catch (Exception e) {
                    String text2a = "I=CalctarifOBDCRASH_>" + e.getMessage();
                    DebugLog.logBreadcrumb(text2a);
                    return;
                }
                try {
                    AppUtils.getActivity().refreshObdStatus();
                } catch (Exception e_inner3) {}
            }
        });
        collectionThread.start();
        collectionThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Stores the tariff's area measurement unit under "KMMIL". It falls back to "K" when there is
     * no tariff or the tariff has no unit.
     */
    public static void saveAreaUnit() {
        tarifdata tariff = currentTariff;
        String areaMeasUnit = "K";
        if (tariff != null && tariff.area_meas_unit != null) {
            areaMeasUnit = tariff.area_meas_unit;
        }
        AppUtils.prefsEditor.putString("KMMIL", areaMeasUnit);
        // commit() writes synchronously and blocks the calling thread until the preferences are
        // saved.
        AppUtils.prefsEditor.commit();
    }

}
