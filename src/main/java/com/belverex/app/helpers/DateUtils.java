/*
 * Turns the time elapsed since a date into a localized plural phrase in the largest unit with a
 * nonzero count.
 */
package com.belverex.app.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.belverex.app.R;

import java.util.Date;

public class DateUtils {

	/**
	 * Units are approximate: a month is 30 days and a year is 360 days.
	 */
	public static final long MINUTE = 60 * 1000;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	public static final long MONTH = 30 * DAY;
	public static final long YEAR = 12 * MONTH;

	/**
	 * UNITS and RES_IDS are parallel arrays ordered largest unit first, so the first nonzero count
	 * wins.
	 */
	public static final long[] UNITS = { YEAR, MONTH, DAY, HOUR, MINUTE };
	public static final int[] RES_IDS = { R.plurals.years, R.plurals.months, R.plurals.days, R.plurals.hours, R.plurals.minutes };

	/**
	 * Returns a localized description of the time passed since the given date, in its largest whole unit.
	 */
	public static String timePassed(Context context, Date earlier) {
		Resources res = context.getResources();

		Date now = new Date();
		long diff = now.getTime() - earlier.getTime();

		for (int i = 0; i < UNITS.length; i++) {
			long unit = UNITS[i];
			int id = RES_IDS[i];
			// Example: 90 minutes gives 0 years, months and days, then 1 hour, so the hours plural
			// is used with 1. Anything under a minute, or a future date, ends at moments_ago.
			int count = (int) (diff / unit);
			if (count > 0) {
				return res.getQuantityString(id, count, count);
			}
		}
		return res.getString(R.string.moments_ago);
	}
}
