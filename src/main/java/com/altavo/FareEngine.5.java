package com.altavo;
import android.app.Service;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class FareEngine extends Service implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    final int instanceId;

    static ArrayList cachedLocations = new ArrayList<>();

    public static boolean running = false;
    public static com.google.android.gms.location.i_2 locationClient;

    public static String driverStatusText = "";

    static String driverStatusText2 = "";
    static double lastDistance = 0.0;
    static int idlingSeconds = 0;
    static String lastError = "";
    static double lastSpeed = 0.0;
    static int savedTimerDelay = -1;
    static String extraReportParams = "";
    static String fromAddress = "";
    static String currentRoute = "";

    static TextToSpeech _TTS = null;
    public static boolean ttsReady = false;

    static boolean statusFlag = false;

    static ArrayList errorLog = new ArrayList<>();

    boolean isObdMaster;
    static SharedPreferences p = null;
    SharedPreferences.Editor e;
    static FareState fareHandlerF4;

    String activeRoute;

    Semaphore idleSemaphore;

    double distanceTotal2;
    double gpsDistance;
    double gpsSpeed;

    static String lastDriverStatus = "";

    // Format of the start and end times sent with an idle trip
    static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    long idleStartTime;
    static Thread sendDriverStatusThread2;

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
            float odoOccupied = p.getFloat("ODOMETEROCCUPIED1", 0);
            float odoIdle = p.getFloat("ODOMETERIDLE1", 0);
            if (AppUtils.useObdOdometer() || isObdMaster) {
                odoIdle -= distanceTotal2;
            } else odoIdle -= gpsSpeed;
            // Clamped so the stored idle counter never goes negative when the subtracted distance
            // is larger than the counter.
            if (odoIdle < 0) odoIdle = 0;
            e.putFloat("ODOMETERIDLE1", odoIdle);
            // Committed before the odometer is calculated, so the reduced idle value is saved even
            // if later steps fail.
            e.commit();

            String odometer = "0";
            double calculatedOdometer = 0;
            Session s0 = AppUtils.currentSession;
            if (s0 == null) {
                DebugLog.logBreadcrumb("I=SendPos_session0 is null!!");
                odometer = p.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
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
            urlIdle += ("&note=" + URLEncoder.encode(p.getString("NOTEONTRIPIDLE", ""), "UTF-8"));

            AppUtils.sendReport(urlIdle, "reportcompany");

            if (s0 != null) {
                // Defaults to the end time, so a missing start time yields an idle duration of 0
                // rather than a huge value.
                idleStartTime = p.getLong("startedIdleTripTime", endedIdleTime);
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
            values.put("noteontrip", "" + p.getString("NOTEONTRIPIDLE", ""));
            values.put("started", dateTimeFormat.format(idleStartTime));
            values.put("session", p.getString("LOGINSESSIONNUMBER", "0"));
            values.put("shift", s0 != null ? s0.reserve05 : "");
            values.put("local", Login.isLocalMode() ? "Y" : "N");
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
            e.putString("NOTEONTRIPIDLE", "");
            e.commit();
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

}
