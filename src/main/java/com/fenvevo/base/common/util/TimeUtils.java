package com.fenvevo.base.common.util;

import logging.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time related utils for date and time formatting.
 */
public class TimeUtils {

    /**
     * AM is for negative offsets and PM is for zero or positive ones in getGMT. The names do not
     * mean morning and evening.
     */
    private static final String AM = "GMT-%02d:%02d";
    private static final String PM = "GMT+%02d:%02d";
    public static final long SECONDS_TO_MILLISECONDS = 1000L;

    /**
     * All sLocale* formatters stay null until configChanged() runs, either directly or through the
     * constructor. They are rebuilt together there.
     */
    private static DateFormat sLocaleShortDateFormat;
    private static DateFormat sLocaleDateFormat;
    private static DateFormat sLocaleTimeFormat;
    private static SimpleDateFormat sLocaleMonthYearFormat;
    private static SimpleDateFormat sLocaleWeekNameFormat;
    private static SimpleDateFormat sLocaleDayMonthNameFormat;

    /**
     * These use Locale.US but keep the JVM default time zone, not GMT.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DAY_MONTH_YEAR_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /**
     * Formats an instant in GMT, e.g. 2020-12-01T17:25:00+0000.
     */
    public static final SimpleDateFormat GMT_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    static {
        // Static blocks run in textual order, so each one must stay after the field it configures.
        GMT_FORMAT_FULL.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT_FULL.setLenient(true);
    }
    public static final SimpleDateFormat GMT_FORMAT_FULL_MILLI = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US);

    static {
        GMT_FORMAT_FULL_MILLI.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT_FULL_MILLI.setLenient(true);
    }

    private static final SimpleDateFormat GMT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        GMT_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT.setLenient(true);
    }

    /**
     * @param date a date object.
     * @return the date in the locale's short date format.
     */
    public static String formatDateShort(Date date) {
        return formatDateShort(date, null);
    }

    /**
     * @param dateMillis date in milliseconds.
     * @return a string with the date and time in GMT format.
     */
    public static String getGMTDateAndTime(long dateMillis) {
        return getGMTDateAndTime(new Date(dateMillis));
    }

    /**
     * @param date  a date object.
     * @param zone an optional time zone applied to the formatter.
     * @return the date in the locale's short date format.
     */
    public static String formatDateShort(Date date, TimeZone zone) {
        if (zone != null) {
            // This changes the shared formatter. Later calls that pass null keep the last zone set
            // here, not the default.
            sLocaleShortDateFormat.setTimeZone(zone);
        }
        return sLocaleShortDateFormat.format(date);
    }

    /**
     * @param date a date object.
     * @return a string with the date and time in GMT format.
     */
    public static String getGMTDateAndTime(Date date) {
        return GMT_FORMAT_FULL.format(date);
    }

    public TimeUtils() {
        configChanged();
    }

    /**
     * Parse date from input retrieving also the milliseconds
     *
     * @param input ISO-8601 formatted date string with optional timezone offset. e.g. 2012-2-22T20:00:00+02:00
     * @return a date with milliseconds parsed from input, or the current date if it can't be parsed
     */
    public static Date asDateWithMs(String input) {
        Date asDate = null;

        // The "Z" pattern doesn't accept the "Z" timezone designator as UTC, so we replace it by hand:
        if (input != null && input.contains("Z")) {
            // Every 'Z' is replaced, e.g. "2020-12-01T17:25:00Z" becomes
            // "2020-12-01T17:25:00+0000". The milliseconds pattern then fails and the second
            // pattern parses it.
            input = input.replace("Z", "+0000");
        }

        // Null or empty input skips parsing and falls through to the current date.
        if (input != null && !input.isEmpty()) {
            try {
                asDate = GMT_FORMAT_FULL_MILLI.parse(input);
            } catch (Exception e) {
                try {
                    new StringBuilder()
                            .append("Failed to parse ")
                            .append(input)
                            .append(". Trying without the milliseconds");
                    asDate = GMT_FORMAT_FULL.parse(input);
                } catch (Exception ex) {
                    Logger.debug("asDateWithMs could not parse the input value: " + input, e);
                    input = null;
                }
            }
        }

        // Any parse failure also returns now, so callers cannot tell bad input apart from the
        // current time.
        if (asDate == null) {
            // Return current date
            asDate = new Date();
        }

        return asDate;
    }

    /**
     * Recreates the locale dependent formatters.
     * Also used for initialisation.
     */
    public static void configChanged() {
        // Reads the default locale at call time, so this must be called again after the locale
        // changes.
        sLocaleShortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        sLocaleDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        sLocaleTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        sLocaleMonthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        sLocaleWeekNameFormat = new SimpleDateFormat("EEE ", Locale.getDefault());
        sLocaleDayMonthNameFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
    }

    /**
     * Format a date in the locale's long date format.
     */
    public static String formatDate(Date date) {
        return sLocaleDateFormat.format(date);
    }

    /**
     * Format a date with day and month name, 01 Dec for example
     *
     * @return date with name of day and name of month in text format
     */
    public static String formatDateDayMonthName(Date date) {
        return sLocaleDayMonthNameFormat.format(date);
    }

    /**
     * Format a date with day, month name, year and 12 hour time, 01 Dec 2020, 05:25 PM for example
     *
     * @return the formatted date, or an empty string if it can't be formatted
     */
    public static String formatDateIn12HrFormat(Date date) {
        // Built on each call with the current default locale, so it does not depend on
        // configChanged().
        SimpleDateFormat sdf12HoursFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.getDefault());
        try {
            return sdf12HoursFormat.format(date);
        } catch (IllegalArgumentException ex) {
            return "";
        }

    }

    /**
     * Format a date with week name, Fri for example
     *
     * @return date with name of day
     */
    public static String formatDateWeekName(Date date) {
        return sLocaleWeekNameFormat.format(date);
    }

    /**
     * Format a date with month and year
     *
     * @return date with month name and year in text format
     */
    public static String formatDateWithoutDays(Date date) {
        return sLocaleMonthYearFormat.format(date);
    }

    /**
     * Format a date with year, month and day. Output format is yyyy-MM-dd
     *
     * @return date with year, month and day in text format
     */
    public static String formatDateWithoutTime(Date date) {
        return DATE_FORMAT.format(date);
    }

    /**
     * Format a date with day, month and year.
     *
     * @return formatted date dd.mm.yyyy
     */
    public static String formatDayMonthYear(Date date) {
        return DAY_MONTH_YEAR_FORMAT.format(date);
    }

    public static String formatTime(Date date) {
        return sLocaleTimeFormat.format(date);
    }

    public static String getCurrentDateAndTime() {
        return GMT_FORMAT_FULL.format(new Date());
    }

    public static SimpleDateFormat getFormatterDateDayMonthName() {
        // Returns the shared instance, so changes affect every caller. configChanged() replaces
        // it, and references already held keep the old locale.
        return sLocaleDayMonthNameFormat;
    }

    public static SimpleDateFormat getFormatterDateWeekName() {
        return sLocaleWeekNameFormat;
    }

    public static String getGMT() {
        TimeZone tz = TimeZone.getDefault();

        // Offset in minutes at the current instant, so daylight saving applies as of this call.
        int offset = tz.getOffset(new Date().getTime()) / 1000 / 60;
        // Integer division truncates toward zero. For example, -210 gives 3 h and 30 min after
        // abs, formatted "GMT-03:30", and +330 gives "GMT+05:30".
        int offsetHr = Math.abs(offset / 60);
        int offsetMin = Math.abs(offset % 60);
        String format = offset < 0 ? AM : PM;

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, format, offsetHr, offsetMin);
    }
}
