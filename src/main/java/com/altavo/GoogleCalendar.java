/*
 * Mirrors a driver's shifts, pauses and trips into the device calendar through the
 * CalendarContract provider. It also stores each closed shift, closed pause and trip as an
 * Entries4Calendar row through Entries4CalendarDao. The constructor loads one SharedPreferences
 * file, held in static fields shared by all instances and all worker threads: the matched calendar
 * id (CALREF), the open shift's event id, and the last pause's event id, type and start time.
 * openShift and addLastPause insert events and save their ids so that closeShift, closeLastPause
 * and deleteLastPause can later update or delete those events. Each event-writing method starts
 * its own thread and returns at once, so provider writes are not ordered by call order.
 */
package com.altavo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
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

public class GoogleCalendar {

    /**
     * Preference keys. CALREF holds the matched calendar's _id as a string, or the empty string
     * when the last lookup matched nothing. The other keys hold the open shift's event id and the
     * last pause's event id, type code and start millis.
     */
    private static final String CALREF = "CALREF";
    private static final String EVENTIDSESSION = "EVENTIDSESSION";
    private static final String LASTPAUSEREFERENECE = "LASTPAUSEREFERENECE";
    private static final String LASTPAUSETYPE = "LASTPAUSETYPE";
    private static final String LASTPAUSESTARTED = "LASTPAUSESTARTED";

    /**
     * Set from Constants.context in the constructor; the thread bodies read Constants.context
     * directly instead.
     */
    Context context = null;
    /**
     * Created lazily by leaveBreadcrumb on its first call for this instance.
     */
    Breadcrumb breadcrumb = null;

    /**
     * Static, but reassigned by every constructor, so all instances and threads share whichever
     * preferences object and editor were created last. Puts staged by one thread are written by
     * whichever commit runs next.
     */
    private static SharedPreferences calendarPreferences;
    private static SharedPreferences.Editor editor;

    /**
     * Set right after the lookup thread is started, not when it finishes, so only the first
     * instance in the process triggers retrieveCalendars from the constructor.
     */
    private static boolean alreadyInit;
    /**
     * Both are written only from the row that matched the configured calendar name in
     * retrieveCalendars_Continue.
     */
    private static String accountName = "";
    private static String calendarType = "";

    /**
     * Per-instance formatter using the app's date pattern; addTrip uses it to format the trip
     * start and end for the local description.
     */
    SimpleDateFormat sdfNum=null;

    /**
     * Fetched once from AppDatabase and then reused by every instance.
     */
    private static AppDatabase db=null;


    /**
     * The preferences and editor must be loaded before retrieveCalendars runs, because its thread
     * writes CALREF through the static editor.
     */
    public GoogleCalendar() {
        context = Constants.context;

        // Load the calendar shared preferences file
        calendarPreferences = context.getSharedPreferences("CALENDARPREFERENCES", 0);
        editor = calendarPreferences.edit();

        // Because the lookup runs on its own thread, CALREF may still hold the previous run's
        // value when other methods are called right after construction.
        if (!alreadyInit) {
            retrieveCalendars();
            alreadyInit=true;
        }
        if (db==null) db= AppDatabase.getAppDatabase(context);

        sdfNum=new SimpleDateFormat(Constants.getDatePattern(), FareEngine.locale);

    }


