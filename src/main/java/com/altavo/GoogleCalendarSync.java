/*
 * Mirrors a driver's shift, pause and trip activity into two places: rows saved through
 * AppDatabase's calendar DAO, and events written through the Android CalendarContract provider
 * into the calendar whose NAME matches AppUtils.getCalendarName(). The calendar id (CALREF), the
 * last pause's event id, type and start, and the shift's event id pass between calls through the
 * CALENDARPREFERENCES shared preferences. This means openShift must run before closeShift, and
 * addPause before closeLastPause or deleteLastPause. Each shift, pause and trip method starts one
 * or two background threads and returns at once, and those threads are not ordered against each
 * other. Provider failures are caught and at most logged, while local save failures are reported
 * through feedback and Crashlytics.
 */
package com.altavo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.MutableDateTime;

public class GoogleCalendarSync {

    /**
     * Built per instance in the constructor with the app's date-time pattern and
     * FareEngine.locale; addTrip uses it to render the from/to text of trip notes.
     */
    SimpleDateFormat timeFormat = null;
    /**
     * Static and shared by every instance; each constructor call reassigns it, so all instances
     * write through the same preferences file.
     */
    private static SharedPreferences prefs = null;
    /**
     * One editor shared by all background threads; puts from one thread are persisted by whichever
     * thread calls commit next.
     */
    private static SharedPreferences.Editor prefsEditor = null;
    /**
     * Ensures the calendar lookup in resetCalendarRef runs only for the first instance created in
     * the process.
     */
    private static boolean initialized = false;
    /**
     * Filled by findCalendar from the matching calendar row; it stays empty when no row matches or
     * no calendar name is configured.
     */
    private static String accountName = "";
    private static String accountType = "";
    /**
     * Obtained once lazily and then reused by all instances for local calendar entries.
     */
    private static AppDatabase database = null;

