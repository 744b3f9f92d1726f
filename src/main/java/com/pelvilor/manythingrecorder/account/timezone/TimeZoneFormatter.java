/*
 * Builds a POSIX-style TZ rule string for the JVM's default time zone. getTimeZoneString uses
 * Joda-Time to find the next two offset transitions, decides from the current daylight saving
 * state which one is the start and which the end, then formats the standard offset, the daylight
 * shift and both transition rules. getWeekInMonth supplies each rule's week field, with 5 meaning
 * the month's last such weekday. A zone with no upcoming transition gets only the standard part.
 */
package com.pelvilor.manythingrecorder.account.timezone;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class TimeZoneFormatter {
    private static final String TAG = TimeZoneFormatter.class.getSimpleName();

    /**
     * Builds a TZ rule string for the default time zone: "CST" with the standard offset,
     * and, when a transition lies ahead, "DST" with its offset followed by the
     * start and end rules in the form Mmonth.week.day/hour:minute:second.
     */
    public static String getTimeZoneString() {

        // Weeks are counted from Sunday; getWeekInMonth copies these settings onto its own
        // calendar.
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getDefault(), Locale.UK);
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.setMinimalDaysInFirstWeek(7);

        Date daylightSavingStartDate;
        Date daylightSavingEndDate;

        boolean isInDaylightSavingTime = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
        long time = System.currentTimeMillis();
        DateTimeZone timeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
        // Joda's nextTransition returns the given instant when no later transition exists, so in
        // such a zone both dates equal now.
        Date dst1 = new Date(timeZone.nextTransition(time));
        Date dst2 = new Date(timeZone.nextTransition(timeZone.nextTransition(time)));

        // While daylight saving is in effect, the next transition ends it and the one after starts
        // the next period, so the two swap roles.
        if (isInDaylightSavingTime) {
            daylightSavingStartDate = dst2;
            daylightSavingEndDate = dst1;
        } else {
            daylightSavingStartDate = dst1;
            daylightSavingEndDate = dst2;
        }

        // Stepping back one second reads the local time just before each switch. For London, the
        // March switch at 01:00 GMT reads 00:59:59, and the October one at 02:00 BST reads
        // 01:59:59.
        long start = daylightSavingStartDate.getTime() - 1000;
        daylightSavingStartDate.setTime(start);

        long end = daylightSavingEndDate.getTime() - 1000;
        daylightSavingEndDate.setTime(end);

        new StringBuilder("daylightSavingStartDate: ").append(daylightSavingStartDate);
        new StringBuilder("daylightSavingEndDate: ").append(daylightSavingEndDate);

        int offsetInMils = TimeZone.getDefault().getRawOffset();
        int offsetInSecs = offsetInMils / 1000;

        int offsetStdHours = offsetInSecs / 3600;
        // The minutes are taken as absolute values so that only the hour carries the sign.
        int offsetStdMils = Math.abs(offsetInSecs / 60 % 60);
        int offsetStdSecs = offsetInSecs % 60;

        // This offset is sampled one second before the end transition, as set above, so it is the
        // daylight saving offset.
        offsetInMils = TimeZone.getDefault().getOffset(daylightSavingEndDate.getTime());
        offsetInSecs = offsetInMils / 1000;

        // The DST part is the shift from standard time, for example 1:0:0 or 0:30:0.
        int offsetDstHours = (offsetInMils - TimeZone.getDefault().getRawOffset()) / 1000 / 3600;
        int offsetDstMils = (offsetInMils - TimeZone.getDefault().getRawOffset()) / 1000 / 60 % 60;
        int offsetDstSecs = offsetInSecs % 60;

        // POSIX offsets count west of Greenwich as positive, hence the sign flip. For example,
        // UTC+1 gives "-1:0:0", India's +5:30 gives "-5:30:0" and Newfoundland's -3:30 gives
        // "3:30:0".
        String offsetStd = String.format("%s:%s:%s", offsetStdHours * -1, offsetStdMils, offsetStdSecs);
        String offsetDst = String.format("%s:%s:%s", offsetDstHours, offsetDstMils, offsetDstSecs);

        calendar.setTime(daylightSavingStartDate);

        int dsStartMonth = calendar.get(Calendar.MONTH);

        int dsStartWeek = getWeekInMonth(calendar);

        int dsStartDay = calendar.get(Calendar.DAY_OF_WEEK);

        int dsStartHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Calendar.MONTH is 0-based, hence +1. Subtracting 1 from DAY_OF_WEEK makes Sunday 0, and
        // +1 on the hour undoes the one-second step, so London's start becomes "M3.5.0/1:0:0".
        String startDate =
                String.format("M%s.%s.%s/%s:%s:%s",
                        dsStartMonth + 1,
                        dsStartWeek,
                        dsStartDay - 1,
                        dsStartHour + 1,
                        0,
                        0);

        calendar.setTime(daylightSavingEndDate);

        int dsEndMonth = calendar.get(Calendar.MONTH);

        int dsEndWeek = getWeekInMonth(calendar);

        int dsEndDay = calendar.get(Calendar.DAY_OF_WEEK);

        int dsEndHour = calendar.get(Calendar.HOUR_OF_DAY);

        String endDate =
                String.format("M%s.%s.%s/%s:%s:%s",
                        dsEndMonth + 1,
                        dsEndWeek,
                        dsEndDay - 1,
                        dsEndHour + 1,
                        0,
                        0);

        new StringBuilder("daylightSavingStartDate: ").append(daylightSavingStartDate.toString());
        new StringBuilder("daylightSavingEndDate: ").append(daylightSavingEndDate.toString());

        Date nextTransition = new Date(timeZone.nextTransition(time));

        String nextTransitionString = nextTransition.toString();
        String currentDateString = new Date(time).toString();

        // Date.toString has one-second resolution, so equal strings mean Joda found no later
        // transition. For London the other branch gives
        // "CST0:0:0DST1:0:0,M3.5.0/1:0:0,M10.5.0/2:0:0".
        if (nextTransitionString.equals(currentDateString)) {
            return String.format("%s%s", "CST", offsetStd);
        } else {
            return String.format("%s%s%s%s,%s,%s", "CST", offsetStd, "DST", offsetDst, startDate, endDate);
        }
    }

    // Get week in month from date; a date in the last week of the month gives 5
    private static int getWeekInMonth(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int currentWeek = 0;
        int weekOfMonth = 0;
        Calendar c = GregorianCalendar.getInstance(TimeZone.getDefault(), Locale.UK);
        c.setFirstDayOfWeek(calendar.getFirstDayOfWeek());
        c.setMinimalDaysInFirstWeek(calendar.getMinimalDaysInFirstWeek());
        c.setTime(calendar.getTime());
        // Counts the Sundays from day 1 through each day, so the date's week is the number of
        // Sundays on or before it, and 0 before the first Sunday.
        for (int i = 1; i <= c.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            c.set(Calendar.DAY_OF_MONTH, i);
            if (c.get(Calendar.DAY_OF_WEEK) == c.getFirstDayOfWeek()) {
                ++currentWeek;
            }
            if (i == day) {
                weekOfMonth = currentWeek;
            }
        }
        // When no Sunday follows the date in its month, the date is treated as the last week. For
        // March 2024, the 31st gives 5, while the 10th gives 2 because three Sundays come after
        // it.
        if (weekOfMonth == currentWeek) {
            return 5;
        }
        return weekOfMonth;
    }
}
