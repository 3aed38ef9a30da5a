/*
 * Implements CalendarRepository with hand-written Android SQLite calls on the Entries4Calendar
 * table. saveEntry inserts through a compiled INSERT OR ABORT statement, findEntries and getAll
 * read rows through cursors into new CalendarEntry objects, and deleteOldEntries removes rows by
 * key and start day. Each public method passes a lambda to perform, together with a readable or
 * writable database taken from the AppDatabase, and every statement and cursor is closed in a
 * finally block. Writes and reads pair CalendarEntry properties with columns in the same order, so
 * year lives in uid, month in area_ref, title in caldayEpoch and subtitle in caldayEpochEnd;
 * changing one side means changing the other.
 */
package com.altavo;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CalendarEntryDaoImpl implements CalendarRepository {
    /**
     * Source of the database connections; each call asks it afresh for a readable or writable
     * database.
     */
    private final AppDatabase __db;

    /**
     * Built once in the constructor and reused by every saveEntry call.
     */
    private final InsertionAdapter __insertionAdapterOfCalendarEntry;

    /** Binds an entry to the insert statement and runs it. */
    private abstract static class InsertionAdapter {
        /**
         * SQL compiled anew on each insert; its placeholders must line up with the indexes used by
         * bind.
         */
        protected abstract String createQuery();

        protected abstract void bind(SQLiteStatement stmt, Object value);

        /**
         * Compiles, binds and runs one insert; the finally closes the statement even when binding
         * or executeInsert throws.
         */
        void insert(SQLiteDatabase db, Object value) {
            SQLiteStatement stmt = db.compileStatement(createQuery());
            try {
                bind(stmt, value);
                stmt.executeInsert();
            } finally {
                stmt.close();
            }
        }
    }

    public CalendarEntryDaoImpl(final AppDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCalendarEntry = new InsertionAdapter() {
            @Override
            protected String createQuery() {
                // With OR ABORT a constraint conflict aborts just this statement and executeInsert
                // throws SQLiteConstraintException, leaving the table unchanged.
                return "INSERT OR ABORT INTO `Entries4Calendar` (`uid`,`area_ref`,`caldayEpoch`,`caldayEpochEnd`,`calstart`,`calend`,`description`,`detail`,`type`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SQLiteStatement stmt, final Object value) {
                // Any value that is not a CalendarEntry fails here with ClassCastException.
                bindEntry(stmt, (CalendarEntry) value);
            }

            protected void bindEntry(final SQLiteStatement stmt, final CalendarEntry value) {
                // Bind index 1 is uid and 2 is area_ref, following the column list above; the int
                // getters are widened to long.
                stmt.bindLong(1, value.getYear());
                stmt.bindLong(2, value.getMonth());
                // Nullable strings need bindNull because bindString throws
                // IllegalArgumentException on null; indexes 3, 4, 7, 8 and 9 follow this same
                // pattern.
                if (value.getTitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getSubtitle());
                }
                // Times go into calstart and calend as plain longs with no null handling.
                stmt.bindLong(5, value.getStartTime());
                stmt.bindLong(6, value.getEndTime());
                if (value.getNotes() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getNotes());
                }
                if (value.getLocation() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getLocation());
                }
                if (value.getColor() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getColor());
                }
            }
        };
    }

    /** Work on the database, as Room's DBUtil runs it. */
    private interface Block {
        Object run(SQLiteDatabase db);
    }

    /**
     * Runs the block directly on the calling thread with no transaction, returning its Object
     * result for the caller to cast.
     */
    private static Object perform(SQLiteDatabase db, Block block) {
        return block.run(db);
    }

    /** A query whose arguments are bound by type, a null one as NULL. */
    private static Cursor query(SQLiteDatabase db, String sql, Object... args) {
        // The cursor factory binds the arguments before the cursor is created, so selectionArgs is
        // passed as null. Indexes start at 1: findEntries' (mapType, area, epochDay, epochDay)
        // binds ?1 as text (NULL if mapType is null) and ?2 to ?4 as longs.
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    query.bindNull(i + 1);
                } else if (args[i] instanceof Number) {
                    // Every Number goes through longValue, so a Double 2.7 would bind as 2.
                    query.bindLong(i + 1, ((Number) args[i]).longValue());
                } else {
                    // Anything else is bound by its toString text.
                    query.bindString(i + 1, args[i].toString());
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /**
     * No type converters are needed; the list is empty and immutable.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<CalendarEntry> findEntries(final String mapType, final int area, final int epochDay) {
        //SQL: Get all entries from the calendar and check if day is between start and end
        return (List<CalendarEntry>) perform(__db.getReadableDatabase(), db -> {
            // IS compares like = but also treats two NULLs as equal, so a null mapType matches
            // rows whose uid is NULL. Both day bounds are inclusive: a row with caldayEpoch 10 and
            // caldayEpochEnd 12 matches epochDay 10, 11 and 12.
            final String sql = "SELECT * FROM entries4calendar WHERE uid IS (?) AND area_ref IS (?)AND (caldayEpoch <= (?) AND caldayEpochEnd >= (?))";
            Cursor cursor = query(db, sql, mapType, area, epochDay, epochDay);
            try {
                // SELECT * gives no fixed column order, so columns are looked up by name; a
                // missing one throws IllegalArgumentException.
                int _cursorIndexOfUid = cursor.getColumnIndexOrThrow("uid");
                int _cursorIndexOfArea = cursor.getColumnIndexOrThrow("area_ref");
                int _cursorIndexOfStart = cursor.getColumnIndexOrThrow("caldayEpoch");
                int _cursorIndexOfEnd = cursor.getColumnIndexOrThrow("caldayEpochEnd");
                int _cursorIndexOfCalStart = cursor.getColumnIndexOrThrow("calstart");
                int _cursorIndexOfCalEnd = cursor.getColumnIndexOrThrow("calend");
                int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
                int _cursorIndexOfDetail = cursor.getColumnIndexOrThrow("detail");
                int _cursorIndexOfType = cursor.getColumnIndexOrThrow("type");
                // No matching rows yields an empty list, never null.
                final List<CalendarEntry> _result = new ArrayList<CalendarEntry>();
                while (cursor.moveToNext()) {
                    final CalendarEntry _item;
                    _item = new CalendarEntry();
                    final int _tmpYear;
                    // uid is read as long and narrowed to int, so values outside the int range
                    // wrap.
                    _tmpYear = (int) (cursor.getLong(_cursorIndexOfUid));
                    _item.setYear(_tmpYear);
                    final int _tmpMonth;
                    _tmpMonth = (int) (cursor.getLong(_cursorIndexOfArea));
                    _item.setMonth(_tmpMonth);
                    final String _tmpTitle;
                    // Text columns are null-checked so a SQL NULL reaches the entry as null.
                    if (cursor.isNull(_cursorIndexOfStart)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = cursor.getString(_cursorIndexOfStart);
                    }
                    _item.setTitle(_tmpTitle);
                    final String _tmpSubtitle;
                    if (cursor.isNull(_cursorIndexOfEnd)) {
                        _tmpSubtitle = null;
                    } else {
                        _tmpSubtitle = cursor.getString(_cursorIndexOfEnd);
                    }
                    _item.setSubtitle(_tmpSubtitle);
                    final long _tmpStartTime;
                    // calstart and calend are read without a null check.
                    _tmpStartTime = cursor.getLong(_cursorIndexOfCalStart);
                    _item.setStartTime(_tmpStartTime);
                    final long _tmpEndTime;
                    _tmpEndTime = cursor.getLong(_cursorIndexOfCalEnd);
                    _item.setEndTime(_tmpEndTime);
                    final String _tmpNotes;
                    if (cursor.isNull(_cursorIndexOfDescription)) {
                        _tmpNotes = null;
                    } else {
                        _tmpNotes = cursor.getString(_cursorIndexOfDescription);
                    }
                    _item.setNotes(_tmpNotes);
                    final String _tmpLocation;
                    if (cursor.isNull(_cursorIndexOfDetail)) {
                        _tmpLocation = null;
                    } else {
                        _tmpLocation = cursor.getString(_cursorIndexOfDetail);
                    }
                    _item.setLocation(_tmpLocation);
                    final String _tmpColor;
                    if (cursor.isNull(_cursorIndexOfType)) {
                        _tmpColor = null;
                    } else {
                        _tmpColor = cursor.getString(_cursorIndexOfType);
                    }
                    _item.setColor(_tmpColor);
                    _result.add(_item);
                }
                return _result;

            } finally {
                // Closes the cursor even when a column lookup or mapping step throws.
                cursor.close();
            }

        });
    }

    @Override
    public void saveEntry(final CalendarEntry entry) {
        // The insert runs on a writable database; the block returns null only because Block must
        // return a value.
        perform(__db.getWritableDatabase(), db -> {
            __insertionAdapterOfCalendarEntry.insert(db, entry);
            return null;
        });
    }

    @Override
    public int deleteOldEntries(final String mapType, final int area, final int epochday) {
        // Returns the number of rows deleted, boxed by the lambda and unboxed here.
        return (Integer) perform(__db.getWritableDatabase(), db -> {
            //SQL: remove past entries
            final String sql = "DELETE FROM entries4calendar WHERE uid IS (?) AND area_ref IS (?)AND (caldayEpoch < (?) )";
            // Only caldayEpoch is tested and the comparison is strict: with epochday 10, a row
            // starting on 9 is deleted even if its caldayEpochEnd is 15, while a row starting on
            // 10 stays.
            SQLiteStatement cursor = db.compileStatement(sql);
            try {
                // A null mapType binds NULL, which the IS test matches against rows whose uid is
                // NULL.
                if(mapType ==null) {
                    cursor.bindNull(1);
                } else {
                    cursor.bindString(1, mapType);
                }
                cursor.bindLong(2, area);
                cursor.bindLong(3, epochday);

                return cursor.executeUpdateDelete();
            } finally {
                cursor.close();
            }
        });

    }

    @Override
    public List<CalendarEntry> getAll() {
        // Reads every row of the table with no filter and maps each one the same way as
        // findEntries.
        return (List<CalendarEntry>) perform(__db.getReadableDatabase(), db -> {
            final String sql = "SELECT `entries4calendar`.`uid` AS `uid`, `entries4calendar`.`area_ref` AS `area_ref`, `entries4calendar`.`caldayEpoch` AS `caldayEpoch`, `entries4calendar`.`caldayEpochEnd` AS `caldayEpochEnd`, `entries4calendar`.`calstart` AS `calstart`, `entries4calendar`.`calend` AS `calend`, `entries4calendar`.`description` AS `description`, `entries4calendar`.`detail` AS `detail`, `entries4calendar`.`type` AS `type` FROM entries4calendar";
            // No arguments are passed, so the factory's binding loop does nothing.
            Cursor cursor = query(db, sql);
            //column positions follow the order of the SELECT list
            final int _cursorIndexOfUid = 0;
            final int _cursorIndexOfArea = 1;
            final int _cursorIndexOfStart = 2;
            final int _cursorIndexOfEnd = 3;
            final int _cursorIndexOfCalStart = 4;
            final int _cursorIndexOfCalEnd = 5;
            final int _cursorIndexOfDescription = 6;
            final int _cursorIndexOfDetail = 7;
            final int _cursorIndexOfType = 8;
            try {
                final List<CalendarEntry> _result = new ArrayList<CalendarEntry>();
                while (cursor.moveToNext()) {
                    final CalendarEntry _item;
                    _item = new CalendarEntry();
                    final int _tmpYear;
                    _tmpYear = (int) (cursor.getLong(_cursorIndexOfUid));
                    _item.setYear(_tmpYear);
                    final int _tmpMonth;
                    _tmpMonth = (int) (cursor.getLong(_cursorIndexOfArea));
                    _item.setMonth(_tmpMonth);
                    final String _tmpTitle;
                    if (cursor.isNull(_cursorIndexOfStart)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = cursor.getString(_cursorIndexOfStart);
                    }
                    _item.setTitle(_tmpTitle);
                    final String _tmpSubtitle;
                    if (cursor.isNull(_cursorIndexOfEnd)) {
                        _tmpSubtitle = null;
                    } else {
                        _tmpSubtitle = cursor.getString(_cursorIndexOfEnd);
                    }
                    _item.setSubtitle(_tmpSubtitle);
                    final long _tmpStartTime;
                    _tmpStartTime = cursor.getLong(_cursorIndexOfCalStart);
                    _item.setStartTime(_tmpStartTime);
                    final long _tmpEndTime;
                    _tmpEndTime = cursor.getLong(_cursorIndexOfCalEnd);
                    _item.setEndTime(_tmpEndTime);
                    final String _tmpNotes;
                    if (cursor.isNull(_cursorIndexOfDescription)) {
                        _tmpNotes = null;
                    } else {
                        _tmpNotes = cursor.getString(_cursorIndexOfDescription);
                    }
                    _item.setNotes(_tmpNotes);
                    final String _tmpLocation;
                    if (cursor.isNull(_cursorIndexOfDetail)) {
                        _tmpLocation = null;
                    } else {
                        _tmpLocation = cursor.getString(_cursorIndexOfDetail);
                    }
                    _item.setLocation(_tmpLocation);
                    final String _tmpColor;
                    if (cursor.isNull(_cursorIndexOfType)) {
                        _tmpColor = null;
                    } else {
                        _tmpColor = cursor.getString(_cursorIndexOfType);
                    }
                    _item.setColor(_tmpColor);
                    _result.add(_item);
                }
                // An empty table gives an empty list.
                return _result;

            } finally {
                cursor.close();
            }
        });
    }
}
