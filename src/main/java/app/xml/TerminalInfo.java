package app.xml;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date and time value of the protocol, read and written with a date pattern such as "yyyyMMdd"
 * or "yyyyMMdd'T'HHmmssZ". The month counts from 0, as in {@link Calendar} and app.config.Timestamp.
 */
public class TerminalInfo {

    private final Calendar calendar = Calendar.getInstance();

    /** The present time. */
    public TerminalInfo() {
    }

    public TerminalInfo(int year, int month, int day, int hour, int minute, int second) {
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
    }

    /** Parses the whole text with the pattern; text that does not match throws IllegalArgumentException. */
    public TerminalInfo(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new IllegalArgumentException("Invalid date '" + text + "' for pattern " + pattern);
        }
        calendar.setTime(date);
    }

    public String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }
}
