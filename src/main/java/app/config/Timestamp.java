package app.config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * time stamp
 */
public class Timestamp
{
    /**
     * Fields mirror Calendar fields one to one, so month is zero-based while day starts at 1. No
     * range checks are made anywhere in this class.
     */
    private final int year;
    private final int month; //Java: January=0 = Calendar.getInstance().get(Calendar.MONTH)
    private final int day;   //starts from 1 = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    private final int hour;  //24-hour-clock
    private final int minute;
    private final int second;

    /**
     * Creates a timestamp from the local time on the current host.
     */
    public Timestamp()
    {
        // Reads the clock once, and the fields then stay fixed.
        this(Calendar.getInstance());
    }

    /**
      full constructor
     */
    public Timestamp(int year, int month, int day, int hour, int minute, int second)
    {
        // Out-of-range values are accepted here and only roll over in toCalendar, where the
        // default lenient Calendar turns month 12 into month 0 of the next year.
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Creates a timestamp from a calendar.
     */
    public Timestamp(Calendar calendar)
    {
        this.year   = calendar.get(Calendar.YEAR);
        this.month  = calendar.get(Calendar.MONTH);
        this.day    = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour   = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
    }

    /**
     * Renders the timestamp into a string with the given format pattern.
     */
    public String format(String format)
    {
        // The default locale only matters for text patterns such as month names.
        final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(toCalendar().getTime());
    }

    /**
     * Gets  day.
     * value range 1-31
     */
    public int getDay()
    {
        return day;
    }

    /**
     * Gets  hour of the day.
     */
    public int getHour()
    {
        return hour;
    }

    /** minute
     */
    public int getMinute()
    {
        return minute;
    }

    /** getMonth January=0
     */
    public int getMonth()
    {
        return month;
    }

    /** second
     */
    public int getSecond()
    {
        return second;
    }

    /**
     * year
     */
    public int getYear()
    {
        return year;
    }

    /**
     * Timestamp to calender
     */
    public Calendar toCalendar()
    {
        // Only fields down to the second are overwritten, so MILLISECOND keeps the current clock
        // value, and two calls on the same timestamp can differ by milliseconds.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR  ,getYear());
        calendar.set(Calendar.MONTH ,getMonth());
        calendar.set(Calendar.DAY_OF_MONTH,getDay());
        calendar.set(Calendar.HOUR_OF_DAY,getHour());
        calendar.set(Calendar.MINUTE,getMinute());
        calendar.set(Calendar.SECOND,getSecond());
        return calendar;
    }

    /**
     * Renders the timestamp in "ddMMyyyy HHmmss" format.
     */
    public String toDateTimeString()
    {
        // Example: day 5, month index 2, hour 14, minute 7, second 9 renders as 0503, the
        // four-digit year, a space, then 140709. MM is 1-based.
        return format("ddMMyyyy HHmmss");
    }

    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+toDateTimeString()+")";
    }
}
