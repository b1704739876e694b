// Stand-in for the AES autolog SDK's date ranges (com.alibaba.aes.autolog.util.TimeUtil; the SDK is
// not served on Maven): {first day, last day} of a range as "yyyyMMdd" dates for the AEM query,
// weeks from Monday.
package com.alibaba.aes.autolog.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeUtil {
    private TimeUtil() {
    }

    private static String format(Calendar calendar) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    private static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar;
    }

    private static Calendar mondayOfThisWeek() {
        Calendar calendar = Calendar.getInstance();
        int sinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_YEAR, -sinceMonday);
        return calendar;
    }

    /** The last days days, today included. */
    public static String[] getNearlyDays(int days) {
        return new String[]{format(daysAgo(days - 1)), format(daysAgo(0))};
    }

    /** The last days days before today. */
    public static String[] getNearlyNoTodayDays(int days) {
        return new String[]{format(daysAgo(days)), format(daysAgo(1))};
    }

    public static String[] getToday() {
        return new String[]{format(daysAgo(0)), format(daysAgo(0))};
    }

    public static String[] getYesterday() {
        return new String[]{format(daysAgo(1)), format(daysAgo(1))};
    }

    /** Monday of this week to today. */
    public static String[] getCurrentWeek() {
        return new String[]{format(mondayOfThisWeek()), format(daysAgo(0))};
    }

    /** Monday to Sunday of last week. */
    public static String[] getOriginalWeek() {
        Calendar start = mondayOfThisWeek();
        start.add(Calendar.DAY_OF_YEAR, -7);
        Calendar end = mondayOfThisWeek();
        end.add(Calendar.DAY_OF_YEAR, -1);
        return new String[]{format(start), format(end)};
    }

    /** The first of this month to today. */
    public static String[] getMonth() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        return new String[]{format(start), format(daysAgo(0))};
    }

    /** The first to the last day of last month. */
    public static String[] getOriginalMonth() {
        Calendar end = Calendar.getInstance();
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.DAY_OF_YEAR, -1);
        Calendar start = (Calendar) end.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        return new String[]{format(start), format(end)};
    }
}
