/*
 * Collects timestamped breadcrumb lines in memory and mirrors them to Crashlytics and logcat. A
 * background writer thread drains those lines into a per-day text file under the app's files
 * directory and deletes log files older than five days. The class also resolves the receipt width,
 * reads and writes the serialized list of sessions for the current login, sends a bitmap to the
 * configured printer or Bluetooth socket, and relabels short ACP pauses. The queue, date formats
 * and writer are shared static state; logBreadcrumb creates them and starts the writer, so it must
 * run before writeBreadcrumbs can use them.
 */
package com.altavo;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class DebugLog {
    /**
     * Pending log lines, oldest first. The first logBreadcrumb call creates the list; adds happen
     * inside synchronized logBreadcrumb and removals happen on the writer thread.
     */
    static ArrayList breadcrumbs;
    /**
     * Thread running writeBreadcrumbs; logBreadcrumb replaces it whenever it is null, no longer
     * alive or flagged as interrupted.
     */
    static Thread writerThread;
    /**
     * When either debug or verbose is true, each breadcrumb also goes to logcat; verbose starts
     * true, so logcat output is on unless it is cleared.
     */
    static boolean debug;
    static boolean verbose = true;
    /**
     * Time of the first breadcrumb in this process, appended to every later line so each line
     * carries the run that wrote it.
     */
    static String startTime = "";
    /**
     * Gives the yyyy-MM-dd part of the log file name, so a new file begins when the day changes.
     */
    static SimpleDateFormat dayFormat;
    /**
     * Prefixes each line with a millisecond timestamp in the US locale.
     */
    static SimpleDateFormat timestampFormat;
    /**
     * Appender on the current day's file; it is set to null when a new day's file is created so
     * the next write reopens on that file.
     */
    static BufferedWriter logWriter;


    /**
     * Stored as a string because getReceiptWidth reads it back with getString and parses it;
     * commit writes it synchronously.
     */
    private static void saveReceiptWidth(int width) {
        AppUtils.prefsEditor.putString("receiptWidth", "" + width);
        AppUtils.prefsEditor.commit();
    }

    private static int defaultReceiptWidth() {
        return DEFAULT_RECEIPT_WIDTH;
    }


    /**
     * Width precedence: RECEIPTWIDTH from FareEngine.settings, then the saved preference, then
     * DEFAULT_RECEIPT_WIDTH, which is also stored on first use. Any parse failure, such as "abc",
     * returns 600.
     */
    public static int getReceiptWidth() {
        try {
            // A RECEIPTWIDTH setting wins and is never stored, so "580" returns 580 without
            // touching preferences.
            String forcedWidth = getReceiptWidthSetting();
            if (forcedWidth != null) {
                return Integer.parseInt(forcedWidth);
            }

            // With no saved value, 600 is stored, so later calls read "600" back from preferences.
            String saved = AppUtils.prefs.getString("receiptWidth", null);
            if (saved == null) {
                int def = defaultReceiptWidth();
                saveReceiptWidth(def);
                return def;
            }

            return Integer.parseInt(saved);
        } catch (Exception e) {
            return DEFAULT_RECEIPT_WIDTH;
        }
    }

    public static final int DEFAULT_RECEIPT_WIDTH = 600;

    /**
     * Yields null when the settings map is absent or lacks the key. A non-String value throws
     * ClassCastException, which getReceiptWidth turns into 600.
     */
    private static String getReceiptWidthSetting() {
        if (FareEngine.settings == null) {
            return null;
        }
        String forcedWidth = (String) FareEngine.settings.get("RECEIPTWIDTH");
        if (forcedWidth == null) {
            return null;
        }
        return forcedWidth;
    }

    /**
     * Synchronized so the one-time setup runs once and appends are serialized. A null breadcrumb
     * is reported to Crashlytics with the caller's stack trace and is not queued.
     */
    public static synchronized void logBreadcrumb(String breadcrumb) {
        if (breadcrumb == null) {
            Throwable err = new Throwable("InputIsNull");
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                err.printStackTrace(pw);
            }
            String trimmed = sw.toString();
            FirebaseCrashlytics.getInstance().recordException(new Throwable("INPUTISNULL" + "->" + trimmed));
            return;
        }
        // The queue doubles as the initialised flag: everything in this block runs only until the
        // list exists.
        if (breadcrumbs == null) {
            // A manufacturer "Maker" and model "Tab 7" give "Maker_Tab_7".
            String model = Build.MANUFACTURER + "_" + Build.MODEL;
            model = model.replace(' ', '_');

            // manufacturer + _ + model
            FirebaseCrashlytics.getInstance().setCustomKey("Raw_Device_Model", model);

            String root;
            // Without an app context the method returns before the queue exists, so this
            // breadcrumb is dropped and setup is retried on the next call.
            try {
                root = MyApp.getAppContext().getFilesDir().toString() + "/Log/";
            } catch (Exception e) {
                return;
            }
            // Each child is deleted before the folder because File.delete removes only empty
            // directories; any failure here, including NoSuchFieldError, is ignored so logging
            // continues.
            try {
                // remove the old log folder from the public documents directory
                String sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + AppUtils.historyFolder + "/Log/";
                File dir = new File(sdcard);
                String[] children = dir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }

                dir.delete();
            } catch (Exception | NoSuchFieldError ignored) {
            }
            // mkdirs does nothing harmful if the Log folder already exists.
            if (dayFormat == null || timestampFormat == null) {
                dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US);
                try {
                    new File(root).mkdirs();
                } catch (Exception e) {
                    Log.d("MTC_Breadcrumb", e.getLocalizedMessage());
                }
            }
            // 1000 is only the starting capacity; the list grows past it.
            breadcrumbs = new ArrayList(1000);

            // This pattern uses slashes, unlike the timestamp on each line.
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);
            startTime = sdf.format(d);

            // The first queued line marks when the queue was created.
            String msg = "A=" + "BreadcrumbCreation" + "->" + startTime;
            String timestampNew = timestampFormat.format(new Date());
            String messageNew = timestampNew + " " + msg + "\n";
            breadcrumbs.add(messageNew);
        }

        // restart the writer thread if it is missing or stopped
        if (writerThread == null || !writerThread.isAlive() || writerThread.isInterrupted()) {
            // The new thread runs writeBreadcrumbs, which relies on the queue and dayFormat set up
            // above.
            writerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runWriter();
                }
            });
            writerThread.start();
            writerThread.setPriority(Thread.NORM_PRIORITY);
        }

        // Line layout is "<timestamp> <breadcrumb> <startTime>" followed by a newline.
        String timestamp = timestampFormat.format(new Date());
        String message = timestamp + " " + breadcrumb + " " + startTime + "\n";
        // A Crashlytics failure is swallowed so the line still reaches logcat and the queue.
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
        }
        if (debug || verbose) Log.d("MTC", message);

        try {
            breadcrumbs.add(message);
        } catch (Exception e) {

        }
    }

    static HashMap stringCache = new HashMap();
    static HashMap objectCache = new HashMap();
    static ArrayList entries = new ArrayList();

    static void runWriter() {
        writeBreadcrumbs();
    }

    /**
     * Loops until interrupted. It sleeps two seconds while the queue is empty; otherwise it takes
     * the oldest line and appends it to today's file.
     */
    static void writeBreadcrumbs() {
        String root = MyApp.getAppContext().getFilesDir().toString() + "/Log/";

        FileOutputStream fOut = null;
        while (true) {
            // The loop ends only here or when interrupted during the sleep.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (breadcrumbs.size() == 0) {
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            String message;
            try {
                // remove(0) takes lines in FIFO order; any exception from the list skips to the
                // next pass.
                String messageNew = (String) breadcrumbs.get(0);
                message = (String) breadcrumbs.remove(0);
            } catch (Exception e) {
                continue;
            }

            try {

                File file;
                // The name changes when the day does, so the branch below runs once per new day's
                // file.
                String logFile = "LogFile-" + dayFormat.format(new Date()) + ".txt";
                file = new File(root + logFile);
                if (!file.exists()) {
                    // Records the current file path in preferences under BREADCRUMBDESTINATION.
                    if (AppUtils.prefsEditor != null) {
                        AppUtils.prefsEditor.putString("BREADCRUMBDESTINATION", root + logFile);
                        AppUtils.prefsEditor.commit();
                    }

                    // Dropping the writer makes the block below open a stream on the new file.
                    logWriter = null;

                    file.createNewFile();

                    // Every entry in the Log folder, the new file included, is deleted when its
                    // lastModified is more than 432,000,000 ms (5 days) old; that product still
                    // fits in an int.
                    String[] chidrenPath = new File(root).list();
                    for (int i = 0; i < chidrenPath.length; i++) {
                        String pathChi = root + chidrenPath[i];
                        File fileHere = new File(pathChi);
                        long prev = fileHere.lastModified();
                        Date current = new Date();
                        if (current.getTime() - prev > 1000 * 60 * 60 * 24 * 5) { // 5 DAYS
                            File file1 = new File(pathChi);
                            file1.delete();
                        }
                    }
                }
                // Append mode keeps lines written by earlier runs on the same day.
                if (logWriter == null) {
                    fOut = new FileOutputStream(file, true);
                    logWriter = new BufferedWriter(new OutputStreamWriter(fOut));
                }

                if (message == null) {
                    continue;
                }

                // flush and sync force each line to storage before the next one is taken.
                logWriter.write(message);
                logWriter.flush();
                fOut.getFD().sync();
            } catch (java.io.IOException ex) {
                // The dequeued line is not re-queued; the failure is logged and reported as
                // BREADWRITECRASH.
                if (ex.getMessage() != null) {
                    Log.e("MTC", ex.getMessage());
                }
                FirebaseCrashlytics.getInstance().recordException(new Throwable("BREADWRITECRASH" ));
            } catch (java.lang.OutOfMemoryError e) {
                // On out-of-memory the current line is skipped and the loop carries on.
                continue;
            }
        }
    }


    /**
     * Index 0 is served from AppUtils.currentSession when it is set, and a fresh load refreshes that
     * cache. Returns null when not logged in or when the index is past the end of the list.
     */
    public static Session getSession(int index) {
        if (!AppUtils.isLoginDone()) {
            return null;
        }
        if (index == 0) {
            if (AppUtils.currentSession != null) {
                return AppUtils.currentSession;
            }
        }

        // For example, index 2 with two stored sessions logs "Session_notfound1->2 2" and returns
        // null.
        ArrayList list = loadSessions();
        if (list.size() > index) {
            if (index == 0) {
                AppUtils.currentSession = (Session) list.get(index);
            }
            return (Session) list.get(index);
        }
        DebugLog.logBreadcrumb("A" + "=" + "Session_notfound1" + "->" + index + " " + list.size());
        return null;
    }

    /**
     * Linear match on sessionnumber; with no match it falls back to getSession(0), which can also
     * be null and may read the file a second time.
     */
    public static Session getSessionOrFirst(String session) {
        ArrayList list = loadSessions();
        for (int i = 0; i < list.size(); i++) {
            Session l = (Session) list.get(i);
            if (l.sessionnumber.equals(session)) {
                return l;
            }
        }
        return getSession(0);
    }

    /**
     * Same search as getSessionOrFirst, but returns null when nothing matches.
     */
    public static Session findSession(String session) {
        ArrayList list = loadSessions();
        for (int i = 0; i < list.size(); i++) {
            Session l = (Session) list.get(i);
            if (l.sessionnumber.equals(session)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Deserializes the list stored in the private session file and returns an empty list when the
     * file can't be opened or read.
     */
    public static ArrayList loadSessions() {
        ArrayList list = new ArrayList();
        String name = "";
        try {
            FileInputStream fis;
            name = getSessionFileName();
            DebugLog.logBreadcrumb("I" + "=" + "UPGRADE" + "->" + name);
            fis = MyApp.getAppContext().openFileInput(name);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // A failed readObject is reported, the streams are still closed and the list stays
            // empty.
            try {
                list = (ArrayList) ois.readObject();
                DebugLog.logBreadcrumb("I" + "=" + "UPGRADE" + "_" + "SessionsNumbers" + "->" + list.size());
            } catch (java.lang.Exception e) {
                DebugLog.logBreadcrumb("I" + "=" + "UPGRADE" + "_" + "Crash" + "->" + name + " " + "err" + "->" + e.getLocalizedMessage());
                FirebaseCrashlytics.getInstance().recordException(new Throwable("I" + "=" + "UPGRADE" + "_" + "Crash" + "->" + name + " " + "err" + "->" + e.getLocalizedMessage()));
            }
            ois.close();
            fis.close();
            DebugLog.logBreadcrumb("A" + "=" + "GETSESSION" + " " + "allOK" + "->" + name);
            DebugLog.logBreadcrumb("I" + "=" + "UPGRADE" + "_" + "Read" + "->" + name);
        } catch (Exception e) {
            // Reached when opening fails, for example FileNotFoundException before any session has
            // been saved.
            DebugLog.logBreadcrumb("A" + "=" + "GETSESSION" + " " + "notfound!" + "->" + (e.getMessage() != null ? e.getMessage() : "?"));
            DebugLog.logBreadcrumb("I" + "=" + "UPGRADE" + "_" + "NotFound" + "->" + name);
        }

        return list;
    }


    /**
     * Builds the name of the file that stores the sessions of the current login.
     *
     * @return the session file name
     */
    public static String getSessionFileName() {
        // Login details are loaded lazily from LOGINDETAILS.
        if (FareEngine.preferences == null) {
            FareEngine.preferences = MyApp.getAppContext().getSharedPreferences("LOGINDETAILS", 0);
        }
        // With database "main" and login id "42" this gives "LoginSessions1_main_42", or
        // "LoginSessions_main_42" in the other branch; the id defaults to "0".
        if (AppUtils.getV3Mandatory().equals("Y")) {
            String name = "LoginSessions" + "1";
            name += "_" + FareEngine.preferences.getString("logindatabase", "");
            name += "_" + FareEngine.preferences.getString("loginId", "0");
            // The SHIFTMIGRATED flag is committed before migrateSessionFile runs, so migration is
            // attempted at most once per file name even if it fails.
            if (!AppUtils.prefs.getBoolean("SHIFTMIGRATED" + name, false)) {
                AppUtils.prefsEditor.putBoolean("SHIFTMIGRATED" + name, true);
                AppUtils.prefsEditor.commit();
                migrateSessionFile(name);
            }
            DebugLog.logBreadcrumb("I" + "=" + "SessionFileName" + "->" + name);
            return name;
        } else {
            String name = "LoginSessions";
            name += "_" + FareEngine.preferences.getString("logindatabase", "");
            name += "_" + FareEngine.preferences.getString("loginId", "0");
            if (!AppUtils.prefs.getBoolean("SHIFTMIGRATED" + name, false)) {
                AppUtils.prefsEditor.putBoolean("SHIFTMIGRATED" + name, true);
                AppUtils.prefsEditor.commit();
                migrateSessionFile(name);
            }
            DebugLog.logBreadcrumb("I" + "=" + "SessionFileName" + "->" + name);
            return name;
        }
    }

    public static void migrateSessionFile(String name) {
    }

    /**
     * Checks that the pause strings agree, then inserts or replaces the session by sessionnumber
     * and rewrites the whole list.
     */
    public static void saveSession(Session session) {
        // Each pause type owns a start;stop pair. While paused, the last pause has only a start,
        // so "1;2;3" with "ACP;PPA" passes (3 + 1 == 4). A mismatch is only reported; the save
        // still proceeds.
        if (!session.pauses.isEmpty() || !session.pausesTypes.isEmpty()) {
            String[] pauses = session.pauses.split(";");
            String[] pausesTypes = session.pausesTypes.split(";");
            if (AppUtils.isLoginPaused()) {
                if (pauses.length + 1 != pausesTypes.length * 2) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("PAUSES1" + "->" + session.pauses + " " + "-" + " " + session.pausesTypes));
                }
            } else {
                if (pauses.length != pausesTypes.length * 2) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("PAUSES2" + "->" + session.pauses + " " + "-" + " " + session.pausesTypes));
                }
            }
        }
        ArrayList sessions = loadSessions();
        Session savedSession;
        // size() acts as the "not found" sentinel for the search below.
        int index = sessions.size();

        if (sessions.size() == 0) {
            sessions.add(session);
        } else {
            for (int i = 0; i < sessions.size(); i++) {
                savedSession = (Session) sessions.get(i);
                if (savedSession.sessionnumber.equals(session.sessionnumber)) {
                    index = i;
                    break;
                }
            }
            // Not stored yet: it goes first, as the newest session, like a session begun at login.
            if (index == sessions.size()) {
                index = 0;
                sessions.add(0, session);
            }
        }
        // index always names the session's slot, so set cannot go out of range; for a new session
        // it rewrites the slot just filled.
        sessions.set(index, session);
        saveSessions(sessions);
    }

    /**
     * Walks from the end so removing an expired session doesn't shift entries not yet visited. The
     * list is then written in mode 0, replacing the file, and write errors are only printed.
     */
    public static void saveSessions(ArrayList sessions) {
        // drop expired sessions before saving
        int i = sessions.size();

        while (i != 0) {
            Session sess = (Session) sessions.get(i - 1);
            if (sess.expired) {
                sessions.remove(i - 1);
            }
            i--;
        }

        try {
            String name = getSessionFileName();
            FileOutputStream fos;
            fos = MyApp.getAppContext().openFileOutput(name, 0);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sessions);

            oos.flush();
            oos.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After pruning, the newest session sits at index 0 and becomes the cached current
        // session.
        AppUtils.currentSession = (Session) sessions.get(0);
    }


    /**
     * Two independent outputs, both possible in one call: the configured printer prints on a new
     * thread when AppFlags.enabled is set, and a connected bluetoothSocket2 receives bytes on the
     * caller's thread.
     */
    public static void printBitmap(Bitmap bitmap) {
        if (AppUtils.printer != null && AppFlags.enabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUtils.printer.print(bitmap, printing.PrinterInterface.PrintJobType.START, 0, false);
                        DebugLog.logBreadcrumb("A" + "=" + "Printing" + " " + "is" + " " + "successfull");
                    } catch (Exception e) {
                        String printingFailed = "?";
                        if (e.getLocalizedMessage() != null) {
                            printingFailed = e.getLocalizedMessage();
                        }
                        DebugLog.logBreadcrumb("A" + "=" + "Printing" + " " + "CH" + " " + "failed" + "->" + printingFailed);
                    }
                }
            }).start();
        }
        if (AppUtils.bluetoothSocket2 != null && AppUtils.bluetoothSocket2.isConnected()) {
            try {
                // Bytes are produced at the width getReceiptWidth resolves, 600 unless overridden.
                byte[] data = BitmapBytes.toPrinterBytes(bitmap, DebugLog.getReceiptWidth(), 0);
                AppUtils.bluetoothSocket2.getOutputStream().write(data);
                DebugLog.logBreadcrumb("A" + "=" + "Printing" + " " + "is" + " " + "successfull");
            } catch (Exception e) {
                String printingFailed = "?";
                if (e.getLocalizedMessage() != null) {
                    printingFailed = e.getLocalizedMessage();
                }
                DebugLog.logBreadcrumb("A" + "=" + "Printing" + " " + "Generic" + " " + "failed" + "->" + printingFailed);
            }
        }
    }

    public static void updatePauseType(int type) {

    }

    /**
     * Rewrites pauses and pausesTypes pair by pair. Empty pauses or a zero minimum leaves the
     * session untouched.
     */
    public static boolean convertAcpPauses(Session etSession) {
        String pauses = etSession.pauses;
        String newPauses = "";
        if (pauses.equals("")) return false;
        int acpMinimumTime = AppUtils.getPauseMinTime();
        if (acpMinimumTime == 0) return false;
        String[] ar = etSession.pauses.split(";");
        String[] ar1 = etSession.pausesTypes.split(";");
        String newPausesTypes = "";
        for (int i = 0; i < ar.length; i += 2) {
            String start = ar[i];
            String stop;
            long stopTime;
            try {
                // A trailing start with no stop, an open pause, makes this index fail, so that
                // start and its type are left out of the rewritten strings.
                stop = ar[i + 1];
                stopTime = java.lang.Long.parseLong(stop);
            } catch (Exception e) {
                continue;
            }
            // Integer division truncates: start 0 and stop 150000 give 2 minutes, so with a
            // 3-minute minimum an ACP pause becomes PPA.
            long diff = stopTime - java.lang.Long.parseLong(start);
            // pauses shorter than the minimum time are no longer ACP pauses
            if (diff / 60000 < acpMinimumTime) {
                try {
                    String type = ar1[i / 2];
                    if (type.equals("ACP")) type = "PPA";
                    newPauses += start + ";";
                    newPauses += stop + ";";
                    newPausesTypes += type + ";";
                    DebugLog.logBreadcrumb("I" + "=" +"ACP" + "->" + "PPA" + " " + start + "-" + stop);
                } catch (Exception e) {
                    // A pair with no matching type is dropped from both new strings and reported.
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("4" + ":" + ar + " " + "-" + " " + ar1));
                }
            } else {
                try {
                    String type = ar1[i / 2];
                    newPauses += start + ";";
                    newPauses += stop + ";";
                    newPausesTypes += type + ";";
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("5" + ":" + ar + " " + "-" + " " + ar1));
                }
            }
        }
        etSession.pauses = newPauses;
        etSession.pausesTypes = newPausesTypes;
        return false;
    }
}
