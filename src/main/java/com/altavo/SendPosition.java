/*
 * Runs as a foreground Android service that gathers location fixes and, when an OBD adapter is up,
 * speed and odometer readings, and turns periods where the STOPPED preference is true into idle
 * trips that are measured, reported and archived. The location listener passes each fix through
 * addpoint1 and leaves an accepted one in locsave. The sndpos_loop thread started by
 * onStartCommand wakes every second, compares STOPPED with its own flag, opens or closes idle
 * trips on each change, and calls sendnextpostion to add up distance and report positions every
 * GPSdelay seconds. Closing a trip geocodes the end point on another thread and then writes the
 * close report, history file and session totals, while the loop blocks on the waitForCloseIdleTrip
 * semaphore until that work releases it. State is shared between the main-looper callback and
 * several worker threads through fields, static members of Constants, the default preferences and
 * the LOGINDETAILS preferences.
 */
package com.altavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.github.pires.obd.commands.PersistentCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.HeadersOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the preference listener so the BUTTON2NAEPFLIN flag can arm an idle trip at once; the
 * OnTaskRunCalled callback is implemented with an empty body.
 */
public class SendPosition extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener, UpdateFrequentTask.OnTaskRunCalled {
    SharedPreferences sharedPrefs;
    /**
     * Multipliers applied to each OBD and each GPS distance step; 1 leaves a step unchanged. Both
     * are reloaded from Constants.getCalibrationFactor whenever openIdleTrip_Continue arms an idle
     * trip.
     */
    double calibrationOBD = 1;
    double calibrationGPS = 1;
    /**
     * Registered for every available provider by startlocservice on the main looper, so fixes
     * arrive on the main thread while the loop thread reads the locsave result.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // In debuggable builds each fix gets a satellites extra equal to SATMIN. Because 4 is
            // not below 4, the satellite checks in addpoint1 pass for such fixes.
            if (Constants.isDebuggable) {
                Bundle bundle = new Bundle();
                bundle.putInt("satellites", SATMIN);
                location.setExtras(bundle);
            }
            onLocationChanged_Continue(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Static, so it is shared by every instance. It holds the STOPPED state the loop last acted on
     * and starts true. While it is true sendnextpostion adds idle distance; while it is false
     * addpoint1 applies its satellite check for moving fixes.
     */
    static boolean stopped = true;
    PowerManager powerManager;
    SharedPreferences.Editor editor;
    ExecutorService executor;
    List<Callable<OBD>> tasks;
    Timer timer;
    Thread thrd = null;
    /**
     * Epoch milliseconds before which checkBookings does nothing; each query moves it 15000 ms
     * ahead.
     */
    long checkBookingsNext = 0;
    /**
     * Last key passed to updateOnlineAvailability, including the empty key used for a plain
     * heartbeat.
     */
    static String statusold = "";
    SimpleDateFormat sdfNum;
    /**
     * Dialog shown by doWeStop. While it is on screen, doWeStop returns false at once, so a second
     * prompt is not stacked on top.
     */
    AlertDialog alertConfirmOnline = null;
    Notification notification = null;
    Notification.Builder builder = null;
    final int numLocTocheckSkip = 10;
    /**
     * Set to 1 after the pause rule in the loop has closed an idle trip, and reset to 0 once the
     * user is no longer in pause. The pause rule therefore closes at most one trip per pause.
     */
    int numberOfClosingIdle4Pause = 0;
    String UDID = "";
    String loginusername = "";
    boolean isWashington = false;

    /**
     * Worker that performs the position HTTP request. sendnextpostion does not start another one
     * while this thread is alive.
     */
    Thread sendPosHome = null;
    /**
     * Idle duration last written to TIMEFORIDLE. sendnextpostion writes a new value only when it
     * has grown by more than 1000 ms since this one, and startIdleTripContinue resets it to 0.
     */
    long howlongold = 0;
    final int numLocTocheck = 15;
    /**
     * Preference keys under which startIdleTripContinue stores the shared query fragment and the
     * complete code=1 URL of the current idle trip.
     */
    final String FEEDC4IDLE = "FEEDC4IDLE";
    final String CODEEQUALS1 = "CODEEQUALS1";

    /**
     * Default-preferences key that keeps firstTime across restarts; the loop writes false to it
     * after its first state pass.
     */
    final String FIRSTTIME = "FIRSTTIMESENDPOSITION";
    final boolean FUSEDLOCATION = false;
    private FusedLocationProviderClient mFusedLocationClient;

    private LocationCallback mLocationCallback;


