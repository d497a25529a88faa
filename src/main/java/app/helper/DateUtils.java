/*
 * Parses date-time strings into Calendar values and formats them for display or storage. parseDate
 * is the core, and every formatter and toMillis call it with the current time as the fallback.
 * Fields the string does not set therefore keep the current values. Strings that carry a zone go
 * through SimpleDateFormat, and the rest are split by hand.
 */
package app.helper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	public static Calendar parseDate(Calendar current, String strDate) {
		// Works on a clone, so the caller's Calendar is never changed; a null string returns that
		// unchanged copy.
		Calendar calendar = (Calendar) current.clone();

		ParsePosition pos = new ParsePosition(0);
		Date date;

		if (null == strDate) {
			return calendar;
		}

		// A trailing Z becomes +00:00, so 2016-06-05T17:16:11.000Z turns into a 29-char string; a
		// Z anywhere else gives two items and is left as is.
		if (strDate.contains("Z")) {
			String[] items = strDate.split("Z");
			if (1 == items.length) {
				strDate = items[0] + "+00:00";
			}
		}

		int len = strDate.length();
		// The count of S is the length minus 26: 19 chars of date and time, a dot, and a six-char
		// zone. So 29 chars gives three S.
		if (len > 26) {
			String format = "yyyy-MM-dd'T'HH:mm:ss.";
			for (int i = 0; i < len - 26; i++) {
				format = format.concat("S");
			}
			format = format.concat("Z");
			date = new SimpleDateFormat(format).parse(strDate, pos);
			if (date != null) calendar.setTime(date);
			return calendar;
		} else if (strDate.length() == 25 && strDate.contains("+")) {
			date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(strDate,
					pos);
			if (date != null) calendar.setTime(date);
			return calendar;
		}

		String delim;
		if (strDate.contains("T")) {
			delim = "T";
		} else {
			delim = " ";
		}
		// The date and time are split on T or a space. For example, 2016-06-05 17:16 sets year,
		// month minus one (Calendar months start at 0), day, hour and minute.
		String[] items = strDate.split(delim);
		String[] dates;

		dates = items[0].split("-");
		try {
			if (3 == dates.length) {
				calendar.set(Calendar.YEAR, Integer.parseInt(dates[0]));
				calendar.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));
			}
			if (items.length > 1) {
				String[] times = items[1].split(":");
				if (times.length > 0) {
					calendar.set(Calendar.HOUR_OF_DAY,
							Integer.parseInt(times[0]));
				}
				if (times.length > 1) {
					calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
				}
				if (times.length > 2) {
					// Any fraction is dropped, so milliseconds always keep the current value on
					// this path.
					String[] seconds = times[2].split("\\.");
					calendar.set(Calendar.SECOND, Integer.parseInt(seconds[0]));
				}
			}
		} catch (NumberFormatException e) {
			// keep the fields parsed so far
		}

		return calendar;

	}

	/* example 2016-06-05T17:16:11.000 */
	public static String formatDate(String strDate) {
		Calendar calendar = parseDate(Calendar.getInstance(), strDate);
		return String.format("%d/%02d/%02d", calendar.get(Calendar.YEAR),
				1 + calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	/* example 2016-06-05T17:16:11.000 */
	public static String formatDateTime(String strDate) {
		Calendar calendar = parseDate(Calendar.getInstance(), strDate);
		// The space flag puts a space before every non-negative hour, so 5 prints as " 5" and 17
		// prints as " 17".
		return String.format("%d/%02d/%02d % 2d:%02d",
				calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
	}

	public static String combineDateTime(String strDate, String strTime) {
		// Dates like 2016-06-05 with time 17:16 give 2016-06-05T17:16:00.000, which parseDate
		// reads through its manual split.
		return strDate.trim() + 'T' + strTime.trim() + ":00.000";
	}

	/* example 2016-06-05T17:16:11.000 */
	public static String formatTimeOrDate(String strDate) {
		String ampm[] = { "am", "pm" };
		Calendar current = Calendar.getInstance();
		Calendar last = parseDate(current, strDate);

		// On today's date a 12-hour time is shown. HOUR is 0 at noon and midnight, so 12:05 pm
		// prints as " 0:05pm".
		if (current.get(Calendar.YEAR) == last.get(Calendar.YEAR)
				&& current.get(Calendar.MONTH) == last.get(Calendar.MONTH)
				&& current.get(Calendar.DAY_OF_MONTH) == last
						.get(Calendar.DAY_OF_MONTH)) {
			return String.format("% 2d:%02d%s",
					last.get(Calendar.HOUR), last.get(Calendar.MINUTE),
					ampm[last.get(Calendar.AM_PM)]);
		}

		return String.format("%d/%02d/%02d", last.get(Calendar.YEAR),
				1 + last.get(Calendar.MONTH),
				last.get(Calendar.DAY_OF_MONTH));
	}

	public static SimpleDateFormat createIsoFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	}

	public static long toMillis(String strDate) {
		// Unset fields, such as milliseconds on the manual path, come from the current time, so
		// repeated calls on one input can differ.
		return parseDate(Calendar.getInstance(), strDate).getTimeInMillis();
	}

	// Format ISO 8601 with milliseconds
	public static String formatIso(Calendar cal) {
		return createIsoFormat().format(cal.getTime());
	}

	/* example 2016-01-02 */
	public static String today() {
		Calendar c = Calendar.getInstance();

		return String.format("%d-%02d-%02d", c.get(Calendar.YEAR),
				1 + c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

}
