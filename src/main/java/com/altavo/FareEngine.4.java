package com.altavo;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import obd.OdometerClient;

/**
 * Service that registers location updates, builds and stores trip start parameters, closes idle
 * trips with an odometer correction, and speaks messages through a shared TextToSpeech.
 */
public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    static SharedPreferences.Editor prefsEditor;
    public static FusedLocationProviderClient tripLocationClient;
    public static FusedLocationProviderClient fusedClient;
    public static LocationCallback locationCallback;
    public static LocationCallback locationClient;
    static LocationManager locationManager;
    static SharedPreferences defaultPreferences;
    static float[] distanceResult = new float[2];
    /**
     * Starts with no permits, so the first acquire blocks until a release.
     */
    static final Semaphore readySemaphore = new Semaphore(0);
    static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    static int defaultLimit = 90;
    static int counter = 0;
    static String lastMessage = "";
    static ArrayList pendingItems = new ArrayList<>();
    public static boolean running = false;
    static boolean initialized = false;
    static int mode = 1;
    static int cacheFloor = 1;
    static String statusText = "";
    static double lastDistance = 0.0;
    static int lastCode = 0;
    static String lastResponse = "";
    static String startUrl = "";
    static String lastUrl = "";
    static boolean pending = false;
    static String pendingUrl = null;
    static WindowManager windowManager = null;
    static TextToSpeech speech = null;
    public static boolean ttsReady = false;
    static boolean voiceEnabled = false;
    static SharedPreferences preferences = null;
    static int cacheCount = 0;
    static boolean debugMode = false;
    static ArrayList locationCache = new ArrayList<>();
    static ArrayList dateCache = new ArrayList<>();
    static int cacheLimit = 0;
    static int dateCacheCount = 0;
    static int cacheTotal = 0;
    static long lastFixTime = 0L;
    static long lastLocationTime = 0L;
    static int selectedIndex = -1;
    static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    PowerManager powerManager;
    private BackgroundAppReceiver backgroundReceiver;
    public TextView fareLabel;
    public TextView fareLabel2;
    long lastUpdate = 0L;
    public ImageView statusIcon = null;
    public View headerView = null;
    double fareMultiplier = 1.0;
    Thread workerThread = null;
    long lastTick = 0L;
    AlertDialog alertDialog = null;
    long startTime;
    int count;
    String tariffCode;
    String lastTripUrl;
    boolean paused;
    boolean obdConnected;
    Location lastKnownLocation;
    boolean idleChecked;
    double gpsDistance;
    double distanceTotal;
    String activeRoute;
    boolean fareStopped;
    Semaphore idleSemaphore;
    SharedPreferences.Editor editor;
    String shiftNumber;
    int odometerAtOpen;
    int endOdometer;

    /**
     * Prune old location cache entries
     */
    public static void pruneLocationCache() {
        // Calculate a safe threshold - don't remove items that might still be needed
        int safeThreshold = Math.min(cacheCount - 1, cacheTotal - 1);
        // Example: cacheCount 10, cacheTotal 12 and cacheLimit 20 give min(9, 11, 15) = 9, so with
        // cacheFloor 1 the loop inspects indexes 9 down to 2.
        safeThreshold = Math.min(safeThreshold, cacheLimit - 5);

        // Only prune if we have enough old entries
        if (safeThreshold > cacheFloor) {

            // Walking from high to low indexes keeps removal correct: each remove shifts only
            // entries above i, which were already visited. Indexes 0 through cacheFloor are never
            // touched.
            for (int i = safeThreshold; i > cacheFloor; i--) {
                Object item = locationCache.get(i);
                if (item != null && item.getClass().getName().contains("Location")) {
                    synchronized (locationCache) {
                        locationCache.remove(i);
                        cacheCount--;
                        cacheTotal--;
                        // All three counters drop together, so the next call's threshold shrinks
                        // by one for each removed entry.
                        cacheLimit--;
                    }
                }
            }

        }
    }

    /**
     * Prune old non-date entries from dateCache
     */
    public static void pruneDateCache() {
        int pruneIndex = dateCacheCount - 5;
        if (pruneIndex > 2) {
            // With dateCacheCount 12, pruneIndex is 7 and indexes 7 down to 3 are inspected, so
            // the first three entries and the last five are never removed. The descending order
            // keeps unvisited indexes stable after each remove.
            for (int i = pruneIndex; i > 2; i--) {
                Object item = dateCache.get(i);
                // Null entries and entries whose class name contains "Date" are kept; only the
                // rest are removed.
                if (item != null && !item.getClass().getName().contains("Date")) {
                    synchronized (dateCache) {
                        dateCache.remove(i);
                        dateCacheCount--;
                    }
                }
            }
        }
    }

    /**
     * Build the start of trip parameters and store them in the preferences
     */
    private void sendStartOfTrip(String baseUrl, long startTimeMillis, android.location.Address address, String country, Location location) {
        // A zero start time means now; the startTime field is reset to 0 either way.
        if (startTimeMillis == 0) startTimeMillis = new java.util.Date().getTime();
        startTime = 0;
        String started = timestampFormat.format(startTimeMillis);

        String endUrl = "";

        try {
            // The trip number is the stored LASTTRIPREFERENCE prefixed with "-", giving "-1" when
            // none is stored.
            String carNumber = "-" + AppUtils.prefs.getString("LASTTRIPREFERENCE", "1");
            startUrl = "";
            startUrl += "&tripnumber=" + carNumber;
            startUrl += "&AR=0&AS=0";
            startUrl += "&tariffend=" + AppUtils.getResourceString(R.string.anniversary_20);
            startUrl += "&shift=" + shiftNumber;
            startUrl = startUrl + "&local=" + (Login.isLocalSession() ? "Y" : "N");
            startUrl = startUrl + "&logindb=" + AppUtils.getLoginDatabase();
            startUrl = startUrl + "&loginuser=" + AppUtils.getLoginUsername();
            startUrl = startUrl + "&loginudid=" + AppUtils.getDeviceId();
            startUrl = startUrl + "&loginid=" + AppUtils.getLoginId();
            // location and country must not be null; a null here throws and is not caught by this
            // method.
            startUrl += "&latstart=" + AppUtils.decimalFormat.format(location.getLatitude()) + "&lonstart=" + AppUtils.decimalFormat.format(location.getLongitude());
            startUrl += "&started=" + started;
            startUrl += "&pass=";
            startUrl += "&companyname=" + AppUtils.prefs.getString("taxicompanyname", "");
            startUrl += "&companytel=" + AppUtils.prefs.getString("taxicompanytel", "");
            startUrl += "&drivername=" + URLEncoder.encode(AppUtils.prefs.getString("drivername", ""), "UTF-8");
            startUrl += "&licence=" + AppUtils.prefs.getString("licence", "");
            startUrl += "&licence=" + AppUtils.prefs.getString("licence", "");
            startUrl += "&carnumber=" + URLEncoder.encode(AltaVoActivity.getCarNumber("Y").toString(), "UTF-8");
            startUrl += "&driversemail=" + AppUtils.prefs.getString("driveremail", "");
            startUrl += "&from=" + URLEncoder.encode(country, "UTF-8");
            startUrl += "&version=1.1.4.28";
            startUrl += "&U=" + AppUtils.getDeviceId();
            // Each address part falls back to "?" when there is no address or the part is missing.
            // Only these, the driver name, the car number and the origin are URL-encoded; the
            // other values go in as stored.
            startUrl += "&ostreet=" + URLEncoder.encode(address != null && address.getThoroughfare() != null ? address.getThoroughfare() : "?", "UTF-8");
            startUrl += "&ocity=" + URLEncoder.encode(address != null && address.getSubLocality() != null ? address.getSubLocality() : "?", "UTF-8");
            startUrl += "&ostate=" + URLEncoder.encode(address != null && address.getAdminArea() != null ? address.getAdminArea() : "?", "UTF-8");
            startUrl += "&ozip=" + URLEncoder.encode(address != null && address.getPostalCode() != null ? address.getPostalCode() : "?", "UTF-8");
            startUrl += "&screenshot=N";

            // The stored end URL is the base URL, code=1, all start parameters, the OBD VIN only
            // when OBD is connected, and an empty to= parameter.
            endUrl = baseUrl + "?code=1";
            endUrl += startUrl + "&obdvin=" + (obdConnected ? AppUtils.prefs.getString("OBDVIN", "") : "");
            endUrl += "&to=";

            // CODEEQUALS1 receives the full URL and FEEDC4IDLE only the parameter string. If
            // encoding fails, neither is written and startUrl is left partly built.
            AppUtils.prefsEditor.putString("CODEEQUALS1", endUrl);
            AppUtils.prefsEditor.putString("FEEDC4IDLE", startUrl);
            AppUtils.prefsEditor.commit();


        } catch (UnsupportedEncodingException e) { }

    }

    private static void startFusedLocationUpdates() {
        // Without the location flag nothing is registered; the call only logs.
        if (!AltaVoActivity.haveLocation) {
            DebugLog.logBreadcrumb("I=outsidetrip_wehaveloc=false!!!!");
            return;
        } else {
            DebugLog.logBreadcrumb("I=outsidetrip_wehaveloc=true!!!!");
            try {
                // The client and callback are created once and reused on later calls.
                if (fusedClient == null) {
                    fusedClient = LocationServices.a(MyApp.getAppContext());
                }
                if (locationClient == null) {
                    locationClient = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            for (Location location : locationResult.getLocations()) {
                                // A null entry stops processing of the rest of this batch, not
                                // just that entry.
                                if (location == null) {
                                    return;
                                }

                                BaseBundle extras = location.getExtras();
                                // -1 is logged when the fix carries no extras.
                                int sats = extras != null ? extras.getInt("satellites") : -1;
                                int memo = AppUtils.logMemoryUsage("OT");
                                // Above 95 the app is restarted. When an idle trip is open, the
                                // trip is first marked closed and a manual close request is
                                // committed, and the restart waits 5 seconds.
                                if(memo>95) {
                                    if (AppUtils.isIdleTripManagement() || AppUtils.isIdleTripEnabled()) {
                                        if (preferences.getBoolean("OPENIDLE", false)) {
                                            DebugLog.logBreadcrumb("U=Idletripautomaticallylclosed_bcs_memory->" + memo);
                                            AltaVoActivity.tripOpen = false;
                                            SharedPreferences.Editor e= preferences.edit();
                                            e.putBoolean("CLOSEIDLEMANUALREQUEST",true);
                                            e.commit();
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppUtils.restartApp();
                                                }
                                            }, 5000);
                                        }else
                                        {
                                            AppUtils.restartApp();
                                        }

                                        return;
                                    }

                                    AppUtils.restartApp();
                                }

                                String spdAcc = "" + location.getSpeedAccuracyMetersPerSecond();
                                DebugLog.logBreadcrumb("LOC;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getProvider() + ";" + location.getAccuracy() + ";" + location.getSpeed() + ";" + location.getTime() + ";" + spdAcc + ";" + sats + ";" + debugMode + ";" + "OUT");

                                // Any failure while recording the fix is swallowed, so the
                                // remaining locations in the batch are still handled.
                                try {

                                    AppUtils.lastLocation = location;
                                    AppUtils.previousLocation = location;
                                    lastFixTime = System.currentTimeMillis();
                                    lastLocationTime = location.getTime();

                                    new LatLng(location.getLatitude(), location.getLongitude());
                                    prefsEditor.putString("HEREIAM", "" + System.currentTimeMillis());
                                    prefsEditor.putString("HEREIAMSETPOSITION", "" + System.currentTimeMillis());

                                    prefsEditor.commit();
                                } catch (Exception e) {

                                }
                            }
                        }
                    };
                }

                LocationRequest request = new LocationRequest();
                request.Z(2000);
                request.b0(LocationRequest.PRIORITY_HIGH_ACCURACY);
                fusedClient.requestLocationUpdates(request, locationClient, null);
            } catch (SecurityException e) {
                // A missing location permission is reported as feedback with msg GPS1 instead of
                // propagating.
                AppUtils.sendFeedback("&msg=GPS1", "error");
                DebugLog.logBreadcrumb("I=GPSCrashenable1" + e.getMessage());
            }
        }
    }

    private void startLocationUpdates() {
        LocationRequest locationRequest;

        try {
            if (running) {
                tripLocationClient = LocationServices.a(FareEngine.this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        for (Location location : locationResult.getLocations()) {
                            // Every fused fix is relabelled "gps" before applyLocation sees it.
                            location.setProvider("gps");
                            FareEngine.applyLocation(FareEngine.this, location);
                        }
                    }
                };

                if (running) {
                    locationRequest = LocationRequest.j()
                            .Z(1000)
                            .b0(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .a0(100);

                    LocationSettingsRequest.Builder builder =
                            new LocationSettingsRequest.Builder()
                                    .addLocationRequest(locationRequest);

                    Task<LocationSettingsResponse> locationSettingsResponseTask =
                            LocationServices.b(MyApp.getAppContext()).checkLocationSettings(builder.build());

                    locationSettingsResponseTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            Log.e("MTC", "fine");
                        }
                    });

                    locationSettingsResponseTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            boolean resolvable = e instanceof ResolvableApiException;
                        }
                    });
                } else {
                    return;
                }
            } else {
                if (locationManager == null) {
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                }

                DebugLog.logBreadcrumb("A=SNDPOS startlocservice");
                // Any earlier registration of locationListener is dropped before the providers are
                // requested again.
                locationManager.removeUpdates(locationListener);
                // Each provider is requested in its own try, so one failing does not stop the
                // others. All use a 500 ms minimum interval, no minimum distance and the main
                // looper.
                try {
                    List<String> providers = locationManager.getAllProviders();
                    if (providers.contains(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener, Looper.getMainLooper());
                    }
                } catch (Exception e) {
                    try {
                        Log.e("MTC", e.getLocalizedMessage());
                    } catch (SecurityException ex) {
                        return;
                    }
                }

                try {
                    List<String> providers = locationManager.getAllProviders();
                    if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener, Looper.getMainLooper());
                    }
                } catch (Exception e) {
                    try {
                        Log.e("MTC", e.getLocalizedMessage());
                    } catch (SecurityException ex) {
                        return;
                    }
                }


                try {
                    List<String> providers = locationManager.getAllProviders();
                    if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 500, 0, locationListener, Looper.getMainLooper());
                    }
                } catch (Exception e) {
                    try {
                        Log.e("MTC", e.getLocalizedMessage());
                    } catch (SecurityException ex) {

                    }
                }
                return;
            }
            // Reached only in the running branch; the other branch returns after registering the
            // LocationManager listeners.
            tripLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException e) {
        }
    }

    private void endIdleTripNow(Location location) {
        endIdleTrip(location, "" + new java.util.Date().getTime());
    }

    /**
     * Simple speak method for convenience
     */
    public static void speakQuietly(String text) {
        // Rate 1 with no override, so this stays silent whenever voice is disabled.
        speak(text, 1, false);
    }

    private void endIdleTrip(Location location, String timestamp) {
        if (timestamp == null) timestamp = "" + new java.util.Date().getTime();
        long newTimestamp = new java.util.Date().getTime();
        try {
            // A numeric timestamp is used one millisecond earlier, so "1000" becomes 999. An
            // unparsable one falls back to the current time without the decrement.
            newTimestamp = Long.parseLong(timestamp);
            newTimestamp--;
        } catch (Exception e) {
        }

        idleChecked = false;

        // The manual close request is cleared on every path, before any early return.
        editor.putBoolean("CLOSEIDLEMANUALREQUEST", false);
        editor.commit();
        Session currentSession = AppUtils.session;
        // For the "DEL" idle type the idle trip is closed locally and no end of trip is sent.
        if (currentSession != null && currentSession.idletype.equals("DEL")) {
            if (idleSemaphore != null) idleSemaphore.release();
            fareStopped = false;
            editor.putBoolean("OPENIDLE", false);
            editor.commit();
            AppUtils.setLoginString("LASTIDLETRIPDISTANCETIMEALREADYASKED", "N");
            return;
        }

        // Each early return releases idleSemaphore, so a thread waiting on the idle close is not
        // left blocked.
        if (!fareStopped) {
            if (idleSemaphore != null) idleSemaphore.release();
            return;
        }
        fareStopped = false;
        editor.putBoolean("OPENIDLE", false);
        editor.commit();
        AppUtils.setLoginString("LASTIDLETRIPDISTANCETIMEALREADYASKED", "N");

        String baseUrl = AppUtils.prefs.getString("URLSTARTOFTRIP", null);
        if (baseUrl != null && baseUrl.length() != 0) AppUtils.prefs.getString("CODEEQUALS1", null);
        baseUrl = AppUtils.prefs.getString("URLENDOFTRIP", null);
        if (baseUrl == null || baseUrl.length() == 0) {
            if (idleSemaphore != null) idleSemaphore.release();
            return;
        }
        // Without a location the previous fix is copied. If that copy fails, an empty Location
        // with provider "nullcrash" is sent instead.
        if (location == null) {
            try {
                location = new Location(AppUtils.previousLocation);
            } catch (Exception e) {
                location = new Location("nullcrash");
            }
        }
        sendTripEnd(baseUrl, newTimestamp, location);
    }

    /**
     * Speak the given text; waits for the TTS engine if it is not ready yet
     */
    public static synchronized void speak(String inputF5, float rate, boolean override) {
        // Unless override is set, nothing is spoken while voice is disabled; the text is only
        // logged.
        if (!voiceEnabled && !override) {
            DebugLog.logBreadcrumb("I=Voice is off->" + inputF5);
            return;
        }

        // Keeps only letters, digits, punctuation and separators, then trims. For example, "5 €
        // fare" becomes "5  fare", because € is a symbol.
        String cleaned = inputF5.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "").trim();

        // Before the engine is ready, the text goes to a thread that checks once a second for up
        // to 10 tries. The text is dropped if the engine never becomes ready.
        if (!ttsReady) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait up to 10 seconds for TTS engine to initialize
                    int attempt = 0;
                    boolean ready;

                    while (!(ready = ttsReady) && attempt < 10) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            new RuntimeException(e);
                        }
                        attempt++;
                    }

                    if (ready) {
                        speech.speak(cleaned, TextToSpeech.QUEUE_ADD, null, null);
                    }
                }
            }).start();

            return;
        }


        speech.setSpeechRate(rate);


        DebugLog.logBreadcrumb("I=Saying->%@" + cleaned);
        // QUEUE_ADD appends after any utterance already playing instead of interrupting it.
        speech.speak(cleaned, TextToSpeech.QUEUE_ADD, null, null);
    }

    /**
     * Adjust the idle distance from the odometer and resolve the end address of the trip
     */
    private void sendTripEnd(String baseUrl, long endTimeMillis, Location location) {

        // Get odometer reading
        endOdometer = 0;
        try {
            // The odometer is read only when a value was recorded at open and a connected
            // OdometerClient exists. Otherwise endOdometer stays 0 and gpsDistance is kept.
            if (this.odometerAtOpen != 0) {
                OdometerClient thread = AppUtils.connectedThread;
                if (thread != null) {
                    thread.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                    String odometer = AppUtils.connectedThread.getResult();
                    DebugLog.logBreadcrumb("A=SNDPOS_ODO_meteratclose->" + odometer);

                    endOdometer = Integer.parseInt(odometer);
                    double odometerDiff = endOdometer - this.odometerAtOpen;
                    // gpsDistance is compared with the odometer difference scaled by 1000, and the
                    // surplus accumulates in ODOMETERIDLE1. Example: odometerAtOpen 15000,
                    // endOdometer 15003 and gpsDistance 3200 give odometerDiff 3 and extraDistance
                    // 200, and gpsDistance is then replaced by 3000.
                    double extraDistance = this.gpsDistance - odometerDiff * 1000;
                    float newIdleCorrection = (float) (preferences.getFloat("ODOMETERIDLE1", 0) + extraDistance);

                    DebugLog.logBreadcrumb("A=SNDPOS_ODO_Idle_Adjusted->" + newIdleCorrection + " " + extraDistance);
                    editor.putFloat("ODOMETERIDLE1", newIdleCorrection);
                    this.gpsDistance = odometerDiff * 1000;
                    editor.putFloat("DISTFORIDLE", (float) this.gpsDistance);
                    editor.commit();
                    DebugLog.logBreadcrumb("A=SNDPOS_DISTFORIDLE1->" + this.gpsDistance);
                }


            }
        } catch (Exception e) {
            // A failed read or a non-numeric result lands here. Parsing happens before any
            // preference is written, so nothing is stored on that path.
            DebugLog.logBreadcrumb("A=SNDPOS_ODO_meteratcloseCRASH->" + e.getLocalizedMessage());
            endOdometer = 0;
        }

        // Geocoder.getFromLocation blocks, so the lookup runs on its own thread.
        // handleAddressUpdate is always called, possibly with a null address.
        new Thread(new Runnable() {
            public void run() {
                Address address = null;
                try {
                    // activeRoute is set to the raw coordinates first, so it stays as the route
                    // text when geocoding fails or finds nothing.
                    activeRoute = "(" + AppUtils.decimalFormat.format(location.getLatitude()) + " , "
                            + AppUtils.decimalFormat.format(location.getLongitude()) + ")";
                    android.location.Geocoder g = new android.location.Geocoder(getApplicationContext(), AppUtils.getLocale());
                    List<android.location.Address> addresses = null;
                    try {
                        addresses = g.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                    }
                    // An empty list makes get(0) throw; the outer catch then leaves address null
                    // and activeRoute as coordinates.
                    if (addresses != null) {
                        address = addresses.get(0);
                        StringBuilder sb = AppUtils.formatAddress(address);
                        activeRoute = sb.toString();
                    }

                } catch (Exception e) {
                    Log.e("MTC", "test");
                }
                FareEngine engine = FareEngine.this;
                FareEngine.handleAddressUpdate(engine, baseUrl, endTimeMillis, address, engine.activeRoute, location);
            }
        }).start();

    }

    /**
     * Create a styled message view for toast
     */
    private static View createMessageView(String message, String textColorCode, String backgroundColorCode) {
        View layout =
                ((LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.toast_layout, (ViewGroup) MyApp.getCurrentActivity().findViewById(R.id.toastLayout));

        // Set message text
        if (message != "") {
            TextView text = (TextView) layout.findViewById(R.id.toastText);
            text.setText(message);
        }
        // Set text color
        if (textColorCode != null) {
            try {
                TextView text = (TextView) layout.findViewById(R.id.toastText);
                int color = Integer.parseInt(textColorCode);
                text.setTextColor(androidx.core.content.res.h_2.d(MyApp.getAppContext().getResources(), color, null));
            } catch (Exception e) {
            }
        }
        // Set background color
        if (backgroundColorCode != null) {
            try {
                TextView backgroundView = (TextView) layout.findViewById(R.id.toastText);
                int color = Integer.parseInt(backgroundColorCode);
                backgroundView.setBackgroundColor(color);
            } catch (Exception e) {
            }
        }
        return layout;
    }
}
