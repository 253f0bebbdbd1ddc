/*
 * Formats timestamps for display relative to now: getCalendarType sorts a time into a bucket, and
 * getFormatString turns the bucket plus a FormatFlag into text with Chinese day and date labels.
 * Further helpers turn second counts into durations and timestamps into fixed date or time
 * strings, and compare two times against a gap. Several helpers clear and reset the Calendar they
 * receive, so callers should pass one they no longer need.
 */
package org.lanremex;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This util class is used to format calendar time.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class TimeUtils {

	private static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("M月d日");
	private static SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("M月d日 HH:mm");
	private static SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("y年M月d日");
	private static SimpleDateFormat yearMonthDayTimeFormat = new SimpleDateFormat("y年M月d日 HH:mm");
	public static SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	public static SimpleDateFormat SDF_TIME_NO_SECONDS = new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 * 
	 * 1min = 60,000 milliseconds
	 */
	public static final long ONE_MINUTES = 60000L;
	
	/**
	 * 3min=180,000 milliseconds
	 */
	public static final long THREE_MINUTES = ONE_MINUTES * 3L;

	/**
	 * one_day = 24* 60 * 60 * 1000 milliseconds
	 */
	public static final long ONE_DAY = 86400000L;

	public static String getTimeFormat(String msgtime, FormatFlag type) {
		long time = Long.valueOf(msgtime).longValue();
		return getTimeFormat(time, type);
	}

	public static String getTimeFormat(long time, FormatFlag type) {
		Calendar cal = Calendar.getInstance();
		return getTimeFormat(time, cal, type);
	}

	/**
	 * The passed cal serves as now and is left cleared and reset by getCalendarType.
	 */
	public static String getTimeFormat(long time, Calendar cal, FormatFlag type) {
		int result;
		String str = "";

		result = getCalendarType(time, cal);
		str = getFormatString(time, result, type);

		return str;
	}

	/**
	 * Result codes come from getCalendarType: -1 another year, 0 yesterday, 1 today, 2 within the
	 * past week, 3 earlier this year. Only MSG_DETAIL adds the hour and minute, except for today,
	 * which always shows HH:mm; an unknown code leaves the empty string.
	 */
	private static String getFormatString(long time, int result, FormatFlag type) {
		Date oldTime;
		String str = "";

		// cal is set to the formatted time itself, so getDayOfWeek below names that day, not the
		// current one.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(time);
		oldTime = cal.getTime();

		switch (result) {
		case -1:
			// not in the current year
			if (type == FormatFlag.MSG_DETAIL)
				str = yearMonthDayTimeFormat.format(oldTime);
			else
				str = yearMonthDayFormat.format(oldTime);
			break;
		case 0:
			// yesterday
			if (type == FormatFlag.MSG_DETAIL)
				str = "昨天  " + hourMinuteFormat.format(oldTime);
			else
				str = "昨天 ";
			break;
		case 1:
			// today
			str = hourMinuteFormat.format(oldTime);
			break;
		case 2:
			// within one week
			if (type == FormatFlag.MSG_DETAIL)
				str = getDayOfWeek(cal) + "  " + hourMinuteFormat.format(oldTime);
			else
				str = getDayOfWeek(cal);
			break;
		case 3:
			// in the same year
			if (type == FormatFlag.MSG_DETAIL)
				str = monthDayTimeFormat.format(oldTime);
			else
				str = monthDayFormat.format(oldTime);
			break;
		}

		return str;
	}

	/**
	 * Tests run from narrowest to widest, and the first match wins: yesterday or today against
	 * today's midnight, then the seven-day window against today's 23:59:59, then a plain year
	 * comparison. For example, a time three days ago fails the first test and returns 2, while one
	 * ten days ago in the same year returns 3.
	 */
	public static int getCalendarType(long time, Calendar now) {
		int result;
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);

		// Clearing zeroes every field including milliseconds, so the set below yields exactly
		// 00:00:00.000 of today.
		now.clear();
		now.set(year, month, day, 0, 0, 0);
		result = yesterdayOrToday(time, now);

		if (result == -1) {
			now.clear();
			now.set(year, month, day, 23, 59, 59);
			result = inSevenDays(time, now);

			if (result == -1) {
				now.clear();
				now.setTimeInMillis(time);
				int yearOfTime = now.get(Calendar.YEAR);

				if (year == yearOfTime) {
					// in the same year 年内
					result = 3;
				} else {
					// over year 跨年
					result = -1;
				}

			}
		}

		return result;
	}

	/**
	 * 判断是否在昨天或者今天
	 * 
	 * @param time
	 * @param cal
	 * @return
	 */
	public static int yesterdayOrToday(long time, Calendar cal) {
		// With cal at today's midnight M, the checks cover [M minus one day, M] for yesterday and
		// [M, M plus one day] for today. A time exactly at M meets the first test and counts as
		// yesterday, and a time past tomorrow's midnight falls through to -1.
		long timeOfThisDay = cal.getTimeInMillis();
		// ONE_DAY is a fixed 24-hour day: 86,400,000 ms.
		// timeOfYesterday = 当天的零点时间 - 一天
		long timeOfYesterday = timeOfThisDay - ONE_DAY;

		// timeOfToday = 当天的零点时间
		long timeOfToday = timeOfYesterday + ONE_DAY;
		long timeOfTomorrow = timeOfToday + ONE_DAY;

		if (timeOfYesterday <= time && time <= timeOfToday) {
			// yesterday
			return 0;
		} else if (timeOfToday <= time && time <= timeOfTomorrow) {
			// today
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * 判断是否在一周之内
	 * 
	 * @param time
	 * @param cal
	 * @return
	 */
	public static int inSevenDays(long time, Calendar cal) {
		long timeOfThisDay = cal.getTimeInMillis();
		// With cal at 23:59:59.000 today, the upper bound is 23:59:59.001 and the lower bound is
		// seven days earlier, both exclusive. Because getCalendarType tests yesterday and today
		// first, code 2 in practice covers roughly the five days before yesterday.
		long timeOfSevenDaysAgo = timeOfThisDay + 1
				- (ONE_DAY * 7);
		long timeOfNow = timeOfThisDay + 1;

		if (timeOfSevenDaysAgo < time && time < timeOfNow) {
			// in one week
			return 2;
		} else {
			return -1;
		}
	}

	/**
	 * 判断是否在同一周
	 * 
	 * @param time
	 * @param now
	 * @return
	 */
	public static int inSameWeek(long time, Calendar now) {
		// getFirstDay resets now to its own midnight before getLastDay reads it; the date stays
		// the same, so both bounds refer to the same week.
		long timeOfSameFirstDay = getFirstDay(now);
		long timeOfSameLastDay = getLastDay(now);

		if (time >= timeOfSameFirstDay && time <= timeOfSameLastDay) {
			// in the same week
			return 2;
		} else {
			return -1;
		}
	}

	/**
	 * 得到与now在同一周的周一的零点
	 * 
	 * @param c
	 * @return
	 */
	public static long getFirstDay(Calendar c) {
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		c.clear();
		c.set(year, month, day, 0, 0, 0);

		// DAY_OF_WEEK counts Sunday as 1, so this gives each day's distance back to Monday: Sunday
		// goes back 6 days, Wednesday (4) goes back 2.
		if (dayOfWeek == 1) {
			dayOfWeek = 6;
		} else {
			dayOfWeek = dayOfWeek - 2;
		}

		return c.getTimeInMillis() - dayOfWeek * ONE_DAY;
	}

	/**
	 * 得到与now在同一周的周日的最后时刻
	 * 
	 * @param c
	 * @return
	 */
	public static long getLastDay(Calendar c) {
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		c.clear();
		c.set(year, month, day, 0, 0, 0);

		// Days forward to next Monday's midnight: 1 for Sunday, 9 - 2 = 7 for Monday; subtracting
		// 1000 ms then lands on Sunday 23:59:59.
		if (dayOfWeek == 1) {
			dayOfWeek = 1;
		} else {
			dayOfWeek = 9 - dayOfWeek;
		}

		return c.getTimeInMillis() + dayOfWeek * ONE_DAY - 1000;
	}

	public static String getDayOfWeek(Calendar cal) {
		String weekStr = null;
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		switch (dayOfWeek) {
		case 1:
			weekStr = "周日";
			break;
		case 2:
			weekStr = "周一";
			break;
		case 3:
			weekStr = "周二";
			break;
		case 4:
			weekStr = "周三";
			break;
		case 5:
			weekStr = "周四";
			break;
		case 6:
			weekStr = "周五";
			break;
		case 7:
			weekStr = "周六";
			break;
		}

		return weekStr;
	}

	private static String getAMOrPM(Calendar cal) {
		if (cal == null) {
			return "";
		}

		String amOrpm = "";

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (0 <= hour && hour <= 11) {
			amOrpm = "早上";
		} else if (hour == 12) {
			amOrpm = "中午";
		} else if (12 < hour && hour <= 17) {
			amOrpm = "下午";
		} else if (hour <= 23) {
			amOrpm = "晚上";
		}

		return amOrpm;
	}

	public static Calendar parseToCalendar(String time) {
		long msgTimeMillis = Long.valueOf(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(msgTimeMillis);
		return calendar;
	}

	// 频率检查
	public static boolean ifInMinutesRange(String pre, String next, int minutes) {
		long msgTimeMillisPre = Long.valueOf(pre);
		long msgTimeMillisNext = Long.valueOf(next);
		// The difference is signed, so a next earlier than pre always counts as within range;
		// timeWithinInterval below uses the absolute gap instead.
		return (msgTimeMillisNext - msgTimeMillisPre) <= minutes * 60 * 1000;
	}

	// 短时间格式化
	public static String getFormatStringFromSeconds(int seconds) {
		Calendar calendar = Calendar.getInstance();
		// The lenient Calendar carries the seconds into minutes and hours, e.g. 8705 becomes
		// 02:25:05; only the time of day is formatted, so whole days beyond 86,399 seconds drop
		// out.
		calendar.set(0, 0, 0, 0, 0, seconds);
		return SDF_TIME.format(calendar.getTime());
	}
	
	// 将秒数转换成时间格式为如2小时25分5秒，若有为零的位数则去掉，如2分5秒
	public static String secondsToDisplayableString(int seconds) {
		String duration = getFormatStringFromSeconds(seconds);
		StringBuffer sb = new StringBuffer();
		String[] fields = duration.split(":");
		String hours = null;
		String minutes = null;
		String secs = null;
		// A field starting with 0 has its zeros stripped, so 05 becomes 5 and 00 becomes empty and
		// that unit is skipped; a field like 10 or 20 is kept whole since it does not start with
		// 0.
		if (fields[0].startsWith("0")) {
			hours = fields[0].replaceAll("0", "");
		} else {
			hours = fields[0];
		}
		if (fields[1].startsWith("0")) {
			minutes = fields[1].replaceAll("0", "");
		} else {
			minutes = fields[1];
		}
		if (fields[2].startsWith("0")) {
			secs = fields[2].replaceAll("0", "");
		} else {
			secs = fields[2];
		}
		if (!"".equals(hours)) {
			sb.append(hours).append("小时");
		}
		if (!"".equals(minutes)) {
			sb.append(minutes).append("分");
		}
		if (!"".equals(secs)) {
			sb.append(secs).append("秒");
		}
		// Zero seconds strips every field, so 0秒 is written instead of an empty string.
		if (sb.length() == 0) {
			sb.append("0").append("秒");
		}
		return sb.toString();
	}

	/**
	 * timestamp转换为日期(yyyy-MM-dd)
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String timestampToDate(long timestamp) {
		return transferTimestamp(SDF_DATE, timestamp);
	}

	/**
	 * timestamp转换为时间(HH:mm)
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String timestampToTime(long timestamp) {
		return transferTimestamp(SDF_TIME_NO_SECONDS, timestamp);
	}

	/**
	 * timestamp转换
	 * 
	 * @param sdf
	 *            {@link #SDF_DATE}
	 * @param timestamp
	 * @return
	 */
	public static String transferTimestamp(SimpleDateFormat sdf, long timestamp) {
		Date date = new Date(timestamp);
		return sdf.format(date);
	}

	/**
	 * 判断两个时间相差是否小于某个间隔
	 * 
	 * @param aTime
	 * @param bTime
	 * @param interval
	 * @return
	 */
	public static boolean timeWithinInterval(long aTime, long bTime, long interval) {
		long difference = Math.abs(aTime - bTime);
		// Both ends are inclusive: a difference equal to interval counts as within it.
		return Long.compare(difference, interval) <= 0;
	}

    public static enum FormatFlag {
        MSG_DETAIL, MSG_LIST, CALL_HISTORY
    }

}
