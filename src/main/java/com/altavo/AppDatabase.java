/*
 * Opens the app's SQLite database through one shared helper and creates the calendar entries table
 * on first open. getInstance builds that helper from the application context. The calendar DAO is
 * made with the helper and handed out by calendarDao.
 */
package com.altavo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's local database: the calendar's entries, in table Entries4Calendar. */
public class AppDatabase extends SQLiteOpenHelper {
    private static AppDatabase instance;
    private final CalendarEntryDaoImpl calendarDao = new CalendarEntryDaoImpl(this);

    private AppDatabase(Context context) {
        // Version 1 of altavo.db. The application context keeps the static singleton from holding
        // on to a screen.
        super(context.getApplicationContext(), "altavo.db", null, 1);
    }

    /**
     * synchronized, so two threads calling at once still share a single helper.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context);
        }
        return instance;
    }

    public CalendarRepository calendarDao() {
        return calendarDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets creation run again without error, and AUTOINCREMENT assigns id. Only
        // caldayEpoch, caldayEpochEnd, description, detail and type may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Entries4Calendar` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `uid` INTEGER NOT NULL, "
                + "`area_ref` INTEGER NOT NULL, `caldayEpoch` INTEGER, `caldayEpochEnd` INTEGER, `calstart` INTEGER NOT NULL, "
                + "`calend` INTEGER NOT NULL, `description` TEXT, `detail` TEXT, `type` TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