    /**
     * Parses the dBooking_dateOrig field of booking entries in checkBookings with the pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    static SimpleDateFormat dateOrgigFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Only stops the repeating driver-status task held in Constants when the app's task is
     * removed; the location loop and listeners are not touched here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        leaveBreadcrumb("I=SNDPOS OnTaskRemoved");
        stopFreqTask(); // v3c
    }

    /**
     * Calls startForeground with notification id 1 before anything else, using a channel created
     * with IMPORTANCE_NONE. It then listens to the LOGINDETAILS preferences and caches the
     * PowerManager that doWeStop uses to test whether the screen is interactive.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // region Temp Notification
        int iconNotification = R.mipmap.ic_launcher;
        Bitmap largeIcon = MyBackGroundService.AppIconHelper.getAppIcon(getPackageManager(), getPackageName());
        // The channel id is the app label followed by "_1"; creating a channel that already exists
        // with this id is harmless on Android.
        String ANDROID_CHANNEL_ID = Constants.getString_LBL(R.string.app_name) + "_" + 1;

        String channelName = Constants.getString_LBL(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(ANDROID_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setDescription(getString(R.string.app_name));

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.locationinbackground))
                .setLargeIcon(largeIcon)
                .setSmallIcon(iconNotification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        Intent notificationIntent = new Intent(this, AltaVoActivity.class);

        // Tapping the notification opens AltaVoActivity. FLAG_IMMUTABLE is required by recent
        // Android versions, and FLAG_UPDATE_CURRENT reuses any matching PendingIntent with the new
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);

        notification = notificationBuilder.build();
        // The same id and notification are passed again in onStartCommand, so repeated starts
        // update one notification rather than adding another.
        startForeground(1, notification);

        // endregion

        far = getSharedPreferences("LOGINDETAILS", MODE_PRIVATE);
        // onSharedPreferenceChanged compares the changed file with sharedPrefs, so changes in this
        // LOGINDETAILS file reach the listener but are ignored.
        far.registerOnSharedPreferenceChangeListener(this);
        leaveBreadcrumb("A=SNDPOS created");
        // Used only by doWeStop through isInteractive.
        powerManager = (PowerManager) Constants.context.getSystemService(Context.POWER_SERVICE);

    }

    /**
     * While isRunning is set, a repeated start request only refreshes firstTime and returns. The
     * first request loads settings from preferences and intent extras, starts location updates,
     * builds the OBD task and starts the sndpos_loop thread. START_REDELIVER_INTENT asks Android
     * to restart the service with the last intent if its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startid) {

        // region Temp Notification
        startForeground(1, notification);
        // endregion

        leaveBreadcrumb("A=SNDPOS started");
        intentExtras = intent.getExtras();
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Breadcrumb.co);
        // A fresh=Y extra forces the flag true. The loop thread also sets it true when it starts,
        // so its first pass always runs the state-change block.
        firstTime = sharedPrefs.getBoolean(FIRSTTIME, firstTime);
        if (intentExtras.getString("fresh", "N").equals("Y"))
            firstTime = true;
        // Guards against a second loop thread and a second listener registration when the service
        // is started again.
        if (isRunning) {
            leaveBreadcrumb("A=SNDPOS isRunning");
            return START_REDELIVER_INTENT;
        }

        if (Constants.context == null)
            leaveBreadcrumb("A=SNDPOS Context null");
        // Set before the loop thread exists. The loop clears it on exit, and onDestroy clears it
        // as well.
        isRunning = true;
        leaveBreadcrumb("A=SNDPOS started ok");
        // Coordinates sent to the server keep at most six fraction digits, for example 47.1234567
        // becomes 47.123457, using the default locale's symbols.
        latlngFormat = new DecimalFormat();
        latlngFormat.setMaximumFractionDigits(6);

        // Fourteen-digit local timestamp sent as the ti parameter of each position report.
        sdfNum = new SimpleDateFormat("yyyyMMddHHmmss");
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        editor = sharedPrefs.edit();

        // Device id used as the file-name prefix and as a header in doUploadFile.
        UDID = sharedPrefs.getString("UDIDLOGIN", "");

        farEditor = far.edit();

        if (intent == null) {
            leaveBreadcrumb("I=SNDPOS Intent is null !?!?!?!?!?");
            return START_REDELIVER_INTENT;
        }


        // Restores the open-trip flag from OPENIDLE so that a trip opened before a restart can
        // still be closed and reported.
        tripIdleIsopen = far.getBoolean("OPENIDLE", false);
        feedC4 = sharedPrefs.getString(FEEDC4IDLE, "");
        // Delays in seconds with a default of 10. They apply only until the loop's first pass
        // reloads them with a default of 60 or takes the dispatch interval instead.
        mydriversrunning = sharedPrefs.getInt("GPSDELAYSTARTED", 10);
        mydriversstopped = sharedPrefs.getInt("GPSDELAYSTOPPED", 10);
        driverpositionURL = intentExtras.getString("driverpositionURL", "");
        loginusername = intentExtras.getString("loginusername", "");
        isWashington = intentExtras.getBoolean("isWashington", false);
        // GPSdelay picks the stopped or running delay according to the stored STOPPED flag.
        try {
            stopped = sharedPrefs.getBoolean("STOPPED", true);
            if (stopped)
                GPSdelay = mydriversstopped;
            else
                GPSdelay = mydriversrunning;
        } catch (Exception ex) {
            // never
        }


        // Makes the first position report due immediately.
        sendAgain = 0;

        accCheck = Integer.parseInt(sharedPrefs.getString("gpstolerance", "30"));

        // Must run before the loop starts, because sendnextpostion only reports once the listener
        // has filled locsave.
        startlocservice();

        // A cached pool that runs the single OBD task under the 20-second invokeAll timeout in
        // sendnextpostion.
        executor = Executors.newCachedThreadPool();

        tasks = new ArrayList<>();

        // Reads one OBD speed sample into currentOBD and also returns it. The first RPM read only
        // serves as a zero test; NoDataException on it counts as 0 rpm and resets the adapter. If
        // RPM checking is on and the speed is not 0, a second RPM read runs, and a zero from
        // either read forces the speed to 0, so 30 km/h at 0 rpm is stored as 0. Adapter errors
        // store speed 0 with the sample time, while socket loss, null pointers and cancellation
        // leave currentOBD null.
        tasks.add(new Callable<OBD>() {
            @Override
            public OBD call() throws Exception {
                // Captured before any command runs, so the sample time is when the request began,
                // not when the adapter answered.
                long when = new Date().getTime();
                try {
                    // Cleared first so that a task cancelled by the invokeAll timeout leaves null,
                    // which sendnextpostion treats as a failed read.
                    currentOBD = null;
                    String tmpupm = "1";
                    leaveBreadcrumb("A=SNDPOS_OBD_TryingRPCommand");
                    boolean RPMmalfunction = false;
                    try {
                        rpmCommand.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
                        tmpupm = rpmCommand.getCalculatedResult();
                        leaveBreadcrumb("A=SNDPOS_OBD_RPCommand->" + tmpupm);
                    } catch (UnknownErrorException uex) {
                        RPMmalfunction = true;
                        String logA = "SNDPOS_RPMCommand Unknown Exception1 " + uex.getLocalizedMessage();
                        leaveBreadcrumb("A=" + logA);

                    } catch (NoDataException nex) {
                        // Treated as 0 rpm, so a second RPM check, if it runs, sets the speed to
                        // 0.
                        tmpupm = "0";
                        leaveBreadcrumb("A=SNDPOS_RPMCommand_NoData");
                        try {
                            ObdResetCommand obdpid0 = new ObdResetCommand();
                            obdpid0.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
                            // Clears the cached answers of the library's persistent commands after
                            // the adapter reset.
                            PersistentCommand.reset();
                        } catch (Exception ex1) {
                            leaveBreadcrumb("A=SNDPOS_OBDReset->" + ex1.getMessage());
                        }
                    }

                    leaveBreadcrumb("A=SNDPOS_OBD_TryingSpeedCommand");
                    Constants.OBDspeedCommand.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
                    // The value is later treated as km/h by the distance formula in
                    // sendnextpostion.
                    double tmpday = Double.parseDouble(Constants.OBDspeedCommand.getCalculatedResult());
                    leaveBreadcrumb("A=SNDPOS_OBD_speed_Got->" + tmpday);

                    // The second RPM read is skipped at standstill and after an
                    // UnknownErrorException on the first read.
                    if ((Constants.shouldcheckRPM()) && (tmpday != 0) && (!RPMmalfunction)) {
                        leaveBreadcrumb("A=SNDPOS_OBD_tryingRPM");
                        try {
                            rpmCommand.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
                            String tmpupm2 = rpmCommand.getCalculatedResult();
                            leaveBreadcrumb("A=SNDPOS_OBD_gotRPM->" + tmpupm2);
                            if ((Integer.parseInt(tmpupm2) == 0) || (Integer.parseInt(tmpupm) == 0)) {
                                tmpday = 0;
                            }

                        } catch (UnknownErrorException uex) {
                            String logA = "SNDPOS_RPMCommand Unknown Exception2 " + uex.getLocalizedMessage();
                            leaveBreadcrumb("A=" + logA);
                        }
                    }


                    currentOBD = new OBD();
                    currentOBD.when = when;
                    currentOBD.speed = tmpday;

                    leaveBreadcrumb("A=SNDPOS_OBD->" + currentOBD.speed + " " + currentOBD.when);

                } catch (NullPointerException ex) {
                    leaveBreadcrumb("A=SNDPOS_OBD_LostNullPoin->");
                } catch (UnableToConnectException ex) {
                    // Connection and adapter errors still produce a sample with speed 0, so
                    // prevOBD advances and no distance is added for this interval.
                    currentOBD = new OBD();
                    currentOBD.when = when;
                    currentOBD.speed = 0;
                    leaveBreadcrumb("A=SNDPOS_OBD_UNABLE2CONNECT->");
                } catch (UnknownErrorException ex) {
                    leaveBreadcrumb("A=SNDPOS_OBD_UNK->");
                    currentOBD = new OBD();
                    currentOBD.when = when;
                    currentOBD.speed = 0;
                } catch (NonNumericResponseException ex) {
                    leaveBreadcrumb("A=SNDPOS_OBD_NONMUM->");
                    currentOBD = new OBD();
                    currentOBD.when = when;
                    currentOBD.speed = 0;
                } catch (NoDataException ex) {
                    leaveBreadcrumb("A=SNDPOS_OBD_NODATA->");
                    currentOBD = new OBD();
                    currentOBD.when = when;
                    currentOBD.speed = 0;
                } catch (CancellationException ex) {
                    leaveBreadcrumb("A=SNDPOS_OBD_Cancellation->");
                } catch (SocketException ex) {
                    // A lost socket leaves no sample; sendnextpostion then asks
                    // Constants.contextMTC to reset the adapter.
                    currentOBD = null;
                    leaveBreadcrumb("A=SNDPOS_OBD_Socket->" + ex.getLocalizedMessage());
                } catch (IOException ex) {
                    currentOBD = new OBD();
                    currentOBD.when = when;
                    currentOBD.speed = 0;
                    leaveBreadcrumb("A=SNDPOS_OBD_LostIOExce->");
                } catch (Exception ex) {
                    leaveBreadcrumb("A=SNDPOS_OBD_EXC->" + ex.getLocalizedMessage());
                }
                return currentOBD;
            }
        });

        // Runs once per second until it is interrupted, the user is logged out, a position is no
        // longer required, or Login.isClosing4SendPosition is set. On exit it closes any idle
        // trip, waits for the close to finish, stops the service and clears isRunning.
        new Thread(new Runnable() {
            public void run() {
                // onDestroy interrupts threads whose names start with sndpos_, which is how it
                // reaches this loop.
                Thread.currentThread().setName("sndpos_loop");
                boolean closep = false;
                firstTime = true;
                while (true) {

                    // Thread.interrupted clears the flag, so closep remembers it and routes the
                    // next check to the exit branch.
                    if (Thread.interrupted()) {
                        leaveBreadcrumb("A=SNDPOS_interrupted");
                        closep = true;
                    }
                    // Re-evaluated on every pass because sendnextpostion and the close report both
                    // decide between OBD and GPS data from this field.
                    OBD_is_Master_Local = Constants.isOBDupAndRunning();
                    if ((Constants.isUserLoggedIn()) && (Constants.iPositionrequired()) && (!closep) && !Login.isClosing4SendPosition) {

                        // When doWeStop decides the driver should go offline, the dispatch status
                        // becomes Not Available, but the loop keeps running.
                        if (doWeStop())
                            updateOnlineAvailability("Not Available");

                        // STOPPED true while PROCESSINGSTOPPED is also true counts as not stopped
                        // for this pass, so no idle trip is opened from it yet.
                        boolean stoppedloc = sharedPrefs.getBoolean("STOPPED", true);
                        if (stoppedloc)
                            if (sharedPrefs.getBoolean("PROCESSINGSTOPPED", false)) {
                                stoppedloc = false;
                            }

                        // While already stopped with no change pending, an idle trip is closed on
                        // a manual request or the first time a pause is seen with OPENIDLE set.
                        // Passing Login.lastidletripdistancetime makes the end time 1 ms before
                        // that stamp. Setting stopped to false makes the next block see a change
                        // in the same pass, so openIdleTrip arms a new trip and the previous
                        // points are reset.
                        if (stopped) {
                            if (stoppedloc == stopped) {
                                boolean closeIdleManual = far.getBoolean("CLOSEIDLEMANUALREQUEST", false);
                                if (!Constants.isUserinPause()) {
                                    numberOfClosingIdle4Pause = 0;
                                }

                                if (closeIdleManual || (Constants.isUserinPause() && numberOfClosingIdle4Pause == 0 && far.getBoolean("OPENIDLE", false))) {
                                    numberOfClosingIdle4Pause = 1;
                                    leaveBreadcrumb("A=SNDPOS_closeidleUserrequest1");
                                    // A fresh zero-permit semaphore is created before
                                    // closeIdleTrip runs. A release from any of its paths, even
                                    // one on another thread that finishes first, then lets acquire
                                    // return.
                                    waitForCloseIdleTrip = new Semaphore(0);
                                    leaveBreadcrumb("A=SNDPOS_closeidleUserrequest2");
                                    closeIdleTrip(Constants.lastknownlocGood, Login.lastidletripdistancetime);

                                    try {
                                        waitForCloseIdleTrip.acquire();
                                        leaveBreadcrumb("A=SNDPOS_closeidleUserrequest3");
                                    } catch (InterruptedException ei) {
                                        closep = true;
                                    }
                                    stopped = false;
                                }
                            }
                        }

                        // Handles a change of the stopped state, plus the first pass after start,
                        // which always takes this branch.
                        if (stopped != stoppedloc || firstTime) {
                            firstTime = false;
                            editor.putBoolean(FIRSTTIME, firstTime);
                            editor.commit();
                            stopped = stoppedloc;

                            if (stopped) {
                                leaveBreadcrumb("A=SNDPOS_openidle");
                                openIdleTrip();
                                // Clears the distance baselines and the filter baseline, so idle
                                // distance starts from the next accepted fix and sample.
                                prevLocation = null;
                                prevLocationOK = null;
                                prevOBD = null;
                            } else {
                                leaveBreadcrumb("A=SNDPOS_closeidle1");
                                waitForCloseIdleTrip = new Semaphore(0);
                                leaveBreadcrumb("A=SNDPOS_closeidle2");
                                closeIdleTrip(Constants.lastknownlocGood);
                                try {
                                    waitForCloseIdleTrip.acquire();
                                    leaveBreadcrumb("A=SNDPOS_closeidle3");
                                } catch (InterruptedException ei) {
                                    closep = true;
                                }
                            }

                            // region V3C
                            if (Constants.isDispatchActive() && Constants.isUserLoggedInV3C()) {
                                String interval = Constants.retrieveValue("DRIVER_LOC_UPDATE_TIME_INTERVAL"); // default 1 minute
                                GPSdelay = (int) (Constants.parseDoubleValue(1, interval) * 60);
                            } else {
                                mydriversrunning = sharedPrefs.getInt("GPSDELAYSTARTED", 60);
                                mydriversstopped = sharedPrefs.getInt("GPSDELAYSTOPPED", 60);

                                if (stopped)
                                    GPSdelay = mydriversstopped;
                                else
                                    GPSdelay = mydriversrunning;
                            }
                            // endregion V3C

                            leaveBreadcrumb("A=SNDPOS_GPSDelay->" + GPSdelay);
                        }

                        // region V3C
                        if (Constants.isDispatchActive())
                            checkBookings();
                        // endregion V3C


                        if (sendnextpostion()) {
                            // When sendnextpostion returns true, the next slot is GPSdelay seconds
                            // ahead, so 60 gives now plus 60000 ms. A false result leaves
                            // sendAgain due, and the attempt repeats on the next one-second pass.
                            sendAgain = new Date().getTime() + (GPSdelay * 1000);
                        }

                        try {
                            // The one-second sleep paces the loop; interrupting it ends the loop
                            // on the next pass.
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            closep = true;
                        }
                    } else {

                        // region V3C
                        updateOnlineAvailability("Not Available");
                        // endregion V3C

                        waitForCloseIdleTrip = new Semaphore(0);
                        leaveBreadcrumb("A=SNDPOS_closeidlefinal_ok");
                        // Any trip still open is closed using the last good fix as its end point,
                        // and the loop waits for the report before stopping the service.
                        closeIdleTrip(Constants.lastknownlocGood);
                        try {
                            waitForCloseIdleTrip.acquire();
                        } catch (InterruptedException ei) {
                            // ignore
                        }
                        stopthisservice();
                        isRunning = false;
                        break;
                    }
                }
            }
        }).start();
        return START_REDELIVER_INTENT;
    }

    /**
     * Created lazily by leaveBreadcrumb and also used for updateSessionsFile, so it must be set
     * before openIdleTrip or a close runs. The leaveBreadcrumb call in onCreate sets it.
     */
    Breadcrumb breadcrumb = null;
    /**
     * Created on the first OBD sampling in sendnextpostion, before the OBD task can run.
     */
    RPMCommand_TGPS rpmCommand = null;
    /**
     * Seconds between position reports, and the step used to compute sendAgain.
     */
    int GPSdelay = 10;
    public LocationManager locationmanager;
    Bundle intentExtras = null;
    /**
     * Latest fix accepted by addpoint1, written on the main thread. sendnextpostion sets it to
     * null once a report has been built.
     */
    Location locsave = null;
    int mydriversrunning = 0;
    int mydriversstopped = 0;
    String driverpositionURL = "";
    final static String UPLOADSERVERURL = "https://logs.example/remotelogfile.php";
    final static String UNKNOWN = "UNK";

    /**
     * These three are filled lazily by sendLocationDFHV from preferences and kept for later calls.
     */
    String endpointURL_4_Location = null;
    String endpointAUTHOR_4_Location = null;
    SimpleDateFormat endpointDFHVDateFormatter = null;
    int accCheck = 9999;
    /**
     * Fixes seen since the last accepted one. addpoint1 compares it with its thresholds and resets
     * it to 0 on acceptance.
     */
    int numberLocations = 0;
    /**
     * Baseline for idle GPS distance in sendnextpostion, distinct from prevLocationOK, which is
     * the filter baseline in addpoint1.
     */
    Location prevLocation = null;
    /**
     * Previous OBD sample; the time difference to currentOBD turns the current speed into a
     * distance step.
     */
    OBD prevOBD = null;
    OBD currentOBD = null;
    boolean OBD_is_Master_Local = false;
    Location prevLocationOK = null;
    /**
     * True from arming in openIdleTrip_Continue until enough movement opens the trip in
     * sendnextpostion, or until closeIdleTrip disarms it.
     */
    boolean openIdleTripPotentially = false;
    /**
     * Lets the start-of-trip data be built once per armed trip; sendnextpostion clears it when it
     * calls startIdleTrip.
     */
    boolean openIdleTripPotentiallyCode1 = true;

    /**
     * Running idle distances in meters, each multiplied by 0.621371192237334 per step when KMMIL
     * is M. distForIdle collects GPS steps, distForIdleOBD collects OBD steps, and distForIdleGPS
     * copies distForIdle when GPS is the source.
     */
    double distForIdle = 0;
    double distForIdleGPS = 0;
    double distForIdleOBD = 0;
    DecimalFormat latlngFormat = null;
    /**
     * Start and end place texts: "(lat , lon)" first, replaced by a formatted address when
     * geocoding succeeds.
     */
    String geoReceiptFrom = "";
    String geoReceiptEnd = "";
    /**
     * Query fragment shared by the start and close reports of the current idle trip; it is also
     * kept in preferences under FEEDC4IDLE.
     */
    String feedC4 = "";
    SharedPreferences far = null; //login file details
    SharedPreferences.Editor farEditor = null; //login file details

    boolean firstTime = true;
    /**
     * Whether an idle trip has been opened by movement and still needs a close report; it is
     * mirrored to OPENIDLE.
     */
    boolean tripIdleIsopen = false;
    /**
     * Epoch milliseconds at which the current idle trip started, or 0 before any trip was armed.
     */
    long started = 0;
    Semaphore waitForCloseIdleTrip = null;
    /**
     * Formats the started and ended times in the reports and the history map.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * Shift number copied from Constants.session0 when a trip is armed or opened, and sent as the
     * shift parameter.
     */
    String sessionNumber = "";
    boolean isRunning = false;


    /**
     * Uses the current time as the reference stamp, so the end time becomes now minus 1 ms.
     */
    private void closeIdleTrip(final Location endingpoint) {

        closeIdleTrip(endingpoint, "" + new Date().getTime());
    }

