package com.altavo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes table Entries4Calendar. Fields pair with columns: uid/year, area_ref/month,
 * caldayEpoch/title, caldayEpochEnd/subtitle, calstart/startTime, calend/endTime,
 * description/notes, detail/location, type/color. The insert and both reads must keep this same
 * pairing.
 */
public final class CalendarEntryDaoImpl implements CalendarRepository {
    private final m0.x_2 __db;

    private final m0.f_2 __insertionAdapterOfCalendarEntry;

    public CalendarEntryDaoImpl(final m0.x_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfCalendarEntry = new m0.f_2() {
            @Override
            protected String b() {
                // With OR ABORT, a row that breaks a table constraint fails the statement and
                // replaces nothing. The nine placeholders follow the column list, and bindEntry's
                // indexes 1 to 9 must match it.
                return "INSERT OR ABORT INTO `Entries4Calendar` (`uid`,`area_ref`,`caldayEpoch`,`caldayEpochEnd`,`calstart`,`calend`,`description`,`detail`,`type`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void a(final v0.d_2 stmt, final Object value) {
                bindEntry(stmt, (CalendarEntry) value);
            }

            protected void bindEntry(final v0.d_2 stmt, final CalendarEntry value) {
                // Year, month and both times are primitives and are always written. Each string
                // field takes its own branch when it is null.
                stmt.m(1, value.getYear());
                stmt.m(2, value.getMonth());
                if (value.getTitle() == null) {
                    stmt.o(3);
                } else {
                    stmt.H(3, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.o(4);
                } else {
                    stmt.H(4, value.getSubtitle());
                }
                stmt.m(5, value.getStartTime());
                stmt.m(6, value.getEndTime());
                if (value.getNotes() == null) {
                    stmt.o(7);
                } else {
                    stmt.H(7, value.getNotes());
                }
                if (value.getLocation() == null) {
                    stmt.o(8);
                } else {
                    stmt.H(8, value.getLocation());
                }
                if (value.getColor() == null) {
                    stmt.o(9);
                } else {
                    stmt.H(9, value.getColor());
                }
            }
        };
    }

    /**
     * The list is empty because every field maps directly to an integer or text column.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<CalendarEntry> findEntries(final String mapType, final int area, final int epochDay) {
        //SQL: Get all entries from the calendar and check if day is between start and end
        return (List<CalendarEntry>) s0.b_2.c(__db, true, false, db -> {
            // "IS (?)" is used instead of "=" so a null mapType matches rows whose uid is NULL;
            // "=" would match none. The day range is inclusive: day 100 matches an entry with
            // caldayEpoch 100 and caldayEpochEnd 100.
            final String sql = "SELECT * FROM entries4calendar WHERE uid IS (?) AND area_ref IS (?)AND (caldayEpoch <= (?) AND caldayEpochEnd >= (?))";
            v0.d_2 cursor = db.Q0(sql);
            try {
                if(mapType ==null) {
                    cursor.o(1);
                } else {
                    cursor.H(1, mapType);
                }
                cursor.m(2, area);
                // epochDay is bound twice, once for each side of the range test.
                cursor.m(3, epochDay);
                cursor.m(4, epochDay);
                // Columns are looked up by name, so the column order of SELECT * does not matter
                // here.
                int _cursorIndexOfUid = s0.j_2.c(cursor, "uid");
                int _cursorIndexOfArea = s0.j_2.c(cursor, "area_ref");
                int _cursorIndexOfStart = s0.j_2.c(cursor, "caldayEpoch");
                int _cursorIndexOfEnd = s0.j_2.c(cursor, "caldayEpochEnd");
                int _cursorIndexOfCalStart = s0.j_2.c(cursor, "calstart");
                int _cursorIndexOfCalEnd = s0.j_2.c(cursor, "calend");
                int _cursorIndexOfDescription = s0.j_2.c(cursor, "description");
                int _cursorIndexOfDetail = s0.j_2.c(cursor, "detail");
                int _cursorIndexOfType = s0.j_2.c(cursor, "type");
                final List<CalendarEntry> _result = new ArrayList<CalendarEntry>();
                while (cursor.N0()) {
                    final CalendarEntry _item;
                    _item = new CalendarEntry();
                    final int _tmpYear;
                    // uid and area_ref are read as long and narrowed to int. Values outside the
                    // int range wrap.
                    _tmpYear = (int) (cursor.getLong(_cursorIndexOfUid));
                    _item.setYear(_tmpYear);
                    final int _tmpMonth;
                    _tmpMonth = (int) (cursor.getLong(_cursorIndexOfArea));
                    _item.setMonth(_tmpMonth);
                    final String _tmpTitle;
                    // A NULL column leaves the matching field null.
                    if (cursor.isNull(_cursorIndexOfStart)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = cursor.E0(_cursorIndexOfStart);
                    }
                    _item.setTitle(_tmpTitle);
                    final String _tmpSubtitle;
                    if (cursor.isNull(_cursorIndexOfEnd)) {
                        _tmpSubtitle = null;
                    } else {
                        _tmpSubtitle = cursor.E0(_cursorIndexOfEnd);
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
                        _tmpNotes = cursor.E0(_cursorIndexOfDescription);
                    }
                    _item.setNotes(_tmpNotes);
                    final String _tmpLocation;
                    if (cursor.isNull(_cursorIndexOfDetail)) {
                        _tmpLocation = null;
                    } else {
                        _tmpLocation = cursor.E0(_cursorIndexOfDetail);
                    }
                    _item.setLocation(_tmpLocation);
                    final String _tmpColor;
                    if (cursor.isNull(_cursorIndexOfType)) {
                        _tmpColor = null;
                    } else {
                        _tmpColor = cursor.E0(_cursorIndexOfType);
                    }
                    _item.setColor(_tmpColor);
                    _result.add(_item);
                }
                return _result;

            } finally {
                // The finally block releases the cursor even if reading a row throws.
                cursor.close();
            }

        });
    }

    @Override
    public void saveEntry(final CalendarEntry entry) {
        s0.b_2.c(__db, false, true, db -> {
            __insertionAdapterOfCalendarEntry.c(db, entry);
            return null;
        });
    }

    @Override
    public int countEntries(final String mapType, final int area, final int epochday) {
        return (Integer) s0.b_2.c(__db, false, true, db -> {
            //SQL: remove past entries
            final String sql = "DELETE FROM entries4calendar WHERE uid IS (?) AND area_ref IS (?)AND (caldayEpoch < (?) )";
            v0.d_2 cursor = db.Q0(sql);
            try {
                if(mapType ==null) {
                    cursor.o(1);
                } else {
                    cursor.H(1, mapType);
                }
                cursor.m(2, area);
                cursor.m(3, epochday);

                cursor.N0();
                return s0.i_2.a(db);
            } finally {
                cursor.close();
            }
        });

    }

    @Override
    public List<CalendarEntry> getAll() {
        return (List<CalendarEntry>) s0.b_2.c(__db, true, false, db -> {
            // Reads the whole table with no uid, area or date filter, so past entries are
            // included.
            final String sql = "SELECT `entries4calendar`.`uid` AS `uid`, `entries4calendar`.`area_ref` AS `area_ref`, `entries4calendar`.`caldayEpoch` AS `caldayEpoch`, `entries4calendar`.`caldayEpochEnd` AS `caldayEpochEnd`, `entries4calendar`.`calstart` AS `calstart`, `entries4calendar`.`calend` AS `calend`, `entries4calendar`.`description` AS `description`, `entries4calendar`.`detail` AS `detail`, `entries4calendar`.`type` AS `type` FROM entries4calendar";
            v0.d_2 cursor = db.Q0(sql);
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
                while (cursor.N0()) {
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
                        _tmpTitle = cursor.E0(_cursorIndexOfStart);
                    }
                    _item.setTitle(_tmpTitle);
                    final String _tmpSubtitle;
                    if (cursor.isNull(_cursorIndexOfEnd)) {
                        _tmpSubtitle = null;
                    } else {
                        _tmpSubtitle = cursor.E0(_cursorIndexOfEnd);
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
                        _tmpNotes = cursor.E0(_cursorIndexOfDescription);
                    }
                    _item.setNotes(_tmpNotes);
                    final String _tmpLocation;
                    if (cursor.isNull(_cursorIndexOfDetail)) {
                        _tmpLocation = null;
                    } else {
                        _tmpLocation = cursor.E0(_cursorIndexOfDetail);
                    }
                    _item.setLocation(_tmpLocation);
                    final String _tmpColor;
                    if (cursor.isNull(_cursorIndexOfType)) {
                        _tmpColor = null;
                    } else {
                        _tmpColor = cursor.E0(_cursorIndexOfType);
                    }
                    _item.setColor(_tmpColor);
                    _result.add(_item);
                }
                return _result;

            } finally {
                cursor.close();
            }
        });
    }
}
