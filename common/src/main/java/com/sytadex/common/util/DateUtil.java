package com.sytadex.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Dates and times as the code keeps them: yyyyMMdd dates and HHmmss times in strings.
 */
public class DateUtil {

	private static final String DATE = "yyyyMMdd";

	public static String formatDateTime(String pattern) {
		return getDateString(new Date(), pattern);
	}

	public static String getDateString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String getCurrentDate() {
		return formatDateTime(DATE);
	}

	public static String getCurrentDate6() {
		return formatDateTime("yyMMdd");
	}

	public static String getCurrentTime() {
		return formatDateTime("HHmmss");
	}

	public static String getCurrentTime9() {
		return formatDateTime("HHmmssSSS");
	}

	public static String getCurrentDateTime() {
		return formatDateTime("yyyyMMddHHmmss");
	}

	public static String getCurrentDateTime16() {
		return getCurrentDateTime17().substring(0, 16);
	}

	public static String getCurrentDateTime17() {
		return formatDateTime("yyyyMMddHHmmssSSS");
	}

	private static Date parse(String value, String pattern) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return format.parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date [" + value + "][" + pattern + "]", e);
		}
	}

	private static String add(String date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parse(date, DATE));
		calendar.add(field, amount);
		return getDateString(calendar.getTime(), DATE);
	}

	public static String addDay(String date, int days) {
		return add(date, Calendar.DATE, days);
	}

	public static String addMonth(String date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static String getBeforeDay(String date) {
		return addDay(date, -1);
	}

	/** Day of the week of a yyyyMMdd date: "1" Sunday to "7" Saturday. */
	public static String getDay(String date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parse(date, DATE));
		return String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
	}

	/** Seconds from the first yyyyMMddHHmmss time to the second. */
	public static long getDatetimeDiff(String from, String to) {
		String pattern = "yyyyMMddHHmmss";
		return (parse(to, pattern).getTime() - parse(from, pattern).getTime()) / 1000;
	}

	/** Whether the yyyyMMdd date lies before today. */
	public static boolean isElapsedDate(String date) {
		return date.compareTo(getCurrentDate()) < 0;
	}

	/** Whether the yyyyMMdd date lies after today. */
	public static boolean isNotElapsedDate(String date) {
		return date.compareTo(getCurrentDate()) > 0;
	}

	/** Whether the date and time, in the given pattern, lie before now; a blank one has not elapsed. */
	public static boolean isElapsedDateTime(String dateTime, String pattern) {
		return StringUtils.isNotBlank(dateTime) && parse(dateTime, pattern).before(new Date());
	}

	/** Whether the date and time, in the given pattern, lie after now. */
	public static boolean isNotElapsedDateTime(String dateTime, String pattern) {
		return parse(dateTime, pattern).after(new Date());
	}
}