    /**
     * Each early return releases waitForCloseIdleTrip here; the reporting path releases it later,
     * at the end of closeIdleTripContinuePHP. A session idletype of DEL, or a trip that is not
     * open, skips the report; a missing URLENDOFTRIP also skips it after OPENIDLE has been
     * cleared. The end time is the given stamp minus 1 ms, so "5000" gives 4999, or now when the
     * stamp does not parse.
     */
    private void closeIdleTrip(final Location endingpoint, String lastidletripdistancetime) {
        if (lastidletripdistancetime == null)
            lastidletripdistancetime = "" + new Date().getTime();
        long ended2 = new Date().getTime();
        try {
            ended2 = Long.parseLong(lastidletripdistancetime) - 1;
        } catch (Exception ex) {
            //
        }

        // Disarms the trip so that sendnextpostion cannot open a new one from leftover distance
        // while this one is closing.
        openIdleTripPotentially = false;
        farEditor.putBoolean("CLOSEIDLEMANUALREQUEST", false);
        farEditor.commit();
        // A DEL idle type discards the trip: state is cleared and nothing is reported or archived.
        if ((Constants.session0 != null) && (Constants.session0.idletype.equals("DEL"))) {
            if (waitForCloseIdleTrip != null)
                waitForCloseIdleTrip.release();
            tripIdleIsopen = false;

            farEditor.putBoolean("OPENIDLE", tripIdleIsopen);
            farEditor.commit();
            Constants.storedata("LASTIDLETRIPDISTANCETIMEALREADYASKED", "N"); // to allow again after this trip is closed
            return;
        }
        // Nothing was opened, so there is nothing to report; the loop is released at once.
        if (!tripIdleIsopen) {
            if (waitForCloseIdleTrip != null)
                waitForCloseIdleTrip.release();
            return;
        }
        tripIdleIsopen = false;
        farEditor.putBoolean("OPENIDLE", tripIdleIsopen);
        farEditor.commit();
        Constants.storedata("LASTIDLETRIPDISTANCETIMEALREADYASKED", "N"); // to allow again after this trip is closed


        String urlstartofidletrip = sharedPrefs.getString("URLSTARTOFTRIP", null);
        if ((urlstartofidletrip != null) && (urlstartofidletrip.length() != 0)) {
            String urlCode1 = sharedPrefs.getString(CODEEQUALS1, null);
        }
        String urlcloseidletrip = sharedPrefs.getString("URLENDOFTRIP", null);
        if (urlcloseidletrip != null)
            if (urlcloseidletrip.length() == 0) urlcloseidletrip = null;
        if (urlcloseidletrip == null) {
            if (waitForCloseIdleTrip != null)
                waitForCloseIdleTrip.release();
            return;
        }

        // A null end point falls back to a copy of the last good fix. If that is null too, the
        // copy constructor throws and a placeholder Location at 0, 0 with provider "nullcrash" is
        // used instead.
        Location tmp = null;
        try {
            if (endingpoint == null) {
                tmp = new Location(Constants.lastknownlocGood);
            } else {
                tmp = endingpoint;
            }
        } catch (Exception ex) {
            tmp = new Location("nullcrash");
        }
        final long ended3 = ended2;
        final Location endingpoint2 = tmp;
        closeIdleTripContinue(urlcloseidletrip, ended3, endingpoint2);

    }

