package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.cydalin.geo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Date and time texts in the device's default time zone. */
public final class DateUtils2 {
    private static final int DAY = 86400000;
    private static final int[] WEEKDAYS = {R.string.sunday_full, R.string.monday_full, R.string.tuesday_full,
            R.string.wednesday_full, R.string.thursday_full, R.string.friday_full, R.string.saturday_full};

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(time);
    }

    public static String formatDateTimeFull(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String formatFullTime(long time) {
        return formatDateTimeFull(time);
    }

    public static String formatDate(long time) {
        return format("yyyy-MM-dd", time);
    }

    public static String formatSlashDate(long time) {
        return format("yyyy/MM/dd", time);
    }

    public static String formatMonthDay(long time) {
        return format("MM/dd", time);
    }

    public static String formatHourMinute(long time) {
        return format("HH:mm", time);
    }

    public static String formatTimeWithSeconds(long time) {
        return format("HH:mm:ss", time);
    }

    /** "HH:mm", or "h:mm a" when the device uses the 12-hour clock. */
    public static String getTimePattern(Context context) {
        return context == null || DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    public static String get24MinTimeString(Context context, long time) {
        return format(getTimePattern(context), time);
    }

    /** Month/day plus the time. */
    public static String getDay24MinTimeString(Context context, long time) {
        return format("MM/dd " + getTimePattern(context), time);
    }

    /** 6:00 to 17:59 counts as daytime. */
    public static boolean isDaytime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 6 && hour < 18;
    }

    /** 00:00 of the first day (by the locale's week start) of the week holding time. */
    public static long startOfWeek(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTimeInMillis();
    }

    /** 0 for today, 1 for yesterday, else -1. */
    private static int dayAgo(long time) {
        long now = System.currentTimeMillis();
        if (formatDate(now).equals(formatDate(time))) return 0;
        return formatDate(now - DAY).equals(formatDate(time)) ? 1 : -1;
    }

    /** "Today", "Yesterday" or the month and day. */
    public static String formatRelativeDay(Context context, long time) {
        int ago = dayAgo(time);
        return ago == 0 ? context.getString(R.string.today) : ago == 1 ? context.getString(R.string.yesterday) : format("MMM dd", time);
    }

    public static String weekdayName(Context context, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return context.getString(WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    /** The time alone today, "Yesterday" and the time, else month/day and the time. */
    public static String formatSmartTime(Context context, long time) {
        int ago = dayAgo(time);
        String clock = get24MinTimeString(context, time);
        return ago == 0 ? clock : ago == 1 ? context.getString(R.string.yesterday) + " " + clock : getDay24MinTimeString(context, time);
    }

    /** Seconds as hours and minutes ("1h 5min"), minutes ("5min"), or seconds ("30s"). */
    public static String formatDuration(Context context, int seconds) {
        if (seconds >= 3600) return seconds / 3600 + "h " + seconds % 3600 / 60 + "min";
        return seconds >= 60 ? seconds / 60 + "min" : seconds + "s";
    }
}
