package com.altavo;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.parsers.ParserConfigurationException;
import mapcamera.CameraUpdates;
import mapshapes.MapPolyline;

/**
 * Trip state lives in static fields shared by location callbacks, background threads and the
 * activity. Map and activity calls are wrapped in try/catch, so a missing activity only skips that
 * UI step.
 */
public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static FareEngine instance;
    static SharedPreferences.Editor prefsEditor;
    static String language = "en";
    static SharedPreferences appDataPreferences;
    static Date tripStartDate;
    static TripMonitor tripMonitor;
    static tarifdata tariff;
    static SharedPreferences settings;
    static SharedPreferences.Editor settingsEditor;
    static Location tripStartLocation;
    static int crumbCounter = 0;
    static ArrayList tripEvents = new ArrayList<>();
    public static String actionStartReceiver = "ACTION_START_BACKGROUNDAPPRECEIVER";
    static HttpURLConnection downloadConnection = null;
    static HttpURLConnection uploadConnection = null;
    static ArrayList routePoints = new ArrayList<>();
    public static boolean fareActive = false;
    static boolean trackingPaused = false;
    static int crumbInterval = 1;
    static boolean recordEveryCrumb = true;
    static String crumbLock = "";
    static int crumbIndex = 0;
    public static String statusText = "";
    public static boolean ttsReady = false;
    static int gpsAddMode = 0;
    static double totalDistance = 0.0;
    static int tripCount = 0;
    static String lastMessage = "";
    static double currentFare = 0.0;
    static double waitingFare = 0.0;
    static String tripParams = "";
    static ArrayList stops = new ArrayList<>();
    static String reportStatus = "";
    static boolean awaitingFirstFix = true;
    static boolean recordTrack = false;
    static boolean checkObdHotspot = false;
    static boolean addressResolved = false;
    static String fromAddress = "";
    static String endAddressText = "";
    static Address startAddress = null;
    static String reportUrl = "";
    static String receiptText = "";
    static Bitmap screenshot = null;
    static LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    static int mapFollowMode = 2;
    static WindowManager windowManager = null;
    public static boolean overlayShown = false;
    static String lastTariffCode = "";
    static Intent tripLocServiceIntent = null;
    static boolean accurateTrack = true;
    static boolean crumbsPaused = false;
    static MapPolyline currentPolyline = null;
    static ArrayList pendingCrumbs = new ArrayList<>();
    static ArrayList polylines = new ArrayList<>();
    static int crumbCount = 0;
    static int tripPhase = 0;
    static boolean ignoreTimeCheck = false;
    static SharedPreferences preferences = null;
    static ArrayList tariffs = new ArrayList<>();
    static ArrayList locationHistory = new ArrayList<>();
    static ArrayList receipts = new ArrayList<>();
    static int nearestAreaIndex = -1;
    static int lastAreaIndex = -1;
    static int detailTariffIndex = -1;
    static Location lastLocation = null;
    static LatLng lastLatLng = null;
    static String areaName = "";
    static boolean isStopped = true;
    static boolean showEndOfTripButton = true;
    static boolean simulating = false;
    static double simulatedLatitude = 0.0;
    static double simulatedLongitude = 0.0;
    /**
     * Starts at Float.MAX_VALUE so the first GPS age seen replaces it.
     */
    static float gpsPastWindow = Float.MAX_VALUE;
    static int tariffLoadCount = 0;
    static int badFixCount = 0;
    static int goodFixCount = 0;
    static long tripStartTime = 0L;
    static long resetTime = 0L;
    static long lastLocationTime = 0L;
    static Date reportDate = null;
    static boolean displayDirty = true;
    static double speed = 0.0;
    static boolean waiting = false;
    static double maxSpeed = 0.0;
    static int lastAreaRef = -1;
    static String lastReply = "";
    static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    PowerManager powerManager;
    private BackgroundServiceReceiver backgroundReceiver;
    public TextView distanceLabel;
    public TextView fareLabel;
    private boolean fareRunning = false;
    String separator = "  ";
    long lastUpdate = 0L;
    public ImageView statusIcon = null;
    public View panelView = null;
    public View footerView = null;
    public View headerView = null;
    public TextView distanceTextView = null;
    public View bannerView = null;
    AlertDialog dialog = null;
    int retryCount;
    String pendingAction;
    boolean bound;
    int notificationId;
    boolean receiverRegistered;
    long startTime;
    String lastProvider;
    Thread geoThread;

    /**
     * Handles each location fix. It drops fixes older than the trip start or reset, and sets up
     * the markers and camera on the first valid fix. While a trip runs it extends the breadcrumb
     * line. It loads tariffs and reports a trip start on a background thread, and opens a new line
     * when a trip has just begun.
     */
    public static void onLocationReceived(final Location location) {
        // Set before any check, so fixes dropped below still count as received. The same holds for
        // lastReceivedLocation.
        lastLocationTime = System.currentTimeMillis();
        // Taken before isValidLocation runs. On an invalid fix, accurateTrack is put back to this
        // value, so a rejected fix cannot make the check below open a new coloured segment.
        boolean accurateBefore = accurateTrack;
        AppUtils.lastReceivedLocation = location;
        String provider = location.getProvider();
        // A null provider becomes "?" so the equals call and the log line below cannot throw.
        if (provider == null) {
            provider = "?";
        }
        // Ignore fixes older than the trip start or the last reset.
        if (!ignoreTimeCheck && (location.getTime() < tripStartTime || location.getTime() < resetTime)) {
            DebugLog.logBreadcrumb("I=LocationReceivedTimeTest " + provider + " " + location.getTime() + " " + tripStartTime + " " + resetTime);
            return;
        }
        if (!isStopped && provider.equals("gps")) {
            // The age is clamped to 0 for fixes stamped ahead of the device clock, and integer
            // division drops milliseconds, so a fix 2500 ms old gives 2. gpsPastWindow keeps the
            // smallest age seen.
            long ageSeconds = Math.max(0L, (System.currentTimeMillis() - location.getTime()) / 1000L);
            gpsPastWindow = Math.min(gpsPastWindow, ageSeconds);
            DebugLog.logBreadcrumb("I=LocationReceivedAfterSimulation " + provider + " " + gpsPastWindow);
        }
        // First fix: place the markers and centre the map.
        if (lastLocation == null) {
            try {
                boolean markersVisible = AppUtils.isMarkersVisible();
                AppUtils.getActivity().startMarker.setVisible(markersVisible);
                AppUtils.getActivity().endMarker.setVisible(markersVisible);
            } catch (Exception ignored) {
            }
            boolean showingLarge = AppUtils.getLoginString("showinglarge").equals("Y");
            // The large display is switched off in portrait and on tablets. It stays on only in
            // landscape on a phone.
            if (showingLarge && !(MyApp.getAppContext().getResources().getConfiguration().orientation == 2
                    && !AppUtils.isTablet(MyApp.getAppContext()))) {
                try {
                    AppUtils.getActivity().setLargeDisplay(false);
                } catch (Exception ignored) {
                }
            }
            badFixCount = 0;
            goodFixCount = 0;
            boolean valid = isValidLocation(location);
            if (valid) {
                AppUtils.lastValidLocation = location;
            }
            try {
                AppUtils.getActivity().onLocationUpdate(location);
            } catch (Exception ignored) {
            }
            // Returns before lastLocation is set, so the next fix is again handled as the first
            // one.
            if (!valid) {
                accurateTrack = accurateBefore;
                return;
            }
            try {
                AppUtils.getActivity().tripInfoView.update();
            } catch (Exception ignored) {
            }
            String buttonText = isStopped ? AppUtils.getResourceString(2132017667) : AppUtils.getResourceString(2132017568);
            if (showEndOfTripButton) {
                prefsEditor.putString("ENDOFTRIPBUTTONVISIBILITY", "Y");
                prefsEditor.putString("ENDOFTRIPBUTTONTEXT", buttonText);
                prefsEditor.commit();
            }
            lastLocation = location;
            tripStartLocation = location;
            try {
                if (AppUtils.getActivity() != null) {
                    // The markers are spread either side of the fix by 0.0045 degrees of
                    // longitude, or 0.0025 in the normal layout. At longitude 10.0, the start
                    // marker goes to 10.0045 and the end marker to 9.9955. Nothing moves unless
                    // both markers exist.
                    if (gpsAddMode == 0) {
                        LatLng startPoint = new LatLng(location.getLatitude(), location.getLongitude() + 0.0045);
                        if (AltaVoActivity.layoutMode.equals("normal")) {
                            startPoint = new LatLng(location.getLatitude(), location.getLongitude() + 0.0025);
                        }
                        if (AppUtils.getActivity().startMarker != null && AppUtils.getActivity().endMarker != null) {
                            AppUtils.getActivity().startMarker.setTitle(AppUtils.getResourceString(2132018141));
                            AppUtils.getActivity().startMarker.setSnippet(AppUtils.getResourceString(2132017556));
                            AppUtils.getActivity().startMarker.setPosition(startPoint);
                            LatLng endPoint = new LatLng(location.getLatitude(), location.getLongitude() - 0.0045);
                            if (AltaVoActivity.layoutMode.equals("normal")) {
                                endPoint = new LatLng(location.getLatitude(), location.getLongitude() - 0.0025);
                            }
                            AppUtils.getActivity().endMarker.setTitle(AppUtils.getResourceString(2132018959));
                            AppUtils.getActivity().endMarker.setSnippet(AppUtils.getResourceString(2132017665));
                            AppUtils.getActivity().endMarker.setPosition(endPoint);
                        }
                    } else {
                        // An empty routePoints list throws here, and the catch below leaves the
                        // end marker where it was.
                        LatLng lastPoint = (LatLng) routePoints.get(routePoints.size() - 1);
                        boolean markersVisible = AppUtils.isMarkersVisible();
                        AppUtils.getActivity().endMarker.setPosition(lastPoint);
                        AppUtils.getActivity().endMarker.setVisible(markersVisible);
                    }
                }
            } catch (Exception ignored) {
            }
            // Cleared even when marker placement failed.
            awaitingFirstFix = false;
            try {
                DebugLog.logBreadcrumb("I=Map_zoom_FareEngine->" + AltaVoActivity.mapZoomState);
                // Both branches reset mapZoomState, so the zoom out to level 10 happens once.
                // Otherwise the camera only recentres, and it zooms to 18 only during a trip with
                // follow mode on.
                if (AltaVoActivity.mapZoomState != 0) {
                    LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                    AppUtils.getActivity().moveCamera(CameraUpdates.zoomTo(10.0F));
                    AppUtils.getActivity().moveCamera(CameraUpdates.newLatLng(here));
                    AltaVoActivity.mapZoomState = 0;
                } else {
                    LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                    AltaVoActivity.mapZoomState = 0;
                    AppUtils.getActivity().moveCamera(CameraUpdates.newLatLng(here));
                    if (!isStopped && mapFollowMode != 0) {
                        AppUtils.getActivity().animateCamera(CameraUpdates.zoomTo(18.0F));
                    }
                }
            } catch (Exception error) {
                DebugLog.logBreadcrumb("I=Map_zoom_FareEngine_Error->" + error.getLocalizedMessage());
            }
        }
        // Trip running with a line on the map: extend the breadcrumbs.
        if (currentPolyline != null) {
            // When the meter is stopped, this block does nothing and the fix goes on to the tariff
            // load check below.
            boolean stopped = isStopped;
            if (!stopped) {
                if (tripPhase == 0) {
                    try {
                        AppUtils.getActivity().trackingIdle = false;
                    } catch (Exception ignored) {
                    }
                    if (tripPhase == 0) {
                        boolean valid = isValidLocation(location);
                        if (valid) {
                            AppUtils.lastValidLocation = location;
                        }
                        try {
                            AppUtils.getActivity().onLocationUpdate(location);
                        } catch (Exception ignored) {
                        }
                        if (!valid) {
                            accurateTrack = accurateBefore;
                            return;
                        }
                    }
                    lastLocation = location;
                    if (!crumbsPaused && locationHistory.size() > 1) {
                        // The drawn point is the last Location in locationHistory when there is
                        // one, not the raw fix. The history list is locked while it is read.
                        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                        synchronized (locationHistory) {
                            if (locationHistory.get(locationHistory.size() - 1) instanceof Location) {
                                Location lastStored = (Location) locationHistory.get(locationHistory.size() - 1);
                                if (lastStored.getClass().getName().contains("Location")) {
                                    point = new LatLng(lastStored.getLatitude(), lastStored.getLongitude());
                                }
                            }
                        }
                        // This is the same monitor used when the first line is opened below, so
                        // currentPolyline, crumbIndex and polylines change under one lock.
                        synchronized (crumbLock) {
                            int index = ++crumbIndex;
                            int interval = crumbInterval;
                            // Only every interval-th fix adds a point; the others move the last one.
                            boolean addPoint = !(interval > 0 && !recordEveryCrumb && index % interval != 0);
                            if (accurateTrack != accurateBefore) {
                                // Accuracy changed: start a new line segment in the other colour.
                                crumbCounter = 0;
                                PolylineOptions options = new PolylineOptions();
                                options.width(13.0F);
                                if (accurateTrack) {
                                    options.color(-16777216);
                                } else {
                                    options.color(-65536);
                                }
                                // The new segment starts at the last point of the current line, so
                                // the two colours join without a gap.
                                int size = currentPolyline.getPoints().size();
                                options.add((LatLng) currentPolyline.getPoints().get(size - 1));
                                options.add(point);
                                if (recordTrack) {
                                    Location trackPoint = new Location("GPS");
                                    trackPoint.setLatitude(point.latitude);
                                    trackPoint.setLongitude(point.longitude);
                                    recordTrackPoint(trackPoint);
                                }
                                crumbCount = 1;
                                try {
                                    currentPolyline = AppUtils.getActivity().addPolyline(options);
                                    polylines.add(currentPolyline);
                                } catch (Exception error) {
                                    // With no map to draw on, the options are kept in
                                    // pendingCrumbs and currentPolyline remains the old line.
                                    pendingCrumbs.add(options);
                                    DebugLog.logBreadcrumb("I=CrumbsinArrea4Later_1");
                                }
                            } else {
                                try {
                                    // When addPoint is true, only every fifth call appends a
                                    // point. crumbCounter is read and then incremented, so after a
                                    // reset to 0 the appends happen at counter values 0, 5 and 10.
                                    // Because of the short-circuit, fixes that only move the last
                                    // point never advance crumbCounter.
                                    if (!addPoint || crumbCounter++ % 5 == 0) {
                                        List points = currentPolyline.getPoints();
                                        if (!addPoint) {
                                            if (points.size() != 0) {
                                                points.set(points.size() - 1, point);
                                            }
                                        } else {
                                            points.add(point);
                                        }
                                        currentPolyline.setPoints(points);
                                        crumbCount = points.size();
                                    }
                                    // Track points are recorded for every accepted fix, including
                                    // those the every-fifth rule leaves undrawn.
                                    if (recordTrack) {
                                        Location trackPoint = new Location("GPS");
                                        trackPoint.setLatitude(point.latitude);
                                        trackPoint.setLongitude(point.longitude);
                                        recordTrackPoint(trackPoint);
                                    }
                                    try {
                                        // Keeps the last entry of polylines pointing at the edited
                                        // line. An OutOfMemoryError frees memory and drops this
                                        // update.
                                        polylines.set(polylines.size() - 1, currentPolyline);
                                    } catch (OutOfMemoryError error) {
                                        try {
                                            DebugLog.logBreadcrumb("E=OOM_Crumbs_FareEngine1");
                                            MyApp.releaseMemory(15);
                                        } catch (Exception ignored) {
                                        }
                                    } catch (Exception ignored) {
                                    }
                                } catch (OutOfMemoryError error) {
                                    DebugLog.logBreadcrumb("E=OOM_Crumbs_FareEngine2");
                                    MyApp.releaseMemory(15);
                                }
                            }
                        }
                        // Mode 1 centres on every point. Mode 2 only refits when the new point or
                        // the start point is off screen.
                        if (mapFollowMode == 1) {
                            try {
                                AppUtils.getActivity().moveCamera(CameraUpdates.newLatLng(point));
                            } catch (Exception ignored) {
                            }
                        }
                        if (mapFollowMode == 2) {
                            try {
                                if (!AppUtils.getActivity().isOnScreen(lastLatLng) || !AppUtils.getActivity().isOnScreen(point)) {
                                    AppUtils.getActivity().fitToPoints(point, lastLatLng);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        LatLngBounds.Builder builder = bounds;
                        if (builder != null) {
                            builder.include(point);
                        }
                    }
                    // With tripPhase 0, a running trip always returns here, whether or not a point
                    // was drawn.
                    return;
                }
                // Any other tripPhase only refreshes the display.
                displayDirty = true;
                refreshTripDisplay();
                return;
            }
        }
        // No trip line yet: load the tariffs and report the trip start in the background.
        if (uploadConnection == null && downloadConnection == null && (tariffLoadCount <= 1 || tariffs.size() == 0)) {
            if (isStopped && receipts.size() == 0) {
                // Hides the end-of-trip button while stopped with no receipts. The background
                // thread shows it again when it finishes.
                prefsEditor.putString("ENDOFTRIPBUTTONVISIBILITY", "N");
                prefsEditor.commit();
            }
            prefsEditor.putString("MAINDESCTEXT", AppUtils.getResourceString(2132018641));
            prefsEditor.commit();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.currentThread().setName("mtc_updatewithnewtrip");
                        try {
                            DebugLog.logBreadcrumb("I=Reading Tariffs from Cache Start");
                            // The list is replaced, not filled in place. If reading the cache
                            // fails, the previous list stays.
                            FareEngine.tariffs = new ArrayList<>(FareEngine.readCachedTariffs());
                            DebugLog.logBreadcrumb("I=Reading Tariffs from Cache End->" + FareEngine.tariffs.size());
                        } catch (ParserConfigurationException error) {
                            AppUtils.sendFeedback("&msg=PARSE1" + error.getMessage(), "error");
                        } catch (IOException error) {
                            AppUtils.sendFeedback("&msg=PARSE3" + error.getMessage().toString(), "error");
                        }
                        // Any failure here, such as having no activity, skips the index reset and
                        // selection, but applySelectedTariff still runs.
                        try {
                            AppUtils.getActivity().updateArea(FareEngine.lastLocation.getLatitude(), FareEngine.lastLocation.getLongitude());
                            FareEngine.nearestAreaIndex = -1;
                            FareEngine.lastAreaIndex = -1;
                            FareEngine.detailTariffIndex = 0;
                            AppUtils.getActivity().selectTariff(FareEngine.detailTariffIndex);
                        } catch (Exception ignored) {
                        }
                        FareEngine.applySelectedTariff();
                        if (!FareEngine.isStopped) {
                            // The foreground location service is started and bound only when its
                            // intent was prepared.
                            if (AppUtils.isTripServiceEnabled()) {
                                if (FareEngine.tripLocServiceIntent != null) {
                                    MyApp.getAppContext().startForegroundService(FareEngine.tripLocServiceIntent);
                                    DebugLog.logBreadcrumb("I=FareEngine binds tripLocService_intent");
                                    FareEngine.bindTripLocationService();
                                }
                                try {
                                    AppUtils.getActivity().startTripTracking();
                                } catch (Exception error) {
                                    DebugLog.logBreadcrumb("E=FareEngine->big trouble->" + error.getLocalizedMessage());
                                }
                            }
                            String started = FareEngine.timestampFormat.format(FareEngine.tripStartTime);
                            // The time is formatted first. A start time of 0 is then replaced by a
                            // resource string instead of the epoch date.
                            if (FareEngine.tripStartTime == 0L) {
                                started = AppUtils.getResourceString(2132017205);
                            }
                            double startLatitude = FareEngine.tripStartLocation.getLatitude();
                            double startLongitude = FareEngine.tripStartLocation.getLongitude();
                            tarifdata currentTariff = FareEngine.tariff;
                            String areaDesc = currentTariff.area_desc;
                            int areaRef = currentTariff.area_ref;
                            int areaSeq = currentTariff.area_seq;
                            String encodedStarted = URLEncoder.encode(started, "UTF-8");
                            FareEngine.tripParams = FareEngine.tripParams + "&latstart=" + FareEngine.tripStartLocation.getLatitude()
                                    + "&lonstart=" + FareEngine.tripStartLocation.getLongitude() + "&started=" + started;
                            FareEngine.setTripActive(true);
                            // A start report is sent only when it is enabled, urlgo is not empty
                            // and the device is online.
                            boolean reportStarted = AppUtils.prefs.getBoolean("reporttripstarted", false);
                            String reportBaseUrl;
                            if (reportStarted) {
                                reportBaseUrl = AppUtils.prefs.getString("urlgo", "");
                                reportStarted = !reportBaseUrl.equals("");
                            } else {
                                reportBaseUrl = "";
                            }
                            boolean sendReport = AppUtils.isOnline() && reportStarted;
                            FareEngine.reportUrl = "";
                            if (sendReport) {
                                boolean withScreenshot = AppUtils.prefs.getBoolean("reportscreenshot", false);
                                // Adds "?" unless the base URL already ends with one. For example,
                                // a base ending in "go" becomes "go?code=1...".
                                String querySeparator = !reportBaseUrl.endsWith("?") ? "?" : "";
                                try {
                                    String odometer = FareEngine.preferences.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
                                    String selectedCar = AppUtils.getLoginString("SELECTEDCRA4REPORTHOME");
                                    // A selected car is any value other than "" and "0". With one
                                    // selected, the odometer is sent as "0".
                                    boolean carSelected = !selectedCar.equals("") && !selectedCar.equals("0");
                                    String reportDateText = FareEngine.reportDate != null ? AppUtils.reportDateFormat.format(FareEngine.reportDate) : "";
                                    StringBuilder builder = new StringBuilder().append(reportBaseUrl).append(querySeparator)
                                            .append("code=1&tripnumber=").append(FareEngine.tripCount + 1).append("&AR=")
                                            .append(FareEngine.tariff.area_ref).append("&AS=")
                                            .append(FareEngine.tariff.area_seq).append("&tariffend=")
                                            .append(URLEncoder.encode(FareEngine.tariff.area_desc + ":"
                                                    + FareEngine.tariff.area_tarifuserdesc, "UTF-8")).append(FareEngine.tripParams)
                                            .append("&obd=").append(AppUtils.isSocketConnected() ? "Y" : "N")
                                            .append("&obdvin=").append(AppUtils.getObdVin())
                                            .append("&companyname=")
                                            .append(URLEncoder.encode(AppUtils.prefs.getString("taxicompanyname", ""), "UTF-8"))
                                            .append("&companytel=")
                                            .append(URLEncoder.encode(AppUtils.prefs.getString("taxicompanytel", ""), "UTF-8"))
                                            .append("&drivername=")
                                            .append(URLEncoder.encode(AppUtils.prefs.getString("drivername", ""), "UTF-8"))
                                            .append("&licence=")
                                            .append(URLEncoder.encode(AppUtils.prefs.getString("licence", ""), "UTF-8"))
                                            .append("&carnumber=")
                                            .append(URLEncoder.encode(AltaVoActivity.getCarNumber("Y").toString(), "UTF-8"))
                                            .append("&driversemail=")
                                            .append(URLEncoder.encode(AppUtils.prefs.getString("driveremail", ""), "UTF-8"))
                                            .append("&from=").append(URLEncoder.encode(FareEngine.fromAddress, "UTF-8"))
                                            .append("&to=").append(URLEncoder.encode(FareEngine.endAddressText, "UTF-8"))
                                            .append("&version=").append("1.1.4.28").append("&U=").append(AppUtils.getLoginId())
                                            .append("&odometer=").append(carSelected ? "0" : odometer).append("&ostreet=");
                                    // Each start-address part falls back to "?" when the address
                                    // is not resolved, is missing or lacks that part, so no
                                    // parameter is sent empty.
                                    String thoroughfare;
                                    if (FareEngine.addressResolved && FareEngine.startAddress != null
                                            && FareEngine.startAddress.getThoroughfare() != null) {
                                        thoroughfare = FareEngine.startAddress.getThoroughfare();
                                    } else {
                                        thoroughfare = "?";
                                    }
                                    builder.append(URLEncoder.encode(thoroughfare, "UTF-8")).append("&ocity=");
                                    String subLocality;
                                    if (FareEngine.addressResolved && FareEngine.startAddress != null
                                            && FareEngine.startAddress.getSubLocality() != null) {
                                        subLocality = FareEngine.startAddress.getSubLocality();
                                    } else {
                                        subLocality = "?";
                                    }
                                    builder.append(URLEncoder.encode(subLocality, "UTF-8")).append("&ostate=");
                                    String adminArea;
                                    if (FareEngine.addressResolved && FareEngine.startAddress != null
                                            && FareEngine.startAddress.getAdminArea() != null) {
                                        adminArea = FareEngine.startAddress.getAdminArea();
                                    } else {
                                        adminArea = "?";
                                    }
                                    builder.append(URLEncoder.encode(adminArea, "UTF-8")).append("&ozip=");
                                    String postalCode = "?";
                                    if (FareEngine.addressResolved) {
                                        Address address = FareEngine.startAddress;
                                        if (address != null && address.getPostalCode() != null) {
                                            postalCode = FareEngine.startAddress.getPostalCode();
                                        }
                                    }
                                    FareEngine.reportUrl = builder.append(URLEncoder.encode(postalCode, "UTF-8"))
                                            .append("&screenshot=").append(withScreenshot ? "Y" : "N").append("&pass=")
                                            .append(FareEngine.getPassengerCount()).append("&datereportcompany=").append(reportDateText)
                                            .append("&selectedcar=").append(selectedCar).toString();
                                    AppUtils.sendFeedback(FareEngine.reportUrl, "reportcompany");
                                } catch (Exception error) {
                                    DebugLog.logBreadcrumb("I=report2company1 CRASH->" + error.getMessage());
                                }
                            }
                        }
                    } catch (Exception error) {
                        Log.e("MTC", error.getLocalizedMessage());
                        return;
                    }
                    try {
                        FareEngine.prefsEditor.putString("ENDOFTRIPBUTTONVISIBILITY", "Y");
                        FareEngine.prefsEditor.commit();
                        // alwaysreload defaults to true, so reload is false only when that setting
                        // is off and the device is offline. The cached tariffs are then kept, as
                        // they also are whenever the meter is stopped.
                        boolean reload = AppUtils.prefs.getBoolean("alwaysreload", true) || AppUtils.isOnline();
                        if (FareEngine.tariffs.size() != 0 && (FareEngine.isStopped || !reload)) {
                            FareEngine.detailTariffIndex = 0;
                            FareEngine.applySelectedTariff();
                            FareEngine.prefsEditor.putString("SHOWTARIFFDETAIL", "" + FareEngine.detailTariffIndex);
                            FareEngine.prefsEditor.commit();
                            return;
                        }
                        // The flag keeps areas from being requested again while it stays set.
                        if (!AltaVoActivity.areasRequested) {
                            AppUtils.getActivity().requestAreas(location.getLatitude(), location.getLongitude());
                            AltaVoActivity.areasRequested = true;
                        }
                    } catch (Exception error) {
                        Log.e("MTC", error.getLocalizedMessage());
                    }
                }
            }).start();
        }
        // Trip just started: open a new breadcrumb line at the current position.
        if (tripPhase == 0 && !isStopped) {
            PolylineOptions options = new PolylineOptions();
            options.width(13.0F);
            options.color(-16777216);
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            // An empty history or a non-Location entry throws, which leaves the raw fix as the
            // first point.
            try {
                Location lastStored = (Location) locationHistory.get(locationHistory.size() - 1);
                point = new LatLng(lastStored.getLatitude(), lastStored.getLongitude());
            } catch (Exception ignored) {
            }
            options.add(point);
            if (recordTrack) {
                Location trackPoint = new Location("GPS");
                trackPoint.setLatitude(point.latitude);
                trackPoint.setLongitude(point.longitude);
                recordTrackPoint(trackPoint);
            }
            synchronized (crumbLock) {
                try {
                    currentPolyline = AppUtils.getActivity().addPolyline(options);
                    polylines.add(currentPolyline);
                } catch (Exception error) {
                    DebugLog.logBreadcrumb("I=CrumbsinArrea4Later");
                }
            }
            crumbCount = 0;
            // lastLocation is never null here, because the first-fix block either stored it or
            // returned. lastLatLng keeps this start point, and follow mode 2 refits against it.
            lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // The from address starts as the bracketed coordinates. reverseGeocode then runs on
            // its own thread.
            fromAddress = "(" + AppUtils.coordinateFormat.format(lastLatLng.latitude) + " , "
                    + AppUtils.coordinateFormat.format(lastLatLng.longitude) + ")";
            try {
                AppUtils.getActivity().onTripStarted();
            } catch (Exception ignored) {
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.currentThread().setName("mtc_georeceiptfrom");
                        FareEngine.reverseGeocode("1");
                    } catch (Exception error) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                }
            }).start();
            // Returns so this fix does not also refresh the display.
            return;
        }
        // Reached when no branch above returned, for example while the meter is stopped.
        displayDirty = true;
        refreshTripDisplay();
    }
}