    /**
     * OBD distance-since-codes-cleared readings in km, taken when the trip is armed and when it
     * closes; 0 means no reading.
     */
    int startkm = 0;
    int endkm = 0;
    /**
     * Reconciles the idle odometer with the OBD reading, then geocodes the end point on a new
     * thread and hands everything to closeIdleTripContinuePHP.
     */
    private void closeIdleTripContinue(final String urlcloseidletrip, final long ended2, final Location endingpoint2) {

        endkm = 0;
        try {
            // Runs only when a start reading exists. With startkm 1200 and endkm 1203, difmeters
            // is 3000; if distForIdle was 3200, ODOMETERIDLE1 grows by 200 and distForIdle becomes
            // 3000.
            if ((startkm != 0) && (Constants.OBDdistanceSinceCCCommand != null)) {
                Constants.OBDdistanceSinceCCCommand.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
                String tmpproper = Constants.OBDdistanceSinceCCCommand.getCalculatedResult();
                leaveBreadcrumb("A=SNDPOS_ODO_meteratclose->" + tmpproper);
                endkm = Integer.parseInt(tmpproper);

                double difkm = endkm;
                difkm = difkm - startkm;
                double difmeters = difkm * 1000; // that is meters
                double distToReduce = distForIdle - difmeters;
                float ODOMETERIDLE1 = (float) (far.getFloat("ODOMETERIDLE1", 0) + distToReduce);
                leaveBreadcrumb("A=SNDPOS_ODO_Idle_Adjusted->" + ODOMETERIDLE1 + " " + distToReduce);
                farEditor.putFloat("ODOMETERIDLE1", ODOMETERIDLE1);
                distForIdle = difmeters;
                farEditor.putFloat("DISTFORIDLE", (float) distForIdle);
                farEditor.commit();

                leaveBreadcrumb("A=SNDPOS_DISTFORIDLE1->" + distForIdle);
            }
        } catch (Exception ex) {
            leaveBreadcrumb("A=SNDPOS_ODO_meteratcloseCRASH->" + ex.getLocalizedMessage());
            endkm = 0;
        }


        // Geocoder.getFromLocation blocks on a lookup, so it runs on its own thread. geoReceiptEnd
        // starts as the six-decimal coordinate text and is replaced by the formatted address when
        // a result list comes back.
        new Thread(new Runnable() {
            public void run() {
                Address address = null;

                try {
                    geoReceiptEnd = "(" + latlngFormat.format(endingpoint2.getLatitude()) + " , " + latlngFormat.format(endingpoint2.getLongitude()) + ")";
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Constants.getUserLocale());
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(endingpoint2.getLatitude(), endingpoint2.getLongitude(), 1);
                    } catch (IOException ex) {
                        //
                    }

                    if (addresses != null) {
                        address = addresses.get(0);
                        StringBuilder sb = Constants.getFormattedAddress(address);

                        geoReceiptEnd = sb.toString();
                    }

                } catch (Exception ex) {
                    Log.e("MTC", "test");
                }
                // Called even when geocoding failed; address is then null and the address fields
                // in the report become "?".
                closeIdleTripContinuePHP(urlcloseidletrip, ended2, address, geoReceiptEnd, endingpoint2);

            }
        }).start();

    }

    /**
     * Arms an idle trip only when idle-trip management is on, the user is logged in and OPENIDLE
     * is not already set. The session's idletype is cleared and saved before arming.
     */
    private void openIdleTrip() {

        if (!Constants.isIdleTripManagementActivated())
            return;
        if (!Constants.isUserLoggedIn())
            return;

        if (far.getBoolean("OPENIDLE", false))
            return;
        // region V3C
        if (Constants.session0 != null) {
            sessionNumber = Constants.session0.sessionnumber;
            Constants.session0.idletype = "";
            breadcrumb.updateSessionsFile(Constants.session0);
        }
        // endregion V3C

        openIdleTrip_Continue();

    }

    /**
     * Arms a trip without opening it. It loads calibration, takes the start location from the last
     * good fix or locsave, stores zero distance and time with the start stamp, and reads the OBD
     * start km. The pref listener also calls it directly when the idle-trip button is pressed.
     */
    private void openIdleTrip_Continue() {
        leaveBreadcrumb("I=OpenIdleTrip_Continue called");
        calibrationOBD = Constants.getCalibrationFactor(true);
        calibrationGPS = Constants.getCalibrationFactor(false);


        leaveBreadcrumb("I=OpenIdleTrip_Calibration->" + calibrationGPS + " / " + calibrationOBD);

        openIdleTripPotentially = true;
        openIdleTripPotentiallyCode1 = true;
        // When neither fix exists, firstMovementLocation keeps its old value; sendnextpostion
        // fills it from the next fix only if it is null.
        if (Constants.lastknownlocGood != null) {
            Constants.firstMovementLocation = new Location(Constants.lastknownlocGood);
        } else if (locsave != null) {
            Constants.firstMovementLocation = new Location(locsave);
        }
        started = new Date().getTime();
        farEditor.putLong("startedIdleTripTime", started);

        farEditor.putLong("STARTEDIDLE", started);
        farEditor.putFloat("DISTFORIDLE", 0);
        farEditor.putLong("TIMEFORIDLE", 0);
        farEditor.commit();

        distForIdle = 0;
        distForIdleOBD = 0;
        distForIdleGPS = 0;
        Constants.speedFromIdle = 0;
        Constants.averageFromIdle = 0;
        startkm = 0;
        // A failed or absent OBD read leaves startkm 0, which later makes closeIdleTripContinue
        // skip the odometer reconciliation.
        try {
            if (Constants.OBDdistanceSinceCCCommand != null) {
                Constants.OBDdistanceSinceCCCommand.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
                String tmpproper = Constants.OBDdistanceSinceCCCommand.getCalculatedResult();
                leaveBreadcrumb("A=SNDPOS_ODO_meteratopen->" + tmpproper);
                startkm = Integer.parseInt(tmpproper);
            }
        } catch (Exception ex) {
            leaveBreadcrumb("A=SNDPOS_ODO_meteratopenCRASH->" + ex.getLocalizedMessage());
            startkm = 0;
        }
    }

    /**
     * Removes any earlier registration first so repeated calls do not stack the listener. It then
     * requests updates with zero minimum time and distance from the gps, network and passive
     * providers where they exist, delivered on the main looper. Each request is wrapped
     * separately, so a failure for one provider, including a missing permission, does not stop the
     * others.
     */
    private void startlocservice() {
        try {
            if (locationmanager == null)
                locationmanager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            leaveBreadcrumb("A=SNDPOS startlocservice");

            locationmanager.removeUpdates(locationListener);
            try {
                if (locationmanager.getAllProviders().contains("gps"))
                    locationmanager.requestLocationUpdates("gps", 0, 0, locationListener, Looper.getMainLooper());
            } catch (Exception ex) {
                //
            }
            try {
                if (locationmanager.getAllProviders().contains("network"))
                    locationmanager.requestLocationUpdates("network", 0, 0, locationListener, Looper.getMainLooper());
            } catch (Exception ex) {
                //
            }
            try {
                if (locationmanager.getAllProviders().contains("passive"))
                    locationmanager.requestLocationUpdates("passive", 0, 0, locationListener, Looper.getMainLooper());
            } catch (Exception ex) {
                //
            }
        } catch (SecurityException sex) {
            //
        }

    }


    /**
     * Epoch milliseconds from which the next position report is due; 0 makes it due at once.
     */
    long sendAgain = 0;


    /**
     * Called once per loop pass on the loop thread. While stopped it records idle time, samples
     * OBD, adds OBD and GPS distance steps, and may turn an armed trip into an open one. When a
     * new accepted fix exists and sendAgain has passed, it builds the position query and sends it
     * on sendPosHome. With dispatch active it returns whether the slot was due on entry; otherwise
     * it returns true after starting a send, or when the query could not be built, and false when
     * nothing was sent.
     */
    public boolean sendnextpostion() {
        boolean externally_called = false;
        // A due slot also sends a dispatch heartbeat with an empty status;
        // updateOnlineAvailability returns at once when dispatch is not active.
        if (new Date().getTime() >= sendAgain) {
            externally_called = true;
            // region V3C
            updateOnlineAvailability("");
            // endregion V3C

        }

        boolean gotnewObd = false;
        String obdDist = "";
        if (stopped) {
            long tmpnow = new Date().getTime();
            long started2 = started;
            // Without a recorded start, the elapsed idle time is 0.
            if (started == 0)
                started2 = tmpnow;
            long distFromStart = tmpnow - started2;
            // Throttles TIMEFORIDLE writes: with howlongold 4000 and 5200 ms elapsed, 1200 > 1000,
            // so the value is written and howlongold becomes 5200.
            if (((distFromStart - howlongold) > 1000)) {
                farEditor.putLong("TIMEFORIDLE", distFromStart);
                howlongold = distFromStart;
                gotnewObd = true;
            }

            currentOBD = null;
            if (OBD_is_Master_Local) {
                if (rpmCommand == null)
                    rpmCommand = new RPMCommand_TGPS();
                try {
                    // invokeAll waits up to 20 seconds and cancels a task that has not finished by
                    // then; the task's own catch sees the cancellation and leaves currentOBD null.
                    executor.invokeAll(tasks, 20, TimeUnit.SECONDS); // 20 seconds timeout
                } catch (InterruptedException e) {
                    leaveBreadcrumb("A=SNDPOS_OBD_Timeout_Executor1");
                    currentOBD = null;
                    Thread.currentThread().interrupt();
                } catch (CancellationException ex) {
                    leaveBreadcrumb("A=SNDPOS_OBD_Timeout_Executor2");
                    currentOBD = null;
                }
                // A missing sample triggers an adapter reset through Constants.contextMTC when
                // that object is still present.
                if (currentOBD == null) {
                    try {
                        if (Constants.contextMTC != null) {
                            leaveBreadcrumb("A=SNDPOS_OBD_Reset with mtc");
                            Constants.contextMTC.OBD_reset_InTrip();
                        } else {
                            leaveBreadcrumb("A=SNDPOS_OBD_Reset impossible as mtc no longer runs");
                        }
                    } catch (Exception ex) {
                        leaveBreadcrumb("A=SNDPOS_OBD_Reset crashes->" + ex.getMessage());
                    }
                }
            }
            // Without a new fix or OBD sample there is nothing to add; any pending TIMEFORIDLE
            // write is flushed before returning.
            if ((locsave == null) && (currentOBD == null)) {
                if (gotnewObd)
                    farEditor.commit();
                if (Constants.isDispatchActive())
                    return externally_called;
                return false;
            }
            if (currentOBD != null) {
                if (currentOBD.when < 0) {
                    if (Constants.isDispatchActive())
                        return externally_called;

                    return false;
                }

                if ((prevOBD != null)) {
                    // Seconds between samples times km/h, divided by 3.6, gives meters: 5000 ms at
                    // 36 km/h is 5 × 36 / 3.6 = 50 m, before the miles factor and calibration.
                    double mperhour = ((double) (currentOBD.when - prevOBD.when) / 1000) * currentOBD.speed;
                    mperhour = mperhour / 3.6; // we have now meters per second
                    double dang = mperhour;

                    String dangUnit = sharedPrefs.getString("KMMIL", "K");
                    if (dangUnit.equals("M"))
                        dang = dang * 0.621371192237334; // change to miles

                    dang = dang * calibrationOBD;

                    distForIdleOBD = distForIdleOBD + dang;
                    Constants.speedFromIdle = (int) currentOBD.speed;
                    // Average km/h since the idle start: 500 m after 100000 ms is 500 / 100 = 5
                    // m/s, times 3.6 gives 18.
                    Constants.averageFromIdle = (distForIdleOBD / (distFromStart / 1000)) * 3.6;

                    obdDist = "" + dang;
                    if (dang != 0) {
                        // Any non-zero step stamps LASTIDLETRIPDISTANCETIME, which the pause rule
                        // in the loop later passes to closeIdleTrip as the end reference.
                        Constants.storedata("LASTIDLETRIPDISTANCETIME", "" + new Date().getTime());
                        farEditor.putFloat("DISTFORIDLE", (float) distForIdleOBD);
                        leaveBreadcrumb("A=SNDPOS_DISTFORIDLE2->" + distForIdleOBD);

                        float ODOMETERIDLE1 = (float) (far.getFloat("ODOMETERIDLE1", 0) + dang);
                        leaveBreadcrumb("A=SNDPOS_ODOOBD_Idle->" + ODOMETERIDLE1 + " " + dang + " " + distForIdleOBD);
                        farEditor.putFloat("ODOMETERIDLE1", ODOMETERIDLE1);
                        gotnewObd = true;
                    }
                }
                // The first sample after a reset only sets the baseline and adds no distance.
                prevOBD = currentOBD;
            }

            if (locsave != null) {
                try {
                    if (stopped) {

                        boolean newPoint = false;
                        // A crumb is added only when the coordinates differ from the previous idle
                        // fix, so repeated identical fixes do not add duplicates to
                        // crumbs4IdleTrip.
                        if (prevLocation != null) {
                            if ((locsave.getLatitude() != prevLocation.getLatitude()) || (locsave.getLongitude() != prevLocation.getLongitude())) {
                                newPoint = true;
                            }
                        } else
                            newPoint = true;
                        if (newPoint) {
                            LatLng crumbWithDatetime = new LatLng(locsave.getLatitude(), locsave.getLongitude());
                            Constants.crumbs4IdleTrip.add(crumbWithDatetime);
                        }
                        if (Constants.firstMovementLocation == null) {
                            Constants.firstMovementLocation = new Location(locsave);

                        }
                    }
                } catch (Exception ex) {
                    Log.e("MTC", "??");
                }
                if ((prevLocation != null)) {
                    // A GPS step is the straight-line distance times calibrationGPS: 100 m at 1.02
                    // gives 102, and with KMMIL M about 63.38.
                    float dang = (float) (locsave.distanceTo(prevLocation) * calibrationGPS);

                    String dangUnit = sharedPrefs.getString("KMMIL", "K");
                    if (dangUnit.equals("M"))
                        dang = (float) (dang * 0.621371192237334); // change to miles

                    // When no OBD step was computed, the idle report parameter carries the GPS
                    // step instead.
                    if (obdDist.equals(""))
                        obdDist = "" + dang;
                    // GPS steps always add to distForIdle. When OBD is the master source, speed,
                    // average, stored distance and odometer come from the OBD block instead.
                    distForIdle = distForIdle + dang;
                    if (!OBD_is_Master_Local) {
                        Constants.speedFromIdle = (int) (locsave.getSpeed() * 3.6);
                        Constants.averageFromIdle = (distForIdle / (distFromStart / 1000)) * 3.6;
                    }
                    if (dang != 0 && !OBD_is_Master_Local) {
                        Constants.storedata("LASTIDLETRIPDISTANCETIME", "" + new Date().getTime());
                        distForIdleGPS = distForIdle;
                        farEditor.putFloat("DISTFORIDLE", (float) distForIdleGPS);
                        leaveBreadcrumb("A=SNDPOS_DISTFORIDLE3->" + distForIdle);

                        float ODOMETERIDLE1 = far.getFloat("ODOMETERIDLE1", 0);
                        ODOMETERIDLE1 = ODOMETERIDLE1 + dang;
                        leaveBreadcrumb("A=SNDPOS_ODOGPS_Idle->" + ODOMETERIDLE1 + " " + dang + " " + distForIdle);
                        farEditor.putFloat("ODOMETERIDLE1", ODOMETERIDLE1);
                        gotnewObd = true;
                    }
                }
                // A copy, so the baseline does not share the Location object handed over by the
                // listener.
                prevLocation = new Location(locsave); // copy
            }
            if (gotnewObd)
                farEditor.commit();
            // An armed trip is opened once movement reaches the threshold. With IDLEMINMETERS 300
            // and no OBD, distForIdle 320 opens it; with OBD as master only distForIdleOBD counts,
            // and the forced-button flag opens it regardless.
            if (openIdleTripPotentially) {
                // A virtual car, marked by SELECTEDCARISVIRTUAL Y, never turns an armed trip into
                // an open one.
                if (!Constants.retrieveValue("SELECTEDCARISVIRTUAL").equals("Y")) {
                    int thresholdIdle = sharedPrefs.getInt("IDLEMINMETERS", Constants.getIdleInMeters());
                    boolean buttonforced = sharedPrefs.getBoolean("BUTTON2NAEPFLIN", false);
                    leaveBreadcrumb("A=SNDPOS_Thrshld->" + thresholdIdle + " " + distForIdle + " obd:" + distForIdleOBD);
                    if ((buttonforced) || ((!OBD_is_Master_Local) && (distForIdle >= thresholdIdle)) || (distForIdleOBD >= thresholdIdle)) {
                        if (buttonforced) {
                            // The forced flag is consumed here so that it opens only one trip.
                            Constants.sharedPrefsEditor.putBoolean("BUTTON2NAEPFLIN", false);
                            Constants.sharedPrefsEditor.commit();
                        }
                        if (Constants.session0 != null) {
                            sessionNumber = Constants.session0.sessionnumber;
                            // A forced open keeps an idle type already chosen in the session;
                            // otherwise the type becomes MOV in Swiss mode or UNK.
                            if ((!buttonforced) || (Constants.session0.idletype.equals(""))) {
                                Constants.session0.idletype = Constants.isSuisse() ? "MOV" : UNKNOWN;
                                breadcrumb.updateSessionsFile(Constants.session0);
                            }
                            if (Constants.isUserinPause()) {
                                Constants.setPauseOff(Constants.session0);
                                breadcrumb.updateSessionsFile(Constants.session0);
                            }
                        }
                        Constants.crumbs4IdleTrip.clear();
                        // The start moves to the moment movement was detected, and the crumb trail
                        // restarts with it.
                        started = new Date().getTime(); // the idle trip starts now, at the first detected movement
                        farEditor.putLong("startedIdleTripTime", started);
                        tripIdleIsopen = true;

                        Constants.storedata("LASTIDLETRIPDISTANCETIME", "" + new Date().getTime());
                        Constants.storedata("LASTIDLETRIPDISTANCETIMEALREADYASKED", "N"); // to allow again after this trip is closed

                        farEditor.putBoolean("OPENIDLE", tripIdleIsopen);
                        farEditor.putBoolean("CLOSEIDLEMANUALREQUEST", false);

                        farEditor.commit();
                        farEditor.apply();
                        openIdleTripPotentially = false;
                    }
                }
            }
        }
        // Without an accepted fix there is no position to report.
        if (locsave == null) {
            if (Constants.isDispatchActive())
                return externally_called;

            return false;
        }

        leaveBreadcrumb("A=SNDPOS_sndnextpos");

        // The reported fix becomes both the last known and the last good location that other parts
        // read.
        Constants.lastknownloc = locsave;
        Constants.lastknownlocGood = locsave;


        // In this mode no report is built and true is returned; the fix is consumed only once
        // EventHubFinished is set.
        if (Constants.isWashington()) {
            if (sharedPrefs.getBoolean("EventHubFinished", false)) {
                locsave = null;
            }
            return true;
        }
        String webphp = "";
        try {
            String vPrice = sharedPrefs.getString("PRICEACCRUED", "");
            // callnumberGlobal is preferred over callnumber. While stopped the value becomes "-"
            // plus the trip reference, so "42" is sent as "-42".
            String callnumb = "" + sharedPrefs.getInt("callnumberGlobal", sharedPrefs.getInt("callnumber", 0));
            if (stopped)
                callnumb = "-" + sharedPrefs.getString("LASTTRIPREFERENCE", "1");

            Date d = new Date();
            String dateNum = sdfNum.format(d);
            // Once per opened trip, the start data is prepared when a start URL is configured.
            if (tripIdleIsopen && openIdleTripPotentiallyCode1) {
                openIdleTripPotentiallyCode1 = false;
                if (stopped) {
                    String urlstartofidletrip = sharedPrefs.getString("URLSTARTOFTRIP", null);
                    if (urlstartofidletrip != null)
                        if (urlstartofidletrip.length() == 0) urlstartofidletrip = null;
                    if ((urlstartofidletrip != null)) {
                        startIdleTrip(urlstartofidletrip, Constants.firstMovementLocation.getTime(), Constants.firstMovementLocation);
                    }
                }
            }
            // Not yet due: the fix is kept, so the freshest accepted fix is reported when the slot
            // arrives.
            if (new Date().getTime() < sendAgain) {
                if (Constants.isDispatchActive())
                    return externally_called;

                return false;
            }

            // The VIN is sent only while OBD is the master source.
            String obdvin = sharedPrefs.getString("OBDVIN", "");
            if (!OBD_is_Master_Local) obdvin = "";

            // Extras are read with get, so a missing extra is concatenated as the text null.
            webphp = driverpositionURL + "?id=" + intentExtras.get("ID") + "&db=" + intentExtras.get("DATABASE")
                    + "&idle=" + obdDist
                    + "&nc=" + callnumb + "&la=" + locsave.getLatitude()
                    + "&lo=" + locsave.getLongitude()
                    + "&ti=" + dateNum
                    + "&ac=" + locsave.getAccuracy() + "&sp=" + locsave.getSpeed()
                    + "&am=" + vPrice + "&st=" + (stopped ? "Y" : "N")
                    + "&un=" + URLEncoder.encode(loginusername, "UTF-8") + "&udid=" + intentExtras.get("UDID")
                    + "&obdvin=" + obdvin;

        } catch (Exception ex) {
            if (Constants.isDispatchActive())
                return externally_called;

            return true;
        }
        // The fix is consumed so that it is not reported twice.
        locsave = null;

        // With dispatch active no request is made to driverpositionURL; position reaches dispatch
        // through updateOnlineAvailability, which sends lastknownlocGood.
        if (Constants.isDispatchActive())
            return externally_called;

        // An earlier request is still running; false leaves sendAgain due, although this fix has
        // already been consumed.
        if ((sendPosHome != null) && sendPosHome.isAlive()) {
            return false;
        }

        final String webphpfinal = webphp;
        // Sends the report and reads the reply as a command list separated by "<", each item being
        // a two-character code plus data. For "MMMTC<01X", the first item sets mm and the second
        // then stores loginPosition "0" and stops the service; "01X" without an earlier MMMTC is
        // ignored.
        sendPosHome = new Thread(new Runnable() {
            public void run() {
                URL url = null;
                String s = null;
                try {
                    url = new URL(webphpfinal);
                    HttpURLConnection httpCon = (HttpURLConnection) url
                            .openConnection();
                    httpCon.setDoOutput(true);

                    // Every request in this class to the position and upload endpoints carries
                    // this header, with the value from Constants.MAKEITSAFE.
                    httpCon.setRequestProperty("MAKEITSAFE", Constants.MAKEITSAFE());
                    // Five seconds each for connecting and reading, so a dead server holds
                    // sendPosHome for about ten seconds at most.
                    httpCon.setConnectTimeout(5000);
                    httpCon.setReadTimeout(5000);
                    httpCon.setDoInput(true);
                    httpCon.setUseCaches(false);
                    InputStream is = null;
                    // Error statuses are read from the error stream, so a reply body is parsed
                    // whatever the status.
                    if (httpCon.getResponseCode() >= 400) {
                        is = httpCon.getErrorStream();
                    } else {
                        is = httpCon.getInputStream();
                    }
                    BufferedInputStream bis = new BufferedInputStream(is);
                    s = convertStreamToString(bis);
                } catch (Exception ex) {
                    //
                }

                leaveBreadcrumb("A=SNDPOS_->" + url + " GOT:" + s);
                // s is null only when the request or reading failed; a reply with no body gives an
                // empty string and no commands.
                if (s == null)
                    return;

                String[] ss = s.split("<");
                boolean mm = false;
                for (int i = 0; i < ss.length; i++) {
                    // Items shorter than two characters are skipped, such as the empty item before
                    // a leading "<".
                    if (ss[i].length() >= 2) {
                        String t1 = ss[i].substring(0, 2);
                        final String t2 = ss[i].substring(2);

                        // "00" ends processing, so items after it are ignored.
                        if (t1.equals("00")) break;

                        // The rest of the item is a path under the files directory, for example
                        // "50/logs/a.txt" uploads files/logs/a.txt with the tag REMOTE.
                        if (t1.equals("50")) { // request for uploading a file
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        doUploadFile(t2, "REMOTE");
                                    } catch (Exception ex) {
                                        //
                                    }
                                }
                            }).start();
                        } else {

                            if (t1.equals("MM") && t2.equals("MTC")) {
                                mm = true;
                            }

                            if (t1.equals("01") && t2.equals("X")) {
                                if (mm) {
                                    farEditor.commit();
                                    farEditor.putString("loginPosition", "0");
                                    farEditor.commit();
                                    stopthisservice();
                                }
                            }
                        }
                    }
                }
            }
        });
        sendPosHome.start();

        return true;
    }


    /**
     * Stops the driver-status task, removes the location listener and interrupts every live thread
     * whose name starts with sndpos_, which includes the loop. The loop sees that interrupt at its
     * own check or as InterruptedException from sleep or acquire, and then takes its exit path.
     */
    @Override
    public void onDestroy() {

        leaveBreadcrumb("A=SNDPOS_Destroy");
        super.onDestroy();

        stopFreqTask(); // v3c

        if(mFusedLocationClient != null)
        {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
            mLocationCallback = null;
        }

        if(locationListener != null) {
            if(locationmanager != null) {
                locationmanager.removeUpdates(locationListener);
            }
        }
        try {
            // we get a list of Thread objects for all active
            // threads
            Set es = Thread.getAllStackTraces().keySet();
            // Snapshot of live threads taken from the stack-trace map; the feedback threads are
            // named SendPos_feedbackIdle and do not match the prefix.
            Thread aat[] = (Thread[]) es.toArray(new Thread[es.size()]);
            for (int i = 0; i < aat.length; i++) {
                String ss = aat[i].getName();
                leaveBreadcrumb("I=SNDPOS_threadnames->" + ss);
                if (ss.startsWith("sndpos_")) {
                    leaveBreadcrumb("A=SNDPOS_cinterrupted->" + ss);
                    try {
                        aat[i].interrupt();
                    } catch (Exception ex) {
                        //
                    }
                }
            }
        } catch (Exception ex) {
            // no problem if service is destroyed on the middle
        }

        // Registered in onStartCommand and onCreate respectively.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        far.unregisterOnSharedPreferenceChangeListener(this);
        isRunning = false;
    }

    /**
     * The service cannot be bound; it is driven only through start requests.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Geocodes the first-movement location on a new thread, then calls startIdleTripContinue. A
     * null start becomes a Location with provider "GPS" at 0, 0.
     */
    private void startIdleTrip(final String urlstartofidletrip, final long started2, final Location tmpstart2) {
        new Thread(new Runnable() {
            public void run() {
                Address address = null;
                Location tmpstart = tmpstart2;
                if (tmpstart == null)
                    tmpstart = new Location("GPS");
                try {
                    geoReceiptFrom = "(" + latlngFormat.format(tmpstart.getLatitude()) + " , " + latlngFormat.format(tmpstart.getLongitude()) + ")";
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Constants.getUserLocale());
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(tmpstart.getLatitude(), tmpstart.getLongitude(), 1);
                    } catch (IOException ex) {
                        //
                    }

                    if (addresses != null) {
                        address = addresses.get(0);
                        StringBuilder sb = Constants.getFormattedAddress(address);
                        geoReceiptFrom = sb.toString();
                    }
                } catch (Exception ex) {

                    // Geocoding failures are recorded in Crashlytics, and the start data is still
                    // built with whatever text geoReceiptFrom holds.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                startIdleTripContinue(urlstartofidletrip, started2, address, geoReceiptFrom, tmpstart);

            }
        }).start();
    }

    /**
     * Builds the query fragment shared by the start and close reports and the full code=1 URL, and
     * stores both in preferences. Nothing is sent here; closeIdleTripContinuePHP appends feedC4 to
     * its code=2 report.
     */
    private void startIdleTripContinue(final String urlstartofidletrip, long started2, Address address, String geoReceiptFrom, Location tmpstart) {
        // A missing start time falls back to now, and the idle-time throttle restarts from 0.
        if (started2 == 0) started2 = new Date().getTime();
        howlongold = 0;
        String startTime2 = sdf.format(started2);

        try {
            // Trip numbers for idle trips are the last trip reference with a leading minus, for
            // example "-42".
            String tripnumber = "-" + sharedPrefs.getString("LASTTRIPREFERENCE", "1");
            feedC4 = "";
            feedC4 += "&tripnumber=" + tripnumber;
            feedC4 += "&AR=0&AS=0" + "&tariffend=" + Constants.getString_LBL(R.string.leerfahrt);
            feedC4 += "&shift=" + sessionNumber;
            feedC4 = feedC4 + "&local=" + (Login.LOCAL() ? "Y" : "N");
            feedC4 += "&logindb=" + intentExtras.get("DATABASE");
            feedC4 += "&loginuser=" + intentExtras.get("loginusername");
            feedC4 += "&loginudid=" + intentExtras.get("UDID");
            feedC4 += "&loginid=" + intentExtras.get("ID");
            feedC4 += "&latstart=" + latlngFormat.format(tmpstart.getLatitude()) + "&lonstart=" + latlngFormat.format(tmpstart.getLongitude())
                    + "&started=" + startTime2 + "&pass=";
            feedC4 += "&companyname=" + sharedPrefs.getString("taxicompanyname", "")
                    + "&companytel=" + sharedPrefs.getString("taxicompanytel", "")
                    + "&drivername=" + URLEncoder.encode(sharedPrefs.getString("drivername", ""), "UTF-8")
                    + "&licence=" + sharedPrefs.getString("licence", "")
                    + "&licence=" + sharedPrefs.getString("licence", "")
                    + "&carnumber=" + URLEncoder.encode(AltaVoActivity.getCarNumber("Y").toString(), "UTF-8")
                    + "&driversemail=" + sharedPrefs.getString("driveremail", "");
            feedC4 += "&from=" + URLEncoder.encode(geoReceiptFrom, "UTF-8");

            feedC4 = feedC4 + "&version=1.0.6.49" + "&U=" + intentExtras.get("UDID");

            // Thoroughfare, sub-locality, admin area and postal code map to ostreet, ocity, ostate
            // and ozip, each "?" when the address or field is missing.
            String startstreet = "?";
            if ((address != null) && (address.getThoroughfare() != null))
                startstreet = address.getThoroughfare();
            String startremark = "?";
            if ((address != null) && (address.getSubLocality() != null))
                startremark = address.getSubLocality();
            String startzip = "?";
            if ((address != null) && (address.getAdminArea() != null))
                startzip = address.getAdminArea();
            String startpassword = "?";
            if ((address != null) && (address.getPostalCode() != null))
                startpassword = address.getPostalCode();
            feedC4 = feedC4 + "&ostreet=" + URLEncoder.encode(startstreet, "UTF-8")
                    + "&ocity=" + URLEncoder.encode(startremark, "UTF-8")
                    + "&ostate=" + URLEncoder.encode(startzip, "UTF-8")
                    + "&ozip=" + URLEncoder.encode(startpassword, "UTF-8")
                    + "&screenshot=N";

            // The VIN is added only while OBD is master, and the URL ends with an empty to
            // parameter.
            String codenormalweb = urlstartofidletrip + "?code=1" + feedC4 + "&obdvin=" + (OBD_is_Master_Local ? sharedPrefs.getString("OBDVIN", "") : "");
            codenormalweb = codenormalweb + "&to=";
            editor.putString(CODEEQUALS1, codenormalweb);

            editor.putString(FEEDC4IDLE, feedC4);
            editor.commit();
        } catch (
                UnsupportedEncodingException e) {
        }

    }


    /**
     * Builds and sends the code=2 close report, corrects the idle odometer, updates session
     * totals, writes a history file and a calendar entry, clears the trip note and finally
     * releases waitForCloseIdleTrip for the loop.
     */
    private void closeIdleTripContinuePHP(final String urlcloseidletrip, final long ended2, Address address, String geoReceiptEnd, Location endingpoint) {
        try {
            double distickm;
            // OBD distance is used when OBD is mandatory or master, otherwise GPS distance; 2500 m
            // gives 2.5 km.
            boolean usingOBD = (Constants.isOBDMandatory() || OBD_is_Master_Local);
            if (usingOBD)
                distickm = distForIdleOBD / 1000;
            else
                distickm = distForIdle / 1000;
            // A zero distance falls back to the DISTFORIDLE value stored during the trip.
            if (distickm == 0) {
                distickm = (far.getFloat("DISTFORIDLE", 0) / 1000.0);
            }
            leaveBreadcrumb("I=SNDPOS_CloseIdleTripContinue->" + distForIdleOBD + " " + distForIdle + " " + usingOBD + "  " + distickm);

            // region Odometer
            float ODOMETEROCCUPIED1 = far.getFloat("ODOMETEROCCUPIED1", 0);
            float ODOMETERIDLE1 = far.getFloat("ODOMETERIDLE1", 0);
            // The odometer holds the steps of the source in use, so the other source's distance is
            // subtracted and the result clamped at 0: 1500 minus 400 GPS meters gives 1100.
            if (Constants.isOBDMandatory() || OBD_is_Master_Local)
                ODOMETERIDLE1 = (float) (ODOMETERIDLE1 - distForIdleGPS);
            else
                ODOMETERIDLE1 = (float) (ODOMETERIDLE1 - distForIdleOBD);

            if (ODOMETERIDLE1 < 0) ODOMETERIDLE1 = 0;
            farEditor.putFloat("ODOMETERIDLE1", ODOMETERIDLE1);
            farEditor.commit();


            // The shift's starting odometer comes from the session, or from ENTERODOMETER_ plus
            // the chassis at login when there is no session.
            String odoAtStart;
            if (Constants.session0 == null) {
                leaveBreadcrumb("I=SendPos_session0 is null!!");
                odoAtStart = far.getString("ENTERODOMETER_" + Constants.getChassisAtLogin(), "0");
            } else {
                odoAtStart = Constants.session0.odoatstart;
            }

            double previousOdbDis = 0;
            String trace; // for testing purposes
            try {
                // Starting odometer plus occupied and idle meters in km: "1000" with 5000 m and
                // 2000 m gives 1007, reported as an integer.
                previousOdbDis = Double.parseDouble(odoAtStart);
                trace = previousOdbDis + " " + odoAtStart + " " + ODOMETEROCCUPIED1 + " " + ODOMETERIDLE1;
                previousOdbDis = previousOdbDis + ODOMETEROCCUPIED1 / 1000.0F + ODOMETERIDLE1 / 1000.0F;
            } catch (Exception ex) {
                trace = "";
            }
            trace = trace + " " + previousOdbDis + " " + odoAtStart + " " + ODOMETEROCCUPIED1 + " " + ODOMETERIDLE1 + " r=" + previousOdbDis;
            leaveBreadcrumb("I=ODOCALC1->" + trace);
            // endregion


            Date tmpd = new Date();
            String idletype = "";
            if ((Constants.session0 != null) && (Constants.session0.idletype != null))
                idletype = Constants.session0.idletype;
            SimpleDateFormat sdfNum = new SimpleDateFormat("yyyyMMddHHmmss");
            String datenum = sdfNum.format(tmpd);
            // An empty or "0" selected car counts as virtual and reports odometer 0.
            String selectedcar = Constants.retrieveValue("SELECTEDCRA4REPORTHOME");
            boolean isVirtual = selectedcar.equals("") || selectedcar.equals("0");

            String urlCode2 = urlcloseidletrip + "?code=2&selectedcar=" + selectedcar +
                    "&idle=Y&datenum=" + datenum +
                    "&idletype=" + idletype +
                    "&distance=" + Constants.taximeterFormatter.format(distickm) +
                    "&latend=" + latlngFormat.format(endingpoint.getLatitude()) +
                    "&lonend=" + latlngFormat.format(endingpoint.getLongitude()) +
                    feedC4 + "&tariffend=" + Constants.getString_LBL(R.string.leerfahrt) +
                    "&odometer=" + (isVirtual?"0":((int)previousOdbDis)) +
                    "&ended=" + sdf.format(ended2) + "&to=" + URLEncoder.encode(geoReceiptEnd, "UTF-8");

            String extrafeedC4 = "";
            extrafeedC4 = "&payment=";
            extrafeedC4 = extrafeedC4 + "&obd=" + (OBD_is_Master_Local ? "Y" : "N") + "&obdvin=" + Constants.getChassis();

            String street = "?";
            // Thoroughfare with sub-thoroughfare, sub-locality, country code and postal code fill
            // the destination fields, each "?" when missing.
            if ((address != null) && (address.getThoroughfare() != null))
                street = address.getThoroughfare() + " " + address.getSubThoroughfare();
            String remark = "?";
            if ((address != null) && (address.getSubLocality() != null))
                remark = address.getSubLocality();
            String zip = "?";
            if ((address != null) && (address.getCountryCode() != null))
                zip = address.getCountryCode();
            String password = "?";
            if ((address != null) && (address.getPostalCode() != null))
                password = address.getPostalCode();

            extrafeedC4 = extrafeedC4 +
                    "&dstreet=" + URLEncoder.encode(street, "UTF-8") +
                    "&dcity=" + URLEncoder.encode(remark, "UTF-8") +
                    "&dstate=" + URLEncoder.encode(zip, "UTF-8") +
                    "&dzip=" + URLEncoder.encode(password, "UTF-8");

            extrafeedC4 = extrafeedC4 + "&note=" + URLEncoder.encode(far.getString("NOTEONTRIPIDLE", ""), "UTF-8");
            // Sent without waiting; the close continues whether or not the report succeeds.
            feedback(urlCode2 + extrafeedC4, "reportcompany");

            if (Constants.session0 != null) {
                // A missing start falls back to the end time, which gives a duration of 0.
                started = far.getLong("startedIdleTripTime", ended2);
                long idleDuration = ended2 - started;
                // Only these four idle types add their duration to rsdouble05; every closed trip
                // adds to the distance, time and count totals.
                if (Constants.session0.idletype.equals("PRV") || Constants.session0.idletype.equals("WRK")
                        || Constants.session0.idletype.equals("INT") || Constants.session0.idletype.equals("FRE")) {
                    Constants.session0.rsdouble05 += (double) idleDuration;
                }
                Constants.session0.totaldistidle += distickm;
                Constants.session0.totaltimeidle += idleDuration;
                Constants.session0.totaltripsidle += 1.0;
                // Appends one entry per trip, for example "UNK;2.5-600000;" for 2.5 km and ten
                // minutes.
                Constants.session0.reserve09 = Constants.session0.reserve09 + idletype + ";" + distickm + "-" + idleDuration + ";";
                breadcrumb.updateSessionsFile(Constants.session0);
            }

            // region HISTORY & GOOGLE
            Map<String, String> idleTripData = new HashMap<>();

            String tripnumber = "-" + sharedPrefs.getString("LASTTRIPREFERENCE", "1");

            idleTripData.put("version", "1.0.6.49");

            boolean hasSession = (Constants.session0 != null);

            idleTripData.put("tripnumber", "" + tripnumber);

            if (Constants.isUserLoggedIn()) {
                if (hasSession)
                    idleTripData.put("shifttripnumberidle", "" + Constants.session0.totaltripsidle);
            }

            String noteontrip = far.getString("NOTEONTRIPIDLE", "");
            idleTripData.put("noteontrip", noteontrip);
            idleTripData.put("started", sdf.format(started));
            idleTripData.put("session", far.getString("LOGINSESSIONNUMBER", "0"));
            String reserve05 = "";
            if (hasSession)
                reserve05 = Constants.session0.reserve05; // this is shift reference
            idleTripData.put("shift", reserve05);
            idleTripData.put("local", (Login.LOCAL() ? "Y" : "N"));
            idleTripData.put("ended", sdf.format(ended2));

            String num = "";
            num = Constants.taximeterFormatter.format(distickm);
            idleTripData.put("distance", num);
            if (!hasSession) {
                idleTripData.put("idletype", "?" + "-" + num + ";");
                idleTripData.put("idletyperaw", "?");
            } else {
                idleTripData.put("idletype", Constants.session0.idletype + "-" + num + ";");
                idleTripData.put("idletyperaw", Constants.session0.idletype);
            }
            idleTripData.put("startlocation", geoReceiptFrom == null ? "" : geoReceiptFrom);
            idleTripData.put("endlocation", geoReceiptEnd == null ? "" : geoReceiptEnd);
            idleTripData.put("userid", Constants.loggedinId()); // v3c
            idleTripData.put("userloggedin", logedinUser()); // v3c

            // The previous ODOATSTARTOFTRIP value is reported as odometer and is then replaced by
            // the newly calculated one.
            double odometer = sharedPrefs.getFloat("ODOATSTARTOFTRIP", 0);
            idleTripData.put("odometer", "" + Constants.taximeterFormatter.format(odometer));
            idleTripData.put("odometercalculated", "" + Constants.taximeterFormatter.format(previousOdbDis));
            leaveBreadcrumb("I=ODOCALC2->" + previousOdbDis);
            SharedPreferences.Editor editorD = Constants.sharedPrefsEditor;
            editorD.putFloat("ODOATSTARTOFTRIP", (float) previousOdbDis);
            editorD.commit();
            String kmmil = sharedPrefs.getString("KMMIL", "K");
            if (kmmil.equals("K")) {
                kmmil = Constants.getString_LBL(R.string.km);
            } else {
                kmmil = Constants.getString_LBL(R.string.ml);
            }
            idleTripData.put("kmmiles", kmmil);
            idleTripData.put("vehicleid", OBD_is_Master_Local ? sharedPrefs.getString("OBDVIN", "") : "");


            // The history file is named Hist_ plus the epoch millisecond with a C suffix, inside
            // the MTCHISTORY folder.
            String trips = "Hist_" + (new Date()).getTime();


            // HISTORY
            File pathBase = Constants.pathSetup();

            try {
                // we need to ensure that path is ready
                File pathMTCH = new File(pathBase + "/" + Constants.MTCHISTORY);
                // Creates the folder if it is absent, so the first trip's file can be written.
                pathMTCH.mkdirs();
                pathBase = new File(pathBase + "/" + Constants.MTCHISTORY + "/" + trips + "C" + ".xml");
                leaveBreadcrumb("A=SNDPOS FileCreate->" + pathBase);
                idleTripData.put("path", pathBase.toString());
                Constants.createPlistHistory(idleTripData, pathBase);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The calendar entry spans from the trip start to the end time; any failure only
                // leaves a breadcrumb.
                new GoogleCalendar().addTrip(idleTripData, new Date(started), new Date(ended2), 0);
            } catch (Exception ex) {
                leaveBreadcrumb("I=GoogCal_idlcrashed");
            }
            // endregion

        } catch (UnsupportedEncodingException e) {
            // The loop is released even on this path, which skips the note clearing and the
            // activity alert.
            if (waitForCloseIdleTrip != null)
                waitForCloseIdleTrip.release();
            return;
        }
        // The note is cleared after the report, so the next trip starts with none.
        farEditor.putString("NOTEONTRIPIDLE", "");
        farEditor.commit();
        Constants.noActivityAlertStart();

        if (waitForCloseIdleTrip != null)
            waitForCloseIdleTrip.release();

    }

    /**
     * Passes the URL and target name to a new ReportHome on a background thread; whatever its
     * constructor does is the whole action, and nothing is returned or awaited.
     */
    public void feedback(final String msg, final String file) {
        new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setName("SendPos_feedbackIdle");
                ArrayList ssInSnd1 = new ArrayList();
                ssInSnd1.add(msg); // msg
                ssInSnd1.add(file); // file
                String msg2 = (String) ssInSnd1.get(0);
                String file2 = (String) ssInSnd1.get(1);
                Context contextG = MyApp.getAppContext();
                ReportHome tmpr = new ReportHome(msg2, file2, contextG);
            }
        }).start();
    }



    /**
     * Normalizes the fix, logs it and passes it through addpoint1. Only an accepted fix becomes
     * locsave, and the raw fix is stored rather than the adjusted copy that addpoint1 keeps as its
     * baseline.
     */
    private void onLocationChanged_Continue(Location location) {
        Constants.lastknownloc = location;
        if (location.getSpeed() < 0)
            location.setSpeed(0);

        // A fix stamped in the future gets the current time, so the time-order checks in addpoint1
        // do not see it ahead of later fixes.
        if (location.getTime() > new Date().getTime()) {
            location.setTime(new Date().getTime());
        }

        String vertAcc = "" + location.getSpeedAccuracyMetersPerSecond();

        int satellites = -1;
        Bundle bundle = location.getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so -1 appears in the log only when the
            // fix has no extras at all.
            satellites = bundle.getInt("satellites");
        }
        leaveBreadcrumb("LOC;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getProvider() + ";" + location.getAccuracy() + ";" + location.getSpeed()
                + ";" + location.getTime() + ";" + vertAcc + ";" + satellites + ";" + FareEngine.dowehavespeedinGPS);

        boolean newone = addpoint1(location);
        // Created once with up to 8 fraction and 4 integer digits for the log line.
        if (dfGPS == null) {
            dfGPS = new DecimalFormat();
            dfGPS.setMaximumFractionDigits(8);
            dfGPS.setMaximumIntegerDigits(4);
        }

        String s = "A=SNDPOS_ " + location.getProvider() + (newone ? " OK " : " REJECTED ") + dfGPS.format(location.getLatitude()) + " , " +
                dfGPS.format(location.getLongitude()) + " Ac=" + location.getAccuracy() + " Sp=" + location.getSpeed() +
                " Tim=" + location.getTime() + " Sat=" + satellites4addpoint + " numLoc=" + numberLocations + " accPrf=" + sharedPrefs.getString("gpstolerance", "30") + (!newone ? " R=" + addpointReason : "");
        // The detailed accept or reject line is logged only while stopped.
        if (stopped)
            leaveBreadcrumb(s);

        if (!newone)
            return;
        locsave = location;
        // A new candidate count starts after each accepted fix.
        numberLocations = 0;
    }

    /**
     * Posts one fix as a JSON object with time, car number, driver, latitude, longitude and m,
     * which is "1" while stopped. It returns quietly until both the endpoint URL and the
     * authorization preference are present, and any failure only leaves a breadcrumb.
     */
    private void sendLocationDFHV(final Location locationX) {
        try {
            if (endpointURL_4_Location == null) {
                endpointURL_4_Location = sharedPrefs.getString("EventHubURL_4_Location", null);
                if (endpointURL_4_Location == null) return; // waits for sharedprefs
            }
            if (endpointAUTHOR_4_Location == null) {
                endpointAUTHOR_4_Location = sharedPrefs.getString("EventHubAUTHOR_4_Location", null);
                if (endpointAUTHOR_4_Location == null) return;
            }
            if (endpointDFHVDateFormatter == null) {
                // SSSSSSS pads the milliseconds to seven digits, so 123 ms becomes 0000123 before
                // the literal Z.
                endpointDFHVDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
            }

            HttpURLConnection httpCon = (HttpURLConnection) new URL(endpointURL_4_Location).openConnection();
            String sJect = endpointDFHVDateFormatter.format(locationX.getTime());
            JSONObject obj = new JSONObject();

            obj.put("t", sJect);
            obj.put("pvin", logedinCarnumber());
            obj.put("did", logedinUser());

            obj.put("lt", "" + locationX.getLatitude());
            obj.put("ln", "" + locationX.getLongitude());
            obj.put("m", stopped ? "1" : "0");

            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/atom+xml;type=entry;charset=utf-8");
            httpCon.setRequestProperty("Authorization", endpointAUTHOR_4_Location);

            String jsonRun = obj.toString();
            // getResponseCode completes the exchange; the body stream is chosen but never read.
            httpCon.getOutputStream().write((jsonRun).getBytes("UTF8"));


            InputStream is = null;
            if (httpCon.getResponseCode() >= 400) {
                is = httpCon.getErrorStream();
            } else {
                is = httpCon.getInputStream();
            }
            leaveBreadcrumb("I=EventHubLocationSend OK");
        } catch (Exception ex) {
            leaveBreadcrumb("I=EventHubLocationSend failed->" + ex.getMessage());
        }

    }

    /**
     * Zips one file from the files directory into memory as a single entry named IW2K_ plus the
     * tag, then posts it as multipart form data. It makes up to two attempts and returns after the
     * first one that gets any response.
     */
    private void doUploadFile(String thisfile, String appndx) {

        // The name is appended directly to the files directory path, so "/logs/a.txt" points
        // inside it, while "a.txt" gives a sibling path ending in filesa.txt, which the next check
        // rejects.
        String thisFileNamePath = getFilesDir() + thisfile;
        File sourceFile = new File(thisFileNamePath);
        if (!isInsideFilesDir(sourceFile))
            return;
        if (!sourceFile.exists())
            return;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        int maxBufferSize = 1024 * 1024;
        for (int jj = 1; jj <= 2; jj++) { // up to 2 attempts
            HttpURLConnection connection;
            DataOutputStream outputStream;
            String pathToOurFile = thisfile;
            String urlServer = UPLOADSERVERURL;
            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;

            try {
                URL url = new URL(urlServer);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                connection.setRequestProperty("MAKEITSAFE", Constants.MAKEITSAFE());
                connection.setRequestProperty("FILENAME", appndx + ".zip");


                FileInputStream fileInputStream = new FileInputStream(sourceFile);

                byte[] buf = new byte[2048];
                int len;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole archive is built in memory before the request body is written.
                ZipOutputStream zos = new ZipOutputStream(baos);
                String entryName = "IW2K_" + appndx + ".txt";
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                while ((len = (fileInputStream.read(buf))) > 0) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
                zos.close();

                byte[] data = baos.toByteArray();
                InputStream fileInputStream2 = new ByteArrayInputStream(data);

                connection.setRequestMethod("POST");
                connection.setConnectTimeout(50000); //set timeout
                connection.setReadTimeout(50000);

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty("uploaded_file", UDID);

                outputStream = new DataOutputStream(connection.getOutputStream());

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // The server sees the file name as the device id, an underscore and the requested
                // path.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + UDID + "_" + pathToOurFile + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);


                // create a buffer of maximum size
                bytesAvailable = fileInputStream2.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                // read file and write it into form...
                bytesRead = fileInputStream2.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {

                    outputStream.write(buffer, 0, bufferSize);

                    bytesAvailable = fileInputStream2.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream2.read(buffer, 0, bufferSize);

                }
                // send multipart form data necessary after file data...
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                fileInputStream2.close();
                outputStream.flush();
                outputStream.close();
                outputStream = null;

                InputStream is = null;
                if (connection.getResponseCode() >= 400) {
                    is = connection.getErrorStream();
                } else {
                    is = connection.getInputStream();
                }
                BufferedInputStream bis = new BufferedInputStream(is);
                String s = convertStreamToString(bis);
                Log.e("MTC", s);
                // Any answer, including an error status, ends the attempts.
                return;
            } catch (Exception ex) {
                // An exception on the first attempt leads to one more attempt; after the second
                // the method returns without further action.
                Log.e("MTC", ex.getLocalizedMessage());
            }
        }

    }

    /**
     * Compares canonical paths, which resolve ".." and links, and requires the target to start
     * with the base plus a separator. The base directory itself and look-alike siblings such as
     * filesx are therefore rejected.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            String base = getFilesDir().getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Reads the stream as UTF-8 in 1024-character chunks and closes it even when reading fails; a
     * null stream gives an empty string.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Car number saved at login in the LOGINDETAILS preferences, or empty.
     */
    public String logedinCarnumber() {

        return far.getString("loginCarnumber", "");
    }

    /**
     * User name saved at login in the LOGINDETAILS preferences, or empty.
     */
    public String logedinUser() {
        return far.getString("loginusername", "");
    }

    /**
     * Creates the Breadcrumb instance on first use, which also fills the breadcrumb field that
     * updateSessionsFile calls rely on.
     */
    private void leaveBreadcrumb(String ss) {
        if (breadcrumb == null)
            breadcrumb = new Breadcrumb(this, null);

        Breadcrumb.leaveBreadcrumb(ss);
    }

    /**
     * Satellite count of the fix being checked; non-GPS fixes get SATMIN so they pass the count
     * test.
     */
    int satellites4addpoint = 0;
    int SATMIN = 4;
    /**
     * Best standstill accuracy in meters; 999 means none has been recorded yet.
     */
    int bestHorizontalAccuracy = 999;
    final boolean SATZERO = true;
    /**
     * Code of the last rejection, shown in the log: "9" for a too-low speed with no open trip or
     * for an implausible speed or acceleration, and "1" to "8" for the other checks.
     */
    String addpointReason = "";

    /**
     * Accepts or rejects a fix and, on acceptance, stores an adjusted copy as prevLocationOK. The
     * first fix after prevLocationOK is cleared must pass stricter candidate tests for provider,
     * satellites and accuracy. Later fixes are checked for time order, valid speed, standstill
     * accuracy and plausible speed and acceleration. Rejections set addpointReason and return
     * false.
     */
    private boolean addpoint1(Location newone) {

        // With no trip open, slow fixes are rejected but still refresh the last good location used
        // to close or start trips.
        if (!far.getBoolean("OPENIDLE", false)) {
            if (newone.getSpeed() <= Constants.getSpeedIgnoreIdle()) {
                leaveBreadcrumb("I=SNDPOS_rejected_speed too low->" + newone.getSpeed());
                Constants.lastknownlocGood = newone;
                addpointReason = "9";
                return false;
            }
        }


        long now = new Date().getTime();
        // network fixes get the current time as their timestamp
        if (newone.getProvider() != null) {
            if (newone.getProvider().equals("network")) {
                if (newone.getTime() != now) {
                    newone.setTime(now);
                }
            }
        }
        // The provider name is lower-cased for the satellite test, with "?" when absent.
        String provname = newone.getProvider();
        if (provname == null)
            provname = "?";
        else
            provname = provname.toLowerCase();


        Bundle bundle = newone.getExtras();
        satellites4addpoint = SATMIN;
        if ((bundle != null) && provname.equals("gps")) {
            satellites4addpoint = bundle.getInt("satellites");
        }

        // Accuracy tolerance in meters from preferences, default 30; a non-numeric value makes
        // parseInt throw.
        int tol = Integer.parseInt(sharedPrefs.getString("gpstolerance", "30"));
        numberLocations = numberLocations + 1;

        // Only the first fix after prevLocationOK is cleared is a candidate and goes through the
        // stricter tests.
        boolean candidate = (prevLocationOK == null);
        int useThis = 0;
        addpointReason = "0";
        if (candidate) {
            boolean isnetwork = false;
            if (newone.getProvider() != null) {
                if (!newone.getProvider().toLowerCase().equals("gps")) {
                    isnetwork = true;
                }
            }
            // A GPS fix at exactly the previous candidate coordinates does not advance the count;
            // network fixes always do.
            if (numberLocations == 1) {
                movedrejected = new Location(newone);
            } else {
                if ((newone.getLatitude() == movedrejected.getLatitude()) && (newone.getLongitude() == movedrejected.getLongitude())) {
                    if (!isnetwork) {
                        numberLocations = numberLocations - 1;
                    }
                }
            }
            movedrejected.setLatitude(newone.getLatitude());
            movedrejected.setLongitude(newone.getLongitude());

            // With GPS forced, network fixes and GPS fixes with 1 to 3 satellites are rejected
            // until the tenth counted candidate. A rejected GPS fix resets the count to 0, so only
            // network fixes build up to that limit.
            if (Constants.getGPSForce()) {

                boolean gpsOkforViolation = true;
                if (satellites4addpoint != 0)
                    if (satellites4addpoint < SATMIN) gpsOkforViolation = false;

                if ((isnetwork || !gpsOkforViolation) && numberLocations < 10) {
                    if (!isnetwork)
                        numberLocations = 0;
                    addpointReason = "1";
                    return false;
                }
            }


            double meter = newone.getAccuracy() - 10.0F; // This implies there is optimism of 10 meters
            if (meter < 0) meter = 0;
            // With the 10-meter allowance, accuracy 38 against a tolerance of 30 gives 28 and
            // passes, while 45 gives 35 and is rejected with reason 2.
            if (meter < 0 || meter > tol) {
                if ((numberLocations < 999999)) {
                    addpointReason = "2";
                    return false;
                }
            }
        }

        // A count of 0 is treated as unknown and passes; while moving, a GPS fix with 1 to 3
        // satellites is rejected.
        boolean gpsOkforSPEED = true;
        if (satellites4addpoint != 0)
            if (satellites4addpoint < SATMIN) gpsOkforSPEED = false;
        if (!stopped) {
            if (!gpsOkforSPEED) {
                // no guarantee of speedsensor
                addpointReason = "3";
                return false;
            }
        }


        if (prevLocationOK != null) {

            // Fixes older than the baseline or with the same timestamp are rejected, since the
            // speed and acceleration checks need a positive interval.
            double time = ((double) newone.getTime() - prevLocationOK.getTime());

            if (time < 0) {
                addpointReason = "4";
                return false;
            }


            if (time == 0) {
                addpointReason = "5";
                return false;
            }

            if (newone.getAccuracy() < 0) {
                addpointReason = "6";
                return false;
            }

            // Negative speeds down to -990 are rejected, while values below that pass this check
            // as "no speed" markers.
            if ((newone.getSpeed() < 0) && (newone.getSpeed() > -990)) { // android -999
                addpointReason = "7";
                return false;
            }

            // At standstill, fixes less accurate than the tolerance are rejected. From best 12,
            // accuracy 15 keeps the previous coordinates (useThis 1), while 10 takes the new ones
            // and sets best to 9.
            if (((newone.getSpeed() < 0.50) && (newone.getSpeed() >= 0))) {
                if (newone.getAccuracy() > tol) {
                    if ((numberLocations < 999999)) {
                        addpointReason = "8";
                        return false;
                    }
                }

                // track the best horizontal accuracy while standing still
                if ((bestHorizontalAccuracy == 999)
                        || ((prevLocationOK.getSpeed() > newone.getSpeed()) && (prevLocationOK.getSpeed() >= -990))) {
                    bestHorizontalAccuracy = (int) newone.getAccuracy();
                }

                // a worse or equal accuracy keeps the previous point
                if (newone.getAccuracy() > bestHorizontalAccuracy) {
                    useThis = 1;
                } else {
                    if (newone.getAccuracy() < bestHorizontalAccuracy) {
                        useThis = 0;
                    } else {
                        useThis = 1;
                    }
                    bestHorizontalAccuracy = (int) (newone.getAccuracy() - 1);
                }
            }

            // Acceleration from distance and time: 30 m in 2 s from 10 m/s gives 2 × 30 / 4 − 2 ×
            // 10 / 2 = 5 and passes, while 40 m gives 10 and is rejected.
            float distance[] = new float[2];
            Location.distanceBetween(newone.getLatitude(), newone.getLongitude(),
                    prevLocationOK.getLatitude(), prevLocationOK.getLongitude(), distance);

            double seconds = time / 1000;

            // A negative speed is replaced by the previous speed for the plausibility test.
            double speed = newone.getSpeed() < 0 ? prevLocationOK.getSpeed() : newone.getSpeed();

            double accelerat = 0;

            if ((distance[0] != 0) && (prevLocationOK.getSpeed() != 0) && (prevLocationOK.getSpeed() > -990)) { // android -999
                accelerat = 2 * distance[0] / (seconds * seconds) - (2 * prevLocationOK.getSpeed() / seconds);
            }

            // Speeds of 55.5 m/s or more (about 200 km/h) or accelerations beyond ±7 are rejected
            // with reason 9.
            if (((newone.getSpeed() > -990) && ((speed >= 55.5) || (accelerat > 7) || (accelerat < -7)))) {
                addpointReason = "9";
                return false;
            }
        }

        numberLocations = 0;
        Location nextPoint = new Location(newone);
        // With useThis 1 the previous position, altitude, accuracy and speed are kept and only the
        // time advances, so standstill jitter does not move the baseline.
        nextPoint.setLatitude(useThis == 1 ? prevLocationOK.getLatitude() : newone.getLatitude());
        nextPoint.setLongitude(useThis == 1 ? prevLocationOK.getLongitude() : newone.getLongitude());
        nextPoint.setAltitude(useThis == 1 ? prevLocationOK.getAltitude() : newone.getAltitude());
        nextPoint.setAccuracy(useThis == 1 ? prevLocationOK.getAccuracy() : newone.getAccuracy());
        nextPoint.setSpeed(useThis == 1 ? prevLocationOK.getSpeed() : newone.getSpeed());
        nextPoint.setTime(newone.getTime());
        prevLocationOK = new Location(nextPoint);

        return true;
    }

    DecimalFormat dfGPS = null;
    /**
     * Coordinates of the previous candidate fix, used to detect repeated identical GPS candidates.
     */
    Location movedrejected = null;

    /**
     * Reacts only to the default preferences. When BUTTON2NAEPFLIN turns true and no trip is
     * armed, it arms one immediately and clears the flag; the listener fires again on that clear,
     * but a false value does nothing.
     */
    @Override

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (prefs.equals(sharedPrefs)) {
            if (key.equals("BUTTON2NAEPFLIN")) { // a button pressed to force a new idle trip resets the timer
                if (prefs.getBoolean("BUTTON2NAEPFLIN", false)) {
                    if (!openIdleTripPotentially) {
                        openIdleTrip_Continue();
                        editor.putBoolean("BUTTON2NAEPFLIN", false);
                        editor.commit();
                    }

                }

            }
        }
    }

    /**
     * Resets the OBD adapter and recreates the speed, VIN and distance commands with a 1000 ms
     * response delay, then sends the setup commands one by one. If any step fails, the socket is
     * closed and the shared socket and commands are set to null; otherwise one speed read and one
     * distance read run and their results are discarded.
     */
    private void OBD_reset() {
        leaveBreadcrumb("I=SNDPOS_OBD_reset called");
        boolean OBDResetOK = true;

        try {
            ObdResetCommand obdpid0 = new ObdResetCommand();
            obdpid0.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
        } catch (Exception ex) {
            OBDResetOK = false;
            leaveBreadcrumb("A=SNDPOS_OBDRESET->" + ex.getMessage());
        }

        try {
            Constants.OBDspeedCommand = new SpeedCommand_TGPS();
            Constants.OBDVinCommand = new VinCommand();
            Constants.OBDdistanceSinceCCCommand = new DistanceSinceCCCommand();

            Constants.OBDspeedCommand.setResponseTimeDelay(1000);
            Constants.OBDVinCommand.setResponseTimeDelay(1000);
            Constants.OBDdistanceSinceCCCommand.setResponseTimeDelay(1000);

            try {
                EchoOffCommand tmpec = new EchoOffCommand();
                tmpec.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
            } catch (Exception ex) {
                OBDResetOK = false;
                leaveBreadcrumb("A=SNDPOS_OBDECHO->" + ex.getMessage());
            }
            try {
                LineFeedOffCommand tmplf = new LineFeedOffCommand();
                tmplf.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());

            } catch (Exception ex) {
                OBDResetOK = false;
                leaveBreadcrumb("A=SNDPOS_OBDLINEFEED->" + ex.getMessage());
            }

            try {
                TimeoutCommand tto = new TimeoutCommand(125);
                tto.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());

            } catch (Exception ex) {
                OBDResetOK = false;
                leaveBreadcrumb("A=SNDPOS_OBDTIME->" + ex.getMessage());
            }

            try {
                HeadersOffCommand hhc = new HeadersOffCommand();
                hhc.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());

            } catch (Exception ex) {
                OBDResetOK = false;
                leaveBreadcrumb("A=SNDPOS_OBDPROT->" + ex.getMessage());
            }

            try {
                // Lets the adapter detect the vehicle protocol itself.
                SelectProtocolCommand sspc = new SelectProtocolCommand(ObdProtocols.AUTO);
                sspc.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());

            } catch (Exception ex) {
                OBDResetOK = false;
                leaveBreadcrumb("A=SNDPOS_OBDSELECT->" + ex.getMessage());
            }
        } catch (Exception ex) {
            OBDResetOK = false;
        }

        leaveBreadcrumb("A=SNDPOS_OBDRESETOK->" + OBDResetOK);

        // Null commands make the OBD readings in openIdleTrip_Continue and closeIdleTripContinue
        // skip, since both test the distance command for null.
        if (!OBDResetOK) {
            try {
                Constants.closeSocket(Constants.OBDsocket);
            } catch (Exception ex) {

            }
            Constants.OBDsocket = null;
            Constants.OBDspeedCommand = null;
            Constants.OBDVinCommand = null;
            Constants.OBDdistanceSinceCCCommand = null;

            return;

        }


        try {
            Constants.OBDspeedCommand.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
            Constants.OBDdistanceSinceCCCommand.run(Constants.OBDsocket.getInputStream(), Constants.OBDsocket.getOutputStream());
            String tmpproper = Constants.OBDdistanceSinceCCCommand.getCalculatedResult();
        } catch (Exception ex) {
            //
        }


    }

    /**
     * Static and synchronized, so calls from the loop and from the dialog timer are serialized. It
     * stops any earlier request thread, builds the updateDriverStatus URL with the last good
     * coordinates and the status, and sends it on a new thread. An empty key omits Status and
     * still refreshes the online date.
     */
    public static synchronized void updateOnlineAvailability(String key) { // v3c
        if (!Constants.isDispatchActive())
            return;

        if(currentExeTask != null) {
            currentExeTask.interrupt();
            currentExeTask = null;
        }

        String runningService = Constants.isUserLoggedInV3C()?"Y":"N";
        Breadcrumb.leaveBreadcrumb("I=V3C_SNDPOS_running->"+runningService);

        String userProfile = Constants.retrieveValue("User_Profile");
        String wphp = "";
        wphp = Constants.retrieveValue("V3URL") + "/" + Constants.retrieveValue("V3URLSERVICE");

        wphp = wphp + "?type=updateDriverStatus&iDriverId=" + Constants.getDriverId(userProfile);

        Breadcrumb.leaveBreadcrumb("I=V3C_SNDPOS_stati->"+key+" / "+statusold);

        if (Constants.lastknownlocGood != null) {
            wphp = wphp + "&latitude=" + Constants.lastknownlocGood.getLatitude()
                        + "&longitude=" + Constants.lastknownlocGood.getLongitude();

        }
        if (!key.equals(""))
            wphp = wphp + "&Status=" + key;
        // The key is recorded even when empty, for the next call's log line.
        statusold = key;

        wphp = wphp + "&isUpdateOnlineDate=true";


        wphp = wphp + Constants.generalStuffForV3C(userProfile);


        final String wphpfinal = wphp;
        currentExeTask = new Thread(new Runnable() {
            public void run() {
                String s = Constants.webservices(wphpfinal);
                Log.e("MTC", s);
            }
        });
        currentExeTask.start();
    }
    /**
     * Last status request thread, shared by every caller of the static method.
     */
    static Thread currentExeTask = null;
    /**
     * Stops the repeating driver-status task held in Constants and drops the reference, so a later
     * start can create a new one.
     */
    public void stopFreqTask() {
        leaveBreadcrumb("I=V3C_SNDPOS_stopped");
        if (Constants.updateDriverStatusTask != null) {
            Constants.updateDriverStatusTask.stopRepeatingTask();
            Constants.updateDriverStatusTask = null;
        }


    }


    /**
     * Decides whether the loop should set the driver Not Available. It returns true only when
     * dispatch is active, the driver is online and stopped, and automatic offline applies because
     * the app is in the background or the screen is off, with no ride screen or blocking trip
     * shown. After the configured minutes without movement it instead shows a dialog and returns
     * false; the dialog's timer then sets the status itself if it goes unanswered.
     */
    private boolean doWeStop() {
        if ((alertConfirmOnline != null) && alertConfirmOnline.isShowing())
            return false;
        if (!Constants.isDispatchActive()) return false;

        boolean logged_in_dispatch = Constants.retrieveValue(CommonUtilities.DRIVER_ONLINE_KEY).equals("true");
        if (!logged_in_dispatch) return false;
        // Moving refreshes LASTACTIONTIME, so the no-activity period counts from the last pass
        // while moving.
        if (!sharedPrefs.getBoolean("STOPPED", true)) {
            Constants.storedata("LASTACTIONTIME", "" + new Date().getTime());
            return false;
        }
        // Unlike the loop, this read defaults to true, so a missing PROCESSINGSTOPPED key also
        // blocks going offline.
        if (sharedPrefs.getBoolean("PROCESSINGSTOPPED", true))
            return false;


        int noactivitytime = Constants.getAcceptedDispatchingNoActivityTime();
        if (noactivitytime == 0) return false;
        // Minutes to milliseconds: 5 gives 300000.
        noactivitytime = noactivitytime * 60000;
        boolean appbackground = MyApp.isAppInBackground();
        boolean mayGoOffline = Constants.dispatchingAutomaticOffline() && (appbackground || !(powerManager.isInteractive()));

        if (mayGoOffline) {
            Activity currentActivity = MyApp.getCurrentActivity();
            if ((currentActivity instanceof CabRequestedActivity))
                return false;
            if ((currentActivity instanceof DriverArrivedActivity))
                return false;
            if (Constants.data_trip != null) {
                // A trip whose eHailTrip value is present and not "Yes" keeps the driver online;
                // "Yes" or a missing value allows going offline.
                boolean ehailtrip = Constants.data_trip.get("eHailTrip") != null && !Constants.data_trip.get("eHailTrip").equals("Yes") ? false : true;
                if (!ehailtrip)
                    return false;
            }
            return true; // forced offline
        }

        String tmpLasttime = Constants.retrieveValue("LASTACTIONTIME");
        if (tmpLasttime.equals(""))
            return false;
        // With a last action at T and 5 minutes configured, the dialog appears only once now is
        // later than T plus 300000 ms.
        if ((Double.parseDouble(tmpLasttime) + (noactivitytime)) >= new Date().getTime())
            return false;


        // Restarting the timer means the next prompt needs another full period.
        Constants.storedata("LASTACTIONTIME", "" + new Date().getTime());
        Breadcrumb.leaveBreadcrumb("I=Going offline alert asking question");


        MyApp.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                final MediaPlayer mp = MediaPlayer.create(MyApp.getAppContext(), alarmSound);

                String messa = "";
                TextView tvTitle = Constants.getTextView(Constants.getString_LBL(R.string.alert));
                AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
                builder.setMessage(messa).setCancelable(
                        true)
                        .setMessage(Constants.getString_LBL(R.string.noactivityconfirmonline))
                        .setCustomTitle(tvTitle)
                        .setPositiveButton(Constants.getString_LBL(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                mp.stop();
                            }
                        });
                try {
                    alertConfirmOnline = builder.create();
                    alertConfirmOnline.show();
                } catch (Exception ex) {
                    //
                }

                // Created on the UI thread, so the 30000 ms timer runs there; if the dialog is
                // still showing then, it is dismissed and the status goes to Not Available.
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if ((alertConfirmOnline != null) && (alertConfirmOnline.isShowing())) {
                            try {
                                alertConfirmOnline.dismiss();
                            } catch (Exception ex) {

                            }
                            Breadcrumb.leaveBreadcrumb("I=Going offline alert was not answered");
                            updateOnlineAvailability("Not Available"); // going offline

                        }
                    }
                };

                try {
                    // Any dismissal, including pressing OK, cancels the timer, so answering keeps
                    // the driver online.
                    alertConfirmOnline.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            handler.removeCallbacks(runnable);

                        }
                    });
                } catch (Exception ex) {

                }
                handler.postDelayed(runnable, 30000);
            }
        });

        // This path always returns false, because the dialog timer handles going offline itself.
        return false;
    }

    /**
     * At most every 15 seconds, and only while no earlier query is running, fetches bookings and
     * stores counts, urgency flags and time-to-closest texts in Constants storage. Unassigned
     * bookings are counted as any, and bookings assigned to this driver as own.
     */
    void checkBookings() {
        if (checkBookingsNext >= new Date().getTime())
            return;
        checkBookingsNext = new Date().getTime()+15000;
        String userProfile = Constants.retrieveValue("User_Profile");
        String wphp = "";
        wphp = Constants.retrieveValue("V3URL") + "/" + Constants.retrieveValue("V3URLSERVICE");

        wphp = wphp + "?type=checkBookings&iDriverId=" + Constants.getDriverId(userProfile);
        wphp = wphp + "&UserType=" + CommonUtilities.app_type;
        wphp = wphp + "&bookingType=checkBookings";
        wphp = wphp + "&DataType=LATER";
        wphp = wphp + "&limit=N";

        wphp = wphp + Constants.generalStuffForV3C(userProfile);

        final String wphpfinal = wphp;
        final String driverid = Constants.getDriverId(userProfile);
        // The throttle has already advanced, so a busy worker defers the next query by another 15
        // seconds.
        if ((thrd != null) && thrd.isAlive())
            return;
        thrd = new Thread(new Runnable() {
            public void run() {
                int laterBookings = 0;
                long closestTimeOWN = Long.MAX_VALUE;
                long closestTimeANY = Long.MAX_VALUE;
                String bookingnumberofany = "";
                String urgencyany = "N";
                String urgencyown = "N";
                int laterBookingsOWN = 0;
                final String s = Constants.webservices(wphpfinal);
                boolean success = Constants.checkDataAvail(CommonUtilities.action_str, s);
                if (success) {
                    JSONArray driver_arr = Constants.getJsonArray(CommonUtilities.message_str, s);
                    for (int j = 0; j < driver_arr.length(); j++) {
                        JSONObject obj = Constants.getJsonObject(driver_arr, j);
                        String idRiderOBJ = Constants.getJsonValue("iDriverId", obj.toString());
                        // An empty or "0" driver id marks an unassigned booking; cancelled ones
                        // are skipped.
                        if (idRiderOBJ.equals("") || idRiderOBJ.equals("0")) {
                            String s3 = Constants.getJsonValue("eStatus", obj.toString());
                            if (s3.equals("Cancel"))
                                continue;
                            laterBookings++;
                            try {
                                String bookingDateorig = Constants.getJsonValue("dBooking_dateOrig", obj.toString());
                                Date parsed = dateOrgigFormat.parse(bookingDateorig);
                                long diff = parsed.getTime() - new Date().getTime();
                                diff = Math.abs(diff);
                                // Urgent means within 20 minutes either way, so a booking 5
                                // minutes past still sets the flag although it is not counted as
                                // upcoming.
                                if (diff < 20 * 60 * 1000)
                                    urgencyany = "Y";
                                if (parsed.getTime() > new Date().getTime()) {
                                    closestTimeANY = Math.min(closestTimeANY, parsed.getTime());
                                } else {
                                    // Past bookings are counted first and then removed again, so
                                    // the count holds only upcoming ones.
                                    laterBookings--;
                                }
                            } catch (ParseException ex) {

                            }
                        } else if (driverid.equals(idRiderOBJ)) {
                            String s3 = Constants.getJsonValue("eStatus", obj.toString());
                            if (s3.equals("Cancel") || s3.equals("Completed"))
                                continue;

                            try {
                                String bookingDateorig = Constants.getJsonValue("dBooking_dateOrig", obj.toString());
                                Date parsed = dateOrgigFormat.parse(bookingDateorig);
                                long diff = parsed.getTime() - new Date().getTime();
                                // Own bookings use a 10-minute urgency window and exclude
                                // cancelled and completed ones.
                                if (Math.abs(diff) < 10 * 60 * 1000)
                                    urgencyown = "Y";
                                if (parsed.getTime() > new Date().getTime()) {
                                    String tmpTest = Constants.getJsonValue("vBookingNo", obj.toString());
                                    // Booking numbers of upcoming own bookings are joined without
                                    // separators to compare with what the driver has already seen.
                                    bookingnumberofany = bookingnumberofany + tmpTest;
                                    laterBookingsOWN++;
                                    closestTimeOWN = Math.min(closestTimeOWN, parsed.getTime());
                                }
                            } catch (ParseException ex) {

                            }
                        }

                    }
                }
                String bookingAvail = "N";
                // Y when the joined numbers match DRIVERHASSEENHISTRIP or there are no upcoming
                // own bookings.
                if (Constants.retrieveValue("DRIVERHASSEENHISTRIP").equals(bookingnumberofany) || bookingnumberofany.equals(""))
                    bookingAvail = "Y";
                Constants.storedata("REMOVEBLINK", bookingAvail);

                Constants.storedata("NUMBEROFPREBOOKEDRIDES", "" + laterBookings);
                Constants.storedata("NUMBEROFPREBOOKEDRIDESURGENCY", "" + urgencyany);


                Constants.storedata("NUMBEROFPREBOOKEDRIDESOWN", "" + laterBookingsOWN);
                Constants.storedata("NUMBEROFPREBOOKEDRIDESOWNURGENCY", "" + urgencyown);

                long diffOWN = closestTimeOWN - new Date().getTime();
                // Time to the closest upcoming booking, or empty when there is none, which also
                // covers the Long.MAX_VALUE start value.
                String mytime = (diffOWN < 0) || (laterBookingsOWN == 0) ? "" : Constants.convertTime(diffOWN);
                Constants.storedata("NUMBEROFPREBOOKEDRIDESOWNCLOSEST", mytime);

                long diffANY = closestTimeANY - new Date().getTime();
                String mytimeANY = (diffANY < 0) || (laterBookings == 0) ? "" : Constants.convertTime(diffANY);
                Constants.storedata("NUMBEROFPREBOOKEDUNASSIGNEDRIDESOWNCLOSEST", mytimeANY);
            }
        });
        thrd.start();

    }

    /**
     * Asks Android to stop the service, which leads to onDestroy.
     */
    private void stopthisservice() {
        this.stopSelf();
    }

    /**
     * Required by UpdateFrequentTask.OnTaskRunCalled and left without action here.
     */
    @Override
    public void onTaskRun() {
    }
}
