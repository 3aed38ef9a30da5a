/*
 * Gathers static helpers and state shared by the app's screens and services. Nearly everything
 * reads through the application context that init saves, so init must run first or the stores,
 * resources and system services cannot be reached. Configuration getters each read one login
 * detail in one of two styles. With isLoginFlag a key is on only for Y, Yes, true or 1; with the
 * !"N" checks it is on unless the value is exactly N. So an unset key means off for the first
 * style and on for the second. Network helpers return "" on any failure, and background work runs
 * on threads of its own.
 */
package com.altavo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;

import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.google.firebase.messaging.FirebaseMessaging;
import com.here.sdk.search.SearchEngine;

import app.config.Terminal;
import app.config.TerminalConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import printing.PrinterInterface;

/**
 * The app's global helpers and state. Two stores back it: the default shared preferences
 * ({@link #prefs}: the settings screen, the meter's status flags) and the "LOGINDETAILS" store
 * (login details: what the server sent at login and the app's own configuration, read with
 * {@link #getLoginString}). MyApp calls {@link #init} before any screen runs.
 */
public class AppUtils {

    /** Name of the login-details store. */
    public static final String LOGIN_DETAILS = "LOGINDETAILS";

    // ---- stores ----------------------------------------------------------------------------
    public static SharedPreferences prefs;
    /**
     * One editor shared by every writer of the default preferences; it stays null until init runs.
     */
    public static SharedPreferences.Editor prefsEditor;

    // ---- session and trip state ------------------------------------------------------------
    /** The shift's session: session 0 of DebugLog, cached by getSession and saveSessions. */
    public static Session currentSession;
    /** Trip data handed to the screen that ActivityNavigator starts. */
    public static Bundle extras;
    public static Map resultCache;
    public static JSONObject configJson;
    public static boolean busy = false;
    public static boolean tripStarted = false;
    public static boolean keepRouteDistance = false;
    public static String cachedValue = "";
    public static double idleDistance = 0;
    public static long idleTime = 0;
    public static int idleStepCount = 0;
    public static double baseDistance = 0;
    public static double lastDistanceMeters = 0;
    public static int retryCount = 0;
    public static AlertDialog activeDialog;

    // ---- locations -------------------------------------------------------------------------
    public static Location lastLocation;
    public static Location previousLocation;
    public static Location currentLocation;
    public static Location lastReceivedLocation;
    public static Location lastValidLocation;
    /** The base the meter measures the distance to a service from; null when none is set. */
    public static Location serviceLocation;

    // ---- OBD adapter and printer -----------------------------------------------------------
    /** The OBD adapter's socket. */
    public static BluetoothSocket bluetoothSocket;
    /** The receipt printer's socket. */
    public static BluetoothSocket bluetoothSocket2;
    public static BluetoothDevice lastDevice;
    /** The speed command run in the OBD sampling loop. */
    public static ObdCommand bluetoothService;
    /** The RPM command run beside the speed command. */
    public static ObdCommand obdHandler;
    public static ObdCommand obdInitCommand;
    public static ObdCommand obdVinCommand;
    /** The distance the car has counted, read when an idle trip opens and closes. */
    public static DistanceSinceCCCommand connectedThread;
    /** The receipt printer that PrinterSetupTask connects. */
    public static PrinterInterface printer;
    public static String obdHintText = "";
    public static Handler printerMessageHandler;

    // ---- limits (percent of the heap) ------------------------------------------------------
    public static int memoryWarnLimit = 90;
    /**
     * Both limits are compared with the percentage that logMemoryUsage returns: the warning at 90
     * lies below the stop at 95 by default.
     */
    public static int memoryStopLimit = 95;

    // ---- language labels cache -------------------------------------------------------------
    public static JSONObject settingsCache;
    /**
     * The labels text that settingsCache was parsed from. translate parses again only when the
     * stored text differs from it.
     */
    public static String cachedSettingsText = "";

    /** Name of the folder and files of the meter's history. */
    public static final String historyFolder = "MTCHistory";

    /**
     * Login-details key of the device session id. clearV3Session removes it and getProfileParams
     * sends it as tDeviceSessionId.
     */
    public static final String deviceSessionKey = "DEVICE_SESSION_ID";

    // ---- formats -----------------------------------------------------------------------------
    private static final DecimalFormatSymbols DOT = DecimalFormatSymbols.getInstance(Locale.US);
    /**
     * All number formats use US symbols, so the decimal separator is always a dot whatever the
     * device language. For example, 12.5 prints as "12.50" in moneyFormat on a German device too.
     */
    public static DecimalFormat moneyFormat = new DecimalFormat("0.00", DOT);
    public static DecimalFormat distanceFormat = new DecimalFormat("0.00", DOT);
    public static DecimalFormat countFormat = new DecimalFormat("0", DOT);
    public static DecimalFormat odometerFormat = new DecimalFormat("0", DOT);
    public static DecimalFormat coordinateFormat = new DecimalFormat("0.000000", DOT);
    /** Plain decimals for URLs; the meter sets its fraction digits. */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.######", DOT);
    /**
     * Date patterns use Locale.US so digits stay ASCII in every device language. compactDateFormat
     * gives 14 digits with no separators, which sort as text in time order.
     */
    public static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    public static SimpleDateFormat reportDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static SimpleDateFormat tripDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * The application context rather than a screen, so holding it statically keeps no activity
     * alive; set by init.
     */
    private static Context appContext;
    /**
     * Set by setActivity and read by getActivity and refreshState.
     */
    private static AltaVoActivity mainActivity;
    /**
     * A context whose resources use localizedFor. getResourceString rebuilds it when the locale
     * changes, and applyLocale clears it.
     */
    private static Context localizedContext;
    private static Locale localizedFor;
    /**
     * Dialogs to dismiss with the main screen; every access locks on the list itself.
     */
    private static final List<Dialog> dialogs = new ArrayList<>();

    /**
     * Must run before any other method here, since prefs, prefsEditor and appContext stay null
     * until then.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();
    }

    /**
     * Fetched on each call; the platform hands back the same store object for the same name.
     */
    private static SharedPreferences loginDetails() {
        return appContext.getSharedPreferences(LOGIN_DETAILS, Context.MODE_PRIVATE);
    }

    // ---- the main screen ---------------------------------------------------------------------

    /** The main screen while it exists, else null. */
    public static AltaVoActivity getActivity() {
        return mainActivity;
    }

    static void setActivity(AltaVoActivity activity) {
        mainActivity = activity;
    }