    /**
     * Reopens the preferences and editor, starts the asynchronous calendar lookup on first use
     * only, and caches the database. Because the lookup runs on its own thread, CALREF may still
     * be empty or stale when the constructor returns.
     */
    public GoogleCalendarSync() {

        // Context.MODE_PRIVATE keeps the file readable only by this app.
        prefs = MyApp.getAppContext().getSharedPreferences("CALENDARPREFERENCES", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (!initialized) {
            // The lookup clears CALREF first, so calls made before it finishes find an empty
            // reference and skip provider writes.
            resetCalendarRef();
            initialized = true;
        }
        if (database == null) {
            database = AppDatabase.getInstance(MyApp.getAppContext());
        }
        // The pattern comes from AppUtils at construction time, so later changes to that setting
        // are not seen by this instance.
        timeFormat = new SimpleDateFormat(AppUtils.getDateTimeFormat(), FareEngine.locale);
    } //GoogleCalendarSync

    // Projection array. Creating indices for this array instead of doing
    // dynamic lookups improves performance.
    public static final String[] calendarProjection = new String[]{
            CalendarContract.Calendars._ID,   // 0
            CalendarContract.Calendars.ACCOUNT_NAME,        // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,     // 2
            CalendarContract.Calendars.OWNER_ACCOUNT,             // 3
            CalendarContract.Calendars.NAME,                // 4
            CalendarContract.Calendars.OWNER_ACCOUNT,                // 5
            CalendarContract.Calendars.ACCOUNT_TYPE                //   6
    };

    /**
     * Returns the account last recorded by findCalendar, or "" before a match.
     */
    static String getAccountName() {
        return accountName;
    }

    static SharedPreferences getPrefs() {
        return prefs;
    }

    static String getAccountType() {
        return accountType;
    }

    static AppDatabase getDatabase() {
        return database;
    }

    static SharedPreferences.Editor getPrefsEditor() {
        return prefsEditor;
    }


    /**
     * Adds caller_is_syncadapter=true plus the account name and type to a provider URI; the
     * provider requires both account parameters when a caller acts as a sync adapter. Example:
     * Events.CONTENT_URI becomes
     * ...events?caller_is_syncadapter=true&account_name=X&account_type=Y.
     */
    static Uri buildSyncUri(Uri uri, String accountName, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /**
     * Reports whether any calendar's display name equals the configured calendar name. Unlike
     * findCalendar, this compares CALENDAR_DISPLAY_NAME rather than NAME and ignores visibility.
     * Any exception, including a null cursor or a missing permission, yields false.
     */
    public static boolean hasCalendar() {

        try {
            ContentResolver cr = MyApp.getAppContext().getContentResolver();
            // Uses the literal provider path; this is the same authority that
            // CalendarContract.Calendars.CONTENT_URI points to.
            Uri uri = Uri.parse("content://com.android.calendar/calendars");
            Cursor cur = cr.query(uri, new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
            String calendarName = AppUtils.getCalendarName();
            // An empty name or an empty cursor skips the scan, so the result is false.
            if (calendarName != null && !calendarName.equals("") && cur.getCount() > 0) {
                cur.moveToFirst();
                // Walks the rows by count; the first row whose display name (column 1 of this
                // two-column projection) matches ends the search.
                for (int i = 0; i < cur.getCount(); i++) {
                    if (calendarName.equals(cur.getString(1))) {
                        return true;
                    }
                    cur.moveToNext();
                }
            }//if
        } catch (Exception ex) {
        }
        return false;
    }


    /**
     * Scans visible calendars in ascending _ID order for one whose NAME equals the configured
     * calendar name, then records its account name and type and puts its id under CALREF. Because
     * the loop continues after a match, the matching row with the highest _ID wins. The value is
     * only put on the editor; resetCalendarRef commits it.
     */
    private void findCalendar() {

        try {

            ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            Cursor cur = null;
            String email = AppUtils.getLoginDriverEmail();
            String calendarName = AppUtils.getCalendarName();

            DebugLog.logBreadcrumb("I=GOOGCAL->" + email + " " + calendarName);
            // With no configured name the method returns before querying, leaving CALREF as the ""
            // that resetCalendarRef just put.
            if (calendarName == null || calendarName.equals("")) {
                return;
            }
            // Only rows with VISIBLE = 1 are considered, so a hidden calendar with the right name
            // is never chosen.
            cur = contentResolver.query(uri, calendarProjection, CalendarContract.Calendars.VISIBLE + " = 1", null, CalendarContract.Calendars._ID + " ASC");
            // Use the cursor to step through the returned records
            while (cur != null && cur.moveToNext()) {
                String displayNameOwner = "";
                String displayName = "";
                String name = "";
                String ownerAccount = "";

                // Get the field values
                displayNameOwner = cur.getString(5);
                long calID_long = cur.getLong(0);  //CALENDARS._ID
                displayName = cur.getString(2);
                String rowAccountName = cur.getString(1);
                ownerAccount = cur.getString(3);
                name = cur.getString(4);
                String rowAccountType = cur.getString(6);

                // Matches on the NAME column (index 4), not the display name.
                if (name != null && name.equals(calendarName)) {
                    accountName = rowAccountName;
                    accountType = rowAccountType;
                    // Stored as text; the readers parse it back with Long.parseLong.
                    prefsEditor.putString("CALREF", calID_long + "");
                    DebugLog.logBreadcrumb("I=GOOGCALREC->" + displayNameOwner + displayName + " " + accountName + " " + ownerAccount + " " + name);
                }//if
            }//while
        }//try
        catch (SecurityException ex) {
            Log.e("MTC", ex.getLocalizedMessage());
        }
    } //findCalendar

    /**
     * Fills the entry's month and year from the login data: month from AppUtils.getLoginDatabase()
     * and year from AppUtils.getLoginId(), each parsed as an int. Both are -1 when no login is
     * done. On a parse failure, month falls back to 0 and year to -1. Example: a login database of
     * "7" gives month 7, while "abc" gives month 0.
     */
    private void fillNumericFields(CalendarEntry calEntry) {

        try {
            if (AppUtils.isLoginDone()) {
                calEntry.setMonth(Integer.parseInt(AppUtils.getLoginDatabase()));
            } else {
                calEntry.setMonth(-1);
            }
        } catch (java.lang.Exception ex) {
            calEntry.setMonth(0);
        }
        try {
            if (AppUtils.isLoginDone()) {
                calEntry.setYear(Integer.parseInt(AppUtils.getLoginId()));
            } else {
                calEntry.setYear(-1);
            }
        } catch (java.lang.Exception ex) {
            calEntry.setYear(-1);
        }
    } //fillNumericFields

    /**
     * Records the newest pause. session.pauses and session.pausesTypes are parallel ";"-separated
     * lists, and the last element of each is taken as the pause's start timestamp and its type. If
     * a calendar is known, an event is inserted and its id is saved for closeLastPause and
     * deleteLastPause; the type and start are always saved for the local entry.
     */
    public void addPause(final Session _session) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // The thread is named so it can be told apart in logs and thread dumps.
                    Thread.currentThread().setName("googcal_addpause");

                    final Session session = _session;

                    // *** insert new pause into Google Calendar ***
                    String pauses = session.pauses;
                    String pausesTypes = session.pausesTypes;
                    // String.split drops trailing empty strings, so "100;250;" still yields "250"
                    // as the last element. An empty list gives [""], and parseLong then throws, so
                    // nothing is stored.
                    String words[] = pauses.split("\\;");
                    String wordsTypes[] = pausesTypes.split("\\;");
                    String lastPause = words[words.length - 1];   //timestamp
                    String lastPauseType = wordsTypes[wordsTypes.length - 1];   //type
                    String pauseTitle = AppUtils.getPauseTypeName(lastPauseType);
                    long pauseStarts = Long.parseLong(lastPause);

                    // An empty CALREF means no calendar was found or the lookup has not finished;
                    // the provider insert is then skipped.
                    String REF = prefs.getString("CALREF", "");     //first time =""

                    if (!REF.equals("")) {
                        long calID = Long.parseLong(REF);
                        ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();
                        Uri calendarUri = CalendarContract.Events.CONTENT_URI;
                        ContentValues values = new ContentValues();
                        // Start and end are the same instant; closeLastPause later moves DTEND to
                        // the time the pause ends.
                        values.put(CalendarContract.Events.DTSTART, pauseStarts);
                        values.put(CalendarContract.Events.DTEND, pauseStarts);
                        values.put(CalendarContract.Events.TITLE, pauseTitle);
                        values.put(CalendarContract.Events.DESCRIPTION, "New Pause");
                        values.put(CalendarContract.Events.CALENDAR_ID, calID);
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                        Uri calURI = contentResolver.insert(calendarUri, values);
                        // The provider returns the new event's URI, whose last path segment is its
                        // numeric id.
                        long calEventID = Long.parseLong(calURI.getLastPathSegment());
                        prefsEditor.putString("LASTPAUSEREFERENECE", calEventID + "");
                        DebugLog.logBreadcrumb("I=CalPAUSEAdded->" + pauseTitle);
                    }

                    // *** // insert new pause into Google Calendar ***
                    prefsEditor.putString("LASTPAUSETYPE", lastPauseType);
                    prefsEditor.putString("LASTPAUSESTARTED", pauseStarts + "");
                    // This commit also persists LASTPAUSEREFERENECE and any other edits pending on
                    // the shared editor.
                    prefsEditor.commit();
                } //try
                catch (java.lang.Exception ex) {
                }
            } //run

        }).start();
    } //addPause


    // type: 0 = idle, 1 = trip, 2 = cancelled
    public void addTrip(final Map tripEventHash, final Date started, final Date ended, final int type) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                String eventNotes = "";
                CalendarEntry calEntry = new CalendarEntry();
                // Maps the type to a one-letter colour code: 0→I, 1→T, 2→C. Any other type leaves
                // the colour unset.
                if (type == 0) {
                    calEntry.setColor("I");
                }
                if (type == 1) {
                    calEntry.setColor("T");
                }
                if (type == 2) {
                    calEntry.setColor("C");
                }
                fillNumericFields(calEntry);
                String sStarted = (String) tripEventHash.get("started");
                // The map's started/ended strings use this fixed pattern, independent of
                // timeFormat, which is used only for display text.
                SimpleDateFormat pdfTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", FareEngine.locale);
                // If parsing fails or the key is missing, the time stays at epoch 0 and is still
                // saved.
                Date started_long = new Date(0);
                try {
                    started_long = pdfTimeFormat.parse(sStarted);
                } catch (Exception ex) {
                }
                calEntry.setStartTime(started_long.getTime());
                String sEnded = (String) tripEventHash.get("ended");
                Date ended_long = new Date(0);
                try {
                    ended_long = pdfTimeFormat.parse(sEnded);
                } catch (Exception ex) {
                }
                calEntry.setEndTime(ended_long.getTime());
                // The base is set to the midnight given by setDate(0L) and setTime(0L).
                // daysBetween then counts whole days from it to the start, and later to the end,
                // and title and subtitle hold those day numbers as text. A trip that crosses local
                // midnight therefore gets a subtitle one higher than its title.
                MutableDateTime interval1 = new MutableDateTime();
                interval1.setDate(0L);
                interval1.setTime(0L);
                DateTime instant1 = new DateTime(started_long.getTime());
                String sDiff = "" + Days.daysBetween(interval1, instant1).getDays();
                calEntry.setTitle(sDiff);
                interval1.setDate(0L);
                interval1.setTime(0L);
                instant1 = new DateTime(ended_long.getTime());
                sDiff = "" + Days.daysBetween(interval1, instant1).getDays();
                calEntry.setSubtitle(sDiff);
                // A TreeSet sorts the keys alphabetically so the list has a stable order. Only
                // keys that AppUtils.isPlainSetting accepts are written, one "KEY=value" per line
                // with the key upper-cased.
                Set set = new TreeSet(tripEventHash.keySet());
                Iterator keyIterator = set.iterator();
                String sTripKeys = "";

                while (keyIterator.hasNext()) {

                    String key = (String) keyIterator.next();
                    if (AppUtils.isPlainSetting(key)) {
                        sTripKeys += key.toUpperCase() + "=" + (String) tripEventHash.get(key) + "\n";
                    }
                }
                calEntry.setLocation(sTripKeys);

                String localTripNumber = (String) tripEventHash.get("tripnumber");
                String globalTripNumber = (String) tripEventHash.get("tripNumberGlobal");
                // Falls back to the local trip number when no global number exists; the later
                // branches assume the result is non-null.
                if (globalTripNumber == null || globalTripNumber.equals("")) {
                    globalTripNumber = localTripNumber;
                }
                String cancelled = (String) tripEventHash.get("cancelled");

                if (globalTripNumber.startsWith("-")) {       //type of trip=idle

                    String tripNumber = globalTripNumber;
                    String shiftNumber = (String) tripEventHash.get("shifttripnumberidle");
                    // The shift number is parsed as a double and truncated, so "3.0" becomes "3".
                    // A missing value gives "", and a non-numeric one throws and ends this thread
                    // before saving.
                    shiftNumber = (shiftNumber == null) ? "" : "" + (int) Double.parseDouble(shiftNumber);
                    String from = timeFormat.format(started);
                    String to = timeFormat.format(started);
                    to = timeFormat.format(ended);
                    // replaceAll removes the start's formatted text from the end's text, so 'to'
                    // becomes empty when both format to the same text.
                    to = to.replaceAll(from, "");

                    String idleDescription = (String) tripEventHash.get("idletype");
                    if (idleDescription == null) {
                        idleDescription = "?";
                    }
                    // A trailing ";" is dropped first, so "A;B;" becomes "A - B" rather than "A -
                    // B - ".
                    if (idleDescription.endsWith(";")) {   //in some cases ";" is added at the end
                        idleDescription = idleDescription.substring(0, idleDescription.length() - 1);
                    }
                    idleDescription = idleDescription.replaceAll(";", " - ");
                    eventNotes = "#" + shiftNumber + " " + idleDescription + " " + tripNumber + " " + from + " - " + to;
                    eventNotes += "\n" + AppUtils.getResourceString(R.string.lblTripGroup10) + " " + (String) tripEventHash.get("distance"); //Distance

                } else if (cancelled != null && cancelled.equals("Y")) {       //type of trip=cancelled

                    String tripNumber = AppUtils.getResourceString(R.string.lblTripPanel15) + " " + globalTripNumber;
                    String shiftNumber = (String) tripEventHash.get("shifttripnumbercancelled");
                    shiftNumber = (shiftNumber == null) ? "" : "" + (int) Double.parseDouble(shiftNumber);
                    String from = timeFormat.format(started);
                    String to = timeFormat.format(started);
                    to = timeFormat.format(ended);
                    to = to.replaceAll(from, "");

                    eventNotes = "#" + shiftNumber + " " + tripNumber + " " + AppUtils.getResourceString(R.string.lblTripPanel16) + " " + from + " - " + to;
                    eventNotes += " " + AppUtils.getResourceString(R.string.lblTripGroup10) + " " + (String) tripEventHash.get("distance"); //Distance
                } else {

                    // Reads the raw global number again because globalTripNumber may already hold
                    // the local fallback. An absent or empty value selects the lblTripPanel14
                    // label in place of lblTripPanel13.
                    String globalTripNumberTotal = (String) tripEventHash.get("tripNumberGlobal");
                    boolean noGlobal = false;
                    if (globalTripNumberTotal == null) {
                        globalTripNumberTotal = "";
                    }
                    if (globalTripNumberTotal.equals("")) {
                        noGlobal = true;
                    }
                    String tripNumber = globalTripNumber;
                    String shiftNumber = (String) tripEventHash.get("shifttripnumber");
                    shiftNumber = (shiftNumber == null) ? "" : "" + (int) Double.parseDouble(shiftNumber);
                    String from = timeFormat.format(started);
                    String to = timeFormat.format(started);
                    to = timeFormat.format(ended);
                    to = to.replaceAll(from, "");

                    int labelID = R.string.lblTripPanel13;
                    if (noGlobal) {
                        labelID = R.string.lblTripPanel14;                      //without global
                    }
                    eventNotes = "#" + shiftNumber + " " + AppUtils.getResourceString(R.string.lblTripPanel15) + "  " + tripNumber + AppUtils.getResourceString(labelID) + " " + from + " - " + to;
                    eventNotes += " " + AppUtils.getResourceString(R.string.lblPrintDayTotals3) + ": " + (String) tripEventHash.get("fareamount") + "   " + AppUtils.getResourceString(R.string.lblTripGroup10) + " " + (String) tripEventHash.get("distance"); //Distance
                }

                calEntry.setNotes(eventNotes);

                try {

                    // Saving runs on this worker thread, apart from the provider thread below.
                    GoogleCalendarSync.getDatabase().calendarDao().saveEntry(calEntry);
                } //try
                catch (java.lang.Exception ex) {

                    // The report includes year, month and start time so that failed saves can be
                    // matched to the entry's data.
                    AppUtils.sendFeedback("&msg=CAL_AddTrip1->" + ex.getLocalizedMessage() + " " + calEntry.getYear() + " - " + calEntry.getMonth() + " - " + calEntry.getStartTime(), "error");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("&msg=CAL_AddTrip1->" + ex.getLocalizedMessage() + " " + calEntry.getYear() + " - " + calEntry.getMonth() + " - " + calEntry.getStartTime()));
                }
            } //run

        }).start();

        new Thread(new Runnable() {

            @Override
            public void run() {

                String eventTitle = "";
                String eventNotes = "";

                // *** get data from Map ***
                String localTripNumber = (String) tripEventHash.get("tripnumber");
                String globalTripNumber = (String) tripEventHash.get("tripNumberGlobal");
                if (globalTripNumber == null || globalTripNumber.equals("")) {
                    globalTripNumber = localTripNumber;
                }

                try {
                    Thread.currentThread().setName("googcal_addtrip");
                    // A missing CALREF reads as "0" and stops here. The "" left by
                    // resetCalendarRef instead makes parseLong throw, which the generic catch
                    // below logs, so no event is written either way.
                    String REF = prefs.getString("CALREF", "0");
                    if (Long.parseLong(REF) == 0) {           //calendar for driver does not exist
                        return;
                    }

                    // The event spans the Date arguments, not the map's started/ended strings that
                    // the local entry uses.
                    long caltimestart = started.getTime();    //from
                    long caltimeend = ended.getTime();           //to

                    long calID = Long.parseLong(REF);
                    ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTSTART, caltimestart);
                    values.put(CalendarContract.Events.DTEND, caltimeend);

                    // The title depends on type alone. A type outside 0–2, or type 2 without
                    // cancelled = "Y", leaves the title empty, but the event is still inserted.
                    if (type == 0) {

                        String tripNumber = globalTripNumber;
                        String shiftNumber = (String) tripEventHash.get("shifttripnumberidle");
                        shiftNumber = (shiftNumber == null) ? "" : "" + (int) Double.parseDouble(shiftNumber);

                        String idleDescription = (String) tripEventHash.get("idletype");
                        if (idleDescription == null) {
                            idleDescription = "?";
                        }
                        if (idleDescription.endsWith(";")) {   //in some cases ";" is added at the end
                            idleDescription = idleDescription.substring(0, idleDescription.length() - 1);
                        }
                        idleDescription = idleDescription.replaceAll(";", " - ");

                        eventTitle = "#" + shiftNumber + " " + AppUtils.getResourceString(R.string.lblTripPanel18) + " " + tripNumber + " " + AppUtils.getResourceString(R.string.lblTripGroup10) + " " + (String) tripEventHash.get("distance");
                        eventTitle += " " + AppUtils.getResourceString(R.string.lblEditTripNotes) + ": " + idleDescription;

                    }

                    if (type == 1) {
                        String globalTripNumberTotal = (String) tripEventHash.get("tripNumberGlobal");
                        boolean noGlobal = false;
                        if (globalTripNumberTotal == null) {
                            globalTripNumberTotal = "";
                        }
                        if (globalTripNumberTotal.equals("")) {
                            noGlobal = true;
                        }
                        String tripNumber = globalTripNumber;
                        String shiftNumber = (String) tripEventHash.get("shifttripnumber");
                        shiftNumber = (shiftNumber == null) ? "" : "" + (int) Double.parseDouble(shiftNumber);
                        int labelID = R.string.lblTripPanel13;
                        if (noGlobal) {
                            labelID = R.string.lblTripPanel14;                      //without global
                        }
                        eventTitle = "#" + shiftNumber + " " + AppUtils.getResourceString(R.string.lblTripPanel15) + "  " + tripNumber + AppUtils.getResourceString(labelID);
                        eventTitle += " " + AppUtils.getResourceString(R.string.lblPrintDayTotals3) + ": " + (String) tripEventHash.get("fareamount") + "   " + AppUtils.getResourceString(R.string.lblTripGroup10) + " " + (String) tripEventHash.get("distance"); //Distance
                    }

                    if (type == 2) {
                        String cancelled = (String) tripEventHash.get("cancelled");
                        if (cancelled != null && cancelled.equals("Y")) {
                            String shiftNumber = (String) tripEventHash.get("shifttripnumbercancelled");
                            shiftNumber = (shiftNumber == null) ? "" : "" + (int) Double.parseDouble(shiftNumber);
                            eventTitle = "#" + shiftNumber + " " + AppUtils.getResourceString(R.string.lblTripPanel15) + " " + globalTripNumber + " " + AppUtils.getResourceString(R.string.lblTripPanel16);
                            eventTitle += " " + AppUtils.getResourceString(R.string.lblTripGroup10) + " " + (String) tripEventHash.get("distance");
                        }
                    }
                    // *** Construct Notes Field ***
                    Set set = new TreeSet(tripEventHash.keySet());
                    Iterator keyIterator = set.iterator();
                    String sTripKeys = "";

                    while (keyIterator.hasNext()) {
                        String key = (String) keyIterator.next();
                        if (AppUtils.isPlainSetting(key)) {
                            sTripKeys += key.toUpperCase() + "=" + (String) tripEventHash.get(key) + "\n";
                        }
                    }
                    // The description holds the same sorted KEY=value list that the local entry
                    // stores as its location.
                    eventNotes = sTripKeys;      // may be "";
                    // *** // Construct Notes Field ***

                    values.put(CalendarContract.Events.TITLE, eventTitle);
                    values.put(CalendarContract.Events.DESCRIPTION, eventNotes);
                    values.put(CalendarContract.Events.CALENDAR_ID, calID);
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                    // Trip events go to the plain Events URI, like pause and shift events, so the
                    // provider marks them dirty for upload to the account's calendar.
                    Uri calURI = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
                    // get the event ID that is the last element in the Uri
                    long calEventID = Long.parseLong(calURI.getLastPathSegment());
                    DebugLog.logBreadcrumb("I=CalAddTrip->" + eventTitle);
                } //try
                catch (SecurityException ex) {
                    Log.e("MTC", "secuity exception");
                } catch (java.lang.Exception ex) {
                    Log.e("MTC", "test");
                }
            } //run

        }).start();
    } //addTrip



    /**
     * Ends the current pause. One thread saves a local "P" entry from the stored pause start up to
     * now, with the stored type as notes ("OTH" if none). The other moves the stored pause event's
     * DTEND to now. Each thread takes its own "now", so the two end times can differ slightly.
     */
    public void closeLastPause() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // *** insert last pause into local calendar with time ranges ***
                CalendarEntry calEntry = new CalendarEntry();
                fillNumericFields(calEntry);
                calEntry.setColor("P");
                // With no pause recorded, the start defaults to 0, so the entry begins at the
                // epoch.
                long dateStarted = Long.parseLong(prefs.getString("LASTPAUSESTARTED", "0"));
                Date dateStartedDate = new Date(dateStarted);
                calEntry.setStartTime(dateStarted);
                Date ended = new Date();
                calEntry.setEndTime(ended.getTime());
                // Same day-number scheme as addTrip: title is the start's day count and subtitle
                // is the end's, both from the same midnight base.
                MutableDateTime interval1 = new MutableDateTime();
                interval1.setDate(0L);
                interval1.setTime(0L);
                DateTime instant1 = new DateTime(dateStartedDate.getTime());
                // This DateTime is created and discarded; it affects no value.
                new DateTime();
                String sDiff = "" + Days.daysBetween(interval1, instant1).getDays();
                calEntry.setTitle(sDiff);
                interval1.setDate(0L);
                interval1.setTime(0L);
                instant1 = new DateTime(ended.getTime());
                sDiff = "" + Days.daysBetween(interval1, instant1).getDays();
                calEntry.setSubtitle(sDiff);
                calEntry.setNotes(prefs.getString("LASTPAUSETYPE", "OTH"));
                try {

                    GoogleCalendarSync.getDatabase().calendarDao().saveEntry(calEntry);
                } //try
                catch (Exception ex) {
                    AppUtils.sendFeedback("&msg=CAL_CloseLastPause1->" + ex.getLocalizedMessage(), "error");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("&msg=CAL_CloseLastPause1->" + ex.getLocalizedMessage()));
                }

            } //run

        }).start();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.currentThread().setName("googcal_closelastpause");
                    // *** update the end time of the last pause in Google Calendar ***
                    long eventID = Long.parseLong(prefs.getString("LASTPAUSEREFERENECE", "0"));

                    ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    long ended = new Date().getTime();
                    values.put(CalendarContract.Events.DTEND, ended);      //field: DTEND
                    Uri cUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                    // Updating through the plain Events URI changes only DTEND, leaving title,
                    // start and calendar as they are.
                    int rows = contentResolver.update(cUri, values, null, null);
                    DebugLog.logBreadcrumb("I=CalCLOSEPAUSE");
                } //try
                catch (java.lang.Exception ex) {
                }

            } //run

        }).start();
    } //closeLastPause


    /**
     * Ends a shift. One thread saves a local "S" entry spanning session start to end, whose notes
     * and location both list SHIFT, SESSION, CHASSIS and CAR values, one per line. The other sets
     * DTEND of the event that openShift stored under EVENTIDSESSION to session end.
     */
    public void closeShift(final Session _session) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // *** implicitly insert shift into calendar calendar again now so that start and end times are avail ***
                // insert into local calendar
                CalendarEntry calEntry = new CalendarEntry();
                calEntry.setColor("S");
                fillNumericFields(calEntry);
                long dateStarted = _session.sessionstart;
                calEntry.setStartTime(dateStarted);
                long ended = _session.sessionend;
                calEntry.setEndTime(ended);
                MutableDateTime interval1 = new MutableDateTime();
                interval1.setDate(0L);
                interval1.setTime(0L);
                DateTime instant1 = new DateTime(dateStarted);
                String sDiff = "" + Days.daysBetween(interval1, instant1).getDays();
                calEntry.setTitle(sDiff);
                interval1.setDate(0L);
                interval1.setTime(0L);
                instant1 = new DateTime(ended);
                sDiff = "" + Days.daysBetween(interval1, instant1).getDays();
                calEntry.setSubtitle(sDiff);
                // *** construct the notes field ***
                String eventNotes = "";
                String value = "";
                // The SHIFT and CHASSIS labels come from session.reserve05 and session.reserve04
                // as they stand.
                value = "SHIFT=" + _session.reserve05;
                eventNotes = value;
                value = "SESSION=" + _session.sessionnumber;
                eventNotes += "\n" + value;
                value = "CHASSIS=" + _session.reserve04;
                eventNotes += "\n" + value;
                value = "CAR=" + AppUtils.getCarNumber();
                eventNotes += "\n" + value;
                calEntry.setLocation(eventNotes);
                calEntry.setNotes(eventNotes);
                try {
                    GoogleCalendarSync.getDatabase().calendarDao().saveEntry(calEntry);
                } //try
                catch (Exception ex) {
                    AppUtils.sendFeedback("&msg=CAL_CloseShift1->" + ex.getLocalizedMessage(), "error");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("&msg=CAL_CloseShift1->" + ex.getLocalizedMessage()));
                }

            } //run

        }).start();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {


                    Thread.currentThread().setName("googcal_closeshift");
                    // *** update the end time of the shift event in Google Calendar ***
                    long eventID = Long.parseLong(prefs.getString("EVENTIDSESSION", "0"));

                    ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTEND, _session.sessionend);      //field: DTEND
                    Uri cUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                    int rows = contentResolver.update(cUri, values, null, null);
                    DebugLog.logBreadcrumb("I=CalCLOSESHIFT");
                } catch (java.lang.Exception ex) {
                }
            } //run

        }).start();
    } //closeShift


    /**
     * Removes the last pause's provider event by the id that addPause stored. The stored id stays
     * in preferences, so a later closeLastPause updates that same, now deleted, id. Any failure is
     * swallowed.
     */
    public void deleteLastPause() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.currentThread().setName("googcal_deletelastpause");
                    // *** delete last pause from Google Calendar  ***

                    long eventID = Long.parseLong(prefs.getString("LASTPAUSEREFERENECE", "0"));

                    ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();
                    // These values are not passed to delete; only the URI selects the row.
                    ContentValues values = new ContentValues();
                    Uri cUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                    int rows = contentResolver.delete(cUri, null, null);
                    DebugLog.logBreadcrumb("I=CalDELPAUSe");
                } //try
                catch (java.lang.Exception ex) {
                }

            } //run

        }).start();
    }  //deleteLastPause


    /**
     * Inserts a shift event titled "# " plus the session number into the CALREF calendar and
     * stores its id under EVENTIDSESSION for closeShift. An empty CALREF makes parseLong throw, so
     * the event is skipped silently.
     */
    public void openShift(final Session _session) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    Thread.currentThread().setName("googcal_addshift");
                    // *** insert shift into Google Calendar and remember its event id ***
                    long REF_long = Long.parseLong(prefs.getString("CALREF", "0"));
                    long calID = REF_long;

                    final Session session = _session;
                    long started = session.sessionstart;
                    long ended = session.sessionend;
                    // An open session has sessionend 0. The event then starts as zero length at
                    // the start time, and closeShift extends it.
                    if (ended == 0) {
                        ended = started;
                    }
                    ContentResolver contentResolver = MyApp.getAppContext().getContentResolver();
                    Uri calendarUri = CalendarContract.Events.CONTENT_URI;
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTSTART, started);
                    values.put(CalendarContract.Events.DTEND, ended);
                    values.put(CalendarContract.Events.TITLE, "# " + _session.sessionnumber);
                    values.put(CalendarContract.Events.DESCRIPTION, "New shift");
                    values.put(CalendarContract.Events.CALENDAR_ID, calID);
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                    Uri calURI = contentResolver.insert(calendarUri, values);
                    long calEventID = Long.parseLong(calURI.getLastPathSegment());
                    // Committed at once so that closeShift on another thread can read the id.
                    prefsEditor.putString("EVENTIDSESSION", calEventID + "");
                    prefsEditor.commit();
                    DebugLog.logBreadcrumb("I=CalOPENSHIFT->" + _session.sessionnumber);
                } //try
                catch (java.lang.Exception ex) {
                }

            } //run

        }).start();
    }  //openShift



    /**
     * Clears CALREF, runs findCalendar to look the calendar up again, then commits. The clear and
     * the lookup's result therefore reach disk together, and the commit also persists any other
     * pending edits. Because this runs asynchronously, callers that read CALREF right after may
     * still see the old or empty value.
     */
    public void resetCalendarRef() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                Thread.currentThread().setName("googcal_retrieve");
                // Clearing first ensures that a failed or unmatched lookup leaves CALREF empty, so
                // no events go to a stale calendar.
                prefsEditor.putString("CALREF", "");
                findCalendar();
                prefsEditor.commit();
            }//run

        }).start();
    } //resetCalendarRef


} //GoogleCalendarSync
