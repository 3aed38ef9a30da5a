package com.altavo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import obdsetup.ObdSetup;

/**
 * The fare meter: a foreground service that turns GPS fixes or the OBD adapter's speed into a
 * fare by the current tariff, and sends the position, idle trips and trip reports. Fare and tariff
 * state live in static fields shared with the rest of the app.
 */
public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    static String language    = "en";
    public static boolean running = false;
    static ExecutorService executor;
    static List obdTasks;
    static FareState gpsFare =null;
    public static LocationCallback locationClient;
    static tarifdata tariff = null; // the current tariff
    static boolean collectActive = false;
    public static String statusText = "";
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
    private static FareEngine instance = null;
    static SharedPreferences.Editor prefsEditor;
    static boolean active=false;
    static SharedPreferences extrasPreferences;
    public static SharedPreferences.Editor extrasEditor;
    private static Location projectedLocation;
    static Locale locale;
    static Calendar tripCalendar;
    static FareState obdFare;
    static SharedPreferences prefs = null;
    static int memoryAlertLevel = 90;
    static PolylineOptions polylineOptions = null;
    static ArrayList routePoints = new ArrayList<>();
    static ArrayList stopPoints = new ArrayList<>();
    public static String actionStartReceiver = "ACTION_START_BACKGROUNDAPPRECEIVER";
    static ArrayList historyList = new ArrayList<>();
    static Map settings = new HashMap();
    static boolean initialized = false;
    static String lastMessage = "";
    static boolean tariffChanged = false;
    static boolean recalcMode = false;
    static boolean lastRecalcMode = false;
    static int refreshSeconds = 1;
    static int memoryUsage = 0;
    static boolean firstRun = true;
    static double stopDeadlineMillis = 0.0;
    public static boolean extendedMode = false;
    static ArrayList<tarifdata> tariffList = new ArrayList<tarifdata>();
    static ArrayList<Date> tariffChangeTimes = new ArrayList<Date>();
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
    static TextToSpeech speech = null;
    static boolean speaking = false;
    static double accruedPrice = 0.0;
    static String lastSpoken = "";
    static ArrayList pendingList = new ArrayList<>();
    static int stopState = 0;
    static int activeCalcCount = 0;
    static boolean calcInProgress = false;
    static int resetIndex = 0;
    static int resetCount = 0;
    static boolean userSwitchedEngine = false;
    static int maxEntries = 999;
    static Calendar tariffSelectTime = null;
    static ArrayList tariffs = new ArrayList<>();
    static ArrayList locationHistory = new ArrayList<>(); // sequence of Date and Location objects
    static ArrayList syncedHistory = new ArrayList<>();
    static ArrayList pauseDates = new ArrayList<>();
    static ArrayList markerList = new ArrayList<>();
    static int processedIndex = 0;
    static int appliedTariffIndex = -1;
    static boolean dialogShown = false;
    static int detailTariffIndex = -1;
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
     * These hold the amount slot of an extra in tariff.extras, and its on/off flag key is
     * that index minus 2; -1 means no such extra.
     */
    static int autoExtraIndex = -1;
    static int quoteExtraIndex = -1;
    static int tollExtraIndex = -1;
    static boolean autoExtraStored = false;
    static int lastAreaIndex = -1;
    static int retryCounter = 0;
    static boolean serviceFlag;
    public static DeviceStateHelper fareFormatter = null;
    static Notification cachedNotification;
    static Calendar calendar = null;
    static SharedPreferences.Editor appEditor;
    static int maxSpeed = 90;
    static Polyline polyline = null;
    static ArrayList queuedItems = new ArrayList<>();
    static Map cache = new HashMap<>();
    static boolean calcRunning2 = false;
    static boolean lastHoldMode = false;
    public static String statusText2 = "";
    public static boolean distanceBased = false;
    static double unitSeconds = 0.0d;
    static double lastDistance = 0.0d;
    static String command = "";
    static double bcSlow = 0.0d;
    static boolean displayFlag = false;
    static String fromAddress = "";
    static int calcDepth = 0;
    static boolean calcRunning = false;
    static boolean fareResumed = false;
    static int bestAccuracy = 999;
    static int baseIndex = 0;
    static int sampleIndex = 0;
    static boolean pendingTariff = false;
    static boolean firstFare = false;
    /**
     * Age in milliseconds of the last SpeedSample at which checkObdTimeout is called.
     */
    static int obdTimeoutMillis = 20000;
    static boolean tariffApplied = false;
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
    public static FusedLocationProviderClient tripLocationClient;
    public static FusedLocationProviderClient fusedClient;
    public static LocationCallback locationCallback;
    static LocationManager locationManager;
    static SharedPreferences defaultPreferences;
    /**
     * Overwritten by every distanceBetween call. Index 0 holds the distance in metres.
     */
    static float[] distanceResult = new float[2];
    /**
     * Starts with no permits, so the first acquire blocks until a release.
     */
    static final Semaphore readySemaphore = new Semaphore(0);
    static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    static int defaultLimit = 90;
    static int counter = 0;
    static ArrayList pendingItems = new ArrayList<>();
    static int mode = 1;
    static int cacheFloor = 1;
    static int lastCode = 0;
    static String lastResponse = "";
    static String startUrl = "";
    static String lastUrl = "";
    static boolean pending = false;
    static String pendingUrl = null;
    static boolean voiceEnabled = false;
    static SharedPreferences preferences = null;
    static boolean debugMode = false;
    static int cacheLimit = 0;
    static int cacheTotal = 0; // index of the last accepted location in locationHistory
    static long lastFixTime = 0L;
    static long lastLocationTime = 0L;
    static int selectedIndex = -1;
    static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static double distanceTotal=0.0;
    public static String driverStatusText = "";
    static String driverStatusText2 = "";
    static int idlingSeconds = 0;
    static String lastError = "";
    static int savedTimerDelay = -1;
    static String extraReportParams = "";
    static String currentRoute = "";
    static ArrayList errorLog = new ArrayList<>();
    static String lastDriverStatus = "";
    // Format of the start and end times sent with an idle trip
    static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static Thread sendDriverStatusThread2;
    static SharedPreferences appDataPreferences;
    static Date tripStartDate;
    static TripMonitor tripMonitor;
    static SharedPreferences.Editor settingsEditor;
    static Location tripStartLocation;
    static int crumbCounter = 0;
    static ArrayList tripEvents = new ArrayList<>();
    static HttpURLConnection tariffConnection = null;
    static HttpURLConnection uploadConnection = null;
    public static boolean fareActive = false;
    static boolean trackingPaused = false;
    static int crumbInterval = 1;
    static boolean recordEveryCrumb = true;
    static String crumbLock = "";
    static int crumbIndex = 0;
    static int gpsAddMode = 0;
    static double totalDistance = 0.0;
    static int tripCount = 0;
    static double currentFare = 0.0;
    static double waitingFare = 0.0;
    static String tripParams = "";
    static ArrayList stops = new ArrayList<>();
    static String reportStatus = "";
    static boolean awaitingFirstFix = true;
    static boolean recordTrack = false;
    static boolean checkObdHotspot = false;
    static boolean addressResolved = false;
    static String endAddressText = "";
    static Address startAddress = null;
    static String reportUrl = "";
    static String receiptText = "";
    static Bitmap screenshot = null;
    static LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    static int mapFollowMode = 2;
    public static boolean overlayShown = false;
    static String lastTariffCode = "";
    static Intent tripLocServiceIntent = null;
    static boolean accurateTrack = true;
    static boolean crumbsPaused = false;
    static Polyline currentPolyline = null;
    static ArrayList pendingCrumbs = new ArrayList<>();
    static ArrayList polylines = new ArrayList<>();
    static int crumbCount = 0;
    static int tripPhase = 0;
    static boolean ignoreTimeCheck = false;
    static ArrayList receipts = new ArrayList<>();
    static int nearestAreaIndex = -1;
    static LatLng lastLatLng = null;
    static String areaName = "";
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
    static Date reportDate = null;
    static boolean displayDirty = true;
    static double speed = 0.0;
    static boolean waiting = false;
    static int lastAreaRef = -1;
    static String lastReply = "";
    /**
     * Starts with no permits. Each refresh releases one permit and then acquires it back at the
     * end.
     */
    static final Semaphore cycleLock = new Semaphore(0);
    static Polyline obdSink = null;
    static Notification builtNotification = null;
    public static String detailText = "";
    static boolean slowTrafficFlag = false;
    static boolean normalTrafficFlag = false;
    static boolean engineRunning=false;
    static double obdPrice=0.0;
    static String addressText="";
    static Date lastDate = null;
    static int trafficCounter = 0;
    static boolean delayedFlag = false;
    static String minChargeNote="";
    static boolean ratingNoticeShown = false;
    static String currentTariffName="";
    static boolean useFixedPrice=false;
    static double fixedPrice=0.0;
    /**
     * -1 makes sure the first cycle accepts whatever price it computes.
     */
    static double enginePrevPrice=-1.0;
    /**
     * Previous OBD price. Like enginePrevPrice, it starts at -1 so the first OBD cycle is not held
     * up.
     */
    static double maxSpeed2=-1.0;
    static double priceSetting=0.0;
    static int activeTariffIndex = -1;
    static double baseCharge = -1.0;
    static double alternateMinimum = -1.0;
    static double tipAmount = 0.0;
    static double amdAmount =0.0;
    static boolean allowNetwork = true;
    static String deviceId = "";
    static String lastLine1 = "blabla";
    static String lastLine2 = "blabla";
    static int tickCounter = 0;
    static String lastTripId = "";
    static int processId = 0;
    static ActivityManager activityManager = null;
    static boolean isLogging = false;
    static ArrayList firstItems = new ArrayList();
    static ArrayList secondItems = new ArrayList();
    static ArrayList thirdItems = new ArrayList();
    static ArrayList fourthItems = new ArrayList();
    public static String startAction = "ACTION_START_GCMBROADCASTRECEIVER";
    static boolean enabledFlag = true;
    static int modeCount = 2;
    static String fareDisplay = "---";
    static String currencySymbol;
    static String lastSpoke = "";
    static ArrayList cachedTariffs = new ArrayList();
    static boolean fixedCharge = false;
    public static String stopGcmAction = "ACTION_STOP_GCMBROADCASTRECEIVER";
    public static String stopAction = "ACTION_STOP_BACKGROUNDAPPRECEIVER";
    static boolean finishedTrip = false;
    static String noteOnTrip = "";
    static String tripNumber = "";
    static String tripReference = "";
    static String lastSessionId = "";
    static ArrayList entries = new ArrayList();
    static ArrayList closestOptionalList = new ArrayList();
    static String tripOrderType = "";
    static String tripType = "";
    static int intervalMillis = 20000;
    static double extrasTotal = 0.0;
    static String feedCode = "";
    static float minGpsLag = Float.MAX_VALUE;
    static boolean trackingEnabled = false;
    public static boolean statusIcon1Calied = false;
    static boolean fixedPriceActive = false;
    static int baseSatellites = 0;
    static String accruedText = "";
    static String lastFeed = "";
    static String lastZoneName = "";
    static double extrasTotal0 = 0.0;
    static double distTotal0 = 0.0;
    private static final String TAG_PROVIDER = " ";
    private static final float LOW_SPEED_KMS = 1.0F;
    private static final float ACCURACY_BUFFER = 10.0F;
    private static final float MIN_ACCURACY = 0.0F;
    private static final float REPEAT_ACCURACY_OFFSET = 1.0F;
    private static final double MAX_ACCELERATION_2D = 7.0;
    private static final double MAX_SPEED_MS = 55.5;
    static boolean allowMoveUpdate = true;
    static boolean rejectedBySpeed = false; // set when a fix is rejected for speed or acceleration
    static boolean acceptZeroSatellites = true; // a fix reporting no satellites counts as good enough
    /**
     * 999 means no stopping accuracy has been recorded yet.
     */
    static int accuracyLimit =999;
    static ArrayList ignoredTimes=new ArrayList();
    static int locationCount =0;
    static int previousCacheTotal =0; // previous value of cacheTotal
    static Location lastAcceptedLocation =null;
    static int rejectReason = 0; // reason for rejection of trackings
    static String rejectCode= "";
    static int satelliteCount=0;
    static long cutoffTime=0;
    static DecimalFormat coordFormat=null;
    static SharedPreferences servicePreferences;
    static boolean logPositions = true;
    static double reservedCharge = -1.0;
    static boolean obdPromptMuted = false;
    static boolean allowZeroSatellites = true;
    static long nextObdPrompt = 0;
    static int defaultInterval = 90;
    static int activeMode = 1;
    static int eventCounter = 0;
    static LatLng endLocation = null;
    static boolean requireWorkerThread = false;
    static boolean startAddressReady = false;
    static boolean endAddressReady = false;
    static Address endAddress = null;
    static int statusCounter = 0;
    static long delayMillis = 1500L;
    static List pendingTasks;
    static String statusMessage = "";
    static boolean busy = false;
    public static boolean serviceStarted = false;
    static boolean uploadPending = false;
    static boolean syncRunning = false;
    static ArrayList pendingPositions = new ArrayList<>();
    static Bitmap lastBitmap = null;
    static boolean messageShown = false;
    public static boolean overlayVisible = false;
    static String lastOrderId = "";
    static Intent startIntent = null;
    static boolean receiversRegistered = false;
    static int lastStatusCode = -1;
    static boolean firstFix = true;
    static boolean vehicleStopped = true;
    static long lastUpdateTime = 0L;
    static boolean firstTimeSend = true;
    public static boolean sendPositionRunning = false;
    static ServiceConnection tripLocationConnection = null;
    // the quote screens' route and tariff, the extras' switch and the dispatch's ride requests
    public static int routeDistance = 0;
    public static int routeDuration = 0;
    public static tarifdata tariffData = null;
    public static int selectedAreaRef = 0;
    public static int selectedAreaSeq = 0;
    public static boolean autoSwitch = false;
    public static ArrayList rideRequests = null;
    public static String expiry = "";
    public static boolean rotationAllowed = false;

    PowerManager powerManager;
    private boolean fareRunning = false;
    long lastUpdate = 0L;
    public android.widget.ImageView statusIcon = null;
    public View panelView = null;
    public View footerView = null;
    public TextView fareText = null;
    int currentState2 = -1;
    boolean locationReady;
    boolean gpsActive;
    boolean obdActive;
    private BackgroundServiceReceiver backgroundReceiver;
    private FareService fareService;
    public TextView priceEarned;
    public TextView assignedArea;
    public TextView distanceCovered;
    private boolean calculationThreadRunning = false;
    String separator = "  ";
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
    String areaLabel = "";
    String extraLabel = "";
    double distanceFactor = 1.0;
    double timeFactor = 1.0;
    Thread calcThread = null;
    long threadStartTime = 0L;
    AlertDialog alertDialog = null;
    int notificationId;
    int state;
    String stateText;
    long stateTime;
    int requestCode;
    String channelId;
    String channelName;
    String lastAddress;
    Location startLocation;
    boolean jobActive;
    boolean meterActive;
    double odometer;
    String queueText;
    Semaphore locationLock;
    private DataSource dataSource;
    public TextView fareLabel;
    public TextView fareLabel2;
    public TextView distanceLabel;
    public View headerView = null;
    public TextView assignedText = null;
    public TextView distanceTextView = null;
    public View bannerView = null;
    Timer timer = null;
    int currentState = -1;
    String currencyText = "";
    String distanceText = "";
    double speedFactor = 1.0d;
    double calibrationNew = 1.0d;
    Thread worker = null;
    long idleSince = 0;
    AlertDialog dialog = null;
    String lastKey;
    long startTime;
    String logTag;
    boolean isObdMaster;
    double gpsDistance;
    double gpsSpeed;
    boolean fareStopped;
    Semaphore idleSemaphore;
    double fareMultiplier = 1.0;
    Thread workerThread = null;
    long lastTick = 0L;
    int count;
    String tariffCode;
    String lastTripUrl;
    boolean paused;
    boolean obdConnected;
    boolean idleChecked;
    String activeRoute;
    SharedPreferences.Editor editor;
    String shiftNumber;
    int odometerAtOpen;
    int endOdometer;
    int instanceId;
    double distanceTotal2;
    long idleStartTime;
    int retryCount;
    String pendingAction;
    boolean bound;
    boolean receiverRegistered;
    String lastProvider;
    Thread geoThread;
    int idleState;
    SimpleDateFormat timeFormat;
    String tag;
    boolean hasGps;
    int maxRetries;
    SpeedSample currentSample;
    int gpsDelayStarted;
    int fixCount;
    long lastBannerSupplyMillis = 0L;
    String lastAreaKey;
    String baseUrl;
    String lastFareKey;
    String statusNote;
    private EngineHelper engineHelper;
    String currentLabel="";
    int previousState=-1;
    String previousLabel="";
    double scaleFactor=1.0;
    EngineTask engineTask;
    double pendingValue;
    String pendingText;
    Location lastLocation3;
    boolean checkedA;
    boolean checkedB;
    String lastSessionNumber;
    long nextSendTime;
    private EngineController controller;
    public ImageView overlayImage = null;
    int fixType;
    Location lastFix;
    SpeedSample lastObdSample;
    Location previousFix;

    /**
     * The values of one step between two entries of a history. carry is static and shared by all
     * instances; it is reset on each tariff change. distance, seconds and sampleValue are cleared
     * before each delta is computed, while speed, waitAccrued and waitCurrent are read after it.
     */
    private static class DistanceState {
        static double carry;
        static double lastValue;
        static double lastDistance;
        double distance = 0.0;
        double seconds = 0.0;
        double waitAccrued = 0.0;
        double waitCurrent = 0.0;
        double speed = 0.0;
        double accruedSpeed = 0.0;
        double slowSeconds = 0.0;
        double sampleValue = 0.0;
        double distanceDelta = 0.0;
        double adjustedDuration = 0.0;
    }

    /**
     * Range state carried between successive fare summary lines; firstIndex and lastIndex are
     * positions in the line list, -1 until set.
     */
    public static class FareSummary {
        double amount = 0.0;
        double currentFare = 0.0;
        double startingChargeIncludes = 0.0;
        boolean hasCharge = false;
        String chargeText = "";
        int firstIndex = -1;
        int lastIndex = -1;
    }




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
                    if (AppUtils.obdHandler == null) { AppUtils.obdHandler = new RPMCommand(); }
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
                            AppUtils.obdHandler.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                            engineFlowRate = AppUtils.obdHandler.getCalculatedResult();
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
                        speedSample.elapsedTime = sampleTime;
                        double engineSpeed = Double.parseDouble(AppUtils.bluetoothService.getCalculatedResult());
                        // The RPM cross-check runs only when it is enabled, the speed is non-zero
                        // and the first RPM read succeeded.
                        if (AppUtils.shouldCheckRpm() && engineSpeed != 0.0 && rpmAvailable) {
                            DebugLog.logBreadcrumb("A=OBDRPMCommand_2 started");
                            try {
                                AppUtils.obdHandler.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                                String engineFlowRate2 = AppUtils.obdHandler.getCalculatedResult();
                                DebugLog.logBreadcrumb("A=OBDRPMCommand_2 ended->" + engineFlowRate2);
                                // A zero RPM reading means the engine is off, so the speed is discarded
                                if (Integer.parseInt(engineFlowRate2) == 0 || Integer.parseInt(engineFlowRate) == 0) { engineSpeed = 0; }
                            } catch (UnknownErrorException uee) {
                                String msg = "OBD RPMCommand Unknown Exception2 " + uee.getLocalizedMessage();
                                DebugLog.logBreadcrumb("A=" + msg);
                            }
                        }
                        speedSample.value = engineSpeed;
                        // obdSamples is shared between threads through its own monitor. Every
                        // reader and writer must lock this same object.
                        synchronized (FareEngine.obdSamples) {
                            obdSamples.add(speedSample);
                        }
                        DebugLog.logBreadcrumb("A=OBDSpeedCommand->" + FareEngine.obdSamples.size() + " " + speedSample.value + " " + speedSample.elapsedTime);
                        return speedSample;
                    } catch (UnableToConnectException utce) {
                        AppUtils.cachedValue = "OBD SpeedCommand Unabletoconnect";
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        speedSample = new SpeedSample();
                        speedSample.elapsedTime = sampleTime;
                        speedSample.value = 0.0;
                        synchronized (FareEngine.obdSamples) {
                            obdSamples.add(speedSample);
                        }
                        return speedSample;
                    } catch (NoDataException ne) {
                        DebugLog.logBreadcrumb("A=OBDNoData");
                        speedSample = new SpeedSample();
                        speedSample.elapsedTime = sampleTime;
                        speedSample.value = 0.0;
                        synchronized (FareEngine.obdSamples) {
                            obdSamples.add(speedSample);
                        }
                        // The zero-speed sample is recorded before the adapter reset, so a failed
                        // reset or re-initialise only gets logged.
                        try {
                            new ObdResetCommand().run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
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
                        speedSample.elapsedTime = -1L;
                        speedSample.value = 0.0;
                        return speedSample;
                    } catch (UnknownErrorException use) {
                        AppUtils.cachedValue = "OBD SpeedCommand Unknown Exception " + use.getLocalizedMessage();
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        FirebaseCrashlytics.getInstance().recordException(use);
                        speedSample = new SpeedSample();
                        speedSample.elapsedTime = -1L;
                        speedSample.value = 0.0;
                        return speedSample;
                    } catch (NonNumericResponseException ne) {
                        AppUtils.cachedValue = "OBDSpeed NonNumeric Exception->" + ne.getLocalizedMessage();
                        DebugLog.logBreadcrumb("A=" + AppUtils.cachedValue);
                        FirebaseCrashlytics.getInstance().recordException(ne);
                        speedSample = new SpeedSample();
                        speedSample.elapsedTime = -1L;
                        speedSample.value = 0.0;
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
        if (collectionThread != null && collectionThread.isAlive()) {
            collectionThread.interrupt();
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
                    // When collectObd() returns true, the thread leaves here with the socket open.
                    // The status refresh at the end is skipped as well.
                    boolean collecting = collectObd();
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
        tarifdata tariff = FareEngine.tariff;
        String areaMeasUnit = "K";
        if (tariff != null && tariff.area_meas_unit != null) {
            areaMeasUnit = tariff.area_meas_unit;
        }
        AppUtils.prefsEditor.putString("KMMIL", areaMeasUnit);
        // commit() writes synchronously and blocks the calling thread until the preferences are
        // saved.
        AppUtils.prefsEditor.commit();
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
            gpsFare.areaLcd = "";
            gpsFare.areaRef = 0;
            gpsFare.areaSeq = 0;
            gpsFare.tariffHash = 0;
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
                    pruneLocationCache();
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
                            saveState(false);
                        }
                        if (stopState == 1) {
                            Date date = new Date();
                            synchronized (locationHistory) {
                                locationHistory.add(date);
                            }
                            synchronized (syncedHistory) {
                                syncedHistory.add(date);
                            }
                            saveState(false);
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
                        saveState(false);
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
                    // tariff. Otherwise tariff 0 is chosen against applied -1 and the next
                    // pass recalculates.
                    Calendar Now = Calendar.getInstance();
                    if (tariffSelectTime.before(Now)) {
                        tariffSelectTime = null;
                        appliedTariffIndex = 0;
                        detailTariffIndex = -1;
                        if (tariffs.size() == 0) {
                            // if no tariff was possible also during startup
                            String Message = "";
                            if (!locationReceived) {
                                Message = MyApp.getCurrentActivity().getString(R.string.no_tariff_connected);
                                prefsEditor.putString("MAINDESCTEXTCOLOR", "" + ContextCompat.getColor(MyApp.getAppContext(), R.color.sienna_dark));
                                prefsEditor.commit();
                            }
                            else if (lastKnownLocation != null) {
                                if (locationEnabled) {
                                    DebugLog.logBreadcrumb("I=current_location_not_supported_2");
                                    Message = MyApp.getCurrentActivity().getString(R.string.lastlocation_not_avail);
                                    prefsEditor.putString("MAINDESCTEXTCOLOR", "" + Color.RED);
                                    prefsEditor.commit();
                                }
                                else {
                                    Message = MyApp.getCurrentActivity().getString(R.string.change_location_mode);
                                    prefsEditor.putString("MAINDESCTEXTCOLOR", "" + Color.RED);
                                    prefsEditor.commit();
                                }
                            }
                            prefsEditor.putString("MAINDESCTEXT", Message);
                            prefsEditor.commit();
                            processedIndex = 0;
                        }
                        else {
                            // take the first available tariff
                            detailTariffIndex = 0;
                            appliedTariffIndex = -1;
                            tariffSelecting = true;
                            prefsEditor.putString("MYTAXICONTROLTOAST", AppUtils.getResourceString(R.string.selecting_tariff));
                            prefsEditor.putString("SHOWTARIFFDETAIL", "0");
                            prefsEditor.commit();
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
                if (!recalcMode && appliedTariffIndex != detailTariffIndex) {
                    recalculateTariff = true;
                } else {
                    recalculateTariff = false;
                }
                if (recalculateTariff) {
                    DebugLog.logBreadcrumb("A=calctarif tarif " + recalculateTariff + "->" + appliedTariffIndex + "-" + detailTariffIndex);
                    appliedTariffIndex = detailTariffIndex;
                    tariff.increment = tariff.area_price1;
                    tariffChanged = true;
                    accruedPrice = 0.0;
                    // reload extra price
                    autoExtraStored = false;
                    DistanceState.carry = 0.0;

                    // same area as before on another day: don't initialize
                    if ((tariff.area_ref == gpsFare.areaRef) && (tariff.area_seq == gpsFare.areaSeq) && (tariff.area_lcd.equals(gpsFare.areaLcd)) && (!tariff.area_lcd.equals(todayKey)))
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
                                saveState(false);
                            }
                            if (stopState == 1) {
                                Date date = new Date();
                                synchronized (locationHistory) {
                                    locationHistory.add(date);
                                }
                                synchronized (syncedHistory) {
                                    syncedHistory.add(date);
                                }
                                saveState(false);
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
                            saveState(false);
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
                    gpsFare.tariffHash = tariff.hashCode();
                    tarifdata tariff = FareEngine.tariff;
                    gpsFare.areaLcd = tariff.area_lcd;
                    gpsFare.areaRef = tariff.area_ref;
                    gpsFare.areaSeq = tariff.area_seq;
                    try {
                        sendTariffInfo(tariff);
                        onTariffChanged(tariff);
                    } catch (Exception ignored) {
                    }

                    // unitSeconds comes from area_unit_time1, truncated, or 30 if that is 0. For
                    // slow-surcharge tariffs without a unit time, a nonzero area_slow_seconds is
                    // used instead: 0 and 10 give 10.
                    double unitTime = tariff.area_unit_time1;
                    if (unitTime != 0.0) {
                        unitSeconds = (int) unitTime;
                    } else {
                        unitSeconds = 30;
                    }
                    if (tariff.area_slow_surch != 0.0 && unitTime == 0.0) {
                        double slowSeconds = tariff.area_slow_seconds;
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
                        tariffList.clear();
                        tariffChangeTimes.clear();
                    }
                    tariffList.add(tariff);
                    tariffChangeTimes.add(new Date());
                    // With area_wait_price nonzero, nonGpsWait = wait_min * price1 / wait_price;
                    // 60 * 0.5 / 30 gives 1.0. It is forced to 0 for tariffs without a unit time,
                    // which turns off the wait-time path further down.
                    double increment = tariff.increment = tariff.area_price1;
                    double waitMin = gpsFare.nonGpsWait = tariff.area_wait_min;
                    if (tariff.area_wait_price != 0.0) {
                        gpsFare.nonGpsWait = waitMin * increment / tariff.area_wait_price;
                    }
                    if (tariff.area_unit_time1 == 0.0) {
                        gpsFare.nonGpsWait = 0.0;
                    }
                    DebugLog.logBreadcrumb("I=calcull.nongps->" + gpsFare.nonGpsWait);
                    gpsFare.impatienceRate = 0.0;
                    gpsFare.impatienceNextUpdate = AppUtils.getImpatienceWaitingTimeUpdate();
                    // impatienceRate is wait_price / wait_min, for example 30 / 60 gives 0.5,
                    // before roundRate.
                    if (tariff.area_wait_price != 0.0) {
                        gpsFare.impatienceRate = tariff.area_wait_price / tariff.area_wait_min;
                    }
                    gpsFare.impatienceRate = AppUtils.roundRate(gpsFare.impatienceRate);
                    gpsFare.roundMode = tariff.rome;
                    // A user-switched engine keeps the fare and all totals and continues with the
                    // new tariff; otherwise everything restarts from zero. kmCorrection is read
                    // only here, so in a fresh run without a reset it stays 1.0.
                    if (!userSwitchedEngine) {
                        projectionMode = true;
                        gpsFare.fare = 0.0F;
                        gpsFare.waitPriceTotal = 0.0;
                        gpsFare.waitPriceCurrent = 0.0;
                        gpsFare.autoExtra = 0.0;
                        gpsFare.phase = -1;
                        gpsFare.deadlineMode = 0;
                        gpsFare.deadline = 0.0;
                        gpsFare.speedLimit = 0.0;
                        gpsFare.unitCount = 0;
                        gpsFare.includedDistance = 0.0;
                        gpsFare.includedTime = 0.0;
                        gpsFare.distanceTotal = 0.0;
                        gpsFare.timeTotal = 0.0;
                        gpsFare.waitTime = 0.0;
                        gpsFare.stayTime = 0.0;
                        gpsFare.distanceLimit = 0.0;
                        gpsFare.timeLimit = 0.0;
                        gpsFare.partialUnit = false;
                        gpsFare.slowDelayPassed = tariff.area_slow_delay == 0.0;
                        gpsFare.slowSeconds = 0.0;
                        gpsFare.slowSurcharge = 0.0;
                        gpsFare.slowSecondsBilled = 0.0;
                        gpsFare.slowSurchargeSum = 0.0;
                        gpsFare.slowSurchargeTotal = 0.0;
                        gpsFare.impatiencePrice = 0.0;
                        gpsFare.maxSpeed = 0;
                        gpsFare.tollSum = 0.0;
                        gpsFare.tollLog = "";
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
                                if (index >= tariff.extras.size()) {
                                    index = -1;
                                    break;
                                }
                                if (tariff.extras.get(index + 1).equals(name)) {
                                    break;
                                }
                                index += 4;
                            }
                            if (index >= 0) {
                                String area_CCode = getAreaKey();
                                String lcodedetailsS = area_CCode + "-" + index;
                                if (!extrasPreferences.getString(lcodedetailsS, "0").equals("" + 1)) {
                                    continue;
                                }
                                extrasEditor.putString(lcodedetailsS, "0");
                                index += 2;
                                lcodedetailsS = area_CCode + "-" + index;
                                extrasEditor.putString(lcodedetailsS, "0");
                                extrasEditor.commit();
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
                        String entry = (String) settings.get("GEOFENCE-" + geofenceNumber);
                        // The trip reset runs once, after the last geofence is read, and only when
                        // the engine was not switched by the user. An included distance of 1.5
                        // becomes 1500.0. 9.999999E06 means no limit on that axis; if both
                        // included values are 0 they stay at their reset value of 0. Phase is
                        // always 0 afterwards.
                        if (entry == null) {
                            if (!userSwitchedEngine) {
                                processedIndex = 0;
                                resetTrip();
                                gpsFare.fare = (float) tariff.area_startingcharge;
                                refreshEnginePrice();
                                logShowmeGps(processedIndex, 1);
                                DebugLog.logBreadcrumb("I=CalcTarifChange->" + tariff.toString() + " "
                                        + tariff.area_startingcharge_includes + " "
                                        + tariff.area_startingcharge_includes_type);
                                tarifdata changedTariff = tariff;
                                double includes = changedTariff.area_startingcharge_includes;
                                if (includes != 0.0 || changedTariff.area_startingcharge_includes_type != 0.0) {
                                    gpsFare.phase = 0;
                                    if (includes != 0.0) {
                                        gpsFare.includedDistance = includes * 1000.0;
                                    } else {
                                        gpsFare.includedDistance = 9.999999E06;
                                    }
                                    double includesType = changedTariff.area_startingcharge_includes_type;
                                    if (includesType != 0.0) {
                                        gpsFare.includedTime = includesType;
                                    } else {
                                        gpsFare.includedTime = 9.999999E06;
                                    }
                                }
                                DebugLog.logBreadcrumb("I=CalcTarif_Limituseddistance->" + gpsFare.includedDistance);
                                gpsFare.distanceLimit = gpsFare.includedDistance;
                                gpsFare.timeLimit = gpsFare.includedTime;
                                gpsFare.phase = 0;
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
                        double impacienceDelay = AppUtils.getImpatienceWaitingThreshold(tariff);
                        if (impacienceDelay < timeBetWeen) {
                            double waitingTime = timeBetWeen - AppUtils.getImpatienceWaitingGift((int) impacienceDelay);
                            if (waitingTime > 0.0) {
                                double impatiencePrice = gpsFare.impatienceRate * waitingTime;
                                if (impatiencePrice > gpsFare.impatiencePrice) {
                                    gpsFare.impatiencePrice = impatiencePrice;
                                }
                                int nextUpdate = gpsFare.impatienceNextUpdate;
                                if (waitingTime < nextUpdate) {
                                    DebugLog.logBreadcrumb("A=calctarif impatiencecontinue");
                                } else {
                                    gpsFare.impatienceNextUpdate = nextUpdate + AppUtils.getImpatienceWaitingTimeUpdate();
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
                                    if (!AltaVoActivity.impatienceDialogShown && gpsFare.impatienceRate != 0.0) {
                                        AltaVoActivity.impatienceDialogShown = true;
                                        ArrayList details4 = new ArrayList<>();
                                        details4.add(new DecimalFormat("#0").format(impacienceDelay));
                                        details4.add(new DecimalFormat("#0.0000").format(gpsFare.impatienceRate));
                                        details4.add(tariff.area_ccy);
                                        details4.add(tariff);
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
                        gpsFare.impatiencePrice = 0.0;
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
                        tariff.extras.set(tollExtraIndex, "" + extra);
                        // TRANSFER TO PREFERENCES
                        String area_CCode = getAreaKey();
                        String lcodedetailsS = area_CCode + "-" + (tollExtraIndex - 2);
                        extrasEditor.putString(lcodedetailsS, "" + 1);
                        lcodedetailsS = area_CCode + "-" + tollExtraIndex;
                        extrasEditor.putString(lcodedetailsS, "" + extra);
                        extrasEditor.commit();
                        AppUtils.removePref("TOLLONNEXTTRIP");
                    } catch (Exception ignored) {
                    }
                }
                // check if fixfare value has changed
                if (quoteExtraIndex > 0 && AppUtils.getLoginString("QUOTEUPDATED").equals("Y")
                        && AppUtils.getLoginString("FIXEDFAREONNEXTTRIP").equals("Y")) {
                    try {
                        String extra = AppUtils.getLoginString("QUOTESLASTCALCULATIONWITHDISCOUNT");
                        tariff.extras.set(quoteExtraIndex, "" + extra);
                        // TRANSFER TO PREFERENCES
                        String area_CCode = getAreaKey();
                        String lcodedetailsS = area_CCode + "-" + (quoteExtraIndex - 2);
                        extrasEditor.putString(lcodedetailsS, "" + 1);
                        lcodedetailsS = area_CCode + "-" + quoteExtraIndex;
                        extrasEditor.putString(lcodedetailsS, "" + extra);
                        extrasEditor.commit();
                        AppUtils.removePref("QUOTEUPDATED");
                    } catch (Exception ignored) {
                    }
                }

                // Before the last entry, processedIndex moves on and the rest of this pass handles
                // the new index. Only the last entry goes to the projection or idle path below.
                if (processedIndex + 1 != locationHistory.size()) {
                    // still some locations to process
                    if (recalcMode && processedIndex % 20 == 0) {
                        pruneLocationCache();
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
                        gpsFare.waitPriceCurrent = distanceState.waitCurrent;
                        gpsFare.waitPriceTotal += distanceState.waitAccrued;
                        calcWaitCharge(gpsFare);
                        int extraIndex = autoExtraIndex;
                        // The first store turns the extra on and saves the amount. Later stores
                        // keep the amount while the flag is not "0" and clear it once the extra
                        // was switched off.
                        if (extraIndex >= 0) {
                            try {
                                tariff.extras.set(extraIndex, "" + gpsFare.autoExtra);
                                // transfer to extras always
                                if (!autoExtraStored) {
                                    autoExtraStored = true;
                                    // TRANSFER TO PREFERENCES
                                    String area_CCode = getAreaKey();
                                    String lcodedetailsS = area_CCode + "-" + (autoExtraIndex - 2);
                                    extrasEditor.putString(lcodedetailsS, "" + 1);
                                    lcodedetailsS = area_CCode + "-" + autoExtraIndex;
                                    extrasEditor.putString(lcodedetailsS, "" + gpsFare.autoExtra);
                                } else {
                                    // TRANSFER TO PREFERENCES
                                    String area_CCode = getAreaKey();
                                    String lcodedetailsS = area_CCode + "-" + (autoExtraIndex - 2);
                                    String rateS = extrasPreferences.getString(lcodedetailsS, "0");
                                    lcodedetailsS = area_CCode + "-" + autoExtraIndex;
                                    if (rateS.equals("0")) {
                                        // extra has been switched off
                                        extrasEditor.putString(lcodedetailsS, "");
                                    } else {
                                        extrasEditor.putString(lcodedetailsS, "" + gpsFare.autoExtra);
                                    }
                                }
                                extrasEditor.commit();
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
                            if (extraIndex >= tariff.extras.size()) {
                                extraIndex = -1;
                                break;
                            }
                            if (tariff.extras.get(extraIndex + 1).equals(name)) {
                                break;
                            }
                            extraIndex += 4;
                        }
                        // the geofence gets its own extra when it has none yet
                        if (extraIndex < 0 && AppUtils.isGeofenceAutoAdd()) {
                            extraIndex = tariff.extras.size();
                            tariff.extras.add("A");
                            tariff.extras.add(name);
                            tariff.extras.add("" + geofenceFare.get(geofenceIndex));
                            tariff.extras.add("1");
                            String lcodedetailsS = getAreaKey() + "-" + (extraIndex + 2);
                            extrasEditor.putString(lcodedetailsS, "" + geofenceFare.get(geofenceIndex));
                            extrasEditor.commit();
                            totalPrice = currentPrice();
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
                            if (!extrasPreferences.getString(lcodedetailsS, "0").equals("" + 1)) {
                                extrasEditor.putString(lcodedetailsS, "" + 1);
                                extraIndex += 2;
                                double toll = 1 * Double.parseDouble(tariff.extras.get(extraIndex));
                                gpsFare.tollSum += toll;
                                lcodedetailsS = area_CCode + "-" + extraIndex;
                                extrasEditor.putString(lcodedetailsS, "" + toll);
                                extrasEditor.commit();
                                totalPrice = currentPrice();
                                AppUtils.prefsEditor.putBoolean("GEOFENCEWASUPDATED", true);
                                AppUtils.prefsEditor.commit();
                                DebugLog.logBreadcrumb("A=GeofenceToll added->" + loc);
                                String[] parts = ((String) settings.get("GEOFENCE-" + (geofenceIndex + 1))).split(" : ");
                                gpsFare.tollLog = gpsFare.tollLog + parts[0] + ";"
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
                gpsFare.speed = 0.0;
                // A changed state only settles the wait charge for this point; distance is not
                // charged.
                boolean differentState = computeLocationDelta(processedIndex, distanceState);
                gpsFare.maxSpeed = Math.max((int) (gpsFare.speed = distanceState.speed), gpsFare.maxSpeed);

                // STOP AND GO NEW CALCULATION
                if (differentState) {
                    computeDateGap(processedIndex, distanceState);
                    gpsFare.waitPriceCurrent = distanceState.waitCurrent;
                    gpsFare.waitPriceTotal += distanceState.waitAccrued;
                    calcWaitCharge(gpsFare);
                    timeCharging = false;
                    refreshEnginePrice();
                    logShowmeGps(processedIndex, 4);
                    continue;
                }

                // CALCULATING THE NEW DISTANCE
                double newDistance = gpsFare.distanceTotal + distanceState.distance * kmCorrection;
                gpsFare.distanceTotal = newDistance;
                int index = processedIndex;
                // The wait-time path runs only after the first two entries and away from
                // resetIndex, and only while nonGpsWait is nonzero; it skips unit stepping for
                // this point. In phase 0 the included time is taken off only for
                // calcDistanceCharge; the full waitTime is put back afterwards so the next point
                // doesn't subtract it twice.
                if (index != resetIndex && index >= 2 && gpsFare.nonGpsWait != 0.0) {
                    double waitTime = gpsFare.waitTime + distanceState.seconds;
                    gpsFare.waitTime = waitTime;
                    // the included time is not charged in the first part
                    if ((gpsFare.waitTime = waitTime - (gpsFare.phase == 0 ? gpsFare.includedTime : 0.0)) < 0.0) {
                        gpsFare.waitTime = 0.0;
                    }
                    calcDistanceCharge();
                    timeCharging = true;
                    refreshEnginePrice();
                    logShowmeGps(processedIndex, 5);
                    if (gpsFare.phase == 0) {
                        gpsFare.waitTime = waitTime;
                    }
                    continue;
                }
                else {
                    // reset
                    gpsFare.timeTotal += distanceState.seconds;
                    gpsFare.waitTime = 0.0;
                    stayDelay = (float) gpsFare.stayTime;
                    gpsFare.stayTime = 0.0;
                }
                gpsFare.partialUnit = false;

                // CHECK WHETHER STILL 1ST PART ISNT COMPLETED
                if (gpsFare.phase == 0) {
                    double includedDistance = gpsFare.includedDistance;
                    if (newDistance < includedDistance && gpsFare.timeTotal < gpsFare.includedTime) {
                        timeCharging = false;
                        refreshEnginePrice();
                        logShowmeGps(processedIndex, 6);
                        continue;
                    }
                    applyTariffLevel(gpsFare, newDistance >= includedDistance, true);
                }

                // slow driving surcharge
                double speed = gpsFare.speed;
                boolean speedKnown;
                // A speed of -990 or below marks an unknown speed, such as -999 on a projected
                // point. It is ignored unless area_slow_speed is 200 or more; in that case -999
                // also meets speed <= area_slow_speed and counts as slow.
                if (!(speed > -990.0) && tariff.area_slow_speed < 200) {
                    speedKnown = false;
                } else {
                    speedKnown = true;
                }
                if (stayDelay == 0.0F && speedKnown) {
                    tarifdata tariff = FareEngine.tariff;
                    if (tariff.area_unit_time1 == 0.0 && tariff.area_slow_surch != 0.0) {
                        if (speed <= tariff.area_slow_speed) {
                            gpsFare.slowSeconds += distanceState.slowSeconds;
                            DebugLog.logBreadcrumb("I=SLOW->" + distanceState.slowSeconds + " -> " + gpsFare.slowSeconds);
                            // Until the slow seconds exceed area_slow_delay, the point adds no
                            // charge and the pass ends. Once passed, only the excess is kept: a
                            // delay of 60 with 75 slow seconds leaves 15.
                            if (!gpsFare.slowDelayPassed) {
                                double slowDelay = tariff.area_slow_delay;
                                double slowSeconds = gpsFare.slowSeconds;
                                if (!(slowDelay < slowSeconds)) {
                                    timeCharging = savedTimeCharging;
                                    DebugLog.logBreadcrumb("I=Cantbeleive" + tariff.area_slow_delay + " "
                                            + gpsFare.slowSeconds);
                                    continue;
                                }
                                gpsFare.slowDelayPassed = true;
                                gpsFare.slowSeconds = slowSeconds - slowDelay;
                            }
                            if (tariff.area_slow_seconds != 0.0) {
                                if (gpsFare.slowSeconds != gpsFare.timeTotal) {
                                    DebugLog.logBreadcrumb("E=SLOWSECONDS->" + gpsFare.slowSeconds + " " + gpsFare.timeTotal);
                                }
                                double slowSeconds = gpsFare.slowSeconds;
                                double billedSeconds = gpsFare.slowSecondsBilled;
                                double slowUnit = tariff.area_slow_seconds;
                                // Only whole slow units beyond those already billed are charged.
                                // With 95 slow seconds, 60 billed and a unit of 10: 3 units,
                                // billed becomes 90 and the surcharge is 3 times area_slow_surch.
                                // slowSurcharge then shows the running sum; with 0.2 per unit and
                                // 1.0 before, both slowSurcharge and slowSurchargeSum become 1.6.
                                double slowUnits = (int) (float) ((slowSeconds - billedSeconds) / slowUnit);
                                gpsFare.slowSecondsBilled = billedSeconds + slowUnits * slowUnit;
                                double surcharge = tariff.area_slow_surch * slowUnits;
                                gpsFare.slowSurcharge = surcharge;
                                double surchargeSum = gpsFare.slowSurchargeSum;
                                gpsFare.slowSurcharge = surcharge + surchargeSum;
                                gpsFare.slowSurchargeSum = surchargeSum + surcharge;
                                timeCharging = true;
                                slowSecondsTotal += slowUnit * slowUnits;
                                savedTimeCharging = true;
                            }
                        } else if (tariff.area_slow_everytime.equals("Y")) {
                            gpsFare.slowDelayPassed = tariff.area_slow_delay == 0.0;
                            gpsFare.slowSeconds = 0.0;
                            gpsFare.slowSurchargeTotal += gpsFare.slowSurcharge;
                            gpsFare.slowSurcharge = 0.0;
                            gpsFare.slowSurchargeSum = 0.0;
                            gpsFare.slowSecondsBilled = 0.0;
                        }
                    }
                }

                double distanceTotal = gpsFare.distanceTotal;
                double distanceLimit = gpsFare.distanceLimit;
                // While both totals are within the current limits, no unit is complete. A partial
                // unit is shown only in round mode 0 once past the included part; stayDelay is
                // added to the fare.
                if (distanceTotal <= distanceLimit && gpsFare.timeTotal <= gpsFare.timeLimit) {
                    DebugLog.logBreadcrumb("I=Cantbeleive3->" + gpsFare.distanceTotal + ":" + gpsFare.distanceLimit + "   "
                            + gpsFare.timeTotal + ":" + gpsFare.timeLimit);
                    boolean partial;
                    if (gpsFare.roundMode == 0 && (gpsFare.distanceTotal > gpsFare.includedDistance || gpsFare.timeTotal > gpsFare.includedTime)) {
                        partial = true;
                    } else {
                        partial = false;
                    }
                    gpsFare.partialUnit = partial;
                    gpsFare.fare += stayDelay;
                    timeCharging = savedTimeCharging;
                    refreshEnginePrice();
                    logShowmeGps(processedIndex, 7);
                    continue;
                }
                if (!(distanceTotal > distanceLimit) && !(gpsFare.timeTotal > gpsFare.timeLimit)) {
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
                    double includedDistance = gpsFare.includedDistance;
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
                double timeLimit = gpsFare.timeLimit;
                double timeSteps;
                if (timeLimit < 9E06) {
                    double includedTime = gpsFare.includedTime;
                    if (timeLimit - includedTime != 0.0) {
                        timeSteps = (gpsFare.timeTotal - includedTime) / (timeLimit - includedTime);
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
                    chargedAmount = timeUnits * (timeLimit - gpsFare.includedTime);
                    bcTime += chargedAmount;
                    timeCharging = true;
                } else {
                    chargedAmount = (distanceLimit - gpsFare.includedDistance) * units;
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
                gpsFare.unitCount += units;
                double unitCount = units;
                double valuePrice = gpsFare.unitPrice * unitCount;
                gpsFare.partialUnit = distanceSteps != unitCount;
                // Time units are rounded to the tariff increment and the rounding error is carried
                // into the next unit. With exactUnitPrice 0.37, 2 units, remainder 0 and increment
                // 0.1: 0.74 + 0.05 = 0.79, giving 7 increments, so 0.7 with 0.04 carried. The next
                // 0.74 + 0.04 gives 0.8 with -0.02 carried.
                if (!distanceBased && gpsFare.roundMode != 0) {
                    // round to the tariff increment and carry the remainder
                    double exactPrice = unitCount * gpsFare.exactUnitPrice + roundingRemainder;
                    double increment = tariff.increment;
                    valuePrice = increment * (int) ((exactPrice + increment / 2.0) / increment);
                    gpsFare.partialUnit = false;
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
                gpsFare.fare = (float) (gpsFare.fare + valuePrice);
                gpsFare.partialUnit = distanceSteps != unitCount;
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
                    long farePermille = Math.round(gpsFare.fare * 1000.0F);
                    int deadlineMode = gpsFare.deadlineMode;
                    boolean deadlineReached;
                    // deadline by price (2) or by distance (1)
                    if (deadlineMode == 2 && farePermille >= (long) (gpsFare.deadline * 1000.0)) {
                        deadlineReached = true;
                    } else {
                        deadlineReached = false;
                    }
                    if (deadlineMode == 1) {
                        deadlineReached = gpsFare.distanceTotal >= gpsFare.deadline * 1000.0;
                    }
                    if (deadlineReached) {
                        applyTariffLevel(gpsFare, gpsFare.distanceTotal >= gpsFare.distanceLimit, true);
                        gpsFare.partialUnit = false;
                        refreshEnginePrice();
                        logShowmeGps(processedIndex, 9);
                    } else {
                        applyTariffLevel(gpsFare, distanceBased, false);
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



    static void logShowmeGps(int i, int i2) {
        DebugLog.logBreadcrumb("I=ShowmeGPS->" + i2 + " " + i + " Wait: " + gpsFare.waitPriceTotal + " Accrue: " + gpsFare.waitPriceCurrent + " Seconds: " + gpsFare.timeTotal + " TOT: " + gpsFare.fare + " Dist: " + gpsFare.distanceTotal + " BCD: " + bcDist + " BCT: " + bcTime + " BCSlow: " + bcSlow + " BCDist:" + bcDistDelta + " BCTime:" + bcTimeDelta + " CO: " + timeCharging);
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
                if (lastHoldMode != recalcMode) {
                    lastHoldMode = recalcMode;
                    pruneDateCache();
                }
                // A tariff change is picked up only outside hold mode, when detailTariffIndex differs
                // from the applied one.
                boolean needRecalc = !recalcMode && appliedTariffIndex != detailTariffIndex;

                if (needRecalc) {
                    DebugLog.logBreadcrumb("A=calctarifOBD tarif " + needRecalc + "->" + appliedTariffIndex + "-" + detailTariffIndex);
                    appliedTariffIndex = detailTariffIndex;
                    tarifdata currentTariffInstance = tariff;
                    // The fare is not reinitialised when the area ref, seq and lcd match the
                    // values already stored. The only exception is a tariff whose area_lcd equals
                    // today's date in "yyyy-MMM-dd" US form.
                    if (currentTariffInstance.area_ref == obdFare.areaRef && currentTariffInstance.area_seq == obdFare.areaSeq && currentTariffInstance.area_lcd.equals(obdFare.areaLcd) && !tariff.area_lcd.equals(today)) {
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
                    obdFare.tariffHash = tariff.hashCode();
                    obdFare.areaLcd = tariff.area_lcd;
                    obdFare.areaRef = tariff.area_ref;
                    obdFare.areaSeq = tariff.area_seq;
                    // unitSeconds defaults to 30 and is replaced by area_unit_time1 when that is
                    // set. Otherwise it uses the slow-surcharge seconds when a slow surcharge with
                    // slow seconds is defined.
                    unitSeconds = 30.0;
                    if (tariff.area_unit_time1 != 0.0) {
                        unitSeconds = tariff.area_unit_time1;
                    }
                    if (!(tariff.area_slow_surch == 0.0 || tariff.area_unit_time1 != 0.0 || tariff.area_slow_seconds == 0.0)) {
                        unitSeconds = tariff.area_slow_seconds;
                    }
                    tariff.increment = tariff.area_price1;
                    obdFare.nonGpsWait = tariff.area_wait_min;
                    if (tariff.area_wait_price != 0.0) {
                        // The wait minimum is scaled by price1 / wait price. For example, 3 × 0.20
                        // / 0.60 = 1.0.
                        obdFare.nonGpsWait = (obdFare.nonGpsWait * tariff.increment) / tariff.area_wait_price;
                    }
                    // Tariffs without a time unit have no wait minimum.
                    if (tariff.area_unit_time1 == 0.0) {
                        obdFare.nonGpsWait = 0.0;
                    }
                    tariffApplied = true;
                    // A resumed fare keeps its totals and counters, and only a fresh fare is reset
                    // here.
                    if (!fareResumed) {
                        firstFare = true;
                        obdFare.roundMode = tariff.rome;
                        obdFare.fare = 0.0f;
                        obdFare.waitPriceTotal = 0.0d;
                        obdFare.waitPriceCurrent = 0.0d;
                        obdFare.autoExtra = 0.0d;
                        obdFare.phase = -1;
                        obdFare.deadlineMode = 0;
                        obdFare.deadline = 0.0d;
                        obdFare.speedLimit = 0.0d;
                        obdFare.unitCount = 0;
                        obdFare.includedDistance = 0.0d;
                        obdFare.includedTime = 0.0d;
                        obdFare.distanceTotal = 0.0d;
                        obdFare.timeTotal = 0.0d;
                        obdFare.stayTime = 0.0d;
                        obdFare.waitTime = 0.0d;
                        obdFare.distanceLimit = 0.0d;
                        obdFare.timeLimit = 0.0d;
                        obdFare.partialUnit = false;
                        obdFare.slowDelayPassed = tariff.area_slow_delay == 0.0d;
                        obdFare.slowSeconds = 0.0d;
                        obdFare.slowSurcharge = 0.0d;
                        obdFare.slowSurchargeTotal = 0.0d;
                        obdFare.impatiencePrice = 0.0d;
                        obdFare.maxSpeed = 0;
                        calibration = AppUtils.getCalibrationFactor(true);
                        slowAmount = 0.0d;
                        slowDist = 0.0d;
                        slowTime = 0.0d;
                        moveAmount = 0.0d;
                        stopAmount = 0.0d;
                        extraAmount = 0.0d;
                        sampleIndex = 0;
                        obdFare.fare = (float) tariff.area_startingcharge;
                        refreshObdPrice();
                        logShowmeObd(baseIndex);
                        // 9999999 marks "no limit" on the side that is not configured. The
                        // included value is multiplied by 1000, so 1.5 becomes 1500 in the units
                        // of obdFare.distanceTotal.
                        if (!(tariff.area_startingcharge_includes == 0.0d && tariff.area_startingcharge_includes_type == 0.0d)) {
                            obdFare.phase = 0;
                            if (tariff.area_startingcharge_includes != 0.0d) {
                                obdFare.includedDistance = tariff.area_startingcharge_includes * 1000.0d;
                            } else {
                                obdFare.includedDistance = 9999999.0d;
                            }
                            if (tariff.area_startingcharge_includes_type != 0.0d) {
                                obdFare.includedTime = tariff.area_startingcharge_includes_type;
                            } else {
                                obdFare.includedTime = 9999999.0d;
                            }
                        }
                        obdFare.distanceLimit = obdFare.includedDistance;
                        obdFare.timeLimit = obdFare.includedTime;
                        obdFare.phase = 0;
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
                                obdFare.waitPriceCurrent = distanceState.waitCurrent;
                                obdFare.waitPriceTotal += distanceState.waitAccrued;
                                calcWaitCharge(obdFare);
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
                        if (recalcMode && sampleIndex % 20 == 0) {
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
                            obdFare.waitPriceCurrent = distanceState.waitCurrent;
                            obdFare.waitPriceTotal += distanceState.waitAccrued;
                            calcWaitCharge(obdFare);
                            counting = false;
                            refreshObdPrice();
                            logShowmeObd(sampleIndex);
                            continue;
                        }
                        // The calibration factor scales distance only, and seconds are added
                        // unscaled.
                        double tripDistance = obdFare.distanceTotal + distanceState.distance * calibration;
                        obdFare.distanceTotal = tripDistance;
                        double tripSeconds = obdFare.timeTotal += distanceState.seconds;
                        obdFare.partialUnit = false;
                        // In stage 0 nothing is charged until either the included distance or the
                        // included time is passed. applyAreaTariff is told which of the two caused
                        // it.
                        if (obdFare.phase == 0) {
                            double includedDistance = obdFare.includedDistance;
                            if (tripDistance < includedDistance && tripSeconds < obdFare.includedTime) {
                                counting = false;
                                refreshObdPrice();
                                logShowmeObd(sampleIndex);
                                continue;
                            }
                            applyTariffLevel(obdFare, tripDistance >= includedDistance, true);
                        }

                        // Slow-driving surcharge
                        if (tariff.area_unit_time1 == 0.0d && tariff.area_slow_surch != 0.0d && obdFare.speed >= 0.0d) {
                            if (obdFare.speed <= tariff.area_slow_speed) {
                                double slowSeconds = obdFare.slowSeconds + distanceState.seconds;
                                obdFare.slowSeconds = slowSeconds;
                                if (!obdFare.slowDelayPassed) {
                                    // Until the slow delay is exceeded the loop moves on. Only the
                                    // excess then counts, so with a 60-second delay and 75 slow
                                    // seconds, 15 seconds remain.
                                    if (!(tariff.area_slow_delay < slowSeconds)) {
                                        counting = matchesPre;
                                        continue;
                                    }
                                    obdFare.slowDelayPassed = true;
                                    obdFare.slowSeconds = slowSeconds - tariff.area_slow_delay;
                                }
                                if (tariff.area_slow_seconds != 0.0d) {
                                    // Only whole slow units are charged. For example, 95 slow
                                    // seconds at 30 seconds per unit gives 3 units, so slowTime
                                    // becomes 90.
                                    double slowUnits = (int) ((float) (obdFare.slowSeconds / tariff.area_slow_seconds));
                                    obdFare.slowSurcharge = tariff.area_slow_surch * slowUnits;
                                    slowTime = tariff.area_slow_seconds * slowUnits;
                                }
                            } else if (tariff.area_slow_everytime.equals("Y")) {
                                obdFare.slowDelayPassed = tariff.area_slow_delay == 0.0d;
                                obdFare.slowSeconds = 0.0d;
                                obdFare.slowSurchargeTotal += obdFare.slowSurcharge;
                                obdFare.slowSurcharge = 0.0d;
                            }
                        }

                        double distanceNow = obdFare.distanceTotal;
                        double distanceLimit = obdFare.distanceLimit;
                        // Inside both limits no unit is complete. partialUnit shows that the
                        // included part has been passed, except in Rome mode.
                        if (distanceNow <= distanceLimit) {
                            double secondsNow = obdFare.timeTotal;
                            if (secondsNow <= obdFare.timeLimit) {
                                obdFare.partialUnit = obdFare.roundMode == 0 && (distanceNow > obdFare.includedDistance || secondsNow > obdFare.includedTime);
                                obdFare.fare += 0.0F;
                                counting = matchesPre;
                                refreshObdPrice();
                                logShowmeObd(sampleIndex);
                                continue;
                            }
                        }
                        if (!(distanceNow > distanceLimit) && !(obdFare.timeTotal > obdFare.timeLimit)) {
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
                        double secondsLimit = obdFare.timeLimit;
                        double secondsRatio;
                        if (secondsLimit < 9E06) {
                            double includedSeconds = obdFare.includedTime;
                            if (secondsLimit - includedSeconds != 0.0) {
                                secondsRatio = (obdFare.timeTotal - includedSeconds) / (secondsLimit - includedSeconds);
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
                            unitSize = timeUnits * (secondsLimit - obdFare.includedTime);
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
                        if (!byDistance && obdFare.roundMode != 0) {
                            double rawCharge = unitCount * obdFare.exactUnitPrice + roundingRemainder;
                            double increment = tariff.increment;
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
                        obdFare.fare = (float) (obdFare.fare + totalAccruedDistance);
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
                            long totalMillis = Math.round(obdFare.fare * 1000.0F);
                            int switchMode = obdFare.deadlineMode;
                            boolean actuallySwitchFare = switchMode == 2 && totalMillis >= (long) (obdFare.deadline * 1000.0);
                            if (switchMode == 1) {
                                actuallySwitchFare = obdFare.distanceTotal >= obdFare.deadline * 1000.0;
                            }
                            if (actuallySwitchFare) {
                                applyTariffLevel(obdFare, obdFare.distanceTotal >= obdFare.distanceLimit, true);
                                obdFare.partialUnit = false;
                                refreshObdPrice();
                                logShowmeObd(sampleIndex);
                            } else {
                                applyTariffLevel(obdFare, byDistance, false);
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
        DebugLog.logBreadcrumb("I=ShowmeOBD->" + sampleIndex + " Wait: " + obdFare.waitPriceTotal + " Accrue: " + obdFare.waitPriceCurrent + " Seconds: " + obdFare.timeTotal + " TOT: " + obdFare.fare + " Dist: " + obdFare.distanceTotal + " BCD: " + slowDist + " BCT: " + (slowAmount + slowTime) +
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



    /**
     * Prune old location cache entries
     */
    public static void pruneLocationCache() {
        // Calculate a safe threshold - don't remove items that might still be needed
        int safeThreshold = Math.min(processedIndex - 1, cacheTotal - 1);
        // Example: processedIndex 10, cacheTotal 12 and cacheLimit 20 give min(9, 11, 15) = 9, so with
        // cacheFloor 1 the loop inspects indexes 9 down to 2.
        safeThreshold = Math.min(safeThreshold, cacheLimit - 5);

        // Only prune if we have enough old entries
        if (safeThreshold > cacheFloor) {

            // Walking from high to low indexes keeps removal correct: each remove shifts only
            // entries above i, which were already visited. Indexes 0 through cacheFloor are never
            // touched.
            for (int i = safeThreshold; i > cacheFloor; i--) {
                Object item = locationHistory.get(i);
                if (item != null && item.getClass().getName().contains("Location")) {
                    synchronized (locationHistory) {
                        locationHistory.remove(i);
                        processedIndex--;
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
     * Prune old non-date entries from obdSamples
     */
    public static void pruneDateCache() {
        int pruneIndex = sampleIndex - 5;
        if (pruneIndex > 2) {
            // With sampleIndex 12, pruneIndex is 7 and indexes 7 down to 3 are inspected, so
            // the first three entries and the last five are never removed. The descending order
            // keeps unvisited indexes stable after each remove.
            for (int i = pruneIndex; i > 2; i--) {
                Object item = obdSamples.get(i);
                // Null entries and entries whose class name contains "Date" are kept; only the
                // rest are removed.
                if (item != null && !item.getClass().getName().contains("Date")) {
                    synchronized (obdSamples) {
                        obdSamples.remove(i);
                        sampleIndex--;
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
            startUrl = startUrl + "&local=" + ((AppUtils.currentSession != null && AppUtils.currentSession.local) ? "Y" : "N");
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
                    fusedClient = LocationServices.getFusedLocationProviderClient(MyApp.getAppContext());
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
                request.setInterval(2000);
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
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
                tripLocationClient = LocationServices.getFusedLocationProviderClient(FareEngine.this);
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
                    locationRequest = LocationRequest.create()
                            .setInterval(1000)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setFastestInterval(100);

                    LocationSettingsRequest.Builder builder =
                            new LocationSettingsRequest.Builder()
                                    .addLocationRequest(locationRequest);

                    Task<LocationSettingsResponse> locationSettingsResponseTask =
                            LocationServices.getSettingsClient(MyApp.getAppContext()).checkLocationSettings(builder.build());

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
        Session currentSession = AppUtils.currentSession;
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
            // DistanceSinceCCCommand exists. Otherwise endOdometer stays 0 and gpsDistance is kept.
            if (this.odometerAtOpen != 0) {
                DistanceSinceCCCommand thread = AppUtils.connectedThread;
                if (thread != null) {
                    thread.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                    String odometer = AppUtils.connectedThread.getCalculatedResult();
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
                text.setTextColor(ResourcesCompat.getColor(MyApp.getAppContext().getResources(), color, null));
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



    // Maps a tariff field name to its short code; null when the name is unknown.
    private static String getFieldCode(String fieldName) {
        if (fieldName.equals("area_price1_input")) return "q1";
        if (fieldName.equals("area_appspecialinstructions")) return "A0";
        if (fieldName.equals("area_feeWWW_amount")) return "P0";
        if (fieldName.equals("area_unit_time1")) return "T";
        if (fieldName.equals("area_price5_input")) return "u1";
        if (fieldName.equals("screenshot")) return "r";
        if (fieldName.equals("area_gaz")) return "T0";
        if (fieldName.equals("area_unit_dist5_input")) return "i1";
        if (fieldName.equals("roundamount")) return "K";
        if (fieldName.equals("area_limit2")) return "H0";
        if (fieldName.equals("area_unit_limit_type1")) return "Y";
        if (fieldName.equals("area_owner")) return "v0";
        if (fieldName.equals("area_unit_time4_input")) return "m1";
        if (fieldName.equals("area_unit_speed4_input")) return "y1";
        if (fieldName.equals("owntarifsbin")) return "z";
        if (fieldName.equals("area_wait_when_speed_lower")) return "L0";
        if (fieldName.equals("vectices")) return "H";
        if (fieldName.equals("area_bigcar_surch")) return "r0";
        if (fieldName.equals("rating")) return "C";
        if (fieldName.equals("area_price3")) return "D0";
        if (fieldName.equals("area_unit_dist1_input")) return "e1";
        if (fieldName.equals("area_unit_limit_type4")) return "b0";
        if (fieldName.equals("area_unit_dist5")) return "S";
        if (fieldName.equals("urleot")) return "q";
        if (fieldName.equals("area_ref")) return "D";
        if (fieldName.equals("area_tarifownerdesc")) return "y0";
        if (fieldName.equals("area_complaint")) return "Z0";
        if (fieldName.equals("timehex")) return "y";
        if (fieldName.equals("area_feephone_type")) return "V0";
        if (fieldName.equals("taxis")) return "I";
        if (fieldName.equals("area_WWW")) return "R0";
        if (fieldName.equals("area_startingcharge")) return "e0";
        if (fieldName.equals("accrueatend")) return "N";
        if (fieldName.equals("sort4quote")) return "d1";
        if (fieldName.equals("area_unit_dist4")) return "R";
        if (fieldName.equals("confirmFare")) return "w";
        if (fieldName.equals("loginmandatory")) return "a1";
        if (fieldName.equals("area_seq")) return "E";
        if (fieldName.equals("area_price2_input")) return "r1";
        if (fieldName.equals("tipping")) return "t";
        if (fieldName.equals("area_limit3")) return "I0";
        if (fieldName.equals("area_unit_time1_input")) return "j1";
        if (fieldName.equals("extras")) return "J";
        if (fieldName.equals("area_loaded")) return "u0";
        if (fieldName.equals("area_unit_speed3_input")) return "x1";
        if (fieldName.equals("area_startingcharge_includes")) return "M0";
        if (fieldName.equals("area_unit_dist3")) return "Q";
        if (fieldName.equals("area_unit_time5_input")) return "n1";
        if (fieldName.equals("area_lugg_surch")) return "q0";
        if (fieldName.equals("area_centerpoint1")) return "b1";
        if (fieldName.equals("area_slow_everytime")) return "m0";
        if (fieldName.equals("area_price4")) return "E0";
        if (fieldName.equals("area_unit_dist2_input")) return "f1";
        if (fieldName.equals("area_unit_limit_type3")) return "a0";
        if (fieldName.equals("emailaddress")) return "s";
        if (fieldName.equals("area_tarifinfo")) return "z0";
        if (fieldName.equals("area_private")) return "s0";
        if (fieldName.equals("area_validfrom")) return "Y0";
        if (fieldName.equals("area_slow_surch")) return "j0";
        if (fieldName.equals("area_unit_limit_type2")) return "Z";
        if (fieldName.equals("area_level")) return "w0";
        if (fieldName.equals("area_tax_type")) return "U0";
        if (fieldName.equals("area_unit_dist2")) return "P";
        if (fieldName.equals("area_wait_price")) return "n0";
        if (fieldName.equals("area_startingcharge_includes_type")) return "f0";
        if (fieldName.equals("roundup")) return "L";
        if (fieldName.equals("logourl")) return "n";
        if (fieldName.equals("area_price3_input")) return "s1";
        if (fieldName.equals("area_unit_time5")) return "X";
        if (fieldName.equals("taxicompanytel")) return "v";
        if (fieldName.equals("area_tarifuserdesc")) return "x0";
        if (fieldName.equals("area_unit_time2_input")) return "k1";
        if (fieldName.equals("area_limit4")) return "J0";
        if (fieldName.equals("area_unit_dist1")) return "O";
        if (fieldName.equals("area_lcd")) return "t0";
        if (fieldName.equals("area_wait_price_input")) return "o1";
        if (fieldName.equals("area_unit_speed2_input")) return "w1";
        if (fieldName.equals("area_tax_amount")) return "N0";
        if (fieldName.equals("area_pers_surch")) return "p0";
        if (fieldName.equals("area_price1")) return "B0";
        if (fieldName.equals("area_centerpoint2")) return "c1";
        if (fieldName.equals("area_unit_dist3_input")) return "g1";
        if (fieldName.equals("area_price5")) return "F0";
        if (fieldName.equals("rounddown")) return "M";
        if (fieldName.equals("area_ccy")) return "d0";
        if (fieldName.equals("area_wait_min")) return "o0";
        if (fieldName.equals("area_unit_time4")) return "W";
        if (fieldName.equals("payment")) return "u";
        if (fieldName.equals("increment")) return "x";
        if (fieldName.equals("area_mincharge")) return "g0";
        if (fieldName.equals("area_validto")) return "X0";
        if (fieldName.equals("area_slow_seconds")) return "k0";
        if (fieldName.equals("area_desc")) return "G";
        if (fieldName.equals("area_feephone_amount")) return "O0";
        if (fieldName.equals("area_wait_min_input")) return "p1";
        if (fieldName.equals("urlgo")) return "p";
        if (fieldName.equals("area_unit_time3")) return "V";
        if (fieldName.equals("area_price4_input")) return "t1";
        if (fieldName.equals("rome")) return "A";
        if (fieldName.equals("area_limit1")) return "G0";
        if (fieldName.equals("area_unit_dist4_input")) return "h1";
        if (fieldName.equals("area_pers_surch_start")) return "Q0";
        if (fieldName.equals("area_wait_after")) return "K0";
        if (fieldName.equals("area_unit_time3_input")) return "l1";
        if (fieldName.equals("area_unit_speed1_input")) return "v1";
        if (fieldName.equals("area_unit_speed5_input")) return "z1";
        if (fieldName.equals("area_price2")) return "C0";
        if (fieldName.equals("area_country")) return "F";
        if (fieldName.equals("area_meas_unit")) return "c0";
        if (fieldName.equals("companyname")) return "o";
        if (fieldName.equals("area_unit_time2")) return "U";
        if (fieldName.equals("area_slow_speed")) return "i0";
        if (fieldName.equals("digits")) return "B";
        if (fieldName.equals("area_maxcharge")) return "h0";
        if (fieldName.equals("area_feeWWW_type")) return "W0";
        if (fieldName.equals("area_slow_delay")) return "l0";
        if (fieldName.equals("area_tip")) return "S0";
        return null;
    }



    /**
     * Closes an idle trip. It reports the trip to the server, adds it to the session totals,
     * writes a history file and a calendar entry, clears the idle note and finally releases
     * idleSemaphore.
     */
    private void sendIdleTrip(String urlIdle, long endedIdleTime, Address startLocation, String ownLocation, Location currentLocation) {
        double distance3;
        try {
            if (AppUtils.useObdOdometer() || isObdMaster) {
                distance3 = gpsSpeed;
            } else {
                distance3 = gpsDistance;
            }
            // The chosen value is scaled down by 1000, so 2500 becomes 2.5. Only an exact 0 falls
            // back to DISTFORIDLE, which is scaled the same way.
            distance3 /= 1000;
            if (distance3 == 0) {
                distance3 = getSharedPreferences("LOGINDETAILS", 0).getFloat("DISTFORIDLE", 0) / 1000.0;
            }
            DebugLog.logBreadcrumb("I=SNDPOS_CloseIdleTripContinue->" + gpsSpeed + " " + gpsDistance + " " + (AppUtils.useObdOdometer() || isObdMaster) + "  " + distance3);
            // This is read before the idle counter is reduced. The odometer sum below uses the
            // reduced idle value, not the stored one.
            float odoOccupied = preferences.getFloat("ODOMETEROCCUPIED1", 0);
            float odoIdle = preferences.getFloat("ODOMETERIDLE1", 0);
            if (AppUtils.useObdOdometer() || isObdMaster) {
                odoIdle -= distanceTotal2;
            } else odoIdle -= gpsSpeed;
            // Clamped so the stored idle counter never goes negative when the subtracted distance
            // is larger than the counter.
            if (odoIdle < 0) odoIdle = 0;
            editor.putFloat("ODOMETERIDLE1", odoIdle);
            // Committed before the odometer is calculated, so the reduced idle value is saved even
            // if later steps fail.
            editor.commit();

            String odometer = "0";
            double calculatedOdometer = 0;
            Session s0 = AppUtils.currentSession;
            if (s0 == null) {
                DebugLog.logBreadcrumb("I=SendPos_session0 is null!!");
                odometer = preferences.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
            } else {
                odometer = s0.odoatstart;
            }
            String odocalc = "";
            try {
                calculatedOdometer = Double.parseDouble(odometer);
                odocalc = calculatedOdometer + " " + odometer + " " + odoOccupied + " " + odoIdle;
                // Occupied and idle meters are turned into whole units and added to the start
                // odometer. For example, "12000" with 3500 occupied and 1500 idle gives 12000 +
                // 3.5 + 1.5 = 12005.
                calculatedOdometer = calculatedOdometer + (odoOccupied / (float) 1000) + (odoIdle / (float) 1000);
            } catch (Exception es) {
                // an unreadable start odometer leaves the calculated value at 0
            }
            odocalc += (" " + calculatedOdometer + " " + odometer + " " + odoOccupied + " " + odoIdle + " r=" + calculatedOdometer);
            DebugLog.logBreadcrumb("I=ODOCALC1->" + odocalc);

            String idleType = "";
            if (s0 != null) if (s0.idletype != null) idleType = s0.idletype;
            Date d = new Date();
            String datetime = AppUtils.compactDateFormat.format(d);

            String selectcar = AppUtils.getLoginString("SELECTEDCRA4REPORTHOME");
            boolean addOdo = false;
            if (selectcar.equals("") || selectcar.equals("0")) addOdo = true;
            // Starts the query string, so urlIdle must arrive without a "?" of its own.
            urlIdle += "?code=2";
            urlIdle += "&selectedcar=" + selectcar;
            urlIdle += "&idle=Y";
            urlIdle += ("&datenum=" + datetime);
            urlIdle += ("&idletype=" + idleType);
            urlIdle += ("&distance=" + AppUtils.distanceFormat.format(distance3));
            urlIdle += ("&latend=" + AppUtils.coordinateFormat.format(currentLocation.getLatitude()));
            urlIdle += ("&lonend=" + AppUtils.coordinateFormat.format(currentLocation.getLongitude()));
            // Appended without encoding, so extraReportParams must be empty or already consist of
            // encoded "&name=value" pieces.
            urlIdle += extraReportParams;
            urlIdle += ("&tariffend=" + AppUtils.getResourceString(R.string.IDLE));
            // without a selected car the odometer is reported as 0
            urlIdle += ("&odometer=" + (addOdo ? "0" : "" + (int) calculatedOdometer));
            urlIdle += ("&ended=" + dateTimeFormat.format(endedIdleTime));
            // URLEncoder.encode throws NullPointerException on null, so ownLocation must not be
            // null. currentLocation above must not be null either.
            urlIdle += ("&to=" + URLEncoder.encode(ownLocation, "UTF-8"));
            urlIdle += ("&payment=");

            urlIdle += ("&obd=" + (isObdMaster ? "Y" : "N"));
            urlIdle += ("&obdvin=" + AppUtils.getObdVin());

            // Each address part falls back to "?" when startLocation or that part is null.
            // Otherwise the part is sent URL-encoded as UTF-8.
            urlIdle += ("&dstreet=" + URLEncoder.encode((startLocation == null || startLocation.getThoroughfare() == null) ? "?" : (startLocation.getThoroughfare() + " " + startLocation.getSubThoroughfare()), "UTF-8"));
            urlIdle += ("&dcity=" + URLEncoder.encode((startLocation == null || startLocation.getSubLocality() == null) ? "?" : (startLocation.getSubLocality()), "UTF-8"));
            urlIdle += ("&dstate=" + URLEncoder.encode((startLocation == null || startLocation.getCountryCode() == null) ? "?" : (startLocation.getCountryCode()), "UTF-8"));
            urlIdle += ("&dzip=" + URLEncoder.encode((startLocation == null || startLocation.getPostalCode() == null) ? "?" : (startLocation.getPostalCode()), "UTF-8"));
            urlIdle += ("&note=" + URLEncoder.encode(preferences.getString("NOTEONTRIPIDLE", ""), "UTF-8"));

            AppUtils.sendReport(urlIdle, "reportcompany");

            if (s0 != null) {
                // Defaults to the end time, so a missing start time yields an idle duration of 0
                // rather than a huge value.
                idleStartTime = preferences.getLong("startedIdleTripTime", endedIdleTime);
                long idleDuration = endedIdleTime - idleStartTime; // In milliseconds
                // Only these four idle types add to rsdouble05. Every idle type still counts in
                // the distance, time and trip totals below.
                if ("PRV".equals(s0.idletype) || ("WRK".equals(s0.idletype) || "INT".equals(s0.idletype)) || "FRE".equals(s0.idletype)) {
                    s0.rsdouble05 += idleDuration;
                }
                s0.totaldistidle += distance3;
                s0.totaltimeidle += idleDuration;
                s0.totaltripsidle += 1;
                // Appends one entry per idle trip in the form type;distance-duration;. For
                // example, a PRV trip of 2.5 over 60000 ms adds "PRV;2.5-60000;".
                s0.reserve09 += idleType + ";" + distance3 + "-" + idleDuration + ";";
                DebugLog.saveSession(s0);
            }

            // Trip record for the history file and the calendar
            Map<String, String> values = new HashMap<>();
            // The minus sign marks the idle trip number. With LASTTRIPREFERENCE "17" the trip
            // number is "-17", and it defaults to "-1".
            String trid = "-" + AppUtils.prefs.getString("LASTTRIPREFERENCE", "1");
            values.put("version", "1.1.4.28");
            values.put("tripnumber", "" + trid);
            if (AppUtils.isShiftActive() && s0 != null)
                values.put("shifttripnumberidle", "" + s0.totaltripsidle);
            values.put("noteontrip", "" + preferences.getString("NOTEONTRIPIDLE", ""));
            values.put("started", dateTimeFormat.format(idleStartTime));
            values.put("session", preferences.getString("LOGINSESSIONNUMBER", "0"));
            values.put("shift", s0 != null ? s0.reserve05 : "");
            values.put("local", (AppUtils.currentSession != null && AppUtils.currentSession.local) ? "Y" : "N");
            values.put("ended", dateTimeFormat.format(endedIdleTime));
            String ds = "" + AppUtils.distanceFormat.format(distance3);
            values.put("distance", ds);
            if (s0 == null) values.put("idletype", "?" + "-" + ds + ";");
            else values.put("idletype", s0.idletype + "-" + ds + ";");
            if (s0 == null) values.put("idletyperaw", "?");
            else values.put("idletyperaw", s0.idletype);
            values.put("startlocation", "" + (fromAddress == null ? "" : fromAddress));
            values.put("endlocation", "" + (activeRoute == null ? "" : activeRoute));
            values.put("userid", "" + AppUtils.getLoginId());
            values.put("userloggedin", "" + AppUtils.getLoggedInUser());
            // The previous start-of-trip odometer must be read before the line below overwrites it
            // with the calculated value for the next trip.
            double odometercurrent = AppUtils.prefs.getFloat("ODOATSTARTOFTRIP", 0F);
            values.put("odometer", "" + AppUtils.distanceFormat.format(odometercurrent));
            values.put("odometercalculated", "" + AppUtils.distanceFormat.format(calculatedOdometer));
            DebugLog.logBreadcrumb("I=ODOCALC2->" + calculatedOdometer);
            AppUtils.prefsEditor.putFloat("ODOATSTARTOFTRIP", (float) calculatedOdometer);
            AppUtils.prefsEditor.commit();

            {
                String kmmi = AppUtils.prefs.getString("KMMIL", "K");
                values.put("kmmiles", "" + (kmmi.equals("K") ? AppUtils.getResourceString(R.string.KILOMETERS) : AppUtils.getResourceString(R.string.MILES)));
            }
            values.put("vehicleid", isObdMaster ? "" + AppUtils.prefs.getString("OBDVIN", "") : "");

            File destinationDIR4 = AppUtils.getStorageDir();
            // History writing and calendar sync fail independently, so either can fail without
            // stopping the note from being cleared and the state refreshed.
            try {
                new File(destinationDIR4 + "/" + AppUtils.historyFolder).mkdirs();
                // Named by the current millisecond, so two trips written in the same millisecond
                // would share one file name.
                String fnam = destinationDIR4 + "/" + AppUtils.historyFolder + "/Hist_" + (new Date()).getTime() + "C.xml";
                values.put("path", fnam);
                File f = new File(fnam);
                DebugLog.logBreadcrumb("A=SNDPOS FileCreate->" + fnam);
                AppUtils.writeXmlFile(values, f, false);
            } catch (Exception b) {
                b.printStackTrace();
            }
            try {
                GoogleCalendarSync g = new GoogleCalendarSync();
                g.addTrip(values, new Date(idleStartTime), new Date(endedIdleTime), 0);
            } catch (Exception e) {
                DebugLog.logBreadcrumb("I=GoogCal_idlcrashed");
            }
            // Cleared only after the server request and the history record have both used the
            // note.
            editor.putString("NOTEONTRIPIDLE", "");
            editor.commit();
            AppUtils.refreshState();

        } catch (UnsupportedEncodingException e0) {
            // the semaphore is still released below
        }
        // Reached when the try finishes and after an UnsupportedEncodingException. Any other
        // exception thrown inside the try propagates and skips this release, so a thread waiting
        // on idleSemaphore depends on the body not failing.
        if (idleSemaphore != null) idleSemaphore.release();
    }



    /**
     * Static synchronized, so status updates from any caller run one at a time. Each call replaces
     * the previous sender thread.
     */
    public static synchronized void sendDriverStatus(String driverStatus) {
        // When V3 is off, nothing is sent and lastDriverStatus keeps its old value.
        if (!AppUtils.isV3Enabled()) return;

        if (sendDriverStatusThread2 != null) {
            // Interrupting only sets the thread's flag unless it is in an interruptible wait, so
            // an earlier request may still complete.
            sendDriverStatusThread2.interrupt();
            sendDriverStatusThread2 = null;
        }

        DebugLog.logBreadcrumb("I=V3C_SNDPOS_running->" + (AppUtils.isV3Session() ? "Y" : "N"));

        String userProfile = AppUtils.getLoginString("User_Profile");
        String baseUrl = AppUtils.getLoginString("V3URL") + "/" + AppUtils.getLoginString("V3URLSERVICE");
        String url = baseUrl + "?type=updateDriverStatus&iDriverId=" + AppUtils.getMemberId(userProfile);

        DebugLog.logBreadcrumb("I=V3C_SNDPOS_stati->" + driverStatus + " / " + lastDriverStatus);
        // Coordinates are sent only when a last location is known. Otherwise the URL carries no
        // position.
        if (AppUtils.lastLocation != null) {
            url += ("&latitude=" + AppUtils.lastLocation.getLatitude());
            url += ("&longitude=" + AppUtils.lastLocation.getLongitude());
        }

        // An empty status omits the Status parameter but is still recorded as the last status.
        url += (!driverStatus.equals("") ? ("&Status=" + driverStatus) : "");
        lastDriverStatus = driverStatus;
        url += "&isUpdateOnlineDate=true";
        url += AppUtils.getProfileParams(userProfile);

        final String finalUrl = url;
        // The request runs off the calling thread, so this method returns before the server
        // answers.
        sendDriverStatusThread2 = new Thread(new Runnable() {
            @Override
            public void run() {
                String response = AppUtils.httpGet(finalUrl);
                Log.e("MTC", response);
            }
        });
        sendDriverStatusThread2.start();
    }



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
        if (lastKnownLocation == null) {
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
            // Returns before lastKnownLocation is set, so the next fix is again handled as the first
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
            lastKnownLocation = location;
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
                    AppUtils.getActivity().moveCamera(CameraUpdateFactory.zoomTo(10.0F));
                    AppUtils.getActivity().moveCamera(CameraUpdateFactory.newLatLng(here));
                    AltaVoActivity.mapZoomState = 0;
                } else {
                    LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                    AltaVoActivity.mapZoomState = 0;
                    AppUtils.getActivity().moveCamera(CameraUpdateFactory.newLatLng(here));
                    if (!isStopped && mapFollowMode != 0) {
                        AppUtils.getActivity().animateCamera(CameraUpdateFactory.zoomTo(18.0F));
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
                    lastKnownLocation = location;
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
                                options.add(currentPolyline.getPoints().get(size - 1));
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
                                AppUtils.getActivity().moveCamera(CameraUpdateFactory.newLatLng(point));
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
        if (uploadConnection == null && tariffConnection == null && (tariffLoadCount <= 1 || tariffs.size() == 0)) {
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
                            AppUtils.getActivity().updateArea(FareEngine.lastKnownLocation.getLatitude(), FareEngine.lastKnownLocation.getLongitude());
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
                            tarifdata tariff = FareEngine.tariff;
                            String areaDesc = tariff.area_desc;
                            int areaRef = tariff.area_ref;
                            int areaSeq = tariff.area_seq;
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
            // lastKnownLocation is never null here, because the first-fix block either stored it or
            // returned. lastLatLng keeps this start point, and follow mode 2 refits against it.
            lastLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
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



	/**
	 * Reads the whole stream as UTF-8 and always closes it, even when reading fails. A null stream
	 * gives "".
	 */
	public static String readStream(InputStream inStream) throws IOException {
		String result = "";
		if (inStream != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(inStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				inStream.close();
			}
			result = writer.toString();
		}
		return result;
	}


	/**
	 * Recomputes the running fare from the gpsFare totals and publishes it, with speed,
	 * distance and wait text, through SharedPreferences keys.
	 */
	public static void refreshEnginePrice() {

		if (AppUtils.prefs.getBoolean("PROCESSINGSTOPPED", false) == true) {
			return;
		}

		// while samples are still being replayed, only every fifth one refreshes the display
		if (processedIndex + 1 < locationHistory.size() && !AppUtils.isPrinterConnected()) {
			String priceAlpha = preferences.getString("PRICEALPHA","1");
			int samplePos = AppUtils.busy ? sampleIndex : processedIndex;
			if (samplePos < (AppUtils.busy ? (obdSamples.size()-11) : (locationHistory.size()-11))) {
				if(!priceAlpha.equals("0.4")) {
					prefsEditor.putString("PRICEALPHA","0.4");
					prefsEditor.commit();
				}
			} else {
				if (!priceAlpha.equals("1")) {
					prefsEditor.putString("PRICEALPHA","1");
					prefsEditor.commit();
				}
			}

			if((samplePos%5)!=0) {
				return;
			}
		}

		boolean arrived=timeCharging;
		double extras = 0.0;
		if(gpsFare.approachFeeActive) {
			if(tariff.accrueatend==false) {
				// The approach fee is added only when the tariff does not accrue it at the end,
				// and only after more than 20 m or 20 driven seconds.
				if(gpsFare.distanceTotal>20 || gpsFare.timeTotal>20) {
					//do not show the approach fee until a certain distance has been travelled and/or wait time has elapsed
					extras = gpsFare.approachFee;
				}
			}
		}

		String newReport = "uptxm->tot="+gpsFare.fare+" a->"+ extras +" wp->"+gpsFare.waypointCharge+" imp->"+gpsFare.impatiencePrice+" sl->"+gpsFare.slowSurcharge+" ber->"+gpsFare.berCharge;
		double newPrice = (gpsFare.fare+ extras +gpsFare.waypointCharge+gpsFare.impatiencePrice+gpsFare.slowSurcharge+gpsFare.berCharge);
		double distanceKm = ((float) gpsFare.distanceTotal)/1000.0f;
		// area_gaz is charged per km. 0.5 over 3400 m adds 1.7.
		newPrice = newPrice + tariff.area_gaz * distanceKm;

		newPrice = newPrice+gpsFare.stayTime;

		newReport += " gaz->"+tariff.area_gaz+
				" wt->"+gpsFare.stayTime;

		if (tariff.area_tax_amount!=0f) {
			if (tariff.area_tax_type.equals("F")) {
				gpsFare.taxAmount=tariff.area_tax_amount;
			}

			// The percentage applies to everything summed so far, including the wait charge,
			// before rounding. A value of 10 on 20.0 gives 2.0. A type other than "F" or "P"
			// leaves the previous taxAmount in place.
			if (tariff.area_tax_type.equals("P")) {
				gpsFare.taxAmount = (tariff.area_tax_amount / 100f) * newPrice;

			}
		} else gpsFare.taxAmount = 0.0;

		newPrice +=gpsFare.taxAmount;
		newReport+=" tax->"+ gpsFare.taxAmount;

		if (newPrice < 0) {
			newPrice = 0;
		}

		if(tariff.roundamount!=0) {
			if (tariff.rounddown || tariff.roundup) {
				// Math.round snaps to the nearest multiple, and the result is kept only if it
				// moves in an allowed direction. With a step of 0.5, 12.3 becomes 12.5 under
				// roundup, and 12.2 becomes 12.0 under rounddown. Under roundup, 12.1 stays 12.1,
				// because the nearest multiple, 12.0, is lower.
				double roundedPrice = Math.round(newPrice / tariff.roundamount)*tariff.roundamount;
				if ((tariff.rounddown && roundedPrice<newPrice) || (tariff.roundup && roundedPrice>newPrice)) {
					newPrice = roundedPrice;
				}
			}
			newReport+=" rnd->"+newPrice;
		}


		// the price never drops below the previous one
		if (!(enginePrevPrice > newPrice)) {

		} else {
			newReport+=" prev->"+enginePrevPrice;
			newPrice =enginePrevPrice;
		}

		if (newPrice > tariff.area_maxcharge) {
			newPrice = tariff.area_maxcharge;
		}

		// The minimum charge is forced only when AppUtils says to show it immediately. Otherwise a
		// lower running price is shown as is.
		if (newPrice < tariff.area_mincharge && AppUtils.isShowMinChargeImmediately() ==true) {
			newPrice = tariff.area_mincharge;
		}

		enginePrevPrice=newPrice;

		distanceTotal=enginePrevPrice;
		accruedPrice2 = computeExtrasTotal();
		double accruedValue;

		double currentPrice;
		if(useFixedPrice == false) {
			currentPrice = AppUtils.parseDoubleOrDefault(newPrice, addressText);
		} else {
			// fixed seed price instead of the computed one
			currentPrice = fixedPrice;
			newReport+=" seed->"+fixedPrice;
		}

		if (currentPrice != baseCharge) {
			baseCharge = currentPrice;
		}

		// The displayed meter is the base price plus the AMD and tip amounts. The extras total is
		// added only to the second string.
		accruedValue = baseCharge+amdAmount+tipAmount;
		newReport+=" MTR->"+baseCharge+" AMD->"+amdAmount+" TIP->"+tipAmount;
		DebugLog.logBreadcrumb(newReport);

		// AppUtils.busy decides which source publishes the display values. This method publishes
		// only when busy is false, and refreshObdPrice only when it is true.
		if (AppUtils.busy == false) {
			prefsEditor.putString("HEREIAM", ""+System.currentTimeMillis());
			prefsEditor.commit();
			String slowTraf = preferences.getString("SLOWTRAFFIC", "N");

			normalTrafficFlag= false;
			slowTrafficFlag = false;

			// The slow and normal flags follow timeCharging only while trafficCounter is 0. Otherwise
			// both stay false.
			if(trafficCounter==0) {
				slowTrafficFlag=arrived;
				normalTrafficFlag=arrived==true?false:true;
			}

			engineRunning=true;

			if( (arrived==true) && (trafficCounter==0) ) {
				if(slowTraf.equals("Y")==false) {
					prefsEditor.putString("SLOWTRAFFIC", "Y");
					prefsEditor.commit();
				}

			} else {

				if(slowTraf.equals("Y")) {
					prefsEditor.putString("SLOWTRAFFIC", "N");
					prefsEditor.commit();
				}

			}
			String sacc2 = "";
			String sacc3 = "";
			if (allowNetwork == false) {
				sacc2 = formatFare(accruedValue);
				sacc3 = formatFare(accruedValue + accruedPrice2);

			} else {
				sacc2 = AppUtils.moneyFormat.format(accruedValue);

				if (distanceBased && (!AppUtils.busy)) {
					sacc2 = AppUtils.distanceFormat.format(distanceKm);
					if(distanceKm<0.1) {
						sacc2 = AppUtils.moneyFormat.format(tariff.area_startingcharge);
					}
					DebugLog.logBreadcrumb("I=Priceisdistance->"+sacc2);

				}

				sacc3 = AppUtils.moneyFormat.format(accruedValue+accruedPrice2);

				if(tariff.area_mincharge<=baseCharge) {
					minChargeNote="";
				}

				// Each key is written only when its value changed. commit() writes to storage
				// synchronously and notifies change listeners, so skipping unchanged values avoids
				// both.
				if(preferences.getString("MINCHARGESAVE", "").equals(minChargeNote)==false) {
					prefsEditor.putString("MINCHARGESAVE", minChargeNote);
					prefsEditor.commit();
				}


			}
			if (accruedValue >= 0) {
				// A rating above 0 and below 10000000 hides both prices as "----". The prompt is
				// queued once for each run of such cycles, and only when priceSetting is 0.
				if(tariff.rating<10000000 && tariff.rating>0) {
					if(ratingNoticeShown==false) {
						ratingNoticeShown=true;
						if(priceSetting==0) {
							prefsEditor.putString("MYTAXICONTROLTOAST", AppUtils.getResourceString(R.string.tariff_select_prompt));
							prefsEditor.commit();
						}
					}
					sacc2 = "----";
					sacc3 = "----";
				} else {
					ratingNoticeShown=false;
				}

				if(preferences.getString("PRICEACCRUEDENGINE", "").equals(sacc2)==false) {
					prefsEditor.putString("PRICEACCRUEDENGINE", sacc2);
					prefsEditor.commit();
				}
				if(preferences.getString("PRICEACCRUEDWITHEXTRAS", "").equals(sacc3)==false) {
					prefsEditor.putString("PRICEACCRUEDWITHEXTRAS", sacc3);
					prefsEditor.commit();
				}
				announceAccruedPrice();

			}
			// Speed is hidden below 6 and during the first 100 m.
			if(gpsFare.speed<=5 || gpsFare.distanceTotal<100) {
				sacc2 =AppUtils.getResourceString(R.string.kmh)+ "---";
			} else {
				sacc2 =AppUtils.getResourceString(R.string.kmh)+ AppUtils.countFormat.format(gpsFare.speed) + " "+ currentTariffName+"/"
						+AppUtils.getResourceString(R.string.hour_short);


			}

			if(preferences.getString("CURRENTSPEED", AppUtils.getResourceString(R.string.kmh)).equals(sacc2)==false) {
				prefsEditor.putString("CURRENTSPEED",sacc2);
				prefsEditor.commit();
			}


			// Average speed is km per hour of driven plus stopped time. 5000 m over 600 s is 5 /
			// 0.1667, which is 30.
			double optimalduration = (gpsFare.timeTotal + gpsFare.waitTime) / 3600.0;
			float opdist = ((float) gpsFare.distanceTotal) / 1000.0f;

			AppUtils.lastDistanceMeters=gpsFare.distanceTotal;


			sacc2 = AppUtils.getResourceString(R.string.distance_label) + AppUtils.distanceFormat.format(distanceKm) + " "+ currentTariffName ;



			if (distanceBased && (!AppUtils.busy)) {
				String s2 = detailText;
				if(preferences.getString("WEGSTRECKE", "").equals(s2)==false) {
					prefsEditor.putString("WEGSTRECKE",s2);
					prefsEditor.commit();
				}
			}

			if(preferences.getString("DISTANCEACCRUED", AppUtils.getResourceString(R.string.distance_label)).equals(sacc2)==false) {
				prefsEditor.putString("DISTANCEACCRUED",sacc2);
				prefsEditor.commit();
			}

			if ((optimalduration == 0) || (gpsFare.distanceTotal <= 100)) {
				sacc2 = AppUtils.getResourceString(R.string.avg_speed_label) + "---";
			} else {
				sacc2 =AppUtils.getResourceString(R.string.avg_speed_label)+ AppUtils.countFormat.format(opdist/optimalduration) + " "+ currentTariffName+"/"
						+AppUtils.getResourceString(R.string.hour_short);


			}
			if(preferences.getString("AVERAGESPEED", AppUtils.getResourceString(R.string.avg_speed_label)).equals(sacc2)==false) {
				prefsEditor.putString("AVERAGESPEED",sacc2);
				prefsEditor.commit();
			}

			if (projectionMode == false) {

				if ((gpsFare.waitPriceTotal + gpsFare.waitPriceCurrent) != 0) {
					// formatDuration is given milliseconds, so the summed wait seconds are
					// multiplied by 1000.
					sacc2 =AppUtils.getResourceString(R.string.wait_label)+AppUtils.formatDuration((int) (gpsFare.waitPriceTotal + gpsFare.waitPriceCurrent)*1000);
					if(preferences.getString("TIMEWAITED", AppUtils.getResourceString(R.string.wait_label)).equals(sacc2)==false) {
						prefsEditor.putString("TIMEWAITED",sacc2);
						prefsEditor.commit();
					}
				}
			}

			// This release and the one in the else branch come before the acquire below, so a
			// cycle's acquire takes back the permit it has just released.
			cycleLock.release();

		} else {
			cycleLock.release();
		}
		try {
			cycleLock.acquire();
		}catch (InterruptedException e1) {
		}
	}


	/**
	 * Copies until read returns 0 or -1, then closes both streams. Both must be open on entry.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) > 0) {
			output.write(buffer, 0, bytesRead);
		}
		input.close();
		output.close();
	}



	/**
	 * Same fare pipeline as refreshEnginePrice, but fed from obdFare and with its own
	 * previous-price floor, maxSpeed2.
	 */
	public static void refreshObdPrice() {
		if(AppUtils.prefs.getBoolean("PROCESSINGSTOPPED",false)==true) {
			return;
		}

		// Goes on only once the OBD replay has reached its last sample or a printer is connected;
		// otherwise every call returns here.
		if (!(sampleIndex + 1 >= obdSamples.size() || AppUtils.isPrinterConnected())) {
			return;
		}
		boolean arrived = counting;
		double extras = 0.0;
		// Unlike the engine path, the approach fee counts here as soon as it is active, with no
		// distance or time threshold.
		if (obdFare.approachFeeActive) if (!tariff.accrueatend)
			extras = obdFare.approachFee;
		String newReport = "OBD->tot=" + obdFare.fare + " a->" + extras + " wp->" + obdFare.waypointCharge + " imp->" + obdFare.impatiencePrice + " sl->" + obdFare.slowSurcharge + " ber->" + obdFare.berCharge;
		double newPrice = (obdFare.fare + extras + obdFare.waypointCharge + obdFare.impatiencePrice + obdFare.slowSurcharge + obdFare.berCharge);
		double distanceKm = ((float) obdFare.distanceTotal) / 1000.0f;
		newPrice = newPrice + tariff.area_gaz * distanceKm;
		newPrice = newPrice + obdFare.stayTime;
		newReport += " gaz->" + tariff.area_gaz + " wt->" + obdFare.stayTime;

		if (tariff.area_tax_amount != 0.0) {
			if (tariff.area_tax_type.equals("F"))
				obdFare.taxAmount = tariff.area_tax_amount;
			if (tariff.area_tax_type.equals("P"))
				obdFare.taxAmount = (tariff.area_tax_amount / 100.0) * newPrice;
		} else obdFare.taxAmount = 0.0;
		newPrice += obdFare.taxAmount;
		newReport += " tax->" + obdFare.taxAmount;
		if (newPrice < 0.0) newPrice = 0.0;
		if (tariff.roundamount != 0.0) {
			if (tariff.rounddown || tariff.roundup) {
				double roundedPrice = Math.round(newPrice / tariff.roundamount) * tariff.roundamount;
				if ((tariff.rounddown && roundedPrice < newPrice) || (tariff.roundup && roundedPrice > newPrice))
					newPrice = roundedPrice;
			}
			newReport += " rnd->" + newPrice;
		}

		if (!(maxSpeed2 > newPrice)) {
		} else {
			newReport+=" prev->"+maxSpeed2;
			newPrice =maxSpeed2;

		}

		if (newPrice > tariff.area_maxcharge) newPrice = tariff.area_maxcharge;
		if(newPrice<tariff.area_mincharge && AppUtils.isShowMinChargeImmediately() ==true) newPrice=tariff.area_mincharge;

		maxSpeed2=newPrice;
		accruedPrice2 = computeExtrasTotal();
		double accruedValue;
		double currentPrice;
		obdPrice = newPrice;
		if (useFixedPrice == false) {
			// parseDoubleOrDefault is used only with a printer connected. Otherwise the computed
			// price is used directly.
			if (AppUtils.isPrinterConnected()) {
				currentPrice = AppUtils.parseDoubleOrDefault(newPrice, addressText);
			}else {
				currentPrice = newPrice;
			}

		} else { // fixed seed price instead of the computed one
			currentPrice = fixedPrice;
			newReport += " seed->" + fixedPrice;
		}
		accruedValue = currentPrice;
		if(currentPrice!= alternateMinimum) {
			alternateMinimum=accruedValue;
		}

		accruedValue = alternateMinimum+amdAmount+tipAmount;
		newReport+=" MTR->"+ alternateMinimum +" AMD->"+amdAmount+" TIP->"+tipAmount;
		DebugLog.logBreadcrumb(newReport+" OBDM->"+AppUtils.busy);
		if (AppUtils.busy == true) {
			prefsEditor.putString("HEREIAM", ""+new Date().getTime());
			prefsEditor.commit();
			String slowTraf = preferences.getString("SLOWTRAFFIC", "N");
			if( (arrived==true) && (trafficCounter==0) ) {
				if(slowTraf.equals("Y")==false) {
					prefsEditor.putString("SLOWTRAFFIC", "Y");
					prefsEditor.commit();
				}
			} else {
				if(slowTraf.equals("N")==false) {
					prefsEditor.putString("SLOWTRAFFIC", "N");
					prefsEditor.commit();
				}

			}
			String priceAlpha = preferences.getString("PRICEALPHA","1");
			// The OBD path dims the price while more than 11 samples remain. It does not throttle
			// to every fifth sample.
			if(sampleIndex <(obdSamples.size()-11)) {
				if(priceAlpha.equals("0.4")==false) {
					prefsEditor.putString("PRICEALPHA","0.4");
					prefsEditor.commit();
				}
			} else {
				if(priceAlpha.equals("1")==false) {
					prefsEditor.putString("PRICEALPHA","1");
					prefsEditor.commit();
				}
			}

			String sacc2 = "";
			String sacc3 = "";
			if(allowNetwork==false) {

				sacc2 = formatFare(accruedValue);
				sacc3 = formatFare(accruedValue+accruedPrice2);

			} else {
				sacc2 = AppUtils.moneyFormat.format(accruedValue);

				if(distanceBased && (AppUtils.busy)) {
					sacc2 = AppUtils.distanceFormat.format(distanceKm);

					//show the starting charge while the distance is still below 0.1
					if(distanceKm<0.1) {
						sacc2 = AppUtils.moneyFormat.format(tariff.area_startingcharge);
					}
					DebugLog.logBreadcrumb("I=Priceisdistance->"+sacc2);
				}
				sacc3 = AppUtils.moneyFormat.format(accruedValue+accruedPrice2);

				if(tariff.area_mincharge<=alternateMinimum){
					minChargeNote="";

				}
				if(preferences.getString("MINCHARGESAVE", "").equals(minChargeNote)==false) {
					prefsEditor.putString("MINCHARGESAVE",minChargeNote);
					prefsEditor.commit();
				}

			}

			if(accruedValue>=0) {
				// delayedFlag holds back only the price keys and the announcement. Speed, distance
				// and wait values are still published.
				if(delayedFlag==false) {

					if(preferences.getString("PRICEACCRUEDENGINE", "").equals(sacc2)==false) {
						prefsEditor.putString("PRICEACCRUEDENGINE", sacc2);
						prefsEditor.commit();
					}
					if(preferences.getString("PRICEACCRUEDWITHEXTRAS", "").equals(sacc3)==false) {
						prefsEditor.putString("PRICEACCRUEDWITHEXTRAS", sacc3);
						prefsEditor.commit();
					}

					announceAccruedPrice();
				}

				if(obdFare.speed<=0) {
					sacc2 = AppUtils.getResourceString(R.string.kmh)+ "---";
				} else {
					sacc2 = AppUtils.getResourceString(R.string.kmh)+AppUtils.countFormat.format(obdFare.speed) + " "+ currentTariffName+"/"
							+AppUtils.getResourceString(R.string.hour_short);
				}

				if(preferences.getString("CURRENTSPEED", "").equals(sacc2)==false) {

					prefsEditor.putString("CURRENTSPEED",sacc2);
					prefsEditor.commit();
				}
				double optimalduration = (obdFare.timeTotal + obdFare.waitTime) / 3600.0;
				float opdist = ((float) obdFare.distanceTotal) / 1000.0f;
				AppUtils.lastDistanceMeters=obdFare.distanceTotal;

				sacc2 = AppUtils.getResourceString(R.string.distance_label) + AppUtils.distanceFormat.format(distanceKm) + " " +currentTariffName;

				if (distanceBased && (AppUtils.busy)) {
					String s2 = detailText;
					if (preferences.getString("WEGSTRECKE", "").equals(s2) == false) {
						prefsEditor.putString("WEGSTRECKE", s2);
						prefsEditor.commit();
					}
				}

				if(preferences.getString("DISTANCEACCRUED", "").equals(sacc2)==false) {

					prefsEditor.putString("DISTANCEACCRUED", sacc2);
					prefsEditor.commit();
				}

				// Unlike the engine path, there is no 100 m threshold here, and a zero duration
				// shows the label alone.
				if ((optimalduration == 0)) {
					sacc2 = AppUtils.getResourceString(R.string.avg_speed_label) ;
				} else {
					sacc2 =AppUtils.getResourceString(R.string.avg_speed_label)+ AppUtils.countFormat.format(opdist/optimalduration) + " "+ currentTariffName+"/"
							+AppUtils.getResourceString(R.string.hour_short);
				}


				if(preferences.getString("AVERAGESPEED", AppUtils.getResourceString(R.string.avg_speed_label)).equals(sacc2)==false) {

					prefsEditor.putString("AVERAGESPEED", sacc2);
					prefsEditor.commit();
				}

				if (firstFare == false) {
					if ((obdFare.waitPriceTotal + obdFare.waitPriceCurrent) != 0) {
						// Wait time is shown as minutes and zero-padded seconds. 125 s gives
						// "2:05".
						int mint = (int) (obdFare.waitPriceTotal + obdFare.waitPriceCurrent) / 60;
						int sec = (int) (obdFare.waitPriceTotal + obdFare.waitPriceCurrent) % 60;
						if (sec < 10) {
							sacc2 = AppUtils.getResourceString(R.string.wait_label) + mint
									+ ":0" + sec;
						} else {
							sacc2 = AppUtils.getResourceString(R.string.wait_label) + mint
									+ ":" + sec;
						}

						if(preferences.getString("TIMEWAITED", "").equals(sacc2)==false) {

							prefsEditor.putString("TIMEWAITED", sacc2);
							prefsEditor.commit();
						}
					}
				}
			}
			cycleLock.release();

		} else {

			cycleLock.release();


		}


		try {
			cycleLock.acquire();
		} catch (InterruptedException e2) {

		}


	}



	/**
	 * Masking happens only when allowNetwork is false, a currency symbol is set and the price is
	 * nonzero. Every other case returns the full formatted amount.
	 */
	public static String formatFare(double price) {
		if (allowNetwork) {
			return AppUtils.moneyFormat.format(price);
		}
		if (currencySymbol.equals("")) {
			return AppUtils.moneyFormat.format(price);
		}
		if (price == 0d) {
			return AppUtils.moneyFormat.format(0L);
		}
		// Only the last digits of the fare are shown, the rest is masked
		int d = tariff.digits;
		// A zero digits value would make the remainder NaN, so 1 is used instead.
		if (d == 0) {
			d = 1;
		}
		// Worked example: digits 100 and price 1234.5 give a remainder of 34.5, shown as "***"
		// followed by the formatted 34.5.
		double r = price % d;
		String ss = AppUtils.moneyFormat.format(r);
		// With digits 1 the remainder is always below 1, for example 12.75 gives 0.75, and the
		// first character of its formatted form is cut off.
		if (tariff.digits == 1) {
			ss = ss.substring(1);
		}
		return "***" + ss;
	}



	/**
	 * Sets gpsFare.stayTime to the started g-sized units of q times the tariff increment. If
	 * area_wait_price, area_unit_time1 or g is zero, t keeps its previous value.
	 */
	private static void calcDistanceCharge() {
		double freeKm = tariff.area_wait_price;
		if (freeKm == 0d) {
			return;
		}
		double internalValue = tariff.area_unit_time1;
		if (internalValue == 0d) {
			return;
		}
		double queueThreshold = gpsFare.nonGpsWait;
		if (queueThreshold == 0d) {
			return;
		}
		double charge = gpsFare.waitTime;
		// Started units are rounded up
		int rounded = (int) (charge / queueThreshold);
		if (rounded * queueThreshold != charge) {
			++rounded;
		}
		gpsFare.stayTime = rounded * tariff.increment;
	}



	static void calcWaitCharge(FareState state) {
		double ratePerMinute = tariff.area_wait_price;
		if (ratePerMinute == 0d) {
			return;
		}
		double idleSeconds = state.waitPriceTotal;

		// The metered amount is the sum of j and k. Nothing is charged until it passes
		// area_wait_after, and below that l keeps its previous value rather than being reset.
		double metered = idleSeconds + state.waitPriceCurrent;
		double afterMinutes = tariff.area_wait_after;
		double excess = metered - afterMinutes;
		if (excess < 0d) {
			return;
		}

		// Started waiting chunks are rounded up
		double chunkMinutes = tariff.area_wait_min;
		// Worked example: metered 8, area_wait_after 3 and area_wait_min 2 give an excess of 5.
		// That is 2.5 chunks, rounded up to 3, so l is 3 times area_wait_price. An excess of
		// exactly 0 charges nothing.
		int chunks = (int) (excess / chunkMinutes);
		chunks = chunks * chunkMinutes != excess ? chunks + 1 : chunks;
		double charge = chunks * ratePerMinute;

		state.autoExtra = charge;
	}



	public static void toggleMeter() {
		if(AppUtils.busy){
			refreshObdPrice();
		}else{
			refreshEnginePrice();
		}
	}



	public static void saveTariffList(ArrayList listU0) {
		// Walking backwards keeps the indexes of entries not yet visited valid after a removal.
		// The loop stops before index 0, so the first entry is kept even when its area_ref is
		// negative. The caller's list is changed in place.
		for (int i = listU0.size()-1; i > 0; --i) {
			tarifdata td = (tarifdata) listU0.get(i);
			if (td.area_ref < 0) {
				listU0.remove(i);
			}
		}
		// The file name carries the historyFolder suffix, so lists stored under different suffixes
		// do not overwrite each other. A failed write is dropped without notice to the caller.
		try {
			FileOutputStream o = MyApp.getAppContext().openFileOutput("TariffObject41" + AppUtils.historyFolder, Context.MODE_PRIVATE);
			ObjectOutputStream w = new ObjectOutputStream(o);
			w.writeObject(listU0);
			w.close();
			o.close();
		} catch (Exception e) {
		}
	}



	private void createWidgetView() {
		LayoutInflater layoutInflater = (LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bannerView = layoutInflater.inflate(R.layout.widget, null);

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		int saveX = 0;
		int saveY = 0;
		// The position is applied only when both saved values parse. Otherwise the window keeps
		// its default placement.
		try{
			String x = AppUtils.getLoginString("WIDGET_X");
			String y = AppUtils.getLoginString("WIDGET_Y");
			saveX = Integer.parseInt(x);
			saveY = Integer.parseInt(y);
			params.x=saveX;
			params.y=saveY;
		}catch(Exception e){
		}

		try {

			windowManager = (WindowManager) MyApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			// When canShowWidget is false the view is not added. It is still inflated and its
			// children are looked up below, so the fields used by updateWidget are set.
			if ( AppUtils.canShowWidget() ) {
				windowManager.addView(bannerView, params);
			}
		} catch (Exception e) {
			Log.e("MTC", "Widget error");
		}
		statusIcon = (ImageView) bannerView.findViewById(R.id.widgetSign);
		fareText = (TextView) bannerView.findViewById(R.id.widgetText);
		headerView = bannerView.findViewById(R.id.linearLayout41);
		fareLabel = (TextView) bannerView.findViewById(R.id.widgetTextH1);
		fareLabel2 = (TextView) bannerView.findViewById(R.id.widgetTextH2);
		distanceLabel = (TextView) bannerView.findViewById(R.id.widgetTextH3);
		fareLabel.setText(AppUtils.getResourceString(R.string.str_status));
		assignedText = (TextView) bannerView.findViewById(R.id.widgetSignText);
		distanceTextView = (TextView) bannerView.findViewById(R.id.widgetSignSub);
		overlayView = bannerView.findViewById(R.id.popupLayout);
        // panelView and footerView both point to the same view.
        panelView = bannerView.findViewById(R.id.view6);
		footerView = bannerView.findViewById(R.id.view6);

		bannerView.setOnTouchListener(new View.OnTouchListener() {
		    private int startParamX;
		    private int startParamY;
		    private float touchStartX;
		    private float touchStartY;

		    int moveCount=0;

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	final int eventAction = event.getAction();
		    	DebugLog.logBreadcrumb("I=FareEngine_Widge_Action->"+eventAction);
		        switch (eventAction) {

		            case MotionEvent.ACTION_DOWN: {
		                startParamX = params.x;
		                startParamY = params.y;
		                touchStartX = event.getRawX();
		                touchStartY = event.getRawY();
		                return false;
		            }

		            case MotionEvent.ACTION_UP: {
		            	DebugLog.logBreadcrumb("I=FareEngine_Widget_ActionUp->"+moveCount);
		            	// A drag ends here without opening the app
		            	if(moveCount>10&&moveCount!=0){
		            		moveCount=0;
		            		return true;
		            	}
		            	moveCount=0;
		            	DebugLog.logBreadcrumb("I=FareEngine_Widget_ActionUp_StartingNew");
		            	if(AppUtils.hasV3Url()&&FareEngine.isStopped){
		            		AppUtils.retryCount=1;
                        }else{
                        	AppUtils.retryCount=0;
                        }
		                Intent gg = new Intent(MyApp.getAppContext(), AltaVoActivity.class);
        				gg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				startActivity(gg);

		                return true;
		            }

		            case MotionEvent.ACTION_MOVE: {

		                // The window follows the finger by the raw offset from where the touch
		                // began. The position is saved on every move so createWidgetView can
		                // restore it.
		                params.x = startParamX + (int) (event.getRawX() - touchStartX);
		                params.y = startParamY + (int) (event.getRawY() - touchStartY);

		                //update the layout with new X & Y coordinate
		                if (windowManager != null) {
		                    windowManager.updateViewLayout(bannerView, params);
		                }

						AppUtils.setLoginString("WIDGET_X", ""+params.x);
						AppUtils.setLoginString("WIDGET_Y", ""+params.y);

		                moveCount++;
		                return true;
		            }

		            case MotionEvent.ACTION_OUTSIDE: {
		                return false;
		            }
		            default:
		                break;
		        }

		        return true;
		    }

	});

	}



	private static void showToast(String s)
	{
		DebugLog.logBreadcrumb("I=TOAST->"+s);
		View toastView = createMessageView(s, null, "-65536");
		Toast t = new Toast(MyApp.getAppContext());
		t.setView(toastView);
		t.setGravity(Gravity.BOTTOM, 0, 0);
		t.show();
	}



	/**
	 * Returns true only on the automatic-offline path. The timeout path shows the question itself
	 * and still returns false. Checks run in order, so a showing dialog, no v3 URL, a disabled
	 * alert or STOPPED being false ends it early.
	 */
	private boolean shouldShowOfflineAlert() {
		if (dialog != null && dialog.isShowing()){
			return false;
		}

		if (!AppUtils.hasV3Url()) {
			return false;
		}
		if(!AppUtils.getLoginString(AppConstants.OFFLINE_ALERT_ENABLED).equals("true")){
			return false;
		}

		boolean isS = AppUtils.prefs.getBoolean("STOPPED", true);
		// While STOPPED is false the last action time is refreshed, so the idle timeout counts
		// from the last call made in that state.
		if (!isS) {
			AppUtils.setLoginString("LASTACTIONTIME", ""
					+ (new Date().getTime()));
			return false;
		}
		boolean ito = AppUtils.prefs.getBoolean("PROCESSINGSTOPPED", true);
		if (ito) {
			return false;
		}

		int autoLogMin = AppUtils.getNoActivityTimeout();
		if (autoLogMin == 0) {
			return false;
		}
		// Minutes to milliseconds, for example 15 minutes gives 900000.
		int autoLogTimeout = autoLogMin * 60000;

		boolean inBack = MyApp.isAppInBackground();

		Activity activity = null;
		// powerManager is assigned in startForegroundMode only after the foreground start
		// succeeds, and this check needs it set.
		if (AppUtils.isDispatchAutomaticOffline() && (inBack||!powerManager.isInteractive())) {

			activity =  MyApp.getCurrentActivity();
			if(activity instanceof CabRequestedActivity){
				return false;
			}

			if(activity instanceof DriverArrivedActivity){
				return false;
			}

			// An eHailTrip value other than "Yes" blocks going offline, but a missing value does
			// not.
			if(AppUtils.resultCache!=null){
				String eFT = (String) AppUtils.resultCache.get("eHailTrip");
				if(eFT!=null){
					if(!eFT.equals("Yes")){
						return false;
					}
				}
			}

			return true;
		}

		String lastAct = AppUtils.getLoginString("LASTACTIONTIME");
		if (lastAct.equals("")) {
			return false;
		}
		if ((Double.parseDouble(lastAct) + autoLogTimeout) < new Date().getTime()) {
			// The timestamp is reset before asking, so the question cannot come back until another
			// full timeout has passed.
			AppUtils.setLoginString("LASTACTIONTIME", ""
					+ (new Date().getTime()));
			DebugLog.logBreadcrumb("I=Going offline alert asking question");
			activity =  MyApp.getCurrentActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					final MediaPlayer player = MediaPlayer.create(MyApp.getAppContext(), notification);

					TextView title = AppUtils.createLabelView (AppUtils.getResourceString(R.string.ttl_altavo));
					AlertDialog.Builder builder3 = new AlertDialog.Builder(
							MyApp.getCurrentActivity());
					AlertDialog.Builder builder2 = builder3
							.setMessage("")
							.setCancelable(true)
							.setMessage(
									AppUtils.getResourceString(R.string.str_are_you_busy))
							.setCustomTitle(title).setPositiveButton(AppUtils.getResourceString(R.string.button_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();
											player.stop();
										}
									});
					try {
						dialog = builder2.create();
						dialog.show();
					} catch (Exception e) {
					}
					final Handler handler = new Handler();
					// Goes offline when the question stays unanswered
					final Runnable runnable = new Runnable() {
						public void run() {
							if (dialog != null && dialog.isShowing()) {

								try {
									dialog.dismiss();
								} catch (Exception e) {
								}
								DebugLog.logBreadcrumb("I=Going offline alert was not answered");
								sendDriverStatus("Not Available");
							}
						}
					};

					try{
						// Any dismissal, by the button or by cancelling, removes the pending
						// 30-second offline check.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								handler.removeCallbacks(runnable);

							}
						});
					}catch(Exception e){
					}

					handler.postDelayed(runnable, 30000);

				}
			});
		}
		return false;
	}



	private void startForegroundMode() {
		Notification n = buildNotification();
		// On API 34 and later the location service type is passed. If the start throws, the method
		// returns before powerManager, the preference listener, activityManager and processId are
		// set.
		if(Build.VERSION.SDK_INT >= 34) {
			try {
				startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			} catch(Exception e) {
				DebugLog.logBreadcrumb("!"+ "⛔" + "!" + "⛔" + "!" + "⛔" + "!" + "⛔");
				return;
			}
		} else {
			startForeground(1, n);
		}
		powerManager = (PowerManager) MyApp.getAppContext().getSystemService(POWER_SERVICE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		activityManager = (ActivityManager)MyApp.getAppContext().getSystemService(ACTIVITY_SERVICE);
		processId = android.os.Process.myPid();
		lastUpdate = 0L;
	}



	private void updateWidget(final String totalPrice, final String line1, final String line2, final boolean kill) {
		if (!AppUtils.canDrawOverlays(MyApp.getAppContext())) {
			return;
		}

		boolean inBack = MyApp.isAppInBackground(); 

		// Any foreground screen other than AltaVoActivity counts as background here, so the
		// widget may also appear over the app's other screens.
		if (!inBack && !(MyApp.getCurrentActivity() instanceof AltaVoActivity) ) {
			inBack = true;
		}

		boolean showIt = false;

		if (inBack && (AppUtils.canShowWidget())) {
			showIt = true;
		}
		// A stopped state hides the fare widget, but pending trips can still show it further down.
		if(showIt && AppUtils.prefs.getBoolean("STOPPED", true)){
			showIt = false;
		}

		// Calls arriving while fareRunning is set are dropped. The runnable posted below ends with
		// setFareRunning(this, false) on both the kill path and the normal path.
		if (fareRunning) {
			return;
		}

		fareRunning = true;

		final boolean backBack = inBack;
		final boolean show = showIt;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {

					boolean visible = show;
					DebugLog.logBreadcrumb("I=WIDGET_SHOW->"+show+" Kill->"+kill);
					if(kill){
						if(bannerView!=null){
							bannerView.setVisibility(View.GONE);
						}
						setFareRunning(FareEngine.this, false);
						return;
					}
					if (FareEngine.this.bannerView == null){
						runPendingUpdate(FareEngine.this);
					}
					if (FareEngine.deviceId == null){
						FareEngine.deviceId = "oldstuff";
					}
					String endOfTrip = AppUtils.getLoginString("ENDOFTRIPBUTTONTEXT");

						// The first update stores the price with the two-space separator, so the
						// next call with the same price still redraws. After that the separator is
						// empty and unchanged prices are skipped. A change in the end-of-trip text
						// also forces a redraw.
						if (!totalPrice.equals(FareEngine.deviceId) || !FareEngine.lastSpoken.equals(endOfTrip)) {
							FareEngine.deviceId = totalPrice + FareEngine.this.separator;
							FareEngine.this.separator = "";
							FareEngine.lastSpoken = endOfTrip;
							FareEngine.this.fareText.setText(totalPrice);

							int color = AppUtils.prefs.getInt("PRICEACCRUEDCOLOR", 0);
							if(color!=0){
								FareEngine.this.fareText.setTextColor(color);
							}

							FareEngine.this.fareLabel.setText(endOfTrip);

							try{
								FareEngine.this.fareLabel.setTextColor(AppUtils.getActivity().statusLabel.getCurrentTextColor());
							}catch(Exception e){
							}
							FareEngine.this.fareLabel.postInvalidate();
							FareEngine.this.fareText.postInvalidate();

							if (AppUtils.shouldShowTripStatusInWidget()) {
								FareEngine.this.fareLabel.setVisibility(View.VISIBLE);
							}else{
								FareEngine.this.fareLabel.setVisibility(View.GONE);
							}
							FareEngine.this.bannerView.postInvalidate();
						}

					// The "blabla" start values make the first real lines differ, so they are
					// drawn on the first call.
					if (!line1.equals(FareEngine.lastLine1)) {
						FareEngine.lastLine1 = line1;
						FareEngine.this.fareLabel2.setText(FareEngine.lastLine1);
						FareEngine.this.fareLabel2.postInvalidate();
						FareEngine.this.bannerView.postInvalidate();
					}

					if (!line2.equals(FareEngine.lastLine2)) {
						FareEngine.lastLine2 = line2;
						String line3 = FareEngine.lastLine2.replaceAll("\\n", " ");
						FareEngine.this.distanceLabel.setText(line3);
						FareEngine.this.distanceLabel.postInvalidate();
						FareEngine.this.bannerView.postInvalidate();
					}

					int numAss = 0;
					int numUnAss = 0;
					boolean banner = false;
					boolean numberAss = false;
					boolean hasTrips = false;

					boolean hasV3 = AppUtils.hasV3Url();
					if(hasV3){
						String numberUnds = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDES");
						String numberAssd = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDESOWN");
						String urgency  = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDESOWNURGENCY");
						String closestAssigned = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDESOWNCLOSEST");
						String closestUnassigned = AppUtils.getLoginString("NUMBEROFPREBOOKEDUNASSIGNEDRIDESOWNCLOSEST");
						try{
							// An unparsable count stays 0 and is treated as no trips.
							numUnAss = Integer.parseInt(numberUnds);
						}catch(Exception e){
						}
						try{
							numAss = Integer.parseInt(numberAssd);
						}catch(Exception e){
						}

						try{
							String removeBlink = AppUtils.getLoginString("REMOVEBLINK");

							if (numUnAss>0){
								numberAss=true;
							}
							if(numAss>0){
								banner = true;
							}
							if(banner){
								// REMOVEBLINK "Y" stops only the assigned label from blinking. The
								// unassigned label still blinks.
								if(removeBlink.equals("Y")){
									banner = false;
								}
							}

							// Worked example: closest "A" with 2 assigned gives "A (2)". An empty
							// text falls back to the dimmed "(No assigned trips)" label and "." in
							// the blink text.
							if(numAss==0){
								closestAssigned += "";
							}else{
								closestAssigned += " ("+numAss+")";
							}

							String blinkText;
							if(closestAssigned.equals("")){
								closestAssigned = AppUtils.translate("(No assigned trips)", "LBL_NOASSIGNED_TRIPS");
								blinkText = ".";
								FareEngine.this.assignedText.setAlpha(.4f);
							}else{
								FareEngine.this.assignedText.setAlpha(1f);
								blinkText = closestAssigned;
							}
							FareEngine.this.assignedText.setText(closestAssigned);

							if(numUnAss==0){
								closestUnassigned = AppUtils.translate("(No unassigned trips)", "LBL_NOUNASSIGNED_TRIPS");
								blinkText = blinkText+" / "+".";
								FareEngine.this.distanceTextView.setAlpha(.4f);
							}else{
								closestUnassigned = closestUnassigned+(numUnAss==0 ? "" : " ("+numUnAss+")");
								blinkText = blinkText+" / "+closestUnassigned;
								FareEngine.this.distanceTextView.setAlpha(1f);
							}
							FareEngine.this.distanceTextView.setText(closestUnassigned);

							// Worked example: "A (2)" with no unassigned trips stores "A (2) / .".
							AppUtils.setLoginString("FAREENGINEBLINKTXT", blinkText);

							// Notifications are repeated at most every five minutes
							if (numAss > 0) {
								// Notifies only when the label is not already blinking at the
								// urgent 150 ms rate.
								if ((FareEngine.this.assignedText.getAnimation() == null ||
										FareEngine.this.assignedText.getAnimation().getDuration() == 2000L) && urgency.equals("Y")) {
									double lastNotified = 0;

									lastNotified = AppUtils.parseDoubleOrDefault(0d, AppUtils.getLoginString(AppConstants.ASSIGNED_NOTIFY_TIME));
									if ((new Date().getTime() - lastNotified) > (double) 300000) {
										AppUtils.setLoginString(AppConstants.ASSIGNED_NOTIFY_TIME,
												"" + (new Date().getTime()));
										AppUtils.showNotification(MyApp.getAppContext(),AppUtils.translate("(Assigned trips starting soon)", "LBL_ASSIGNED_SOON"));
									}
								}
							}

							if (numberAss){
								// Notifies only while this label is not animating. The animation
								// started below keeps later calls quiet until it is cleared.
								if(FareEngine.this.distanceTextView.getAnimation()==null){
									double lastNotified = 0;

									lastNotified = AppUtils.parseDoubleOrDefault(0d, AppUtils.getLoginString(AppConstants.UNASSIGNED_NOTIFY_TIME));
									if ((new Date().getTime() - lastNotified) > (double) 300000) {
										AppUtils.setLoginString(AppConstants.UNASSIGNED_NOTIFY_TIME,
												"" + (new Date().getTime()));
										AppUtils.showNotification(MyApp.getAppContext(),AppUtils.translate("There are unassigned trips", "LBL_UNASSIGNED_TRIPS"));
									}
								}
							}

							if(banner){
								AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
								alphaAnimation.setDuration(urgency.equals("Y") ? 150L:2000L);
								alphaAnimation.setStartOffset(20);
								alphaAnimation.setRepeatMode(Animation.REVERSE);
								alphaAnimation.setRepeatCount(Animation.INFINITE);
								FareEngine.this.assignedText.startAnimation(alphaAnimation);
							}else{
								FareEngine.this.assignedText.clearAnimation();
							}

							if(numberAss){
								AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
								alphaAnimation.setDuration(urgency.equals("Y") ? 150L:500L);
								alphaAnimation.setStartOffset(20);
								alphaAnimation.setRepeatMode(Animation.REVERSE);
								alphaAnimation.setRepeatCount(Animation.INFINITE);
								FareEngine.this.distanceTextView.startAnimation(alphaAnimation);
							}else{
								FareEngine.this.distanceTextView.clearAnimation();
							}

							hasTrips = numAss>0||numUnAss>0;

							// Pending trips show the widget while the app is in the background
							if (!visible) {
								visible = hasTrips && backBack && MyApp.isAppInBackground();
							}
						}catch(Exception e){
						}
					}

					// With a permanent widget and nothing else to show, the widget stays up in the
					// background with only its trip lines, and the fare text and label hidden.
					if (!visible&&AppUtils.isWidgetPermanent() && MyApp.isAppInBackground()) {
						visible = true;
						FareEngine.this.fareText.setVisibility(View.GONE);
						FareEngine.this.fareLabel.setVisibility(View.GONE);
					}else{
						FareEngine.this.fareText.setVisibility(View.VISIBLE);
						FareEngine.this.fareLabel.setVisibility(View.VISIBLE);
					}

					FareEngine.this.overlayView.setVisibility((hasV3&&hasTrips) ? View.VISIBLE:View.GONE);

					DebugLog.logBreadcrumb("I=FareEngineTimer->Showing->"+visible);
					bannerView.setVisibility(visible ? View.VISIBLE:View.GONE);

					setFareRunning(FareEngine.this, false);

			}
		});

		}


	static synchronized void saveState(boolean save)
	{
		if (appEditor == null)
			return;
		if (save)
		{
			// A full save wipes every key first, keeping only feedC4.
			appEditor.clear();
			appEditor.putString("feedC4", feedCode);
			DebugLog.logBreadcrumb("I=I=zoom_cleared");
		}
		appEditor.putBoolean("obdWasAvailableAtStartOfTrip", finishedTrip);
		int i = 0;
		for (String s : (ArrayList<String>) closestOptionalList) {
			i++;
			appEditor.putString("closestOptional" + i, s);
		}
		// Putting null removes the key after the last entry, so a shorter list leaves no old
		// trailing entry. closestDefault is stored under that same next index.
		appEditor.putString("closestOptional" + ++i, null);
		appEditor.putString("closestDefault" + i, closestDefault);
		appEditor.putBoolean("OBD_is_Master", AppUtils.busy);
		appEditor.putString("NOTEONTRIP", noteOnTrip);
		appEditor.putString("tRIPTYPE", tripType);
		appEditor.putString("tRIPORDERTYPE", tripOrderType);
		appEditor.putInt("area1", ( (tariff != null) ? tariff.area_ref : 0));
		appEditor.putInt("area2", ((tariff != null) ? tariff.area_seq : 0));
		appEditor.putFloat("time2waitGPSFromThePast",  gpsPastWindow);
		appEditor.putString("tripNumberGlobal", tripNumber);
		appEditor.putString("tripReference", tripReference);
		appEditor.putString("tripBitly", lastSessionId);
		appEditor.putString("passengerReceiptPhone", lastFeed);
		appEditor.putString("passengerRating", lastZoneName);
		appEditor.putString("passengerRatingText", lastStatus);
		appEditor.putString("passengerPaymentmethod", lastError);
		appEditor.commit();
		appEditor.apply();
	}



	public static int getPassengerCount() {
		return AppUtils.parseIntOrDefault(1, AppUtils.getLoginString("NUMBEROFPASSENGERS"));
	}


	public static synchronized double computeExtrasTotal() {
		double acc=0;
		extrasTotal0 = 0.0;
		accumulatedDistance = 0.0;
		distTotal0 = 0.0;
		boolean taxed=fixedPriceActive;
		fixedPrice = 0;
		double extra=priceSetting;
		fixedPriceActive=(extra!=0.0);
		fixedPrice=extra;
		accruedText = "";
		String areaKey = getAreaKey();
		try {
			// Extras are read in groups of four: entry i is the type code, i+1 the label, i+2 the
			// amount. The preference key "area-i" enables a group only when it parses to a number
			// above zero, and "area-(i+2)" holds its amount.
			for (int i = 0; i < tariff.extras.size(); i=i+4)
			{
				String key = areaKey + "-" + i;
				String value = extrasPreferences.getString(key,null);
				if (value == null || AppUtils.parseIntOrDefault(0, value)<=0)
					continue;
				int i2=i+2;
				key = areaKey + "-" + i2;
				value = extrasPreferences.getString(key,"0");
				double vatValue = 0.0;
				try {
					vatValue = Double.parseDouble(value);
				}
				catch (Exception ignored) {
				}
				// A fixed-price extra replaces the fare rather than adding to it, so its amount
				// never reaches acc.
				if ((tariff.extras.get(i)).equals("F"))
				{
					if (vatValue != 0)
					{
						fixedPriceActive = true;
						fixedPrice = vatValue;
					}
					if (accruedText.length() != 0)
						accruedText = accruedText + "<br>";
					accruedText = accruedText + AppUtils.getResourceString(R.string.ThisRideWillBeProcessedByAuthorityWithTheFixedPriceOf) + AppUtils.moneyFormat.format(vatValue);
				}
				else
				{
					if ((tariff.extras.get(i)).equals("P"))
					{
						double percent = 0.0;
						try {
							percent = AppUtils.parseDoubleOrDefault(0.0, tariff.extras.get(i2));
							if (percent==0.0)
								percent=AppUtils.parseIntOrDefault(0, AppUtils.getLoginString("FLATRATESURCHARGEPERCENT"));
						} catch (Exception ignored) {
						}
						// A "P" extra is a percentage of the effective minimum. For example, 10
						// percent of a 25.00 minimum gives 2.50. With a roundamount of 0.5, a
						// value of 2.30 becomes 2.5, rounded to the nearest step whichever of
						// rounddown or roundup is set.
						vatValue = percent *(getEffectiveMinimum()    / 100);
						if (tariff.roundamount!=0 && (tariff.rounddown || tariff.roundup))
							vatValue = Math.round(vatValue / tariff.roundamount) * tariff.roundamount;
						// While the meter runs, the computed percentage is stored. Once stopped,
						// the stored amount is read back, so the surcharge stays at its last
						// running value.
						if (isStopped == false)
						{
							key = areaKey +"-"+ i2;
							extrasEditor.putString(key,""+vatValue);
							extrasEditor.commit();
						}
						else
						{
							key = areaKey +"-"+ i2;
							vatValue = AppUtils.parseDoubleOrDefault(0.0, extrasPreferences.getString(key,null));
						}
					}
					if ((tariff.extras.get(i)).equals("S"))
					{
						key = areaKey +"-"+ i2;
						extrasEditor.putString(key,""+vatValue);
					}

					// Negative amounts count as deductions, split by whether the label starts with
					// the hour string. Positive amounts go into accumulatedDistance.
					acc=acc+vatValue;
					String label = tariff.extras.get(i+1);
					if (label.startsWith(AppUtils.getResourceString(R.string.hour)))
					{
						distTotal0=distTotal0+(vatValue<0?-vatValue:0);
					}
					else
					{
						extrasTotal0=extrasTotal0+(vatValue<0?-vatValue:0);
					}
					accumulatedDistance= accumulatedDistance +(vatValue>0?vatValue:0);

					if (vatValue != 0)
					{
						if (accruedText.length() != 0)
							accruedText = accruedText + "<br>";
						accruedText = accruedText + tariff.extras.get(i+1) + " " + lastMessage + AppUtils.moneyFormat.format(vatValue) + " " + driverStatusText;
					}
				}
			}
			// -99999 marks accruedPrice when this pass switched fixed pricing on or off.
			if (fixedPriceActive!=taxed)
			{
				accruedPrice=-99999;
			}
		}
		catch (Exception ignored)
		{
		}
		String engineLabel = AppUtils.getResourceString(R.string.ERROR);
		if (acc != 0)
		{
			boolean suppressExtras = AppUtils.isShowExtrasWhenIncluded();
			if (calcRunning2)
				engineLabel = engineLabel + " " + AppUtils.getResourceString(R.string.INCLUDED);
			else
				engineLabel = engineLabel + " " + AppUtils.getResourceString(R.string.AdditiontoFareAmount);
			if (suppressExtras)
			{
				engineLabel = engineLabel + "\n" + AppUtils.moneyFormat.format(acc);
			}
		}
		// The label is written only when it changes, so an unchanged label costs no commit.
		if (!preferences.getString("EXTRASENGINE", "").equals(engineLabel))
		{
			prefsEditor.putString("EXTRASENGINE", engineLabel);
			prefsEditor.commit();
		}
		return acc;
	}



	public static void processLocation(Location location,boolean go)
	{
		// Once set, debugMode stays true. It is latched the first time the meter runs with
		// positive speed.
		if (debugMode == false)
			debugMode = isStopped == false && location.getSpeed() > 0;
		int satellites = -1;
		BaseBundle extras = location.getExtras();
		if (extras != null)
			satellites = extras.getInt("satellites");
		String accStr = ""+location.getSpeedAccuracyMetersPerSecond();
		// With go false, only debugMode can change.
		if (go == false)
			return;
		if (location.getSpeed() < 0) {
			DebugLog.logBreadcrumb("I=Location speed was negative->" + location.getSpeed());
			// The caller's Location keeps its speed; a copy with zero speed is used from here on.
			Location tmpLocation = new Location(location);
			tmpLocation.setSpeed(0);
			location = tmpLocation;
		}

		String provider = location.getProvider();
		long currentTimeMillis =System.currentTimeMillis();
		long value4 = 0L;
		if (provider != null && provider.equals("gps"))
		{
			value4 = location.getTime();
			// The smallest lag seen so far is added to the fix time. For example, a fix 3000 ms
			// old with a minimum lag of 1200 ms is re-stamped 1800 ms in the past.
			long time2 = (currentTimeMillis - value4);
			if (time2>0L)
			{
				DebugLog.logBreadcrumb("A=GPS trailing from the past " + time2+" "+ minGpsLag);
				minGpsLag = Math.min(time2,minGpsLag);
				location.setTime(value4+(long)minGpsLag);
			}
		}
		// No fix keeps a time later than now.
		if (location.getTime() > currentTimeMillis)
		{
			DebugLog.logBreadcrumb("A=GPS Future changed from "+ (location.getTime() - currentTimeMillis));
			location.setTime(currentTimeMillis);
		}
		if (provider != null && provider.equals("fused") && AppUtils.isRemoveFusedLocations()) {
			DebugLog.logBreadcrumb("A=Fused rejected->" + location.getLatitude() + "_" + location.getLongitude() +" "+ "Sp:" + location.getSpeed());
			return;
		}
		if (provider != null && provider.equals("network"))
		{
			// Network fixes are always stamped with the current time.
			if (location.getTime() != currentTimeMillis)
			{
				DebugLog.logBreadcrumb("A=GPS network modified time->" + (location.getTime() - currentTimeMillis));
				location.setTime(currentTimeMillis);
			}
		}
		// During a trip the extras bundle is replaced, so only baseSatellites is passed on. The
		// count read earlier is only logged.
		if (AppUtils.tripStarted) {
			Bundle bundle9 = new Bundle();
			bundle9.putInt("satellites", baseSatellites);
			location.setExtras(bundle9);
		}
		DebugLog.logBreadcrumb("LOC;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getProvider() + "; Alt:" + location.getAltitude() + location.getAccuracy() + ";" + location.getSpeed() + ";" + location.getTime() + ";" + accStr + ";" + satellites + ";" + debugMode);
		processLocation(location);
		// Tracking is switched off once two locations are in the history while the meter runs.
		// Failures are ignored.
		if (isStopped == false && trackingEnabled == true && locationHistory.size() == 2)
		{
			try
			{
				AppUtils.getActivity().setTracking(false);
			}
			catch (Exception t){}
		}
	}




	public static void loadTariffsFromXml() {
		String fileName = AppUtils.historyFolder;
		fileName = "TariffOWNObject41" + fileName + ".xml";
		String filePath = AppUtils.getStorageDir() + "/" + AppUtils.historyFolder + "/" + fileName;
		FileInputStream fis = null;
		File file = new File(filePath);

		try {
			fis = new FileInputStream(file);
		} catch (Exception ignored) {
		}

		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(fis);
			doc.getDocumentElement().normalize();

			// The cache is cleared only after a successful parse, so a missing or unreadable file
			// leaves the previous tariffs in place.
			cachedTariffs.clear();
			DebugLog.logBreadcrumb("I=Root element :" + doc.getDocumentElement().getNodeName());
		} catch (Exception e) {

			return;
		}

		try {
			// Elements Cache0, Cache1 and so on are read in order. The first number with no
			// element ends the scan, so a gap hides every later entry.
			for (int cacheNum = -1; ; ) {
				cacheNum++;
				String tagName = "Cache" + cacheNum;
				NodeList nList = doc.getElementsByTagName(tagName);
				if (nList == null || nList.getLength() == 0)
					break;

				for (int i = 0; i < nList.getLength(); i++) {
					Node node = nList.item(i);
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;

					Element element = (Element) node;
					tarifdata data = new tarifdata();

					Field[] fields = tarifdata.class.getDeclaredFields();
					for (Field f : fields) {
						String fieldName = "";
						Class classz;
						try {
							f.setAccessible(true);
							classz = f.getType();
							fieldName = f.getName();
						} catch (Exception e) {
							DebugLog.logBreadcrumb("MTC_FieldsError->" + fieldName);
							continue;
						}
						String value;
						try {
							// Each declared field is filled from a child element named after it,
							// or else from the element named by getFieldCode. A missing element
							// yields "", which fails numeric parsing and leaves the field at its
							// default.
							Node tempNode = element.getElementsByTagName(fieldName).item(0);
							if (tempNode == null) {
								String code = getFieldCode(fieldName);
								tempNode = element.getElementsByTagName(code).item(0);
							}
							value = tempNode.getFirstChild().getNodeValue();
						} catch (Exception e) {
							value = "";
						}
						if (value == null)
							value = "";
						try {
							if (classz.equals(boolean.class))
								f.setBoolean(data, value.equals("true"));
							if (classz.equals(long.class))
								f.setLong(data, Long.parseLong(value));
							if (classz.equals(double.class))
								f.setDouble(data, Double.parseDouble(value));
							if (classz.equals(String.class))
								f.set(data, value);
							if (classz.equals(int.class))
								f.set(data, Integer.parseInt(value));
							if (classz.equals(ArrayList.class)) {
								// The text is expected as "[a, b, c]": brackets are stripped and
								// the rest is split on comma-space.
								List<String> list = (Arrays.asList(value.substring(1, value.length() - 1).split(", ")));
								// Lists whose first two entries are numbers are stored as doubles
								boolean numeric = false;
								// A list counts as numeric only if it has at least four entries
								// and its first two parse. Then every entry must parse, or the
								// whole field is left unset.
								if (list != null && list.size() >= 4) {
									try {
										Double.parseDouble(list.get(0));
										Double.parseDouble(list.get(1));
										numeric = true;
									} catch (Exception ignored) {
									}
								}
								ArrayList targetList = new ArrayList();
								if (numeric) {
									for (String item : list) {
										targetList.add(Double.parseDouble(item));
									}
								} else {
									for (String item : list) {
										targetList.add(item);
									}
								}
								f.set(data, targetList);
							}
						} catch (Exception e) {
							DebugLog.logBreadcrumb("MTC_FieldsError->" + fieldName);
						}
					}

					// Validate data
					try {
						// A tariff is cached only if vectices has a first element readable as a
						// number. Others are reported and dropped.
						Double.toString(data.vectices.get(0).doubleValue());
						cachedTariffs.add(data);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(new Throwable("WRITECACHE5->" + data.area_ref + "-" + data.area_seq + " " + data.toString()));
					}

				}
			}
		} catch (Exception ignored) {
		}

	}




	static void handleLocationNotice(FareEngine fareEngine, Location location, String feedKey) {
		fareEngine.endIdleTrip(location, feedKey);
	}



	static void setFareRunning(FareEngine fareEngine, boolean running) {
		fareEngine.fareRunning = running;
	}



	static void runEndIdleTripNow(FareEngine fareEngine, Location location) {
		fareEngine.endIdleTripNow(location);
	}



	public static FareEngine getInstance() {
		return instance;
	}


	static String getAreaKey() {
		// Without a tariff the key is "", so extras keys become "-0", "-2" and so on.
		if (tariff == null) {
			DebugLog.logBreadcrumb("I=tarifread is null");
			return "";
		}
		return tariff.area_ref + "-" + tariff.area_seq;
	}


	static void handleAddressUpdate(FareEngine fareEngine, String uLat, long tripSessionTimestamp, Address currentAddress, String displayText, Location location) {
		fareEngine.sendIdleTrip(uLat,tripSessionTimestamp,currentAddress,displayText,location);
	}


	public static String formatFareSummary(double km, double totalFare, double accumulatedTime, String distanceText, double minimumValue, String mode, FareSummary summary) {
		double pricePerKm;
		String out2 = "";
		boolean crossover = AppUtils.isCrossoverOnReceipt();
		if (km == 0)
			return "";
		// Fare per distance unit. A zero km has already returned "" above, so this never divides
		// by zero.
		pricePerKm = totalFare / km;
		String txt = "";
		txt = AppUtils.getResourceString(R.string.AverageprincesingAmounfor) + distanceText + ": " + AppUtils.moneyFormat.format(pricePerKm) + " " + tariff.area_ccy;
		if (accumulatedTime != 0)
		{
			if (crossover)
			{
				DecimalFormat df = new DecimalFormat();
				df.setDecimalSeparatorAlwaysShown(false);
				df.setMaximumFractionDigits(0);
				df.setMinimumFractionDigits(0);
				df.setGroupingUsed(false);
				// totalFare / pricePerKm equals km, so this is 3600 × km / accumulatedTime. For
				// example, 10 over 1800 gives 20.
				double perHour = 3600.0/accumulatedTime*totalFare/pricePerKm;
				out2 = AppUtils.getResourceString(R.string.AverageprincesingAmount)+ ": " + df.format(perHour);
				txt = txt + " " + out2;
			}
			else
			{
				// The fare is scaled to 60 time units. For example, 15.00 over 30 gives 30.00.
				double min1000to60m = 60/accumulatedTime*totalFare;
				out2 = AppUtils.getResourceString(R.string.AverageprincesingAmounthour) + ": " + AppUtils.moneyFormat.format(min1000to60m);
				txt = txt + " " + out2;
			}
		}
		// Once a charge has been shown, hasCharge keeps every later line in range form, even when
		// minimumValue is 0.
		if (minimumValue != 0 || summary.hasCharge)
		{
			summary.hasCharge = true;
			summary.currentFare = minimumValue;
			summary.chargeText = out2;
			String sTotal;
			String sCurrent;
			String label;
			if(mode.equals("D")){
				NumberFormat formatter = new DecimalFormat("###0.##");
				sTotal = formatter.format(summary.amount);
				sCurrent =formatter.format(summary.currentFare);
				label = distanceText +": ";
			} else {
				label = tariff.area_ccy+": ";
				sTotal = AppUtils.moneyFormat.format(summary.amount);
				sCurrent = AppUtils.moneyFormat.format(summary.currentFare);
			}
			// The range runs from the previous line's upper bound to minimumValue, or to infinity
			// when it is 0. That bound then becomes the next line's start.
			txt = label + sTotal+"-"+(minimumValue==0?"\u221E":sCurrent) + " / "+ AppUtils.moneyFormat.format(pricePerKm) + " " + tariff.area_ccy + " " + out2;
			summary.amount = summary.currentFare;
		}
		return txt;
	}




	static double getActiveMinimum() {
		// AppUtils.busy selects alternateMinimum over baseCharge.
		return AppUtils.busy ?alternateMinimum: baseCharge;
	}



	static double getEffectiveMinimum() {
		double det2 = getActiveMinimum();
		// The minimum never falls below area_mincharge, so the initial -1 settings fall back to
		// it.
		if (det2 < tariff.area_mincharge)
			det2 = tariff.area_mincharge;
		return det2;
	}


	static Notification buildNotification() {
        // cachedNotification is returned when set. Otherwise the channel is created and a new
        // notification is built and stored in builtNotification.
        if (cachedNotification != null) return cachedNotification;
		Bitmap icoLg = AppUtils.AppIconFacade.loadAppIcon(MyApp.getAppContext().getPackageManager(), MyApp.getAppContext().getPackageName());
		final String CHANNEL_ID = AppUtils.getResourceString(R.string.AppName)+"_46";
		CharSequence channelName = AppUtils.getResourceString(R.string.AppName);
		// NotificationChannel requires API 26. Creating a channel whose ID already exists does not
		// reset the user's settings for it.
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
		String descriptionText = AppUtils.getResourceString(R.string.AppName);
		notificationChannel.setDescription(descriptionText);
		NotificationManager notificationManager = MyApp.getAppContext().getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(notificationChannel);
		String str2 = AppUtils.getResourceString(R.string.TheAppIsRunningInTheBackground);
		Spanned styledLine = HtmlCompat.fromHtml(str2, HtmlCompat.FROM_HTML_MODE_LEGACY);
		Intent intent = new Intent(MyApp.getAppContext(), com.altavo.AltaVoActivity.class);
		NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(styledLine);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApp.getAppContext(), CHANNEL_ID).setContentTitle(AppUtils.getResourceString(R.string.AppName)).setColor(Color.WHITE).setLargeIcon(icoLg).setOngoing(true).setStyle(textStyle).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.drawable.icon);
		// FLAG_IMMUTABLE or FLAG_MUTABLE is required for PendingIntents when targeting Android 12
		// and later.
		int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getActivity(MyApp.getAppContext(), 0, intent, pendingFlags);
		builder.setContentIntent(pendingIntent);
        return builtNotification = builder.build();
    }



public static boolean processLocation(Location location)
{

	boolean result=true;

    rejectReason =0;

    String localprovider=location.getProvider();
    String migPrefix;
    if (localprovider == null){
        migPrefix="?";
    } else
    {
        migPrefix=localprovider.toLowerCase();

    }

    BaseBundle b=location.getExtras();
    // Defaults to baseSatellites, so the satellite checks pass unless a gps fix reports a non-zero
    // count below the base. Extras are read only while not running.
    satelliteCount= baseSatellites;
    if ((!running ) && (b !=null)) {
        	if (migPrefix.equals("gps")) {
				int localsatcount = b.getInt("satellites");
				if (localsatcount != 0) {
					satelliteCount = localsatcount;
				}
			}
    }

    String tag="";
    if (localprovider==null)
        tag=" ? ";
    else
        tag=TAG_PROVIDER+migPrefix+ TAG_PROVIDER;
    // filterLocation reads and appends to locationHistory, so it runs under the same lock used for
    // other history access.
    synchronized (locationHistory) {
        result = filterLocation(location);
    }
        if (result) {
            AppUtils.previousLocation = location;
            lastFixTime = location.getTime();
            lastLocationTime = location.getTime();
        }


    float locationAccuracy=location.getAccuracy();


    // Created on first use and reused, with up to 8 decimals and 4 integer digits.
    if (coordFormat==null) {
        coordFormat = new DecimalFormat();

        coordFormat.setMaximumFractionDigits(8);
        coordFormat.setMaximumIntegerDigits(4);
    }

   DebugLog.logBreadcrumb( "A=GPS " + tag +
            (result ? "OK " : "REJECTED ") +

			coordFormat.format(location.getLatitude()) + " , " +
			coordFormat.format(location.getLongitude()) +
					" Ac=" + locationAccuracy +
			" Sp=" + String.valueOf(location.getSpeed())  +
					" Tim=" + String.valueOf(location.getTime(
			)) + " Sat=" + satelliteCount +
					" numLoc=" + locationCount + " accPrf="+AppUtils.prefs.getString("gpstolerance",AppUtils.getDefaultIntervalSeconds())+ ((result) ? "" : " R="+ rejectCode));

	return result;
}







/**
 * Returns zeros unless entry kk of samples is a Date that is not in ignoredTimes and not before cutoffTime.
 * Any exception, such as a bad index, also leaves both zero.
 */
private static void computeElapsedSeconds(ArrayList samples, boolean fromPrevious, int kk, DistanceState acc) {
	acc.waitCurrent = 0;
	acc.waitAccrued = 0;
	try {
		Object instance = samples.get(kk);

		if (!instance.getClass().getName().contains("Date"))
			return;
		if (ignoredTimes.contains(instance))
			return;

		Date date = (Date) samples.get(kk);
		if (date.getTime() < cutoffTime)
			return;

		if (fromPrevious) {
			if (samples.size() < 2) {
				instance = cutoffTime;
			} else {
				instance = samples.get(kk - 1);
			}
			if (instance.getClass().getName().contains("Date")) {
				Date previousDate = (Date) instance;
				// With fromPrevious set, accrued holds whole seconds since the previous Date entry.
				// Long division truncates, so 90 500 ms gives 90. If the previous entry is not a
				// Date, the code falls through to the last-entry check.
				acc.waitAccrued = (date.getTime() - previousDate.getTime()) / DateUtils.SECOND_IN_MILLIS;
				return;
			}
		}
		if (kk != samples.size() - 1)
			return;

		// Only the last sample gets an age, measured in whole seconds from its time to now.
		acc.waitCurrent = (new Date().getTime() - date.getTime()) / DateUtils.SECOND_IN_MILLIS;
	} catch (Exception e) {
	}
}



static boolean filterLocation(Location location)
{
	isStopped = AppUtils.prefs.getBoolean("STOPPED", true);
	// The fix time is ahead of the clock by more than the future tolerance. This check is applied
	// only while not stopped.
	if ((!isStopped) && ((System.currentTimeMillis()-location.getTime())<-AppUtils.getGpsFutureTolerance() )) {//discards
		// fixes too far in the future
		rejectReason = 50;
		String timeString = AppUtils.compactDateFormat.format(location.getTime());
		rejectCode="From the future"+"->"+ location.getProvider()+" Time="+timeString;
		return false;
	}

 	int accCheck=AppUtils.getGpsAccuracy(Integer.parseInt(AppUtils.prefs.getString("gpstolerance", AppUtils.getDefaultIntervalSeconds())));

	rejectedBySpeed = false;
	allowMoveUpdate = true;
	locationCount++; /// each location


    // first fix after a Date marker (or an empty list)
    if (!isStopped && (locationHistory.size()==0 || locationHistory.get(locationHistory.size() - 1).getClass().getName().contains("Date"))) {
        String lastProvider = location.getProvider();
        boolean networkLocation= (lastProvider != null) && (!lastProvider.toLowerCase().equals("gps") && (!lastProvider.toLowerCase().equals("fused")) );
        // The first counted fix seeds lastAcceptedLocation. Later passes rely on it being
        // non-null. Identical coordinates from gps or fused are not counted toward the ten-fix
        // limit.
        if (locationCount == 1) {
            lastAcceptedLocation = new Location(location);
        }else
            {
            if ((location.getLatitude() == lastAcceptedLocation.getLatitude()) &&
                    (location.getLongitude() == lastAcceptedLocation.getLongitude())
                    && (!networkLocation)) {
                locationCount--; //don't count, same number of locations
            }
        }
        lastAcceptedLocation.setLatitude(location.getLatitude());
        lastAcceptedLocation.setLongitude(location.getLongitude());
        boolean isForceGpsAtStart=AppUtils.isForceGpsAtStart();
        if (!running&& isForceGpsAtStart) {
            //wait for respectable number of satellites at the start
            boolean gpsState=false;
            if (acceptZeroSatellites && (satelliteCount==0))
                gpsState=true;
            if (satelliteCount>=baseSatellites)
                gpsState=true;

            // Before the meter is running with force-GPS-at-start, network fixes and GPS fixes
            // with too few satellites are refused. A GPS fix resets the count to 0, so only
            // network fixes can get past this after ten counted tries.
            if (((networkLocation) || (!gpsState)) && (locationCount<10)) {

                if (!networkLocation )
                    locationCount=0;
                if (networkLocation)
                    rejectReason= 30;
                else
                    rejectReason= 37;
                rejectCode = "Carrier->" + lastProvider+" numloc="+locationCount;

                return false;
            }
        }

        // allow 10 m of slack on the reported accuracy
        double accuracy=location.getAccuracy()-ACCURACY_BUFFER;
        if (accuracy<MIN_ACCURACY) accuracy=MIN_ACCURACY;
        if ((accuracy<MIN_ACCURACY) || (accuracy>accCheck)) {
            if (locationCount<999999) {
                rejectReason = 31;
                        rejectCode = "Accuracy->" + accCheck + "Carrier->" + lastProvider + " numloc=" + locationCount;


                return false;
            }
        }

        // The history holds only its starting marker, so this fix becomes the first stored
        // location. cacheTotal then points at index 1.
        if (locationHistory.size() == 1) {
            onSatelliteFix(location.getTime());


            synchronized (locationHistory) {
                locationHistory.add(location);
            }
            locationCount = 0;
            previousCacheTotal =cacheTotal;
            cacheTotal = locationHistory.size() - 1;

            saveState(false);
            return true;
        }
    }



	//a gps location should have satellites (not 0)
        boolean gpsState=false;
        if (acceptZeroSatellites && (satelliteCount==0))
            gpsState=true;
        if (satelliteCount>=baseSatellites)
            gpsState=true;

        if ( (!isStopped ) && (!gpsState) && (location.getSpeed()>-990) ) {

            rejectReason = 37;

	               	rejectCode = "Numberofsatellites " +
			                       satelliteCount;


            return false;
        }
	if (location.getTime() < cutoffTime) {
		rejectReason = 32;

		rejectCode = "FromThePast" +
				       location.getTime() +
				       " Time:" +
				       cutoffTime;

		return false;
	}

    double deltatisd = 0.0;
	double aceleration = 0.0;
    boolean repeated=false;
	Location last=null;
    if (locationHistory.size()>0) {
        int sz = locationHistory.size();
        Object o = locationHistory.get(sz - 1); // get last historical location (if available)

        // make sure it is a Location item, date will be skipped
        if (!o.getClass().getName().contains("Date")) {
             last = (Location) o;

			deltatisd = location.getTime() - last.getTime();

			if (deltatisd < 0) {
				//in the past
				rejectReason = 32;
				rejectCode = "MoveTisd<0" +
						deltatisd +
						" MovTim=" +
						location.getTime() +
						" Last=" +
						last.getTime() +
						" Siz=" +
						(sz - 1);

				return false;
			}

			// Two fixes with the same timestamp are rejected here. Letting one through would also
			// make deltaSeconds zero in the acceleration step below.
			if (deltatisd == 0.0) {
				rejectReason = 33;

				rejectCode = "MoveTISD=" + 0;


				return false;
			}

            if (location.getAccuracy() < MIN_ACCURACY) {
                rejectReason = 31;
                rejectCode = "MoveAccuracy<0" + location.getAccuracy();
                return false;
            }
            if (location.getSpeed() < 0.0F && location.getSpeed() > -990) {
                rejectReason = 34;
                rejectCode = "MoveSpeed" + location.getSpeed();
                return false;
            }
            repeated = false;
            if (location.getSpeed() < LOW_SPEED_KMS && location.getSpeed() >= MIN_ACCURACY) {
                if ((location.getAccuracy() > accCheck ) && (locationCount<999999)) {
					rejectReason = 31;
					rejectCode = "MoveNumberLocations " + location.getAccuracy() + " locations:" + locationCount;

					return false;
				}
				if (cacheTotal !=0) {
                    Location previousLocation = (Location) locationHistory.get(cacheTotal);

                    // only if it was slowing down, not when stopped.
                    if (accuracyLimit != 999) {


                        if (previousLocation.getSpeed() > location.getSpeed() && previousLocation.getSpeed() >= -990) {
                            accuracyLimit = (int)location.getAccuracy(); //this is used for the last stopping point
                        }
                    }
                    else
                    {
                        accuracyLimit = (int)location.getAccuracy(); //this is used for the last stopping point

                    }

                }
                // at low speed a fix no more accurate than the best so far keeps the previous position
                if (location.getAccuracy() > accuracyLimit) {
                    repeated = true;
                }else
                {
                    // A fix exactly equal to the limit also counts as repeated.
                    repeated = location.getAccuracy() >= accuracyLimit;
                    // Lowering the limit to one below the truncated accuracy means the next fix
                    // must be clearly better. For example, 12.4 m sets the limit to 11, so a later
                    // 11.5 m fix is repeated.
                    accuracyLimit= (int)(location.getAccuracy()-REPEAT_ACCURACY_OFFSET);
				}
			}
            // The previous fix had no speed and both coordinates moved. Such a fix is accepted
            // only within accCheck, and it does not allow a move update.
            if ((last.getSpeed() < -990) && (last.getLatitude() != location.getLatitude()) && (last.getLongitude() != location.getLongitude())) // speed unknown on the last
            {

                    // previous speed unknown and position changed: accept only a fix with good accuracy
                    if (((location.getAccuracy() < MIN_ACCURACY) ||
                            (location.getAccuracy() > accCheck)) && (locationCount<499999)) {
                            rejectReason = 31;
                        rejectCode = "Movedontknow" +
                                location.getAccuracy() +
                                " Locs:" +
                                locationCount;
                        return false;
                    }
                    allowMoveUpdate = false;
            }

            double distanceDelta2 = 0.0;
            // cacheTotal 0 means no accepted location is indexed yet. In that case distance,
            // elapsed time and acceleration all stay 0.
            if (cacheTotal !=0) {
                // compare against the last accepted location instead of the last stored one
                last = (Location) locationHistory.get(cacheTotal);
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), last.getLatitude(), last.getLongitude(), distanceResult);

                distanceDelta2 =(double)distanceResult[0]; // distance in meters
            }

            double deltaSeconds = 0.0;
            if (cacheTotal !=0) {
                deltaSeconds = (double)(location.getTime() - last.getTime()) / 1000d;
            }

            double speedTmp = location.getSpeed();
            if (cacheTotal !=0 && location.getSpeed()>-990) {
                if (location.getSpeed() < MIN_ACCURACY)
                    speedTmp = last.getSpeed();
            }

            if ((distanceDelta2 != 0.0) && (last.getSpeed() != 0.0) && (last.getSpeed()>-990)) {

                // Constant-acceleration estimate from d = v0·t + a·t²/2, giving a = 2d/t² − 2v0/t.
                // For example, 100 m in 5 s from 10 m/s gives 200/25 − 20/5 = 8 − 4 = 4 m/s²,
                // which is inside the ±7 limit.
                aceleration = 2d * distanceDelta2 / (deltaSeconds * deltaSeconds) - 2f * last.getSpeed() / deltaSeconds;
            }

            // Applies only when the new fix reports a known speed. 55.5 m/s is about 200 km/h
            // (55.5 × 3.6 = 199.8). A hit sets rejectedBySpeed, and because this path returns, the
            // position is never saved.
            if ((location.getSpeed() > -990) && ((speedTmp >= MAX_SPEED_MS) || (aceleration > MAX_ACCELERATION_2D) || (aceleration < -MAX_ACCELERATION_2D))) {

                rejectReason = 39;

                rejectCode = "Speed/Veloc->" +
                        speedTmp +
                        "/" +
                        aceleration+ " " + String.valueOf(locationHistory.size());

                rejectedBySpeed = true;
                allowMoveUpdate = true;

                return false;
            }

		} else {
            // After a Date marker the fix must not predate it. The accuracy test here uses the raw
            // value without the 10 m slack. allowMoveUpdate is cleared unless the marker is the
            // only entry.
            Date date = (Date) o;
            if (location.getTime() < date.getTime()) {
                rejectReason = 32;
                rejectCode = "MoveDate" +
                        location.getTime() +
                        " Time:" +
                        date.getTime();

                return false;
            }

            double accuracy = location.getAccuracy();
            if (((accuracy < MIN_ACCURACY) ||
                    (accuracy > accCheck)) && (locationCount<999999)) {
                rejectReason = 31;
                rejectCode = "MoveAccuracy" +
                        location.getAccuracy() +" accCheck:"+accCheck;

                return false;
            }
            if (locationHistory.size()>1)
                allowMoveUpdate = false;
        }
    }

    locationCount=0;
    Location newLocation = new Location(location);
    // A repeated fix copies position, altitude and accuracy from last, forces speed to 0 and keeps
    // the new time. last is the entry at cacheTotal when cacheTotal is non-zero.
    newLocation.setLatitude((repeated) ? last.getLatitude() : location.getLatitude());
    newLocation.setLongitude((repeated) ? last.getLongitude() : location.getLongitude());
    newLocation.setAltitude((repeated) ? last.getAltitude() : location.getAltitude());
    newLocation.setAccuracy((repeated) ? last.getAccuracy() : location.getAccuracy());
    newLocation.setSpeed((repeated) ? 0 : location.getSpeed());
    newLocation.setTime(location.getTime());

	if (!isStopped)
	{String tag="";

		String localprovider=newLocation.getProvider();
		if (localprovider==null)
			tag=" ? ";
		else
			tag=TAG_PROVIDER+ localprovider +TAG_PROVIDER;

        String saveMsg="A=saveGPS "+tag+String.valueOf(locationHistory.size()+" tim="+newLocation.getTime()+ " rep="+((repeated) ? "YES" : "NO"));
        //save even if repeated locations
        DebugLog.logBreadcrumb(saveMsg);
        if (repeated) DebugLog.logBreadcrumb("A=Repeated   lat="+newLocation.getLatitude()+ " lon="+newLocation.getLongitude());
        synchronized (locationHistory) {
            // An empty history never receives a location here, so stored locations always follow
            // an earlier entry.
            if (locationHistory.size()!= 0)
                locationHistory.add(newLocation);
        }
        saveState(false);
    }

    if (!rejectedBySpeed)
    {
        prefsEditor.putString(("HEREIAMSETPOSITION"), String.valueOf(System.currentTimeMillis()));
        prefsEditor.commit();
    }

    // Only fixes with a known speed move cacheTotal, and they point it at the last history entry.
    if ((location.getSpeed()>=-990)) {
        previousCacheTotal = cacheTotal;
        cacheTotal = locationHistory.size() - 1; // we use this to find the last one later
    }
	return true;
}




	/**
	 * Loads the limits of state.phase into state, the GPS or the OBD fare. Levels 1–4 have a limit, level 5 is
	 * unbounded, and any other level zeros the unit price and units.
	 */
	private static void applyTariffLevel(FareState state, final boolean requestRefresh, final boolean advanceLevel)
{

    // requestRefresh starts the next distance/time units from the current limits and updates the description text
    // advanceLevel moves to the next level of the tariff's area limits

    double localArea_price;
    double localArea_limit;
    double lArea_unit_time;
    double local_unit_dist;
    int limitType=2;

    if (advanceLevel) {
        state.phase++;
        DebugLog.logBreadcrumb("I=New_LIMIT->"+state.phase);

    }

    switch(state.phase)
    {

        case 1: localArea_limit=tariff.area_limit1;
            lArea_unit_time=tariff.area_unit_time1;
            // A zero unit time or distance becomes 9999999, which pushes the next boundary out of
            // reach.
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            // The tariff unit distance is in km and is stored here in metres. For example, 0.25
            // becomes 250.
            local_unit_dist=tariff.area_unit_dist1*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=tariff.area_price1;
            if (tariff.area_unit_limit_type1.equals("D")) limitType=1;
            break;
        case 2: localArea_limit=tariff.area_limit2;
            lArea_unit_time=tariff.area_unit_time2;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=tariff.area_unit_dist2*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=tariff.area_price2 ;
            if (tariff.area_unit_limit_type2.equals("D")) limitType=1;
            break;
        case 3: localArea_limit=tariff.area_limit3;
            lArea_unit_time=tariff.area_unit_time3;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=tariff.area_unit_dist3*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=tariff.area_price3 ;
            if (tariff.area_unit_limit_type3.equals("D")) limitType=1;
            break;
        case 4: localArea_limit=tariff.area_limit4;
            lArea_unit_time=tariff.area_unit_time4;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=tariff.area_unit_dist4*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=tariff.area_price4 ;
            if (tariff.area_unit_limit_type4.equals("D")) limitType=1;
            break;
        case 5: localArea_limit=99999999;
            lArea_unit_time=tariff.area_unit_time5;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=tariff.area_unit_dist5*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=tariff.area_price5 ;
            limitType=0;
            break;
        default: localArea_limit=0;
            lArea_unit_time=0;
            local_unit_dist=0;
            localArea_price=0 ;
            limitType=0;
            break;
    }

    tariff.increment = localArea_price;
	state.exactUnitPrice=0;//recalculates increment
	if (state.unitDivisor!=0)
        state.exactUnitPrice=(localArea_price*lArea_unit_time/state.unitDivisor);
	state.unitPrice=localArea_price;

    // A zero limit sets a very high limit and keeps the previous limitType.
    if (localArea_limit!=0)
    {
        state.deadline=localArea_limit;
        state.deadlineMode=limitType;
    }
    else{
        //  to avoid crazy fares, we need to put high limit
        state.deadline=99999999;
    }

	if (requestRefresh)
	{
        DebugLog.logBreadcrumb( "I=New_LIMIT_Dist1->" + state.includedDistance + " -> " + state.distanceLimit);
        // The distance grid continues from the last boundary, while time units restart from the
        // current total time.
        state.includedDistance=state.distanceLimit;
		state.distanceLimit=state.includedDistance+local_unit_dist;
		state.includedTime=state.timeTotal;
		if ((advanceLevel) && (state.phase==1) && (tariff.area_startingcharge_includes==0))
            state.includedTime=0;
          state.timeLimit=state.includedTime + lArea_unit_time;

		if (distanceBased && (local_unit_dist!=0) && (AppUtils.busy == (state == obdFare)))
		{
            // Price per km is 1000 / unit metres × unit price. For example, 250 m at 0.50 gives
            // 2.00.
            detailText = currentTariffName + " "+ AppUtils.moneyFormat.format(1000d/local_unit_dist*localArea_price) + " " + tariff.area_ccy;
			if (AppUtils.isSwissTariff()) {
                prefsEditor.putString("MAINDESCTEXT", AppUtils.getResourceString( R.string.km_0_75));
            }
		}
		else if ((!distanceBased) && AppUtils.isSwissTariff() && (AppUtils.busy == (state == obdFare)) )
         {
                prefsEditor.putString("MAINDESCTEXT", AppUtils.getResourceString(R.string.speed_30_km5e14_78_32_sfr));
            }
	}
	else
	{
		// The reverse of the refresh branch: distance units restart from the current total
		// distance, while the time grid continues from the last boundary.
		state.includedDistance=state.distanceTotal;
		if ((advanceLevel) && (state.phase==1) && (tariff.area_startingcharge_includes_type==0))
			state.includedDistance=0;


		DebugLog.logBreadcrumb( "I=New_LIMIT_Dist2->" + state.distanceLimit + " -> " + state.includedDistance+" "+ local_unit_dist);

		state.distanceLimit=state.includedDistance+local_unit_dist;

        state.includedTime=state.timeLimit;
		state.timeLimit=state.includedTime+lArea_unit_time;

	}

}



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
                if (!(location.getSpeed() > -990) || !(lv_dV2 >= MAX_SPEED_MS || lv_dA > MAX_ACCELERATION_2D || lv_dA < -MAX_ACCELERATION_2D)) ;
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
                    showToast(s);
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
        // lastKnownLocation.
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
        lastKnownLocation = location;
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
                speakQuietly(price + " " + tariff.area_ccy);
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
        if (AppUtils.currentSession != null) {
            lastSessionNumber = AppUtils.currentSession.sessionnumber;
            AppUtils.currentSession.idletype = "";
            DebugLog.saveSession(AppUtils.currentSession);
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
            if (lastKnownLocation != null)
                AppUtils.currentLocation = new Location(lastKnownLocation);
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
        odometerAtOpen = 0;
        try {
            if (AppUtils.connectedThread != null) {

                // The odometer reply must parse as an integer. Any failure is logged and the value
                // set to 0.
                AppUtils.connectedThread.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                String response = AppUtils.connectedThread.getCalculatedResult();
                DebugLog.logBreadcrumb("A=SNDPOS_ODO_meteratopen->" + response);
                odometerAtOpen = Integer.parseInt(response);
            }
        } catch (Exception E) {
            DebugLog.logBreadcrumb("A=SNDPOS_ODO_meteratopenCRASH->" + E.getLocalizedMessage());
            odometerAtOpen = 0;
        }


    }



    public static synchronized void postEvent(Map params) {
    }



    public static ArrayList buildInfoList() {
        return buildTariffLines();
    }



    public static void onTariffChanged(tarifdata newTariff) {
    }



	// Builds the display lines describing every tariff in use during the trip.
	public static ArrayList buildTariffLines() {

	    ArrayList<SpannableString> tariffLines = new ArrayList<>();
	    DateFormat timeFormatter = new SimpleDateFormat("HH:mm", FareEngine.locale);
	    // One summary is shared by all tariffs, so flags, rate text and line indexes set for an
	    // earlier tariff stay in effect for later ones.
	    FareSummary fareSummary = new FareSummary();

	    boolean hasTariffRows = false;

	    for (int detailTariffIndex = 0; detailTariffIndex < FareEngine.tariffList.size(); detailTariffIndex++) {

	        tarifdata tariffData = FareEngine.tariffList.get(detailTariffIndex);

	        // tariffChangeTimes is read at the same index as tariffList, so it needs an entry for
	        // every tariff after the first.
	        if (detailTariffIndex != 0) {
	            CharSequence tariffChangeText =
	                AppUtils.getResourceString(R.string.appname2)
	                    + " "
	                    + timeFormatter.format(FareEngine.tariffChangeTimes.get(detailTariffIndex));
	            tariffLines.add(new SpannableString(tariffChangeText));
	        }

	        CharSequence tariffHeader =
	            AppUtils.getResourceString(R.string.vestgizmo)
	                + " "
	                + tariffData.toString();

	        SpannableString tariffHeaderSpannable = new SpannableString(tariffHeader);
	        tariffHeaderSpannable.setSpan(
	            new StyleSpan(Typeface.BOLD),
	            0,
	            tariffHeaderSpannable.length(),
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
	        );

	        tariffLines.add(tariffHeaderSpannable);
	        fareSummary.startingChargeIncludes = tariffData.area_startingcharge_includes;

	        String distanceUnitText =
	            tariffData.area_meas_unit.equals("K")
	                ? AppUtils.getResourceString(R.string.perkmtext)
	                : AppUtils.getResourceString(R.string.permitext);

	        // Shows 2 to 4 decimals: 1.5 gives "1.50", 1.23456 gives "1.2346".
	        DecimalFormat priceFormat = new DecimalFormat("###0.00##");

	        if (tariffData.area_startingcharge != 0) {

	            String startingChargeText =
	                AppUtils.getResourceString(R.string.startingcharge)
	                    + AppUtils.moneyFormat.format(tariffData.area_startingcharge)
	                    + " "
	                    + tariffData.area_ccy;

	            boolean hasIncludedDistance = false;

	            // Above 200 the included amount is not shown; the line becomes the long-distance
	            // label with the starting charge.
	            if (fareSummary.startingChargeIncludes > 200) {
	                startingChargeText =
	                    AppUtils.getResourceString(R.string.longdistancetrip)
	                        + " "
	                        + AppUtils.moneyFormat.format(tariffData.area_startingcharge)
	                        + " "
	                        + tariffData.area_ccy;
	                hasIncludedDistance = true;
	            } else if (fareSummary.startingChargeIncludes != 0) {
	                startingChargeText +=
	                    AppUtils.getResourceString(R.string.includes)
	                        + priceFormat.format(fareSummary.startingChargeIncludes)
	                        + " "
	                        + distanceUnitText;
	                hasIncludedDistance = true;
	            }

	            // After an included distance this value is worded as an extra charge, otherwise as
	            // included.
	            if (tariffData.area_startingcharge_includes_type != 0) {

	                // Shows 0 to 2 decimals: 2.0 gives "2", 2.5 gives "2.5".
	                DecimalFormat surchargeFormat = new DecimalFormat("###0.##");

	                if (hasIncludedDistance) {
	                    startingChargeText +=
	                        " "
	                            + AppUtils.getResourceString(R.string.extrachargeof)
	                            + " "
	                            + surchargeFormat.format(tariffData.area_startingcharge_includes_type)
	                            + " "
	                            + AppUtils.getResourceString(R.string.permile);
	                } else {
	                    startingChargeText +=
	                        AppUtils.getResourceString(R.string.includes)
	                            + " "
	                            + surchargeFormat.format(tariffData.area_startingcharge_includes_type)
	                            + " "
	                            + AppUtils.getResourceString(R.string.permile);
	                }
	            }

	            // The starting-charge text is built for every tariff but added only for the first
	            // one.
	            if (detailTariffIndex == 0) {
	                tariffLines.add(new SpannableString(startingChargeText));
	            }
	        }

	        if (
	            tariffData.area_unit_dist1 != 0
	                || tariffData.area_price1 != 0
	                || tariffData.area_unit_time1 != 0
	        ) {
	            CharSequence formattedTariff =
	                formatFareSummary(
	                    tariffData.area_unit_dist1,
	                    tariffData.area_price1,
	                    tariffData.area_unit_time1,
	                    distanceUnitText,
	                    tariffData.area_limit1,
	                    tariffData.area_unit_limit_type1,
	                    fareSummary
	                );

	            // Concatenating with "" turns the formatted text into a String, so any spans it
	            // carried are not kept.
	            tariffLines.add(new SpannableString("" + formattedTariff));

	            // firstIndex comes only from the step-1 line; later steps move only lastIndex.
	            if (tariffData.area_limit1 != 0) {
	                fareSummary.firstIndex = tariffLines.size() - 1;
	            }

	            if (tariffData.area_limit1 != 0) {
	                fareSummary.lastIndex = tariffLines.size() - 1;
	            }

	            // Step 2 is considered only when step 1 was shown and has a non-zero limit; each
	            // later step needs the previous step's limit to be non-zero.
	            hasTariffRows = tariffData.area_limit1 != 0;
	        }

	        // Each further price step is shown only while the previous step has a limit.
	        if (hasTariffRows) {

	            // The flag for the next step comes from this step's limit before checking whether
	            // this step has any values, so a step with no values but a non-zero limit still
	            // lets the next step be shown.
	            hasTariffRows =
	                tariffData.area_limit2 != 0;

	            if (
	                tariffData.area_unit_dist2 != 0
	                    || tariffData.area_price2 != 0
	                    || tariffData.area_unit_time2 != 0
	            ) {
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist2,
	                        tariffData.area_price2,
	                        tariffData.area_unit_time2,
	                        distanceUnitText,
	                        tariffData.area_limit2,
	                        tariffData.area_unit_limit_type2,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));

	                if (tariffData.area_limit2 != 0) {
	                    fareSummary.lastIndex = tariffLines.size() - 1;
	                }
	            }
	        }

	        if (hasTariffRows) {

	            hasTariffRows =
	                tariffData.area_limit3 != 0;

	            if (
	                tariffData.area_unit_dist3 != 0
	                    || tariffData.area_price3 != 0
	                    || tariffData.area_unit_time3 != 0
	            ) {
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist3,
	                        tariffData.area_price3,
	                        tariffData.area_unit_time3,
	                        distanceUnitText,
	                        tariffData.area_limit3,
	                        tariffData.area_unit_limit_type3,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));

	                if (tariffData.area_limit3 != 0) {
	                    fareSummary.lastIndex = tariffLines.size() - 1;
	                }
	            }
	        }

	        if (hasTariffRows) {

	            hasTariffRows =
	                tariffData.area_limit4 != 0;

	            if (
	                tariffData.area_unit_dist4 != 0
	                    || tariffData.area_price4 != 0
	                    || tariffData.area_unit_time4 != 0
	            ) {
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist4,
	                        tariffData.area_price4,
	                        tariffData.area_unit_time4,
	                        distanceUnitText,
	                        tariffData.area_limit4,
	                        tariffData.area_unit_limit_type4,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));

	                if (tariffData.area_limit4 != 0) {
	                    fareSummary.lastIndex = tariffLines.size() - 1;
	                }
	            }
	        }

	        if (hasTariffRows) {

	            if (
	                tariffData.area_unit_dist5 != 0
	                    || tariffData.area_price5 != 0
	                    || tariffData.area_unit_time5 != 0
	            ) {
	                // Step 5 has no limit of its own: it passes 0, reuses step 4's limit type and
	                // always becomes the last line of the step range.
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist5,
	                        tariffData.area_price5,
	                        tariffData.area_unit_time5,
	                        distanceUnitText,
	                        0,
	                        tariffData.area_unit_limit_type4,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));
	                fareSummary.lastIndex = tariffLines.size() - 1;
	            }
	        }

	        // Shown only when step 1 has no time unit; the non-zero area_slow_seconds check also
	        // keeps the division below from dividing by zero.
	        if (
	            tariffData.area_slow_surch != 0
	                && tariffData.area_unit_time1 == 0
	                && tariffData.area_slow_seconds != 0
	        ) {

	            String lowSpeedText =
	                AppUtils.getResourceString(R.string.itoglurchargeof);

	            // Scales the surcharge to 60 seconds: 0.50 per 30 seconds gives 60 / 30 × 0.50 =
	            // 1.00, shown with the per-minute label.
	            double hourlySurcharge =
	                (60.0 / tariffData.area_slow_seconds)
	                    * tariffData.area_slow_surch;

	            lowSpeedText +=
	                AppUtils.moneyFormat.format(hourlySurcharge)
	                    + " "
	                    + tariffData.area_ccy
	                    + " "
	                    + AppUtils.getResourceString(R.string.permin);

	            DecimalFormat speedFormat = new DecimalFormat("##0");

	            // 1 shows the stationary text, 999 adds no speed text, any other value shows one
	            // less, so 20 shows as 19.
	            if (tariffData.area_slow_speed == 1) {
	                lowSpeedText += AppUtils.getResourceString(R.string.stationary);
	            } else if (tariffData.area_slow_speed != 999) {
	                lowSpeedText +=
	                    AppUtils.getResourceString(R.string.butlessthan)
	                        + (tariffData.area_slow_speed - 1);
	            }

	            tariffLines.add(new SpannableString(lowSpeedText));
	        }

	        if (tariffData.area_mincharge != 0) {

	            // Line breaks in the label become spaces so the entry stays on one line.
	            String minimumChargeLabelNoBreaks =
	                AppUtils.getResourceString(R.string.total)
	                    .replaceAll("\n", " ");

	            tariffLines.add(
	                new SpannableString(
	                    minimumChargeLabelNoBreaks
	                        + ": "
	                        + AppUtils.moneyFormat.format(tariffData.area_mincharge)
	                        + " "
	                        + tariffData.area_ccy
	                )
	            );
	        }

	        if (
	            tariffData.area_wait_price != 0
	                && tariffData.area_wait_min != 0
	        ) {

	            String waitingText =
	                AppUtils.getResourceString(R.string.rushdtext);

	            DecimalFormat waitFormat = new DecimalFormat("###0.##");

	            // Scales the price to 60 units: a wait price of 5.00 with area_wait_min 15 gives
	            // 60 / 15 × 5.00 = 20.00.
	            double hourlyWaitingRate =
	                (60.0 / tariffData.area_wait_min)
	                    * tariffData.area_wait_price;

	            waitingText +=
	                " "
	                    + AppUtils.moneyFormat.format(hourlyWaitingRate)
	                    + " "
	                    + tariffData.area_ccy;

	            if (tariffData.area_wait_after != 0) {
	                waitingText +=
	                    AppUtils.getResourceString(R.string.after)
	                        + waitFormat.format(tariffData.area_wait_after)
	                        + AppUtils.getResourceString(R.string.minutes);
	            }

	            tariffLines.add(new SpannableString(waitingText));
	        }

	        // When all step lines share the same rate text, move it once to the first line.
	        if (fareSummary.hasCharge && !fareSummary.chargeText.isEmpty()) {

	            boolean allContainRate = true;

	            // Requires firstIndex to be a valid line index; it is set only by a step-1 line
	            // with a non-zero limit.
	            for (
	                int lineIndex = fareSummary.firstIndex;
	                lineIndex <= fareSummary.lastIndex;
	                lineIndex++
	            ) {

	                SpannableString firstLine =
	                    tariffLines.get(lineIndex);

	                if (!firstLine.toString().contains(fareSummary.chargeText)) {
	                    allContainRate = false;
	                    break;
	                }
	            }

	            if (allContainRate) {

	                for (
	                    int lineIndex = fareSummary.firstIndex;
	                    lineIndex <= fareSummary.lastIndex;
	                    lineIndex++
	                ) {

	                    SpannableString firstLine =
	                        tariffLines.get(lineIndex);

	                    // Each line in the range keeps only the text before the first occurrence
	                    // of the rate; anything after the rate is removed too.
	                    CharSequence newFirstLine =
	                        firstLine.toString().substring(
	                            0,
	                            firstLine
	                                .toString()
	                                .indexOf(fareSummary.chargeText)
	                        );

	                    tariffLines.set(lineIndex, new SpannableString(newFirstLine));
	                }

	                CharSequence modifiedFirstLine =
	                    tariffLines.get(0).toString()
	                        + " "
	                        + fareSummary.chargeText;

	                tariffLines.set(0, new SpannableString(modifiedFirstLine));
	            }
	        }
	    }

	    return tariffLines;
	}



	/**
	 * Gathers the login and stored driver details and passes them to sendDetails.
	 */
	public static void sendDriverDetails() {
		// Only send while the activity's worker thread runs, if that is required.
		if (requireWorkerThread) {
			AppUtils.getActivity();
			if (AltaVoActivity.workerThread == null) return;
			AppUtils.getActivity();
			if (!AltaVoActivity.workerThread.isAlive()) return;
		}
		String username   = AppUtils.getLoginUsername();
		String drivername = AppUtils.prefs.getString("drivername", "");
		String licence    = AppUtils.prefs.getString("licence", "");
		String imgpath    = "";
		Drawable logoIcon = null;
		String password   = AppUtils.getLoginPassword();
		sendDetails(username, drivername, licence, imgpath, logoIcon, password);
	}



	// Resolves the trip's start ("1") or end ("2") point to an address.
	public static void reverseGeocode(String type) {
		List<Address> addresses = null;
		Geocoder geocoder;
		// If the Geocoder cannot be created, the error is recorded and neither ready flag is set.
		try {
			geocoder = new Geocoder(MyApp.getAppContext(), AppUtils.getLocale());
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			return;
		}

		try {
			// Leaves only when the geocoder answers, the fallback lookup returns a list, or a stop
			// condition returns.
			while (true) {
				try {
					if (type.equals("1")) {
						DebugLog.logBreadcrumb("I=GEOC1->" + lastLatLng.latitude + " , " + lastLatLng.longitude);
						addresses = geocoder.getFromLocation(lastLatLng.latitude, lastLatLng.longitude, 1);
						break;
					} else if (type.equals("2")) {
						DebugLog.logBreadcrumb("I=GEOC2->" + endLocation.latitude + " , " + endLocation.longitude);
						addresses = geocoder.getFromLocation(endLocation.latitude, endLocation.longitude, 1);
						break;
					}
					// any other type keeps looping
				} catch (Exception ex) {
					DebugLog.logBreadcrumb("I=GEOCException->" + ex.getLocalizedMessage());
					if (type.equals("1")) {
						// When the geocoder fails after the trip has stopped, the start is marked
						// ready with no address and the lookup ends.
						if (isStopped) {
							startAddressReady = true;
							return;
						}
						// A null lastLatLng throws again here, outside the inner handler, so it
						// reaches the outer handler and is recorded.
						addresses = lookupAddresses(lastLatLng.latitude, lastLatLng.longitude);
					} else if (type.equals("2")) {
						// Unless PROCESSINGSTOPPED is true, a failed end lookup is marked ready
						// without an address and given up.
						if (!AppUtils.prefs.getBoolean("PROCESSINGSTOPPED", false)) {
							endAddressReady = true;
							return;
						}
						addresses = lookupAddresses(endLocation.latitude, endLocation.longitude);
					} else {
						return;
					}
					if (addresses != null) break;
					// fallback lookup failed too: wait and retry the geocoder
					try { Thread.sleep(2000L); } catch (InterruptedException ie) { return; }
				}
			}

			// A null or empty result returns without setting either ready flag.
			if (addresses == null) return;
			if (addresses.size() == 0) return;
			Address address = addresses.get(0);
			StringBuilder addressStr = AppUtils.formatAddress(address);
			DebugLog.logBreadcrumb("I=GEOCR->" + addressStr);

			if (type.equals("1")) {
				// The country is stored whenever one is present, in any country.
				String countryCode = address.getCountryCode();
				if (countryCode != null)
					AppUtils.setLoginString("COUNTRYFROMSTARTOFTRIP", countryCode);
				// A Finnish country code outside the special region sets NOTINFINLAND; commit
				// writes synchronously, and prefsEditor must already be set.
				if (countryCode != null && countryCode.equals("FI") && !AppUtils.isSpecialRegion()) {
					DebugLog.logBreadcrumb("I=NOT_TO_BE_USED_IN_FINLAND!");
					prefsEditor.putString("NOTINFINLAND", "Y");
					prefsEditor.commit();
				}
				// The address fields are filled before the ready flag is set.
				startAddress = address;
				startAddressReady = true;
				fromAddress = addressStr.toString();
				// Exceptions from refreshing the screen are ignored; the address is already
				// stored.
				try { AppUtils.getActivity().refreshMainView(); } catch (Exception e) { }
			}

			if (type.equals("2")) {
				endAddress      = address;
				endAddressText  = addressStr.toString();
				endAddressReady = true;
				try { AppUtils.getActivity().refreshMainView(); } catch (Exception e) { }
			}

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}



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
        extraReportParams = AppUtils.prefs.getString("FEEDC4IDLE", "");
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
            public SpeedSample call() {

                // Taken before any command runs, so the sample is stamped with the request start,
                // not the reply time.
                long sampleTime = System.currentTimeMillis();
                try {
                    currentSample = null;
                    boolean rpmOk = false;
                    String rpmValue = "1";
                    try {
                        DebugLog.logBreadcrumb("A=SNDPOS_OBD_TryingRPCommand");
                        AppUtils.obdHandler.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                        rpmValue = AppUtils.obdHandler.getCalculatedResult();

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
                            ObdResetCommand resetCommand = new ObdResetCommand();
                            resetCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                            ObdSetup.initialize();
                        } catch (Exception exception) {
                            DebugLog.logBreadcrumb("A=SNDPOS_OBDReset->" + exception.getMessage());
                        }
                    }

                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_TryingSpeedCommand");
                    AppUtils.bluetoothService.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                    String benzi = AppUtils.bluetoothService.getCalculatedResult();
                    double speedKmh = Double.parseDouble(benzi);
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_speed_Got->" + speedKmh);

                    // The speed is forced to zero when either RPM reading is zero, so a reported
                    // speed with the engine off does not count as movement. Example: speed 12 km/h
                    // with first RPM "0" from NoData gives a sample of 0. This check is skipped
                    // when the first RPM read failed with an unknown error.
                    if (AppUtils.shouldCheckRpm() && speedKmh != 0 && rpmOk) {
                        DebugLog.logBreadcrumb("A=SNDPOS_OBD_tryingRPM");
                        try {
                            AppUtils.obdHandler.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
                            String rpm = AppUtils.obdHandler.getCalculatedResult();
                            DebugLog.logBreadcrumb("A=SNDPOS_OBD_gotRPM->" + rpm);
                            if (Integer.parseInt(rpm) == 0 || Integer.parseInt(rpmValue) == 0) {
                                speedKmh = 0;
                            }
                        } catch (UnknownErrorException ue) {
                            String msg = "SNDPOS_RPMCommand Unknown Exception2 " + ue.getLocalizedMessage();
                            DebugLog.logBreadcrumb("A=" + msg);
                        }
                    }

                    currentSample = new SpeedSample();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = speedKmh;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD->" + currentSample.value + " " + currentSample.elapsedTime);
                } catch (NullPointerException nullPointerException) {
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_LostNullPoin->");
                } catch (UnableToConnectException ac) {
                    currentSample = new SpeedSample();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_UNABLE2CONNECT->");
                } catch (UnknownErrorException ac) {
                    currentSample = new SpeedSample();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_UNK->");
                } catch (NonNumericResponseException ac) {
                    currentSample = new SpeedSample();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_NONMUM->");
                } catch (NoDataException ac) {
                    currentSample = new SpeedSample();
                    currentSample.elapsedTime = sampleTime;
                    currentSample.value = 0;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_NODATA->");
                } catch (CancellationException cancellationException) {
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_Cancellation->");
                } catch (SocketException se) {
                    currentSample = null;
                    DebugLog.logBreadcrumb("A=SNDPOS_OBD_Socket->" + se.getLocalizedMessage());
                } catch (IOException ie) {
                    currentSample = new SpeedSample();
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
                    if (AppUtils.isLoginDone() && (AppUtils.isLoginPositionSet() || AppUtils.isIdleTripManagement()) && (!interrupted && !AppUtils.getLoginString(AppConstants.OFFLINE_MODE_KEY).equals("Y"))) {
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
                                FareEngine.handleLocationNotice(FareEngine.this, AppUtils.previousLocation, AppUtils.getLoginString("LASTIDLETRIPDISTANCETIME"));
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
                                FareEngine.runEndIdleTripNow(FareEngine.this, AppUtils.previousLocation);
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
                        FareEngine.runEndIdleTripNow(FareEngine.this, AppUtils.previousLocation);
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


    // ------------------------------------------------------------------ //
    // The service's life
    // ------------------------------------------------------------------ //

    /** The stores, the fare states, the driver's own tariffs, speech, the trip location service's intent, the widget timer. */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences(AppUtils.LOGIN_DETAILS, MODE_PRIVATE);
        prefsEditor = preferences.edit();
        editor = prefsEditor;
        prefs = AppUtils.prefs;
        extrasPreferences = getSharedPreferences("EXTRASRUNNING", MODE_PRIVATE);
        extrasEditor = extrasPreferences.edit();
        appDataPreferences = getSharedPreferences("FAREENGINESTATE", MODE_PRIVATE);
        appEditor = appDataPreferences.edit();
        if (locale == null) {
            locale = AppUtils.getLocale();
        }
        if (gpsFare == null) {
            gpsFare = new FareState();
        }
        if (obdFare == null) {
            obdFare = new FareState();
        }
        loadTariffsFromXml();
        fareFormatter = new DeviceStateHelper(this);
        voiceEnabled = AppUtils.prefs.getBoolean("voice", false);
        tripLocServiceIntent = new Intent(this, UpdateTripLocationsService.class);
        speech = new TextToSpeech(this, status -> ttsReady = status == TextToSpeech.SUCCESS);
        timer = new Timer("FareEngine_widget");
        timer.schedule(new FareEngineTimerTask(this), 1000L, 1000L);
    }

    /** Stops the location updates, the widget timer, speech and the send loop. */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (tripLocationClient != null && locationCallback != null) {
            tripLocationClient.removeLocationUpdates(locationCallback);
        }
        if (backgroundReceiver != null) {
            unregisterReceiver(backgroundReceiver);
            backgroundReceiver = null;
            receiversRegistered = false;
        }
        if (tripLocationConnection != null) {
            unbindService(tripLocationConnection);
            tripLocationConnection = null;
        }
        // The send loop and its workers are the threads named sndpos_...; interrupted, the loop
        // closes the idle trip and ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("sndpos_")) {
                thread.interrupt();
            }
        }
        AppUtils.prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (speech != null) {
            speech.shutdown();
            ttsReady = false;
        }
        serviceStarted = false;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A fix of the meter's location listener. */
    final LocationListener locationListener = location -> applyLocation(this, location);

    /**
     * Registers the receiver of the app's background broadcast, then starts the send loop; the
     * intent's extra "fresh" = "Y" makes the loop treat its first pass as a new start.
     */
    private void registerReceivers(Intent startupIntent) {
        if (!receiversRegistered) {
            receiversRegistered = true;
            backgroundReceiver = new BackgroundServiceReceiver(this);
            ContextCompat.registerReceiver(this, backgroundReceiver, new IntentFilter(actionStartReceiver), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        String fresh = startupIntent.getStringExtra("fresh");
        new Handler(Looper.getMainLooper()).post(() -> sendPosition(fresh == null ? "N" : fresh));
    }

    /** The app's background broadcast: the service shows its state again. */
    void handleBroadcast() {
        DebugLog.logBreadcrumb("I=FAREENGINE->handleBroadcast");
        updateDisplay();
    }

    // ------------------------------------------------------------------ //
    // Calls from the tasks and the screens
    // ------------------------------------------------------------------ //

    /**
     * The meter starts a trip now: a fresh display and history, measured by the OBD adapter's
     * speed when it is connected, else by the GPS fixes.
     */
    public static void startTrip() {
        new FareEngineCleanupTask().run();
        AppUtils.prefsEditor.putBoolean("STOPPED", false);
        AppUtils.prefsEditor.putBoolean("PROCESSINGSTOPPED", false);
        AppUtils.prefsEditor.commit();
        isStopped = false;
        tripStartTime = System.currentTimeMillis();
        tripPhase = 0;
        Date start = new Date(tripStartTime);
        synchronized (locationHistory) {
            locationHistory.clear();
            locationHistory.add(start);
        }
        cacheTotal = 0;
        locationCount = 0;
        AppUtils.busy = AppUtils.isSocketConnected();
        if (AppUtils.busy) {
            synchronized (obdSamples) {
                obdSamples.clear();
                obdSamples.add(start);
            }
            obdPaused = false;
            startCollection();
            new Thread(new ObdFareCalcTask()).start();
        } else {
            new Thread(new FareCalcTask()).start();
        }
        prefsEditor.putString("ENDOFTRIPBUTTONVISIBILITY", "Y");
        prefsEditor.putString("ENDOFTRIPBUTTONTEXT", AppUtils.getResourceString(R.string.meter_stop));
        prefsEditor.commit();
    }

    /** The meter ends the trip now; the calculation finishes the history and the end is geocoded. */
    public static void stopTrip() {
        Date end = new Date();
        synchronized (locationHistory) {
            locationHistory.add(end);
        }
        if (AppUtils.busy) {
            synchronized (obdSamples) {
                obdSamples.add(end);
            }
        }
        obdPaused = true;
        AppUtils.prefsEditor.putBoolean("STOPPED", true);
        AppUtils.prefsEditor.commit();
        isStopped = true;
        if (AppUtils.lastLocation != null) {
            endLocation = new LatLng(AppUtils.lastLocation.getLatitude(), AppUtils.lastLocation.getLongitude());
            new Thread(new GeoReceiptTask()).start();
        }
        prefsEditor.putString("ENDOFTRIPBUTTONTEXT", AppUtils.getResourceString(R.string.meter_start));
        prefsEditor.commit();
    }

    /** The GPS meter: works through locationHistory until the trip is stopped. */
    public static void runCalculation() {
        calctarif();
    }

    /** The widget with the current fare, the distance and the waiting time. */
    public void updateDisplay() {
        updateWidget(preferences.getString("PRICEACCRUEDWITHEXTRAS", ""), preferences.getString("DISTANCEACCRUED", ""),
                preferences.getString("TIMEWAITED", ""), false);
    }

    static void applyRecord(FareEngine fareEngine, String totalPrice, String line1, String line2, boolean kill) {
        fareEngine.updateWidget(totalPrice, line1, line2, kill);
    }

    static void runPendingUpdate(FareEngine fareEngine) {
        fareEngine.createWidgetView();
    }

    static void refreshView(FareEngine fareEngine) {
        fareEngine.resumeIdleTrip();
    }

    static boolean isEngineReady(FareEngine fareEngine) {
        return fareEngine.shouldShowOfflineAlert();
    }

    static void onAddressResolved(FareEngine fareEngine, String baseUrl, long time, Address address, String addressText, Location location) {
        fareEngine.sendStartOfTrip(baseUrl, time, address, addressText, location);
    }

    /** Hands a fix to the meter, to the map and to the position sender. */
    static void applyLocation(FareEngine fareEngine, Location location) {
        processLocation(location, true);
        onLocationReceived(location);
        fareEngine.onLocationUpdate(location);
    }

    static void setTripActive(boolean active) {
        fareActive = active;
    }

    /** The tariff at detailTariffIndex of the tariffs for the position becomes the meter's. */
    static void applySelectedTariff() {
        if (detailTariffIndex < 0 || detailTariffIndex >= tariffs.size()) {
            return;
        }
        tariff = (tarifdata) tariffs.get(detailTariffIndex);
        lastTariffName = tariff.area_tarifuserdesc;
        saveAreaUnit();
    }

    /** The tariffs that saveTariffList stored last. */
    static ArrayList readCachedTariffs() throws ParserConfigurationException, IOException {
        try (ObjectInputStream in = new ObjectInputStream(MyApp.getAppContext().openFileInput("TariffObject41" + AppUtils.historyFolder))) {
            return (ArrayList) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /** The driver's details that the trip and idle reports send: name, licence and car number. */
    public static void setDriverDetails(String driverName, String licence, String vin, String carNumber, Drawable logoIcon, String password) {
        AppUtils.prefsEditor.putString("drivername", driverName);
        AppUtils.prefsEditor.putString("licence", licence);
        AppUtils.prefsEditor.putString("carnumber", carNumber);
        AppUtils.prefsEditor.commit();
    }

    static void sendDetails(String username, String drivername, String licence, String imgpath, Drawable logoIcon, String password) {
        setDriverDetails(drivername, licence, "", AppUtils.prefs.getString("carnumber", ""), logoIcon, password);
    }

    // ------------------------------------------------------------------ //
    // The meters' steps
    // ------------------------------------------------------------------ //

    /**
     * The step from entry index-1 to entry index of locationHistory: metres, seconds and the speed
     * in km/h (an unknown speed stays below -990). True when either entry is a Date, a stop or a
     * restart, which carries no distance.
     */
    static boolean computeLocationDelta(int index, DistanceState state) {
        Object current = locationHistory.get(index);
        Object previous = locationHistory.get(index - 1);
        if (!(current instanceof Location) || !(previous instanceof Location)) {
            return true;
        }
        Location to = (Location) current;
        Location from = (Location) previous;
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), distanceResult);
        state.distance = distanceResult[0];
        state.seconds = (to.getTime() - from.getTime()) / 1000.0;
        state.speed = to.getSpeed() > -990 ? to.getSpeed() * 3.6 : to.getSpeed();
        state.slowSeconds = state.seconds;
        return false;
    }

    /**
     * The step from entry index-1 to entry index of obdSamples: the seconds between the samples
     * and the metres driven at the new sample's speed in km/h. True when the entry is a Date, a
     * stop or a restart.
     */
    static boolean computeObdDelta(int index, DistanceState state) {
        Object current = obdSamples.get(index);
        if (!(current instanceof SpeedSample)) {
            return true;
        }
        SpeedSample sample = (SpeedSample) current;
        Object previous = obdSamples.get(index - 1);
        long previousTime = previous instanceof SpeedSample ? ((SpeedSample) previous).elapsedTime : ((Date) previous).getTime();
        state.seconds = Math.max(0, sample.elapsedTime - previousTime) / 1000.0;
        state.speed = sample.value;
        state.sampleValue = sample.value;
        state.distance = state.seconds * sample.value / 3.6;
        return false;
    }

    /** The waiting seconds at entry kk of locationHistory, as computeElapsedSeconds does for OBD. */
    static void computeDateGap(int kk, DistanceState acc) {
        computeElapsedSeconds(locationHistory, projectionMode, kk, acc);
    }

    static void computeElapsedSeconds(int kk, DistanceState acc) {
        computeElapsedSeconds(obdSamples, firstFare, kk, acc);
    }

    /** A new trip: the display starts from the tariff's starting charge again. */
    static void resetTrip() {
        enginePrevPrice = -1.0;
        baseCharge = -1.0;
        ratingNoticeShown = false;
        minChargeNote = "";
    }

    /** The meter no longer takes fixes: the display stays as it is. */
    static void stopProcessing() {
        AppUtils.prefsEditor.putBoolean("PROCESSINGSTOPPED", true);
        AppUtils.prefsEditor.commit();
    }

    /** The OBD adapter came or went: the meter takes its speed, or the GPS again. */
    static void onObdStateChanged() {
        AppUtils.busy = AppUtils.isSocketConnected();
        toggleMeter();
    }

    static void refreshTripDisplay() {
        displayDirty = false;
        AppUtils.refreshState();
    }

    /** A fix counts when its accuracy is within the tolerance; the track's colour follows it. */
    static boolean isValidLocation(Location location) {
        boolean accurate = location.getAccuracy() <= Integer.parseInt(AppUtils.prefs.getString("gpstolerance", "30"));
        if (accurate) {
            goodFixCount++;
        } else {
            badFixCount++;
        }
        accurateTrack = accurate;
        return accurate;
    }

    static void recordTrackPoint(Location location) {
        tripEvents.add(location);
    }

    static void onSatelliteFix(long time) {
        lastFixTime = time;
    }

    static List<Address> lookupAddresses(double latitude, double longitude) throws IOException {
        return new Geocoder(MyApp.getAppContext(), Locale.US).getFromLocation(latitude, longitude, 1);
    }

    // ------------------------------------------------------------------ //
    // The send loop: idle trips and the position
    // ------------------------------------------------------------------ //

    /**
     * One pass of the send loop. While stopped, the distance between the accepted fixes (or from
     * the OBD speed) adds to the idle trip, which opens once it reaches IDLEMINMETERS; then the
     * last accepted fix goes to the position URL when the send interval has passed. True when the
     * position went out.
     */
    private boolean sendPositionNow() {
        boolean stopped = FareEngine.vehicleStopped;
        if (stopped && isObdMaster && executor != null) {
            try {
                executor.invokeAll(pendingTasks, 20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                currentSample = null;
            }
            if (currentSample != null && currentSample.elapsedTime > 0) {
                if (lastObdSample != null) {
                    gpsSpeed += (currentSample.elapsedTime - lastObdSample.elapsedTime) / 1000.0 * currentSample.value / 3.6 * calibrationNew;
                    editor.putFloat("DISTFORIDLE", (float) gpsSpeed);
                    editor.commit();
                }
                lastObdSample = currentSample;
            }
        }
        Location fix = lastKnownLocation;
        if (fix == null || fix == lastFix) {
            return false;
        }
        if (stopped && checkedA && previousFix != null) {
            double meters = fix.distanceTo(previousFix) * speedFactor;
            gpsDistance += meters;
            if (meters != 0 && !isObdMaster) {
                editor.putFloat("DISTFORIDLE", (float) gpsDistance);
                editor.putFloat("ODOMETERIDLE1", preferences.getFloat("ODOMETERIDLE1", 0) + (float) meters);
                editor.commit();
            }
            if (!fareStopped && (isObdMaster ? gpsSpeed : gpsDistance) >= AppUtils.prefs.getInt("IDLEMINMETERS", 100)) {
                fareStopped = true;
                idleStartTime = System.currentTimeMillis();
                editor.putLong("startedIdleTripTime", idleStartTime);
                editor.putBoolean("OPENIDLE", true);
                editor.putBoolean("CLOSEIDLEMANUALREQUEST", false);
                editor.commit();
                String startUrl = AppUtils.prefs.getString("URLSTARTOFTRIP", "");
                if (startUrl.length() != 0) {
                    resolveAddress(startUrl, idleStartTime, previousFix);
                }
            }
        }
        previousFix = fix;
        if (System.currentTimeMillis() < nextSendTime || baseUrl == null || baseUrl.length() == 0) {
            return false;
        }
        lastFix = fix;
        String url = baseUrl + "?la=" + fix.getLatitude() + "&lo=" + fix.getLongitude()
                + "&ti=" + AppUtils.compactDateFormat.format(new Date()) + "&ac=" + fix.getAccuracy() + "&sp=" + fix.getSpeed()
                + "&am=" + preferences.getString("PRICEACCRUEDWITHEXTRAS", "") + "&st=" + (stopped ? "Y" : "N")
                + "&un=" + Uri.encode(lastTripId) + "&udid=" + lastKey + "&obdvin=" + (isObdMaster ? AppUtils.getObdVin() : "");
        new Thread(() -> {
            lastResponse = AppUtils.httpGet(url);
            DebugLog.logBreadcrumb("A=SNDPOS_->" + url + " GOT:" + lastResponse);
        }, "sndpos_upload").start();
        return true;
    }

    /** Counts the dispatch server's bookings for the widget, at most every 15 seconds. */
    private void checkPrebookings() {
        if (lastUpdateTime > System.currentTimeMillis()) {
            return;
        }
        lastUpdateTime = System.currentTimeMillis() + 15000;
        String userProfile = AppUtils.getLoginString("User_Profile");
        String url = AppUtils.getLoginString("V3URL") + "/" + AppUtils.getLoginString("V3URLSERVICE")
                + "?type=checkBookings&iDriverId=" + AppUtils.getMemberId(userProfile) + "&bookingType=checkBookings&DataType=LATER"
                + AppUtils.getProfileParams(userProfile);
        new Thread(() -> {
            String reply = AppUtils.httpGet(url);
            JSONArray bookings = AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, reply)
                    ? AppUtils.getJsonArray(AppConstants.RESPONSE_MESSAGE_KEY, reply) : new JSONArray();
            int unassigned = 0;
            int own = 0;
            String ownNumbers = "";
            for (int i = 0; i < bookings.length(); i++) {
                JSONObject booking = bookings.optJSONObject(i);
                String driver = booking.optString("iDriverId", "");
                if (booking.optString("eStatus").equals("Cancel")) {
                    continue;
                }
                if (driver.equals("") || driver.equals("0")) {
                    unassigned++;
                } else if (driver.equals(AppUtils.getMemberId(userProfile))) {
                    own++;
                    ownNumbers += booking.optString("vBookingNo");
                }
            }
            AppUtils.setLoginString("NUMBEROFPREBOOKEDRIDES", "" + unassigned);
            AppUtils.setLoginString("NUMBEROFPREBOOKEDRIDESOWN", "" + own);
            AppUtils.setLoginString("REMOVEBLINK", ownNumbers.equals("") || AppUtils.getLoginString("DRIVERHASSEENHISTRIP").equals(ownNumbers) ? "Y" : "N");
        }, "sndpos_bookings").start();
    }

    // ------------------------------------------------------------------ //
    // The trip location service
    // ------------------------------------------------------------------ //

    /** Binds the trip location service and starts its tracking of the dispatch trip. */
    static void bindTripLocationService() {
        tripLocationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((UpdateTripLocationsService.LocalBinder) binder).getService().startTracking(AppUtils.getLoginString("TRIPID"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        MyApp.getAppContext().bindService(tripLocServiceIntent, tripLocationConnection, BIND_AUTO_CREATE);
    }
}