    /** Posts a refresh of the main screen's status and fare views, when it exists. */
    public static void refreshState() {
        // Read once into a local, so the posted runnable still refers to the screen seen here even
        // if setActivity changes the field before it runs.
        final AltaVoActivity activity = mainActivity;
        if (activity == null) return;
        // Both refreshes touch views, so they are posted to the UI thread whichever thread calls
        // this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.refreshStatusViews();
                activity.refreshMainView();
            }
        });
    }

    // ---- login details -----------------------------------------------------------------------

    /** The login detail stored under key, "" when none is. */
    public static String getLoginString(String key) {
        // getString throws ClassCastException when a key holds a non-string, so boolean details
        // such as logindone or logininPause read as "" here; a missing key also gives "".
        try {
            return loginDetails().getString(key, "");
        } catch (ClassCastException e) {
            return "";
        }
    }

    public static void setLoginString(String key, String value) {
        // commit writes at once, so the value is on disk when this returns. A null value is stored
        // as "", so readers never get null.
        loginDetails().edit().putString(key, value == null ? "" : value).commit();
    }

    public static void removeLoginString(String key) {
        // Removing a key that is not there is no error.
        loginDetails().edit().remove(key).commit();
    }

    /** Removes a setting from the default preferences. */
    public static void removePref(String key) {
        prefsEditor.remove(key);
        // The commit goes through the shared editor, so any other change staged on prefsEditor is
        // written with it.
        prefsEditor.commit();
    }

    private static boolean isLoginFlag(String key) {
        String v = getLoginString(key);
        // Only Y, Yes or true in any case, or exactly 1, turn a flag on. "", "N", "0" and anything
        // else read as off.
        return v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("Yes") || v.equalsIgnoreCase("true") || v.equals("1");
    }

    private static int loginInt(String key, int fallback) {
        // An unset or non-numeric detail gives fallback. Commas are not converted, so "12,5" gives
        // fallback too.
        return parseIntOrDefault(fallback, getLoginString(key));
    }

    private static double loginDouble(String key, double fallback) {
        // Unlike loginInt, a comma counts as the decimal point, so "1,05" gives 1.05.
        return parseDoubleOrDefault(fallback, getLoginString(key));
    }

    public static boolean isLoginDone() {
        // Stored as a boolean and so read with getBoolean; getLoginString on this key would give
        // "".
        return loginDetails().getBoolean("logindone", false);
    }

    /** A shift is open: the driver logged in, in pause or not. */
    public static boolean isShiftActive() {
        // Needs both the login flag and a non-empty session number; either one alone is not an
        // open shift.
        return isLoginDone() && !getLoginString("LOGINSESSIONNUMBER").isEmpty();
    }

    public static boolean isLoginPaused() {
        return loginDetails().getBoolean("logininPause", false);
    }

    public static boolean isLoginPositionSet() {
        String position = getLoginString("loginPosition");
        // "0" counts as not set, the same as an empty value.
        return !position.isEmpty() && !position.equals("0");
    }

    /** Logged in at the dispatch (V3) server. */
    public static boolean isUserLoggedIn() {
        // Exact, case-sensitive match with "true". clearV3Session writes "false", and any other
        // value also reads as logged out.
        return getLoginString(AppConstants.LOGGED_IN_KEY).equals("true");
    }

    public static String getLoginUsername() {
        return getLoginString("loginusername");
    }

    public static String getLoginPassword() {
        return getLoginString("loginpassword");
    }

    public static String getLoginDatabase() {
        return getLoginString("logindatabase");
    }

    public static String getLoginId() {
        return getLoginString("loginId");
    }

    public static String getLoginDriverName() {
        return getLoginString("logindriverName");
    }

    public static String getLoginDriverEmail() {
        return getLoginString("logindriverEmail");
    }

    public static String getLoginCompany() {
        return getLoginString("logincompany");
    }

    public static String getDriverLicence() {
        return getLoginString("logindriverLicence");
    }

    public static String getCarNumber() {
        return getLoginString("loginCarnumber");
    }

    /** The user name of the driver logged in, "" when nobody is. */
    public static String getLoggedInUser() {
        return isLoginDone() ? getLoginUsername() : "";
    }

    /** The car the shift runs with: its chassis number as stored at login. */
    public static String getCarId() {
        return getLoginString("CHASSISATLOGIN");
    }

    /** The chassis number (VIN) entered or read for the next login, "?" when none is known. */
    public static String getChassisNumber() {
        String chassis = getLoginString("CHASSIS");
        // Callers get "?" instead of an empty string when no chassis is stored.
        return chassis.isEmpty() ? "?" : chassis;
    }

    /** Stores a chassis number; a VIN read from the car is trimmed and upper-cased. */
    public static String setChassisNumber(String vin) {
        // A null VIN stores "" instead of failing. Locale.ROOT keeps the upper-casing the same in
        // every device language.
        String chassis = vin == null ? "" : vin.trim().toUpperCase(Locale.ROOT);
        setLoginString("CHASSIS", chassis);
        return chassis;
    }

    /** Remembers the car number that a chassis was last logged in with. */
    public static void saveCarForChassis(String chassis, String carNumber) {
        // One detail per chassis: the key is the prefix plus the chassis text, so chassis ABC is
        // stored under CARFORCHASSIS_ABC.
        setLoginString("CARFORCHASSIS_" + chassis, carNumber);
    }

    public static String getPvinLabel(String suffix) {
        return getResourceString(R.string.pvin_label) + suffix;
    }

    public static boolean isPvinEnabled() {
        return isLoginFlag("PVINENABLED");
    }

    // ---- the app's configuration (login details the server or the config sets) ---------------

    /** The backend's base URL, ending in "/"; a run points it at a server of its own. */
    public static String getServerUrl() {
        String url = getLoginString("SERVERURL");
        // An unset detail falls back to the server URL bundled in the app's resources.
        if (url.isEmpty()) url = appContext.getString(R.string.server_url);
        // Guarantees a trailing slash, so callers append a script name directly: "host/api"
        // becomes "host/api/", and "host/api/" stays as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    /** The Directions service the quotes route with; a run points it at a server of its own. */
    public static String getDirectionsUrl() {
        String url = getLoginString("DIRECTIONSURL");
        // Any non-empty detail replaces the default address as stored, with nothing added.
        return url.isEmpty() ? "https://maps.google.com/maps/api/directions/json" : url;
    }

    /** Square's API; a run points it at a server of its own (login detail SQUAREURL, ending in "/"). */
    public static String getSquareUrl() {
        String url = getLoginString("SQUAREURL");
        // The detail is used exactly as stored, and no slash is added, unlike getServerUrl.
        return url.isEmpty() ? "https://connect.squareup.com/" : url;
    }

    /** HERE's routing service for the quotes; a run points it at a server of its own. */
    public static String getHereRouterUrl() {
        String url = getLoginString("HEREROUTERURL");
        return url.isEmpty() ? "https://router.hereapi.com/v8/routes" : url;
    }

    public static String getLoginScript() {
        return "login";
    }

    public static String getLogoutScript() {
        return "logout";
    }

    public static String getDriverPositionUrl() {
        // Built on getServerUrl, so it follows a SERVERURL override.
        return getServerUrl() + "positionA41.php";
    }

    /** Sends a report URL on a thread named after its kind; the answer is not read. */
    public static void sendReport(final String url, final String kind) {
        // The request runs on a new thread so the caller never waits on the network. Failures go
        // unnoticed because httpGet turns them into "", which is dropped.
        new Thread(new Runnable() {
            public void run() {
                // The thread name carries the kind, for example mtc_feedback, so the senders can
                // be told apart in thread listings.
                Thread.currentThread().setName("mtc_" + kind);
                httpGet(url);
            }
        }).start();
    }

    /** Sends the app's feedback (params start with "&") to the server in the background. */
    public static void sendFeedback(String params, String type) {
        // params and type are appended as they are, so params must start with "&" and both must
        // already be URL-encoded.
        sendReport(getServerUrl() + "feedbackA41.php?type=" + type + "&UDID=" + getDeviceId() + params, "feedback");
    }

    /** The dispatch server ended the session: the driver must log in again. */
    public void showSessionTimeoutDialog() {
        // The stored session is cleared first, so it is gone even when no screen is there to show
        // the alert.
        clearV3Session();
        final Activity activity = MyApp.getCurrentActivity();
        if (activity == null) return;
        // Showing a dialog is view work, so it is posted to the UI thread of the current screen.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showAlert("", getResourceString(R.string.session_timeout), activity);
            }
        });
    }

    /** The value of the MAKEITSAFE header the backend checks. */
    public static String getSafetyToken() {
        // Sent as the MAKEITSAFE header by httpGet and postRequest, as "" when nothing is stored.
        return getLoginString("MAKEITSAFE");
    }

    /** The key the HERE keys in the app config are named with. */
    public static String getAppKey() {
        // The running package's name; hereKey and initHereSdk append it to the config key names.
        return appContext.getPackageName();
    }

    public static String getFlavor() {
        return getLoginString("FLAVOR");
    }

    public static String getGarage() {
        return getLoginString("GARAGE");
    }

    public static String getV3Mandatory() {
        String v = getLoginString("V3CMANDATORY");
        // An unset value reads as "N".
        return v.isEmpty() ? "N" : v;
    }

    public static boolean isV3Enabled() {
        // Stored as a boolean, so it is read with getBoolean. It also needs a non-empty V3 URL to
        // count.
        return loginDetails().getBoolean("V3CDRIVEROK", false) && hasV3Url();
    }

    public static boolean hasV3Url() {
        return !getLoginString("V3URL").isEmpty();
    }

    public static boolean isV3Session() {
        return !getLoginString("APP_SESSION_ID").isEmpty();
    }

    public static void clearV3Session() {
        // Removing both ids and writing "false" makes isV3Session and isUserLoggedIn both report
        // no session.
        removeLoginString("APP_SESSION_ID");
        removeLoginString(deviceSessionKey);
        setLoginString(AppConstants.LOGGED_IN_KEY, "false");
    }

    /** The member id in a user profile (the stored one when null). */
    public static String getMemberId(String userProfile) {
        // A null profile falls back to the stored User_Profile. An empty or unparsable profile
        // gives "", because getJsonValue yields "" for text that does not parse.
        if (userProfile == null) userProfile = getLoginString("User_Profile");
        return getJsonValue("iDriverId", userProfile);
    }

    /** The session parameters the dispatch server wants with each request. */
    public static String getProfileParams(String userProfile) {
        // Every part is appended even when empty, giving "&tSessionId=&GeneralMemberId=..." when
        // no session is stored. Values are not URL-encoded here.
        return "&tSessionId=" + getLoginString("APP_SESSION_ID")
                + "&GeneralMemberId=" + getMemberId(userProfile)
                + "&GeneralUserType=Driver&GeneralDeviceType=Android"
                + "&tDeviceSessionId=" + getLoginString(deviceSessionKey);
    }

    public static boolean isSwissTariff() {
        return isLoginFlag("SWISSTARIFF");
    }

    public static boolean isHalleMode() {
        return isLoginFlag("HALLEMODE");
    }

    public static boolean isPartnerApp() {
        return isLoginFlag("PARTNERAPP");
    }

    public static boolean isBackBlocked() {
        return isLoginFlag("BACKBLOCKED");
    }

    public static boolean isExpertMode() {
        return isLoginFlag("EXPERTMODE");
    }

    public static boolean isTestMode() {
        return isLoginFlag("TESTMODE");
    }

    public static boolean isExtendedMode() {
        return isLoginFlag("EXTENDEDMODE");
    }

    public static boolean isLogoutRestricted() {
        return isLoginFlag("LOGOUTRESTRICTED");
    }

    public static boolean isDatabaseOptional() {
        return isLoginFlag("DATABASEOPTIONAL");
    }

    public static boolean isDialogStylingEnabled() {
        // On unless the detail is exactly "N", so an unset key, "n" or "No" leave it on. The other
        // !"N" getters below work the same way.
        return !getLoginString("DIALOGSTYLING").equals("N");
    }

    /** Whether the driver's fleet asks for the odometer (the car list's "odometer", kept by Login). */
    public static boolean isOdometerRequired() {
        return isLoginFlag("ASKFORODOMETER");
    }

    public static boolean isOdometerCheckEnabled() {
        return isLoginFlag("ODOMETERCHECK");
    }

    /** Allowed deviation of the odometer from the last one, in percent. */
    public static int getOdometerTolerance() {
        // 10 percent when the detail is unset or not a whole number.
        return loginInt("ODOMETERTOLERANCE", 10);
    }

    public static boolean isObdMandatory() {
        return isLoginFlag("OBDMANDATORY");
    }

    /** The serial of a meter device with a built-in OBD adapter, "" on a phone. */
    public static String getObdSerial() {
        return getLoginString("OBDSERIAL");
    }

    public static boolean isObdDevice() {
        return !getObdSerial().isEmpty();
    }

    /** The serial is one the server registered to a car. */
    public static boolean isObdSerialRegistered(String serial) {
        // A null or empty serial never matches, even when the list holds an empty entry.
        if (serial == null || serial.isEmpty()) return false;
        // OBDSERIALS is a semicolon-separated list whose entries are trimmed, so "A1; B2" matches
        // "B2". The serial itself is compared untrimmed and with case.
        for (String s : getLoginString("OBDSERIALS").split(";")) {
            if (s.trim().equals(serial)) return true;
        }
        return false;
    }

    /** The VIN the OBD adapter reported, "" when none. */
    public static String getObdVin() {
        // Read from the default preferences, not from the login details.
        return prefs.getString("OBDVIN", "");
    }

    /**
     * The VIN in a VIN command's result: the 17 characters that a VIN can hold, taken from the
     * end, "" when there are fewer.
     */
    public static String parseVin(String result) {
        if (result == null) return "";
        // Keeps only digits and upper-case letters other than I, O and Q, which a VIN cannot hold.
        // Lower-case letters, spaces and other characters are dropped, not converted.
        String vin = result.replaceAll("[^A-HJ-NPR-Z0-9]", "");
        // Taking the last 17 drops whatever comes before them. For example, 20 kept characters
        // leave characters 4 to 20, and 16 or fewer give "".
        return vin.length() < 17 ? "" : vin.substring(vin.length() - 17);
    }

    /** The meter counts the distance from the OBD odometer rather than from GPS. */
    public static boolean useObdOdometer() {
        // Turns false as soon as the adapter socket is not connected, even with the OBD setting
        // on.
        return prefs.getBoolean("OBD", false) && isSocketConnected();
    }

    /** Checks the engine speed beside the car's speed, when the adapter answers it. */
    public static boolean shouldCheckRpm() {
        return isLoginFlag("CHECKRPM");
    }

    public static boolean isIdleTripManagement() {
        return isLoginFlag("IDLETRIPMANAGEMENT");
    }

    public static boolean isIdleTripEnabled() {
        return isLoginFlag("IDLETRIPENABLED");
    }

    /** Speed (m/s) up to which a fix does not open an idle trip. */
    public static double getIdleSpeedIgnoreThreshold() {
        // 2.0 m/s when unset or unparsable; a comma is accepted as the decimal point.
        return loginDouble("IDLESPEEDIGNORE", 2.0);
    }

    public static boolean isShowUserDesc() {
        return isLoginFlag("SHOWUSERDESC");
    }

    public static boolean isShowExtrasWhenIncluded() {
        return isLoginFlag("SHOWEXTRASINCLUDED");
    }

    public static boolean isShowMinChargeImmediately() {
        return isLoginFlag("MINCHARGEIMMEDIATELY");
    }

    public static boolean isShowDragMe() {
        return !getLoginString("SHOWDRAGME").equals("N");
    }

    public static boolean isSlowRelevantAllowed() {
        return !getLoginString("SLOWRELEVANT").equals("N");
    }

    public static boolean isPriceIsDistance() {
        return isLoginFlag("PRICEISDISTANCE");
    }

    public static boolean isCrossoverOnReceipt() {
        return isLoginFlag("CROSSOVERONRECEIPT");
    }

    public static boolean isGeofenceAutoAdd() {
        return isLoginFlag("GEOFENCEAUTOADD");
    }

    public static boolean isRemoveFusedLocations() {
        return isLoginFlag("REMOVEFUSED");
    }

    public static boolean isForceGpsAtStart() {
        return isLoginFlag("FORCEGPSATSTART");
    }

    public static boolean isRefreshNeeded() {
        return !getLoginString("PRICEREFRESH").equals("N");
    }

    public static boolean isTripServiceEnabled() {
        return isLoginFlag(AppConstants.TRIP_TRACKING_KEY);
    }

    public static boolean isHereRoutingEnabled() {
        return !getLoginString(AppConstants.MAPS_BY_HERE_KEY).equals("N");
    }

    public static boolean isMarkersVisible() {
        return !getLoginString("MARKERSVISIBLE").equals("N");
    }

    public static boolean isRotationAllowed() {
        return isLoginFlag("ROTATIONALLOWED");
    }

    public static boolean isWidgetPermanent() {
        return isLoginFlag("WIDGETPERMANENT");
    }

    public static boolean shouldShowTripStatusInWidget() {
        return !getLoginString("WIDGETTRIPS").equals("N");
    }

    public static boolean isDispatchAutomaticOffline() {
        return isLoginFlag("DISPATCHAUTOOFFLINE");
    }

    public static boolean isSpecialRegion() {
        return isLoginFlag("SPECIALREGION");
    }

    public static boolean isTrueWlEnabled() {
        return isLoginFlag("TRUEWL");
    }

    /**
     * Picks one character of a weekly mask of 336: slot = dayOfWeek * 48 + hours * 2, plus 1 from
     * minute 30 on. For example, dayOfWeek 1 at 1445 gives 48 + 28 + 1 = 77, so the 78th character
     * decides, and only '1' means on.
     */
    public static boolean isScheduleSlotOn(String bits, boolean whenUnset, int dayOfWeek, int hhmm) {
        // 7 days of 48 half-hour slots, Sunday first; hhmm is hours * 100 + minutes.
        int slot = dayOfWeek * 48 + (hhmm / 100) * 2 + ((hhmm % 100) >= 30 ? 1 : 0);
        // A null or too short mask cannot answer, so whenUnset decides; an empty mask gives
        // whenUnset for every slot.
        if (bits == null || bits.length() <= slot) return whenUnset;
        return bits.charAt(slot) == '1';
    }

    /** Login must not be sent without a network unless local logins are allowed. */
    public static boolean canLoginLocally() {
        return isLoginFlag("LOCALLOGIN");
    }

    public static boolean shouldSendSession() {
        // True whenever a session is cached, whatever it holds.
        return currentSession != null;
    }

    /** Minutes without movement after which the driver is logged out, 0 for never. */
    public static int getNoActivityTimeout() {
        // 0, the default, turns the inactivity logout off.
        return loginInt("NOACTIVITYTIMEOUT", 0);
    }

    /** Minutes a pause must last to count as an active pause, 0 to keep all. */
    public static int getPauseMinTime() {
        return loginInt("PAUSEMINTIME", 0);
    }

    public static String getStopFareDelay() {
        // Returned raw, "" when unset; callers must parse it themselves.
        return getLoginString("STOPFAREDELAY");
    }

    public static double getAnnounceChangeInterval() {
        return loginDouble("ANNOUNCEINTERVAL", 5.0);
    }

    /** Factor on the GPS distance (true) or on the speed (false). */
    public static double getCalibrationFactor(boolean distance) {
        // A separate detail for each use, and both default to 1.0, which leaves values unchanged.
        return loginDouble(distance ? "CALIBRATIONDISTANCE" : "CALIBRATIONSPEED", 1.0);
    }

    /** Factor on the metered distance; the OBD meter (true) and GPS meter keep their own. */
    public static double getKmCorrection(boolean obd) {
        // Likewise one detail per meter kind, each defaulting to 1.0.
        return loginDouble(obd ? "KMCORRECTIONOBD" : "KMCORRECTION", 1.0);
    }

    /** Default value of the "gpstolerance" setting (metres). */
    public static String getDefaultIntervalSeconds() {
        return "30";
    }

    /** The accuracy a fix needs, from the tolerance set: never finer than 10 metres. */
    public static int getGpsAccuracy(int tolerance) {
        // A tolerance below 10 is raised to 10, so 5 gives 10 and 30 stays 30.
        return Math.max(10, tolerance);
    }

    /** How far (ms) a fix's time may lie ahead of the clock. */
    public static long getGpsFutureTolerance() {
        // 5000 ms by default; only whole numbers are read.
        return loginInt("GPSFUTURETOLERANCE", 5000);
    }

    /** Seconds of waiting before waiting time is charged: the setting, else the tariff's. */
    public static double getImpatienceWaitingThreshold(tarifdata tariff) {
        // An unset, unparsable, zero or negative setting falls through to the tariff's
        // area_wait_after. "90" gives 90, while "0" gives the tariff's value.
        double set = parseDoubleOrDefault(0.0, prefs.getString("patienceThreshold", ""));
        return set > 0 ? set : tariff.area_wait_after;
    }

    /** Seconds of the waiting time that are not charged once charging starts. */
    public static double getImpatienceWaitingGift(int threshold) {
        // The caller's threshold is the default when PATIENCEGIFT is unset or not a whole number.
        return loginInt("PATIENCEGIFT", threshold);
    }

    /** Seconds between two price updates while waiting is charged. */
    public static int getImpatienceWaitingTimeUpdate() {
        // 60 seconds when unset or not a whole number.
        return loginInt("PATIENCEUPDATE", 60);
    }

    /** A rate per second rounded to 6 decimals. */
    public static double roundRate(double rate) {
        // Scales by a million, rounds to the nearest long and scales back, so 0.0416666 becomes
        // 0.041667.
        return Math.round(rate * 1e6) / 1e6;
    }

    public static int getFlatRateMaxSurcharge() {
        // Both flat-rate limits default to 100 when unset or not a whole number.
        return loginInt("FLATRATEMAXSURCHARGE", 100);
    }

    public static int getFlatRateMaxDiscount() {
        return loginInt("FLATRATEMAXDISCOUNT", 100);
    }

    public static String getCalendarName() {
        return getLoginString("CALENDARNAME");
    }

    public static String getContactEmail() {
        // Read from the default preferences, not from the login details.
        return prefs.getString("emailaddress", "");
    }

    public static String getDateTimeFormat() {
        return "dd.MM.yyyy HH:mm";
    }

    public static String getSixFolder() {
        return "SIX";
    }

    /** Logo of the fleet, when the config named one. */
    public static String getAppLogo() {
        String logo = getLoginString("APPLOGO");
        // Gives null rather than "" when unset, so callers test for null.
        return logo.isEmpty() ? null : logo;
    }

    public static boolean supportsFinnish() {
        // A plain text search of the stored list for the quoted code "fi"; the list is not parsed
        // as JSON.
        return getLoginString(AppConstants.LIST_LANGUAGES_KEY).contains("\"fi\"");
    }

    // ---- keys of the map services -------------------------------------------------------------

    public static String getGoogleApiKey() {
        return appContext.getString(R.string.google_maps_key);
    }

    /** The driver's own Google key, else the marker R.string.autodefault. */
    public static String getGoogleApiKey2() {
        String own = getLoginString("GOOGLEAPIKEYLOCAL");
        return own.isEmpty() ? getResourceString(R.string.autodefault) : own;
    }

    public static String getHereAccessKey() {
        return hereKey("HEREACCESSKEYLOCAL", "_ACCESSKEY_", "YOUR_HERE_ACCESS_KEY_ID");
    }

    public static String getHereSecretKey() {
        return hereKey("HERESECRETLOCAL", "_SECRETKEY_", "YOUR_HERE_ACCESS_KEY_SECRET");
    }

    public static String getHereRestApiKey() {
        return hereKey("HERERESTAPILOCAL", "_RESTAPI_", "YOUR_HERE_REST_API_KEY");
    }

    /**
     * Lookup order: first the driver's own key, then the config key built from MAPS_BY_HERE, the
     * part and the package name (MAPS_BY_HERE_ACCESSKEY_ followed by the package), and last the
     * bundled string.
     */
    private static String hereKey(String own, String configPart, String bundled) {
        String key = getLoginString(own);
        if (key.isEmpty()) key = getLoginString(AppConstants.MAPS_BY_HERE_KEY + configPart + getAppKey());
        return key.isEmpty() ? bundled : key;
    }

    /** Stores that the HERE credit changed, with the purchase that changed it. */
    public static void storeHereCredit(String changed, String purchaseToken) {
        setLoginString("HERECREDITCHANGED", changed);
        // An empty token keeps the one stored before; purchaseToken must not be null.
        if (!purchaseToken.isEmpty()) setLoginString("HEREPURCHASETOKEN", purchaseToken);
    }

    /** Stores the last purchase of trips. */
    public static void storeTripsLeft(String purchaseToken, String orderId) {
        setLoginString("TRIPSPURCHASETOKEN", purchaseToken);
        setLoginString("TRIPSORDERID", orderId);
    }

    /** Shows the trips left in view. */
    public static void loadTripsLeft(TextView view) {
        view.setText(AltaVoActivity.getTripsLeftText());
    }

    /** The selected tariff area (reference and sequence) for the next quote or trip. */
    public static void setAreas(int areaRef, int areaSeq) {
        // Stored as text, so 3 is kept as "3" and readers parse it back.
        setLoginString("SELECTEDAREAREF", "" + areaRef);
        setLoginString("SELECTEDAREASEQ", "" + areaSeq);
    }

    // ---- what the app's screens use ----

    /** The payment terminal the driver is connected to (end-of-day closing, logout). */
    public static Terminal tripRecord;
    /** The card-reader module's login that the payment settings start. */
    public static SumUpLogin sumUpLogin;

    /**
     * The WORLDLINE terminal of the payment settings (type 1, by its number), while none is kept. It
     * connects on its first request; the library's TimApi.cfg may point it at an address.
     */
    public static void connectPaymentTerminal() {
        // The provider setting is read under a different key when the Swiss tariff is on.
        String provider = prefs.getString(isSwissTariff() ? "paymentbycc_suisse" : "paymentbycc_core", "");
        String number = prefs.getString("SIXTERMINALNUMBER", "");
        // Returns without change when a terminal is already kept, so repeated calls keep the first
        // one. The provider value, terminal type "1" and a non-empty terminal number are all
        // required.
        if (tripRecord != null || !provider.equals("WORLDLINE") || !getLoginString("WORLDLINE_TYPE").equals("1") || number.isEmpty()) return;
        TerminalConfig config = new TerminalConfig();
        // Only the terminal number is set on the config before the terminal is made.
        config.setTerminalId(number);
        tripRecord = new Terminal(config);
    }

    /** The HERE search engine that the quotes share, made on first use. */
    public static SearchEngine searchEngine;

    /** HERE maps work once the access key and its secret are known (own keys or the app config's). */
    public static void initHereSdk() {
        // Cleared so that no search engine made with the earlier keys is kept.
        searchEngine = null;
        // && binds tighter than ||, so the flag is on when the driver's own access key and secret
        // are both stored, or when both config keys for this package are. The bundled strings that
        // hereKey falls back to never count here.
        AppConstants.hereSdkInitialized = !getLoginString("HEREACCESSKEYLOCAL").isEmpty() && !getLoginString("HERESECRETLOCAL").isEmpty()
                || !getLoginString(AppConstants.MAPS_BY_HERE_KEY + "_ACCESSKEY_" + getAppKey()).isEmpty()
                && !getLoginString(AppConstants.MAPS_BY_HERE_KEY + "_SECRETKEY_" + getAppKey()).isEmpty();
    }

    /** The HERE prices per thousand uses (AUTOSUGGEST, ROUTINGTAXI, TOLL) from the backend, in the background. */
    public static void fetchRepricing() {
        // Runs off the caller's thread. Each price is stored only when the answer holds it, so a
        // failed request, which gives "", keeps the earlier prices.
        new Thread(() -> {
            String answer = httpGet(getServerUrl() + "repricingA41.php?UDID=" + getDeviceId());
            for (String key : new String[]{"AUTOSUGGEST", "ROUTINGTAXI", "TOLL"}) {
                String price = getJsonValue(key, answer);
                if (!price.isEmpty()) setLoginString(key, price);
            }
        }).start();
    }

    /** Asks the backend whether the driver rides free (FREESUBSCRIPTION); else the trips left count. */
    public static void checkFreeSubscription() {
        new Thread(() -> {
            String answer = httpGet(getServerUrl() + "subscriptionA41.php?UDID=" + getDeviceId() + "&loginid=" + getLoginString("loginId"));
            String free = getJsonValue("FREESUBSCRIPTION", answer);
            // Only "Y" counts as free. Any other answer, including "" from a failed request,
            // stores "N".
            setLoginString("FREESUBSCRIPTION", free.equals("Y") ? "Y" : "N");
            if (!free.equals("Y") && getActivity() != null) getActivity().checkTripsLeft();
        }).start();
    }

    /** The device's push token, kept as vDeviceToken for the next login. */
    public static void fetchPushToken() {
        // Asynchronous: the token is stored only when the task succeeds; on failure the previous
        // token stays.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> setLoginString("vDeviceToken", token));
    }

    /** The meter's service runs. */
    public static boolean isFareEngineConnected() {
        return FareEngine.getInstance() != null;
    }

    /** The app's launcher icon as a bitmap, for notifications. */
    public static class AppIconFacade {
        /**
         * Draws the icon drawable onto a new ARGB bitmap of its own size. Returns null when the
         * package is not installed.
         */
        public static Bitmap loadAppIcon(android.content.pm.PackageManager pm, String packageName) {
            try {
                Drawable icon = pm.getApplicationIcon(packageName);
                // A drawable with no intrinsic size reports -1 or 0, and createBitmap needs at
                // least 1, so each side is at least one pixel.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                // Bounds match the canvas, so the drawable fills the whole bitmap.
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
                return bitmap;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    // ---- device -------------------------------------------------------------------------------

    /** The device's id that the server knows it by. */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The platform lookup can give null, which becomes "" so callers can append it to URLs.
        return id == null ? "" : id;
    }

    public static boolean isTablet() {
        return isTablet(appContext);
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600 dp or more counts as a tablet; rotating the device does not
        // change the smallest width.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 12 dp at density 1.5 gives 18 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /** The fare widget may be shown over other apps. */
    public static boolean canShowWidget() {
        // Needs both the WIDGET detail not being exactly "N" and the permission to draw over other
        // apps.
        return !getLoginString("WIDGET").equals("N") && canDrawOverlays(appContext);
    }

    public static boolean isOnline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service and no active network both read as offline.
        return info != null && info.isConnected();
    }

    /** Percent of the heap in use, logged with tag. */
    public static int logMemoryUsage(String tag) {
        Runtime rt = Runtime.getRuntime();
        // Used heap against the most the VM allows, not against the heap reserved so far. 96 MB
        // used of 128 MB gives 75, and the integer division rounds down.
        int percent = (int) ((rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory());
        android.util.Log.i("MTC", "memory " + tag + " " + percent + "% native " + Debug.getNativeHeapAllocatedSize() / 1024 + "k");
        return percent;
    }

    /** Restarts the app at its launcher screen. */
    public static void restartApp() {
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        // Without a launch intent nothing is scheduled and the process is not killed.
        if (intent == null) return;
        // NEW_TASK with CLEAR_TASK starts the launcher screen in a fresh task, not on top of the
        // old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE keeps the receiver from changing the intent; current platform releases
        // demand a mutability flag.
        PendingIntent pending = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 500 ms later and starts the app again after the next line has killed
        // this process.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static File getStorageDir() {
        File dir = appContext.getExternalFilesDir(null);
        // External app storage can be unavailable (null), in which case internal files serve;
        // callers cannot rely on which one they get.
        return dir != null ? dir : appContext.getFilesDir();
    }

    // ---- Bluetooth ------------------------------------------------------------------------------

    public static boolean isSocketConnected() {
        // Checks the socket's own state, since a socket object can exist while disconnected.
        return bluetoothSocket != null && bluetoothSocket.isConnected();
    }

    /**
     * The printer's socket is checked on its own, apart from the adapter's.
     */
    public static boolean isPrinterConnected() {
        return bluetoothSocket2 != null && bluetoothSocket2.isConnected();
    }

    public static boolean isAnyConnected() {
        return isPrinterConnected() || isSocketConnected();
    }

    /** Closes a socket on a thread of its own: closing can block. */
    public static void closeSocketAsync(final BluetoothSocket socket) {
        // Null is ignored. The close runs on a new thread and its IOException is dropped.
        if (socket == null) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    // ---- language -------------------------------------------------------------------------------

    /** The language the driver chose, else the config's, else the device's. */
    public static Locale getLocale() {
        String code = getLoginString("LANGUAGECHOSENBYUSER");
        if (code.isEmpty()) code = getLoginString(AppConstants.LANGUAGE_CODE_KEY);
        // The code is lower-cased, so "DE" and "de" give the same locale; only the language part
        // is set.
        return code.isEmpty() ? Locale.getDefault() : new Locale(code.toLowerCase(Locale.ROOT));
    }

    /** Makes the app's resources follow getLocale(). */
    public static void applyLocale(Context context) {
        Locale locale = getLocale();
        // Also sets the JVM default, so String.format and formats made later without a locale
        // follow the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        // Clearing the cache makes getResourceString build a new context on its next call.
        localizedContext = null;
    }

    /** The string resource id in the app's language. */
    public static String getResourceString(int id) {
        Locale locale = getLocale();
        // Rebuilt only when none exists yet or the locale differs from the one it was made for, so
        // each language switch costs one new context.
        if (localizedContext == null || !locale.equals(localizedFor)) {
            Configuration config = new Configuration(appContext.getResources().getConfiguration());
            config.setLocale(locale);
            // A configuration context changes the language only for resources read through it;
            // appContext itself is left as it is.
            localizedContext = appContext.createConfigurationContext(config);
            localizedFor = locale;
        }
        return localizedContext.getString(id);
    }

    /** The server's label for key, else text. */
    public static String translate(String text, String key) {
        String labels = getLoginString(AppConstants.LANGUAGE_LABELS_KEY);
        // Parses only when the stored labels text changed. If the text does not parse, the cache
        // stays null and every call parses again.
        if (settingsCache == null || !labels.equals(cachedSettingsText)) {
            settingsCache = parseJsonObject(labels);
            cachedSettingsText = labels;
        }
        // A null key, or a missing or empty label, returns text unchanged.
        String label = settingsCache == null || key == null ? "" : settingsCache.optString(key, "");
        return label.isEmpty() ? text : label;
    }

    /** The app's language is written right to left. */
    public static boolean isCountryMatch() {
        // Compares the stored LANGUAGE_TYPE with RTL_LANGUAGE_TYPE ignoring case, so "rtl" and
        // "RTL" match as well.
        return getLoginString(AppConstants.LANGUAGE_TYPE_KEY).equalsIgnoreCase(AppConstants.RTL_LANGUAGE_TYPE);
    }

    public static void setDialogRtl(Dialog dialog) {
        // A dialog without a window is left as it is; the same holds for setDialogLtr.
        if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    public static void setDialogLtr(Dialog dialog) {
        if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    // ---- pauses and calendar colours -------------------------------------------------------------

    /** The pause types a driver can choose, code to name. */
    public static Map<String, String> getPauseTypes() {
        // LinkedHashMap keeps the order ACP, PPA, OTH for lists built from it. The names are
        // looked up in the app's language on each call.
        Map<String, String> types = new LinkedHashMap<>();
        types.put("ACP", getResourceString(R.string.pause_type_acp));
        types.put("PPA", getResourceString(R.string.pause_type_ppa));
        types.put("OTH", getResourceString(R.string.pause_type_oth));
        return types;
    }

    public static String getPauseTypeName(String type) {
        String name = getPauseTypes().get(type);
        // An unknown code is returned as its own name.
        return name == null ? type : name;
    }

    public static int getPauseTypeColor(String type) {
        // Only ACP gets the active colour; any other code, null included, gets the other-pause
        // colour.
        return ContextCompat.getColor(appContext, "ACP".equals(type) ? R.color.pause_active : R.color.pause_other);
    }

    public static int getAccentColor() {
        return ContextCompat.getColor(appContext, R.color.colorAccent);
    }

    public static int getTrafficColor() {
        return ContextCompat.getColor(appContext, R.color.calendar_traffic);
    }

    /** Colour of a calendar idle entry by its 3-letter idle type. */
    public static int getStatusColor(String idleType) {
        if (idleType.isEmpty()) return ContextCompat.getColor(appContext, R.color.calendar_idle);
        // Only OTH differs, and every other code gives the idle colour. idleType must not be null,
        // because isEmpty is called on it first.
        return ContextCompat.getColor(appContext, idleType.equals("OTH") ? R.color.pause_other : R.color.calendar_idle);
    }

    /** Colour of a calendar entry by its title: shifts, pauses and trips. */
    public static int getTypeColor(String title) {
        String t = title.toUpperCase(Locale.ROOT);
        // Order matters: PAUSE is checked first, so "SHIFT PAUSE" gets the pause colour. SCHICHT
        // also counts as a shift, and anything else is a trip.
        if (t.contains("PAUSE")) return ContextCompat.getColor(appContext, R.color.pause_active);
        if (t.contains("SHIFT") || t.contains("SCHICHT")) return ContextCompat.getColor(appContext, R.color.calendar_shift);
        return ContextCompat.getColor(appContext, R.color.calendar_trip);
    }

    /** Keys of a trip's data that are written into a calendar entry as they are. */
    public static boolean isPlainSetting(String key) {
        // "path" and keys starting with "_" are not plain, so "_tmp" and "path" are left out while
        // "fare" is plain.
        return !key.equals("path") && !key.startsWith("_");
    }

    // ---- views and dialogs ------------------------------------------------------------------------

    /** A dialog title in the app's style. */
    public static TextView createLabelView(String text) {
        Context context = MyApp.getCurrentContext();
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        // 12 dp on every side, turned into pixels for the current screen's density.
        int pad = dpToPx(context, 12);
        view.setPadding(pad, pad, pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
        return view;
    }

    /** Adds the session's summary below header (when given) to layout; null when it has none. */
    public static LinearLayout fillSessionLayout(LinearLayout layout, Session session, View header, boolean vertical) {
        // A null session, or one whose toShow gives null, leaves the layout untouched and returns
        // null.
        LinearLayout summary = session == null ? null : session.toShow();
        if (summary == null) return null;
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The header, when given, goes above or before the summary.
        if (header != null) layout.addView(header);
        layout.addView(summary);
        return layout;
    }

    /** Password fields show as text where the config says so. */
    public static int adjustInputType(int inputType) {
        // The whole input type is replaced, so the field's other flags are dropped while the flag
        // is on.
        if (isLoginFlag("SHOWPASSWORDS")) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        return inputType;
    }

    public static void styleDialogButtons(AlertDialog dialog) {
        // The buttons exist only once the dialog is shown; before that getButton gives null and
        // styleButtons skips them.
        styleButtons(dialog.getButton(AlertDialog.BUTTON_POSITIVE), dialog.getButton(AlertDialog.BUTTON_NEGATIVE),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
    }

    public static void styleAppCompatDialogButtons(androidx.appcompat.app.AlertDialog dialog) {
        styleButtons(dialog.getButton(AlertDialog.BUTTON_POSITIVE), dialog.getButton(AlertDialog.BUTTON_NEGATIVE),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
    }

    private static void styleButtons(Button... buttons) {
        for (Button b : buttons) {
            // A dialog without a given button, or not shown yet, has null buttons, which are
            // skipped.
            if (b != null) b.setTextColor(getAccentColor());
        }
    }

    /** Keeps a dialog to be dismissed with the main screen. */
    public static void registerDialog(Dialog dialog) {
        synchronized (dialogs) {
            dialogs.add(dialog);
        }
    }

    static void dismissDialogs() {
        synchronized (dialogs) {
            // Dismisses only the dialogs still showing.
            for (Dialog d : dialogs) {
                if (d.isShowing()) d.dismiss();
            }
            // The whole list is then forgotten, so each registration is used once.
            dialogs.clear();
        }
    }

    public static void showAlert(String title, String message, Context context) {
        if (context == null) return;
        // Null contexts and finishing activities are skipped, because a dialog cannot be shown on
        // a window that is going away.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showConnectionError(Context context) {
        showAlert(getResourceString(R.string.error_communication_title), getResourceString(R.string.failure_network_request), context);
    }

    /** The server could not be read: offers to start the app again. */
    public static void showTryAgainDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // Not cancellable, so the driver must choose. Restart goes through restartApp, and cancel
        // only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(getResourceString(R.string.failure_network_request)).setCancelable(false)
                .setPositiveButton(getResourceString(R.string.restart), (d, w) -> restartApp())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void showSnackbar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = "altavo_trips";
        // Channels exist from API 26 on. Creating one that already exists changes only its name,
        // so repeat calls add no channels.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(channel, getResourceString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, AltaVoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getResourceString(R.string.app_name)).setContentText(text)
                .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // The id is the text's hash, so the same text replaces its earlier notification while
        // different texts appear side by side.
        manager.notify(text.hashCode(), builder.build());
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // With no focused view, the window's decor view supplies the token.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Hides the keyboard where no window is at hand. */
    public static void hideKeyboardFor(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only when it was not opened explicitly.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    // ---- sessions ---------------------------------------------------------------------------------

    /**
     * Ends the open pause of a session: pauses holds "start;end;" pairs, so an odd count of
     * times leaves one open. The caller saves the session.
     */
    public static void resumeSession(Session s) {
        // Null sessions and sessions without pauses are left as they are.
        if (s == null || s.pauses.isEmpty()) return;
        // split drops trailing empty strings, so "a;b;" counts 2 times (closed) and "a;b;c;"
        // counts 3 (open). Only an odd count gets the current time appended.
        if (s.pauses.split(";").length % 2 == 1) {
            // A missing final ";" is added first, so both "a;" and "a" become "a;<now>;".
            s.pauses = s.pauses + (s.pauses.endsWith(";") ? "" : ";") + System.currentTimeMillis() + ";";
        }
    }

    // ---- JSON ---------------------------------------------------------------------------------------

    public static JSONObject parseJsonObject(String text) {
        try {
            // Any parse failure, null text included, gives null instead of an exception.
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray parseJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** The value under key in a JSON text, "" when there is none. */
    public static String getJsonValue(String key, String json) {
        JSONObject o = json == null ? null : parseJsonObject(json);
        // isNull covers both a missing key and JSON null, so a null value gives "" rather than
        // optString's text "null".
        if (o == null || o.isNull(key)) return "";
        return o.optString(key, "");
    }

    public static String getJsonStringOrEmpty(String key, JSONObject json) {
        if (json == null || json.isNull(key)) return "";
        return json.optString(key, "");
    }

    public static JSONArray getJsonArray(String key, String json) {
        JSONObject o = json == null ? null : parseJsonObject(json);
        // Gives null when the text does not parse or the key holds no array.
        return o == null ? null : o.optJSONArray(key);
    }

    public static JSONObject getJsonObject(JSONArray array, int index) {
        // A null array, an index out of range or a non-object element all give null.
        return array == null ? null : array.optJSONObject(index);
    }

    /** The flag under key is set: "1", "true", "Y" or "Yes". */
    public static boolean isJsonFlagOn(String key, String json) {
        String v = getJsonValue(key, json);
        // Accepts the same words as isLoginFlag: exactly "1", or true, Y or Yes in any case.
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("Yes");
    }

    public static boolean isNotBlank(String s) {
        // Whitespace-only text counts as blank.
        return s != null && !s.trim().isEmpty();
    }

    // ---- numbers and text ---------------------------------------------------------------------------

    public static double parseDoubleOrDefault(double fallback, String text) {
        try {
            // Trims and reads a comma as the decimal point, so " 3,75 " gives 3.75. Null or other
            // text gives fallback, since every exception is caught.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return fallback;
        }
    }

    public static int parseIntOrDefault(int fallback, String text) {
        try {
            // No comma handling, so "3,75" and "3.0" both give fallback.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static long parseLongOrDefault(long fallback, String text) {
        try {
            // Works like parseIntOrDefault but reads a long.
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Milliseconds as H:MM:SS. */
    public static String formatDuration(long millis) {
        // Negative durations show as 0:00:00. 3723000 ms is 3723 s and shows as 1:02:03; hours do
        // not wrap at 24.
        long s = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    public static String formatShortDate(Date date) {
        // A new format on each call, so concurrent calls never share one.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date);
    }

    public static String formatFileDate(Date date) {
        // An underscore between date and time and no other separators, so the names sort by time.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    /** Street with number, postcode and place of an address. */
    public static StringBuilder formatAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        if (address.getThoroughfare() != null) {
            sb.append(address.getThoroughfare());
            // The house number is added only after a street name; without a street it is skipped.
            if (address.getSubThoroughfare() != null) sb.append(' ').append(address.getSubThoroughfare());
        }
        // Postcode and place are joined by a space. Street "Main St", number "5", postcode "12345"
        // and place "Town" give "Main St 5, 12345 Town".
        String place = (address.getPostalCode() != null ? address.getPostalCode() + " " : "")
                + (address.getLocality() != null ? address.getLocality() : "");
        if (!place.trim().isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(place.trim());
        }
        // When neither street nor place is known, the first full address line is used; an address
        // without lines gives an empty builder.
        if (sb.length() == 0 && address.getMaxAddressLineIndex() >= 0) sb.append(address.getAddressLine(0));
        return sb;
    }

    public static String hashPassword(String password) {
        try {
            // The UTF-8 bytes are hashed with SHA-256 and written as 64 lower-case hex digits.
            // Every Java platform must provide SHA-256.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "A3" gives "10100011"; the bits of each hex digit, most significant first. */
    public static String hexToBinary(String hex) {
        StringBuilder sb = new StringBuilder();
        for (char c : hex.toCharArray()) {
            // Each hex digit becomes exactly four bits: "3" gives "11", padded to "0011". The
            // input is expected to hold hex digits only.
            String bits = Integer.toBinaryString(Character.digit(c, 16));
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }

    /** The reverse of hexToBinary, upper case; trailing bits that fill no digit are dropped. */
    public static String binaryToHex(String bits) {
        StringBuilder sb = new StringBuilder();
        // Reads whole groups of four only, so the 9 bits "101000111" give "A3" and the last bit is
        // dropped.
        for (int i = 0; i + 4 <= bits.length(); i += 4) {
            // parseInt throws on any character other than 0 and 1.
            sb.append(Character.toUpperCase(Character.forDigit(Integer.parseInt(bits.substring(i, i + 4), 2), 16)));
        }
        return sb.toString();
    }

    /** The route of a Directions answer as a polyline of the given width and colour. */
    public static PolylineOptions buildPolyline(String response, int width, int color) {
        try {
            // Only the first route is used. Empty routes or any missing field lands in the catch
            // and gives null.
            JSONObject route = new JSONObject(response).getJSONArray("routes").getJSONObject(0);
            String points = route.getJSONObject("overview_polyline").getString("points");
            PolylineOptions options = new PolylineOptions().width(width).color(color);
            for (PolylineDecoder.Point p : PolylineDecoder.decode(points)) {
                options.add(new LatLng(p.lat, p.lng));
            }
            return options;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- HTTP -----------------------------------------------------------------------------------------

    public static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the reader and the stream even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with "\n" and no newline is added at the end, so "a\r\nb\n"
                // reads as "a\nb".
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /** GET; the answer's body, "" when the request fails. */
    public static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 20 s to connect and 30 s to read; when either runs out, the call gives "".
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("MAKEITSAFE", getSafetyToken());
            // Error statuses (400 and up) still return their body, read from the error stream, so
            // the result alone does not tell an error page from a good answer.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? "" : readStream(in);
        } catch (Exception e) {
            // Every failure, such as a bad URL, a timeout or no network, gives "", the same as an
            // empty body.
            return "";
        } finally {
            // disconnect runs in every case, after the body has been read.
            if (conn != null) conn.disconnect();
        }
    }

    /** POST of the URL's query as a form; the answer's body, "" when the request fails. */
    public static String postRequest(String url) {
        HttpURLConnection conn = null;
        try {
            int q = url.indexOf('?');
            // Split at the first "?": "a/s.php?x=1&y=2" posts "x=1&y=2" to a/s.php, and a URL
            // without "?" posts an empty body.
            String query = q < 0 ? "" : url.substring(q + 1);
            conn = (HttpURLConnection) new URL(q < 0 ? url : url.substring(0, q)).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("MAKEITSAFE", getSafetyToken());
            try (OutputStream out = conn.getOutputStream()) {
                // The query is written as it is, so it must already be URL-encoded.
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? "" : readStream(in);
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---- files ----------------------------------------------------------------------------------------

    /**
     * Writes a trip's data as a property list of strings. With rewrite the file is replaced and
     * the "path" entry, which only tells where the data was read from, is left out.
     */
    public static void writeXmlFile(Map data, File file, boolean rewrite) throws IOException {
        // FileOutputStream replaces the content in both modes; with rewrite, the path entry is
        // also left out.
        if (rewrite) file.delete();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
            // Entries follow the map's iteration order, and every value becomes a string element,
            // null as "null".
            for (Object e : data.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (rewrite && "path".equals(entry.getKey())) continue;
                // Keys and values are escaped, so characters such as < and & in trip data keep the
                // file well-formed.
                w.write("\t<key>" + escapeXml(String.valueOf(entry.getKey())) + "</key>\n\t<string>"
                        + escapeXml(String.valueOf(entry.getValue())) + "</string>\n");
            }
            w.write("</dict>\n</plist>\n");
        }
    }

    private static String escapeXml(String s) {
        return TextUtils.htmlEncode(s);
    }

    /** Scales an image file down to fit width x height and saves it as JPEG; its path, "" on failure. */
    public static String saveScaledImage(String path, int width, int height, String fileName) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first decode reads only the image's size and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size is the larger integer ratio, at least 1: 4000x3000 into 800x600
            // gives 5. The decoder may round it down to a power of two, here 4, which decodes at
            // 1000x750.
            options.inSampleSize = Math.max(1, Math.max(bounds.outWidth / width, bounds.outHeight / height));
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) return "";
            // The final scale fits both sides and is capped at 1, so small images are never
            // enlarged: 1000x750 into 800x600 scales by 0.8 to 800x600.
            float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            // Saved in the cache directory under fileName, replacing any file of that name.
            File out = new File(appContext.getCacheDir(), fileName);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, including a width or height of 0, returns "".
            return "";
        }
    }
}
