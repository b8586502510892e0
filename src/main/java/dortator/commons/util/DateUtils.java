/*
 * Splits a date into calendar fields and formats dates, calendars or epoch milliseconds as text,
 * using the default time zone and locale.
 */
package dortator.commons.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * @return year, month (1-12), day, hour, minute, second
	 */
	public static int[] getDateElements(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.MONTH counts from 0, so January gives 1 here.
		return new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND) };
	}

	/**
	 * @param hmsFormat 0 = date only, 1 = with hours, minutes and seconds
	 */
	public static String dateToString(Date date, int hmsFormat) {
		// Any hmsFormat other than 0, such as 2, also adds the 24-hour time. A new formatter is
		// made on each call.
		return new SimpleDateFormat(hmsFormat == 0 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static String dateToString(long date, int hmsFormat) {
		return dateToString(new Date(date), hmsFormat);
	}

	public static String calendarToString(Calendar cal, int hmsFormat) {
		return dateToString(cal.getTime(), hmsFormat);
	}
}