    /**
     * Inserts a calendar event for the session and saves its provider id under EVENTIDSESSION, so
     * that closeShift can later set the real end time.
     */
    public void openShift(final Session session){

        new Thread(new Runnable() {
            public void run() {

                try {

                    Thread.currentThread().setName("googcal_addshift");

                    // CALREF defaults to "0" when absent. When it holds the empty string written
                    // by retrieveCalendars, parseLong throws, and the catch ends the thread
                    // without inserting anything.
                    final long calID = Long.parseLong(GoogleCalendar.calendarPreferences.getString(CALREF, "0"));
                    final long sessionstart = session.sessionstart;
                    long sessionend = session.sessionend;

                    // A session that has not ended yet (end 0) becomes a zero-length event at its
                    // start time, for example 5000 to 5000, which closeShift later stretches.
                    if (sessionend == 0) sessionend = sessionstart;

                    ContentResolver cr = Constants.context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(Events.DTSTART, sessionstart);
                    values.put(Events.DTEND, sessionend);
                    values.put(Events.TITLE, "# " + session.sessionnumber);
                    values.put(Events.DESCRIPTION, "New shift");
                    values.put(Events.CALENDAR_ID, calID);
                    values.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                    Uri uri = cr.insert(Events.CONTENT_URI, values);

                    // The insert returns the new row's URI, and its last path segment is the event
                    // id; for example, a URI ending in /events/42 gives 42.
                    long eventID = Long.parseLong(uri.getLastPathSegment());
                    // The commit is synchronous on this worker thread, so the id is on disk before
                    // the breadcrumb is left.
                    editor.putString(EVENTIDSESSION,""+eventID);
                    editor.commit();

                    leaveBreadcrumb("I=CalOPENSHIFT" + "->" + session.sessionnumber);

                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Runs two independent threads. The first writes a local row of type "S" for the whole
     * session. The second moves the end of the event saved by openShift to the session end.
     */
    public void closeShift(final Session session){

        new Thread(new Runnable() {
            public void run() {

                // Unlike openShift, this thread does not replace a session end of 0, so the row's
                // end and end-day are taken as they are.
                Entries4Calendar entyr= new Entries4Calendar();
                entyr.setCalType("S");
                setDbKeys(entyr);

                long sessionStart=session.sessionstart;
                entyr.setCalStart(sessionStart);

                long sessionEnd=session.sessionend;
                entyr.setCalEnd(sessionEnd);

                // Both instants are counted in whole days from a MutableDateTime reset with
                // setDate(0) and setTime(0). For example, a start of 10 days and 8 hours after
                // that reset instant gives "10".
                MutableDateTime d=new MutableDateTime();
                d.setDate(0); d.setTime(0);
                DateTime d2=new DateTime(sessionStart);
                int daysDiff= Days.daysBetween(d,d2).getDays();
                entyr.setCalDayEpoch(""+daysDiff);

                // The reset must be repeated before the second count, because d is mutable and is
                // reused.
                d.setDate(0); d.setTime(0);
                d2=new DateTime(sessionEnd);

                daysDiff= Days.daysBetween(d,d2).getDays();
                entyr.setCalDayEpochEnd(""+daysDiff);
                // The same four-line text (SHIFT from reserve05, SESSION, CHASSIS from reserve04,
                // and CAR from the logged-in car number) goes into both the detail and the
                // description.
                String b1="SHIFT="+session.reserve05;
                b1+="\nSESSION="+session.sessionnumber;
                b1+="\nCHASSIS="+session.reserve04;
                b1+="\nCAR="+Constants.logedinCarnumber();
                entyr.setCalDetail(b1);
                entyr.setCalDesc(b1);
                // An insert failure is reported through Constants.feedback and Crashlytics; the
                // provider thread below runs regardless.
                try {
                    db.Entries4CalendarDao().insertSingleEntry(entyr);
                } catch (Exception e) {
                    String b="&msg=CAL_CloseShift1->";
                    b+=e.getLocalizedMessage();
                    Constants.feedback(b,"error");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(b));
                }

            }}).start();

        new Thread(new Runnable() {
            public void run() {

                try {

                    Thread.currentThread().setName("googcal_closeshift");

                    // Reads the id saved by openShift. If openShift's thread has not committed
                    // yet, this is whatever id was stored before, or 0 when none was stored.
                    final long eventID= Long.parseLong(GoogleCalendar.calendarPreferences.getString(EVENTIDSESSION, "0"));
                    ContentResolver cr = Constants.context.getContentResolver();
                    ContentValues values = new ContentValues();
                    // Only DTEND is sent, so the title, start and calendar of the event stay as
                    // openShift inserted them.
                    values.put(Events.DTEND, session.sessionend);
                    Uri updateUri = null;
                    updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
                    int rows = cr.update(updateUri, values, null, null);

                    leaveBreadcrumb("I=CalCLOSESHIFT");

                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Like closeShift, this runs two threads. The first writes a local row of type "P" from
     * LASTPAUSESTARTED to now. The second sets the stored pause event's end to now. Each thread
     * reads the clock separately, so the two end times can differ slightly.
     */
    public void closeLastPause(){

        new Thread(new Runnable() {
            public void run() {

                Entries4Calendar entyr= new Entries4Calendar();
                setDbKeys(entyr);

                entyr.setCalType("P");

                // When no pause start has been stored, the default "0" gives a start of 0 and a
                // start-day of 0.
                String s=GoogleCalendar.calendarPreferences.getString(LASTPAUSESTARTED, "0");
                long sessionStart=Long.parseLong(s);
                Date d1=new Date(sessionStart);
                entyr.setCalStart(sessionStart);

                Date d2=new Date();
                entyr.setCalEnd(d2.getTime());

                MutableDateTime d=new MutableDateTime();
                d.setDate(0); d.setTime(0);
                DateTime d3=new DateTime(d1.getTime());


                int dif= Days.daysBetween(d,d3).getDays();
                entyr.setCalDayEpoch(""+dif);

                d.setDate(0); d.setTime(0);
                d3=new DateTime(d2.getTime());

                dif= Days.daysBetween(d,d3).getDays();
                entyr.setCalDayEpochEnd(""+dif);

                // The raw pause type code saved by addLastPause becomes the description, or "OTH"
                // if none was saved. This row gets no detail text.
                s=GoogleCalendar.calendarPreferences.getString(LASTPAUSETYPE,"OTH");
                String b1=s;
                entyr.setCalDesc(b1);
                try {
                    db.Entries4CalendarDao().insertSingleEntry(entyr);
                } catch (Exception e) {
                    String b="&msg=CAL_CloseLastPause1->";
                    b+=e.getLocalizedMessage();
                    Constants.feedback(b,"error");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(b));
                }

            }}).start();

        new Thread(new Runnable() {
            public void run() {

                try {

                    Thread.currentThread().setName("googcal_closelastpause");

                    // Reads the event id that addLastPause saved under LASTPAUSEREFERENECE.
                    final long eventID= Long.parseLong(GoogleCalendar.calendarPreferences.getString(LASTPAUSEREFERENECE, "0"));

                    ContentResolver cr = Constants.context.getContentResolver();
                    ContentValues values = new ContentValues();
                    final Date d2 = new Date();
                    values.put(Events.DTEND, d2.getTime());
                    Uri updateUri = null;
                    updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
                    int rows = cr.update(updateUri, values, null, null);

                    leaveBreadcrumb("I=CalCLOSEPAUSE");

                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Removes the last pause's event from the provider by its stored id. The local database is not
     * touched, and the stored pause keys are left as they are.
     */
    public void deleteLastPause(){

        new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.currentThread().setName("googcal_deletelastpause");

                    final long eventID = Long.parseLong(GoogleCalendar.calendarPreferences.getString(LASTPAUSEREFERENECE, "0"));
                    ContentResolver cr = Constants.context.getContentResolver();
                    ContentValues values = new ContentValues();
                    Uri updateUri = null;
                    updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
                    int rows = cr.delete(updateUri, null, null);
                    leaveBreadcrumb("I=CalDELPAUSe");
                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Takes the last entry of the session's semicolon-separated pause times and pause types. It
     * inserts a zero-length event at that time when a calendar was matched, and always stores the
     * type and start for closeLastPause.
     */
    public void addLastPause(final Session session){

        new Thread(new Runnable() {
            public void run() {

                try {

                    Thread.currentThread().setName("googcal_addpause");

                    final String pausesTime=session.pauses;
                    final String pausesTypes=session.pausesTypes;

                    // split drops trailing empty strings, so "100;250" and "100;250;" both give
                    // "250" as the last time. A null pauses field throws here, and the catch skips
                    // everything below.
                    String[] pTime=pausesTime.split(";");
                    String[] pType=pausesTypes.split(";");
                    String timesLast=pTime[pTime.length-1];
                    String typesLast=pType[pType.length-1];

                    String pauseTitle=Constants.getPauseByType(typesLast);

                    long time=Long.parseLong(timesLast);

                    // With no matched calendar, no event is inserted and LASTPAUSEREFERENECE keeps
                    // the previous pause's id. closeLastPause and deleteLastPause would then act
                    // on that earlier event.
                    String s=GoogleCalendar.calendarPreferences.getString(CALREF,"");
                    if (!s.equals("")) {

                        final long calID = Long.parseLong(GoogleCalendar.calendarPreferences.getString(CALREF, "0"));
                        ContentResolver cr = Constants.context.getContentResolver();
                        ContentValues values = new ContentValues();
                        // The start and end are the same so that closeLastPause can later extend
                        // the event to the real end time.
                        values.put(Events.DTSTART, time);
                        values.put(Events.DTEND, time);
                        values.put(Events.TITLE, pauseTitle);
                        values.put(Events.DESCRIPTION, "New Pause");
                        values.put(Events.CALENDAR_ID, calID);
                        values.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                        Uri uri = cr.insert(Events.CONTENT_URI, values);

                        long eventID = Long.parseLong(uri.getLastPathSegment());
                        editor.putString(LASTPAUSEREFERENECE,""+eventID);


                        leaveBreadcrumb("I=CalPAUSEAdded"+"->"+pauseTitle);

                    }

                    // These puts and the event id put above are written together by the single
                    // commit below.
                    editor.putString(LASTPAUSETYPE,typesLast);
                    editor.putString(LASTPAUSESTARTED,""+time);
                    editor.commit();

                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Runs two threads. The first stores a local row typed by the type argument (0 "I", 1 "T", 2
     * "C"); any other value leaves the type unset. The second inserts a provider event whose title
     * also depends on type. Both threads read the same dictio map.
     */
    public void addTrip(final Map<String,String> dictio,final Date started,final Date ended,final int type){

        new Thread(new Runnable() {
            public void run() {
                Entries4Calendar entyr= new Entries4Calendar();
                if (type==0){
                    entyr.setCalType("I");
                }
                if (type==1){
                    entyr.setCalType("T");
                }
                if (type==2){
                    entyr.setCalType("C");
                }
                setDbKeys(entyr);

                // The local row's times come from dictio's "started" and "ended" strings, not from
                // the Date arguments. A missing or unparsable value leaves the Date at 0, giving a
                // time of 0 and a day count of 0.
                String d=dictio.get("started");
                SimpleDateFormat pdfParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", FareEngine.locale);
                Date d1=new Date(0);
                try {
                    d1=pdfParser.parse(d);
                } catch (Exception e) {
                }
                long sessionStart=d1.getTime();
                entyr.setCalStart(sessionStart);

                String d2=dictio.get("ended");
                Date dI=new Date(0);
                try {
                    dI=pdfParser.parse(d2);
                } catch (Exception e) {
                }
                long sessionEnd=dI.getTime();
                entyr.setCalEnd(sessionEnd);

                MutableDateTime d5=new MutableDateTime();
                d5.setDate(0); d5.setTime(0);
                DateTime d7=new DateTime(sessionStart);
                int daysDiff= Days.daysBetween(d5,d7).getDays();
                entyr.setCalDayEpoch(""+daysDiff);

                d5.setDate(0); d5.setTime(0);
                d7=new DateTime(sessionEnd);
                daysDiff= Days.daysBetween(d5,d7).getDays();
                entyr.setCalDayEpochEnd(""+daysDiff);

                // The keys are sorted by the TreeSet, so the detail lines come out in a stable
                // order. Keys rejected by isDictioToBeShown are skipped. For example, distance=3.1
                // and fareamount=12.5 give "DISTANCE=3.1\nFAREAMOUNT=12.5\n".
                Set s= new TreeSet(dictio.keySet());
                Iterator it=s.iterator();

                String b1="";
                while (it.hasNext()){
                    String key=(String)it.next();
                    if (!Constants.isDictioToBeShown(key)) continue;
                    String value=dictio.get(key);
                    b1+=key.toUpperCase()+"="+value+"\n";
                }
                entyr.setCalDetail(b1);

                // Prefers tripNumberGlobal and falls back to tripnumber. One of the two must be
                // present, since the next test calls startsWith on the result.
                String tripNumberActual0=dictio.get("tripNumberGlobal");
                if (tripNumberActual0==null||tripNumberActual0.equals("")) tripNumberActual0=dictio.get("tripnumber");
                String cancelled0=dictio.get("cancelled");

                // The local description is chosen from the map's data rather than the type
                // argument. A trip number starting with "-" is idle; otherwise cancelled "Y" means
                // cancelled; anything else is a normal trip.
                if (tripNumberActual0.startsWith("-")){ // Idle Trip beginning with "-"

                    String s0=dictio.get("shifttripnumberidle");
                    if (s0==null) s0=""; else {
                        // Numbers stored as decimals are truncated, for example "3.0" to "3". A
                        // non-numeric value throws, and nothing catches it on this thread.
                        s0=""+new Double(s0).intValue();
                    }

                    String dateTime1=sdfNum.format(started);
                    String dateTime2=sdfNum.format(started);
                    String dateTime3=sdfNum.format(ended);

                    // replaceAll reads the formatted start as a regular expression and deletes
                    // every match of it from the formatted end text; if both format to the same
                    // text, the end part becomes empty.
                    dateTime3=dateTime3.replaceAll(dateTime2,""); // Get rid of the date part and leave only the time

                    String type0=dictio.get("idletype");
                    if (type0==null) type0="?";
                    // A trailing separator is dropped before the rest become dashes, so "A;B;"
                    // turns into "A - B".
                    if (type0.endsWith(";")){
                        type0=type0.substring(0,type0.length()-1);
                    }

                    type0=type0.replaceAll(";"," - ");

                    String b=("#"+s0+" "+type0+" "+tripNumberActual0+" "+dateTime1+" - "+dateTime3);
                    String dist0=dictio.get("distance");
                    b+="\n"+Constants.getString_LBL(R.string.distance_hist)+" "+dist0;

                    b1=b;

                } else if (cancelled0!=null&&cancelled0.equals("Y")){ // Cancelled trip

                    String s0=dictio.get("shifttripnumbercancelled");
                    if (s0==null) s0=""; else {
                        s0=""+new Double(s0).intValue();
                    }

                    String dateTime1=sdfNum.format(started);
                    String dateTime2=sdfNum.format(started);
                    String dateTime3=sdfNum.format(ended);

                    dateTime3=dateTime3.replaceAll(dateTime2,""); // Get rid of the date part and leave only the time

                    String b=("#"+s0+" "+Constants.getString_LBL(R.string.trip)+" "+tripNumberActual0+" "+Constants.getString_LBL(R.string.tripcnl)+" "+dateTime1+" - "+dateTime3);
                    String dist0=dictio.get("distance");
                    b+=" "+Constants.getString_LBL(R.string.distance_hist)+" "+dist0;

                    b1=b;

                } else {
                    // Normal Trip

                    String tripNumberActual=dictio.get("tripNumberGlobal");
                    // tripGlobal picks the tripG label suffix when a global trip number exists,
                    // and tripL otherwise.
                    if (tripNumberActual==null) tripNumberActual="";
                    boolean tripGlobal=false;
                    if (!tripNumberActual.equals("")) tripGlobal=true;


                    String s0=dictio.get("shifttripnumber");
                    if (s0==null) s0=""; else {
                        s0=""+new Double(s0).intValue();
                    }

                    String dateTime1=sdfNum.format(started);
                    String dateTime2=sdfNum.format(started);
                    String dateTime3=sdfNum.format(ended);

                    dateTime3=dateTime3.replaceAll(dateTime2,""); // Get rid of the date part and leave only the time

                    String b=("#"+s0+" "+Constants.getString_LBL(R.string.trip)+"  "+tripNumberActual0+(tripGlobal?Constants.getString_LBL(R.string.tripG):Constants.getString_LBL(R.string.tripL))+" "+dateTime1+" - "+dateTime3);
                    String fare=dictio.get("fareamount");
                    b+=" "+Constants.getString_LBL(R.string.fare)+": "+fare;
                    String dist=dictio.get("distance");
                    b+="   "+Constants.getString_LBL(R.string.distance_hist)+" "+dist;

                    b1=b;

                }
                entyr.setCalDesc(b1);
                // The failure message carries the row's uid, area_ref and start time so the
                // failing row can be identified.
                try {
                    db.Entries4CalendarDao().insertSingleEntry(entyr);
                } catch (Exception e) {
                    String b=e.getLocalizedMessage()+" "+entyr.getUid()+" - "+entyr.getArea_ref()+" - "+entyr.getCalStart();
                    b="&msg=CAL_AddTrip1->"+b;
                    Constants.feedback(b,"error");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(b));
                }

            }}).start();


        new Thread(new Runnable() {
            public void run() {

                // The same number fallback as the local thread; here a missing trip number just
                // prints as "null" in the title.
                String tripNumberActual=dictio.get("tripNumberGlobal");
                if (tripNumberActual==null||tripNumberActual.equals("")) tripNumberActual=dictio.get("tripnumber");
                String s=new String();
                String description="";

                try {

                Thread.currentThread().setName("googcal_addtrip");

                final long calID = Long.parseLong(GoogleCalendar.calendarPreferences.getString(CALREF, "0"));

                    // A default of "0" means no calendar id was ever stored, so nothing is
                    // inserted. An empty CALREF makes parseLong throw and lands in the generic
                    // catch instead.
                    if (calID==0){return;}; // Do not insert anything if calendar ID is not set

                // The event's times come from the Date arguments, unlike the local row, which
                // parses the map's strings.
                final long statedT = started.getTime();
                final long endedT = ended.getTime();

                ContentResolver cr = Constants.context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(Events.DTSTART, statedT);
                values.put(Events.DTEND, endedT);

                    // Here the title is chosen by the type argument. Type 2 gets a title only when
                    // cancelled is "Y", and any other case leaves the title as the empty string
                    // from above.
                    if (type==0){
                        String s0=dictio.get("shifttripnumberidle");
                        if (s0==null) s0=""; else {
                            s0=""+new Double(s0).intValue();
                        }

                        String b=("#"+s0+" "+Constants.getString_LBL(R.string.tripempty)+" "+tripNumberActual);
                        String type0=dictio.get("idletype");
                        if (type0==null) type0="?";
                        if (type0.endsWith(";")){
                            type0=type0.substring(0,type0.length()-1);
                        }

                        type0=type0.replaceAll(";"," - ");

                        String dist0=dictio.get("distance");
                        b+=" "+Constants.getString_LBL(R.string.distance_hist)+" "+dist0;
                        b+=" "+Constants.getString_LBL(R.string.idletype)+": "+type0;

                        s=b;
                    }

                if (type==1){

                    String tripNumberActualF=dictio.get("tripNumberGlobal");
                    boolean tripGlobal=false;
                    if (tripNumberActualF==null) tripNumberActualF="";
                    if (!tripNumberActualF.equals("")) tripGlobal=true;


                    String s0=dictio.get("shifttripnumber");

                    if (s0==null) s0=""; else {
                        s0=""+new Double(s0).intValue();
                    }

                    String b=("#"+s0+" "+Constants.getString_LBL(R.string.trip)+"  "+tripNumberActual+(tripGlobal?Constants.getString_LBL(R.string.tripG):Constants.getString_LBL(R.string.tripL)));
                    String fare=dictio.get("fareamount");
                    b+=" "+Constants.getString_LBL(R.string.fare)+": "+fare;
                    String dist=dictio.get("distance");
                    b+="   "+Constants.getString_LBL(R.string.distance_hist)+" "+dist;

                    s=b;
                }

                if (type==2){

                    String d=dictio.get("cancelled");
                    if (d!=null&&d.equals("Y")){
                        String s0=dictio.get("shifttripnumbercancelled");
                        if (s0==null) s0=""; else {
                            s0=""+new Double(s0).intValue();
                        }
                        String b=("#"+s0+" "+Constants.getString_LBL(R.string.trip)+" "+tripNumberActual+" "+Constants.getString_LBL(R.string.tripcnl));
                        String dist=dictio.get("distance");
                        b+=" "+Constants.getString_LBL(R.string.distance_hist)+" "+dist;
                        s=b;
                    }

                }

                    // The description uses the same sorted and filtered KEY=value lines as the
                    // local row's detail.
                    Set s1= new TreeSet(dictio.keySet());
                    Iterator it=s1.iterator();

                    while (it.hasNext()){
                        String key=(String)it.next();
                        if (!Constants.isDictioToBeShown(key)) continue;
                        String d=dictio.get(key);
                        description+=key.toUpperCase()+"="+d+"\n";
                    }


                values.put(Events.TITLE, s);
                values.put(Events.DESCRIPTION, description);
                values.put(Events.CALENDAR_ID, calID);
                values.put(Events.EVENT_TIMEZONE, Time.getCurrentTimezone());



                Uri uri=null;

                // Trip events go to the plain Events URI, like shift and pause events, so the
                // provider marks them dirty for upload to the account's calendar.
                uri = cr.insert(Events.CONTENT_URI, values);

                // The trip event's id is not saved, so later calls in this class cannot update or
                // delete it.
                long eventID = Long.parseLong(uri.getLastPathSegment());

                leaveBreadcrumb("I=CalAddTrip"+"->"+s);

                } catch (SecurityException e) {
                    // The calendar provider throws SecurityException when calendar permissions are
                    // not granted.
                    Log.e("MTC","secuity exception");
                } catch (Exception e) {
                    Log.e("MTC","test");
                }
            }}).start();


    }

    // Run query in separated thread in order not to block main thread
    public void retrieveCalendars() {
        // Clears CALREF first so that a failed or unmatched lookup leaves it empty. The clear and
        // any match are staged on the shared editor and written by the single commit afterwards.
        new Thread(new Runnable() {
            public void run() {

                Thread.currentThread().setName("googcal_retrieve");

                editor.putString(CALREF, "");
                retrieveCalendars_Continue();
                editor.commit();
            }
        }).start();
    }

    /**
     * Scans visible calendars in ascending _id order and stores the _id of each row whose NAME
     * equals the configured calendar name. Because each match overwrites CALREF, the highest
     * matching _id wins when names repeat.
     */
    private  void retrieveCalendars_Continue(){
        // Run query
        try {
            Cursor cur = null;
            ContentResolver cr = Constants.context.getContentResolver();
            Uri uri = Calendars.CONTENT_URI;

            String mail = Constants.logedindriverEmail();


            String calName = Constants.getCalendarName();

            leaveBreadcrumb("I=GOOGCAL"+"->"+mail+" "+calName);
            // With no calendar name configured, CALREF stays at the empty string set by the
            // caller.
            if (calName==null) return;
            if (calName.equals("")) return;

            // Builds the selection "visible = 1".
            String selection2 = Calendars.VISIBLE + " = " + 1;

            cur = cr.query(uri, EVENT_PROJECTION, selection2, null, "_id" + " ASC");

            while (cur != null && cur.moveToNext()) {

                String calendarOwnerAccount = cur.getString(PROJECTION_OWNER_ACCOUNT);
                long calendarId = cur.getLong(PROJECTION_ID_INDEX);
                String displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                String ownerName = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
                String calName1 = cur.getString(PROJECTION_CALENDAR_NAME);

                // The match uses the NAME column (index 4), not the display name that
                // doesCalendarExist compares.
                if (calName1 == null) continue;
                if (calName == null) continue;
                if (!calName1.equals(calName)) continue;

                // Taken only from the matched calendar's row.
                accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                calendarType = cur.getString(PROJECTION_ACCOUNT_TYPE);
                editor.putString(CALREF, "" + calendarId);
                leaveBreadcrumb("I=GOOGCALREC"+"->"+calendarOwnerAccount+displayName+" "+accountName+" "+ownerName+" "+calName1);
            }
        } catch (SecurityException se) {
            Log.e("MTC", se.getLocalizedMessage());
        }
    }

    /**
     * Column order must match the index constants below; OWNER_ACCOUNT appears at both index 3 and
     * index 5.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            Calendars._ID,                           // 0
            Calendars.ACCOUNT_NAME,                  // 1
            Calendars.CALENDAR_DISPLAY_NAME,         // 2
            Calendars.OWNER_ACCOUNT,                 // 3
            Calendars.NAME,                          // 4
            Calendars.OWNER_ACCOUNT,                 // 5
            Calendars.ACCOUNT_TYPE                   // 6
    };

    /**
     * Positions in EVENT_PROJECTION used with cursor.getString and getLong.
     */
    public static final int PROJECTION_ID_INDEX = 0;
    public static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    public static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    public static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    public static final int PROJECTION_CALENDAR_NAME = 4;
    public static final int PROJECTION_OWNER_ACCOUNT = 5;
    public static final int PROJECTION_ACCOUNT_TYPE = 6;

    /**
     * Adds caller_is_syncadapter=true and the account name and type as query parameters, which
     * makes the provider treat the request as coming from that account's sync adapter.
     */
    static Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
    }

    /**
     * Creates a Breadcrumb with null arguments the first time it is needed, then leaves the text
     * through the static Breadcrumb.leaveBreadcrumb.
     */
    private void leaveBreadcrumb(String text) {

        if (breadcrumb == null) {
            breadcrumb = new Breadcrumb(null, null);
        }
        Breadcrumb.leaveBreadcrumb(text);

    }

    /**
     * Reports only whether the last lookup stored a calendar id. It does not query the provider.
     */
    public static boolean doesCalendarExist_old(){
        String s=calendarPreferences.getString(CALREF, "");
        if (s.equals("")) return false;
        return true;
    }

    /* Checks all the calendars of the device looking for the name given in the settings */
    public static boolean doesCalendarExist(){
        // Queries every calendar, visible or not, and matches the configured name against the
        // display name column. Any exception, including a null cursor, falls through to false.
        try {
            Cursor cursor = Constants.context.getContentResolver().
                    query(Uri.parse("content://com.android.calendar/calendars"),
                            new String[]{"_id", "calendar_displayName"},
                            null, null, null);
            String calendarName = Constants.getCalendarName();
            if (calendarName == null) return false;
            if (calendarName.equals("")) return false;

            // An empty result means no calendar can match.
            if (cursor.getCount() <= 0) return false;

            // Walks the rows one by one and returns at the first display name equal to the
            // configured name.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                if (calendarName.equals(cursor.getString(1))) return true;
                cursor.moveToNext();
            }
        } catch (Exception e){}
        return false;
    }

    /**
     * Fills the row's keys from the logged-in state. area_ref comes from the logged-in database
     * number, -1 when logged out or 0 when it does not parse. uid comes from the logged-in id, -1
     * when logged out or when it does not parse.
     */
    private void setDbKeys(Entries4Calendar entyr){
        try {
            if (Constants.isUserLoggedIn()) entyr.setArea_ref(Integer.parseInt(Constants.logedinDatabase()));else entyr.setArea_ref(-1);
        } catch (Exception e) {
            int i=0;
            entyr.setArea_ref(i);
        }
        try {
            if (Constants.isUserLoggedIn()) entyr.setUid(Integer.parseInt(Constants.loggedinId())); else entyr.setUid(-1);
        } catch (Exception e) {
            int i=-1;
            entyr.setUid(i);
        }
    }

}
