/*
 * Turns epoch-millisecond times into display strings: a relative label (time today, "yesterday"
 * plus time, or a full date), a full date-time, the current short date, and the current UTC
 * date-time. Most methods build a fresh SimpleDateFormat on each call; formatDateTime instead
 * reuses a per-thread instance from threadDateTimeFormat.
 */
package sh.lilith.lilithchat.lib.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import sh.lilith.lilithchat.sdk.StringResources;

public class DateUtils {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance, which uses
	 * the device's default locale.
	 */
	private static final ThreadLocal<DateFormat> threadDateTimeFormat;

	static {
		String[] foos = new String[] {
				"摩羯座",
				"水瓶座",
				"双鱼座",
				"白羊座",
				"金牛座",
				"双子座",
				"巨蟹座",
				"狮子座",
				"处女座",
				"天秤座",
				"天蝎座",
				"射手座",
				"摩羯座"
		};
		threadDateTimeFormat = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			}
		};
	}

	/**
	 * Zero is treated as no time and gives "".
	 */
	public static String formatRelativeTime(long targetLongTime) {
		if (targetLongTime == 0)
			return "";

		final Calendar targetCal = Calendar.getInstance();
		targetCal.setTime(new Date(targetLongTime));

		final Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(new Date());

		final Calendar todayDayCal = Calendar.getInstance();
		todayDayCal.set(
				currentCal.get(Calendar.YEAR),
				currentCal.get(Calendar.MONTH),
				currentCal.get(Calendar.DAY_OF_MONTH),
				0, 0);
		// set(year, month, day, hour, minute) leaves seconds and milliseconds at their current
		// values, so they are zeroed here to get an exact midnight.
		todayDayCal.set(Calendar.SECOND, 0);
		todayDayCal.set(Calendar.MILLISECOND, 0);

		final Calendar yestodayDayCal = Calendar.getInstance();
		yestodayDayCal.setTime(todayDayCal.getTime());
		yestodayDayCal.add(Calendar.DAY_OF_MONTH, -1);

		// Example: a target at 23:10 before today's midnight but after yesterday's gives the
		// yesterday string plus " 23:10". Anything earlier gives yyyy-MM-dd, and anything from
		// today's midnight on, including future times, gives HH:mm.
		if (targetCal.before(todayDayCal)) {
			if (targetCal.before(yestodayDayCal)) {
				return createDateFormat().format(targetCal.getTime());
			}

			return StringResources.getString("yesterday") + " " + createTimeFormat().format(targetCal.getTime());
		} else {
			return createTimeFormat().format(targetCal.getTime());
		}
	}

	private static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	private static SimpleDateFormat createShortDateFormat() {
		return new SimpleDateFormat("yy/MM/dd", Locale.US);
	}

	private static SimpleDateFormat createTimeFormat() {
		return new SimpleDateFormat("HH:mm", Locale.US);
	}

	public static String currentDate() {
		return createShortDateFormat().format(new Date());
	}

	/**
	 * Zero gives "", and any formatting failure is printed and also gives "".
	 */
	public static String formatDateTime(long time) {
		if (time == 0 || threadDateTimeFormat.get() == null) {
			return "";
		}
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(time));
			return threadDateTimeFormat.get().format(cal.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String currentDateTime() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		StringBuffer buffer = new StringBuffer();

		// shift the local time to UTC
		Calendar cal = Calendar.getInstance();
		// Subtracting the zone and DST offsets makes the fields read below UTC wall-clock values:
		// at UTC+8, local 08:30 becomes 00:30.
		cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
		int year = cal.get(Calendar.YEAR);
		String month = String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1);
		String day = String.format(Locale.US, "%02d", cal.get(Calendar.DATE));
		String hour = String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY));
		String minute = String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE));
		String second = String.format(Locale.US, "%02d", cal.get(Calendar.SECOND));

		buffer.append(year);
		buffer.append("-");
		buffer.append(month);
		buffer.append("-");
		buffer.append(day);
		buffer.append(" ");
		buffer.append(hour);
		buffer.append(":");
		buffer.append(minute);
		buffer.append(":");
		buffer.append(second);

		try {
			// The assembled string is parsed only as a format check; on a ParseException, null is
			// returned.
			df.parse(buffer.toString());
			return buffer.toString();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}
}
