/*
 * Date helpers for scheduling: fractional day differences, a text form of an interval, and a time
 * moved onto a day boundary that is shifted by six hours.
 */
package com.dordario.eew.scheduling;

import android.content.Context;

import com.dordario.eew.R;
import com.dordario.eew.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	public static double daysBetween(Date first, Date second) {
		long diff = second.getTime() - first.getTime();
		return diff / 86400000.0;
	}

	public static String formatInterval(Context ctx, double days) {
		double timeUnits[] = { 365.0, 30.0, 7.0, 1.0 };
		String timeText[] = {
			ctx.getApplicationContext().getString(R.string.pr_year_text),
			ctx.getApplicationContext().getString(R.string.pr_month_text),
			ctx.getApplicationContext().getString(R.string.pr_week_text),
			ctx.getApplicationContext().getString(R.string.pr_day_text)
		};

		for (int i = 0; i < timeUnits.length; i++) {
			// The first unit that fits at least once is used, with days as the last resort; 400
			// days gives "1/35" plus the year text, and 0.5 days gives "0/0" plus the day text.
			double fits = days / timeUnits[i];

			if (fits >= 1 || i == (timeUnits.length - 1))
				return String.format(Locale.getDefault(), "%d/%d %s", (int) Math.floor(fits), (int) (days % timeUnits[i]), timeText[i]);
		}

		return "";
	}

	public static Date normalizeDate(Date date) {
		date = DateUtils.addHours(date, -6);
		date = DateUtils.truncateDate(date, Calendar.AM_PM);
		date = DateUtils.addHours(date, 6);
		return date;
	}

}
