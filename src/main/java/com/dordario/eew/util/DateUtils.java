/*
 * Date arithmetic and truncation on a Calendar in the default time zone. The add methods share
 * addCalendarField, which rejects null and lets Calendar carry into larger fields; for example,
 * adding 25 hours to 23:00 lands on 00:00 two days later. truncateDate calls modifyCalendar in
 * truncate mode, which clears the millisecond, second and minute parts directly on the epoch time.
 * It then walks ROUNDING_FIELDS from small to large, resetting each level to its minimum until it
 * reaches the requested field.
 */
package com.dordario.eew.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    // Pseudo calendar field for rounding to the first or the sixteenth of a month
    private final static int SEMI_MONTH = 1001;

    private static final int MODIFY_ROUND = 1;

    private static final int MODIFY_CEILING = 2;

    /**
     * Ordered from smallest to largest unit. Each row's first field is the one that gets reset,
     * and the other fields in a row stop the walk at the same level.
     */
    private static final int[][] ROUNDING_FIELDS =
            {{Calendar.MILLISECOND},
                    {Calendar.SECOND},
                    {Calendar.MINUTE},
                    {Calendar.HOUR_OF_DAY, Calendar.HOUR},
                    {Calendar.DATE, Calendar.DAY_OF_MONTH, Calendar.AM_PM},

                    {Calendar.MONTH, SEMI_MONTH},
                    {Calendar.YEAR},
                    {Calendar.ERA}};

    public static Date addDays(Date date, int amount) {
        return addCalendarField(date, Calendar.DATE, amount);
    }

    public static Date addHours(Date date, int amount) {
        return addCalendarField(date, Calendar.HOUR_OF_DAY, amount);
    }

    public static Date addSeconds(Date date, int amount) {
        return addCalendarField(date, Calendar.SECOND, amount);
    }

    private static Date addCalendarField(Date date, int calendarField, int amount) {
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }

    public static Date truncateDate(Date date, int field) {
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        }

        Calendar gval = Calendar.getInstance();
        gval.setTime(date);
        modifyCalendar(gval, field, 0);
        return gval.getTime();
    }

    // Truncates (modType 0), rounds (MODIFY_ROUND) or ceils (MODIFY_CEILING) the calendar to the given field
    private static void modifyCalendar(Calendar val, int roundField, int modType) {
        boolean roundUp = false;
        // Rejects very large years with ArithmeticException before any millisecond arithmetic.
        if (val.get(Calendar.YEAR) > 280000000) {
            throw new ArithmeticException("Calendar value too large for accurate calculations");
        }

        if (roundField == Calendar.MILLISECOND) {
            return;
        }

        Date date = val.getTime();
        long timeOffset = date.getTime();
        int millisecs = val.get(Calendar.MILLISECOND);
        boolean isRound = (modType == 0);
        // modType 0 means truncation, so isRound is true and the three smallest parts are dropped
        // up to the requested field; 10:47:33.250 truncated to HOUR_OF_DAY becomes 10:00:00.000.
        // The rounding modes drop a part only when it is below half.
        if (isRound || (millisecs < 500)) {
            timeOffset -= millisecs;
        }
        if (roundField == Calendar.SECOND) {
            roundUp = true;
        }
        int seconds = val.get(Calendar.SECOND);
        if (!roundUp && (isRound || (seconds < 30))) {
            timeOffset -= seconds * 1000L;
        }
        if (roundField == Calendar.MINUTE) {
            roundUp = true;
        }
        int minutes = val.get(Calendar.MINUTE);
        if (!roundUp && (isRound || (minutes < 30))) {
            timeOffset -= minutes * 60000L;
        }

        // The calendar is set again only when something was removed.
        if (date.getTime() != timeOffset) {
            date.setTime(timeOffset);
            val.setTime(date);
        }

        // Rows below roundField are reset to their minimum. At the matching row the walk stops,
        // first adding one unit only in ceiling or round-up mode. Truncating the 20th to
        // SEMI_MONTH: the DATE row gives offset 19, which is reduced by 15 to 4, so the day
        // becomes 16.
        for (int[] aField : ROUNDING_FIELDS) {
            for (int aField1 : aField) {
                if (aField1 == roundField) {

                    if (modType == MODIFY_CEILING || (modType == MODIFY_ROUND && roundUp)) {
                        if (roundField == DateUtils.SEMI_MONTH) {

                            if (val.get(Calendar.DATE) == 1) {
                                val.add(Calendar.DATE, 15);
                            } else {
                                val.add(Calendar.DATE, -15);

                                val.add(Calendar.MONTH, 1);
                            }
                        } else if (roundField == Calendar.AM_PM) {

                            if (val.get(Calendar.HOUR_OF_DAY) == 0) {
                                val.add(Calendar.HOUR_OF_DAY, 12);
                            } else {
                                val.add(Calendar.HOUR_OF_DAY, -12);

                                val.add(Calendar.DATE, 1);
                            }
                        } else {
                            val.add(aField[0], 1);
                        }
                    }
                    return;
                }
            }
            boolean done = false;

            int offset = 0;
            if (roundField == Calendar.AM_PM) {
                if (aField[0] == Calendar.HOUR_OF_DAY) {
                    offset = val.get(Calendar.HOUR_OF_DAY);
                    if (offset >= 12) {
                        offset = offset - 12;
                    }
                    roundUp = (offset >= 6);
                    done = true;
                }

            } else if (roundField == DateUtils.SEMI_MONTH) {
                if (aField[0] == Calendar.DATE) {
                    offset = val.get(Calendar.DAY_OF_MONTH) - 1;
                    if (offset >= 15) {
                        offset = offset - 15;
                    }
                    roundUp = offset > 7;
                    done = true;
                }
            }

            if (!done) {
                int min = val.getActualMinimum(aField[0]);
                int max = val.getActualMaximum(aField[0]);

                offset = val.get(aField[0]) - min;

                roundUp = (offset > ((max - min) / 2));
            }

            if (offset != 0) {
                val.set(aField[0], val.get(aField[0]) - offset);
            }
        }
        // Reached only when roundField is in no row, for example Calendar.WEEK_OF_YEAR.
        throw new IllegalArgumentException("The field " + roundField + " is not supported");
    }
}
