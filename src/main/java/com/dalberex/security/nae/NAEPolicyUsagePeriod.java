package com.dalberex.security.nae;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One UsagePeriod of an {@link NAEPolicy}: the week time span from Begin to End in which the
 * policy's operation is allowed, and how many such operations are allowed per hour.
 * <p>
 * Days use the numbering of {@link Calendar#DAY_OF_WEEK} (1 = Sunday to 7 = Saturday), hours
 * 0 to 23 and minutes 0 to 59. The setters refuse other values with an {@link NAEException}.
 */
public class NAEPolicyUsagePeriod implements NAEExtensionType, Serializable {

	/** Value of a day, hour or minute the response did not give. */
	private static final int NOT_SET = -1;

	/** Zero or less means no hourly limit. */
	private int opsPerHour = 0;

	private int startDayOfWeek = NOT_SET;
	private int startHourOfDay = NOT_SET;
	private int startMinute = NOT_SET;
	private int endDayOfWeek = NOT_SET;
	private int endHourOfDay = NOT_SET;
	private int endMinute = NOT_SET;

	public int getOpsPerHour() {
		return opsPerHour;
	}

	public void setOpsPerHour(int opsPerHour) {
		this.opsPerHour = opsPerHour;
	}

	public int getStartDayOfWeek() {
		return startDayOfWeek;
	}

	public void setStartDayOfWeek(int day) {
		startDayOfWeek = checkRange("day of week", day, Calendar.SUNDAY, Calendar.SATURDAY);
	}

	public int getStartHourOfDay() {
		return startHourOfDay;
	}

	public void setStartHourOfDay(int hour) {
		startHourOfDay = checkRange("hour of day", hour, 0, 23);
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int minute) {
		startMinute = checkRange("minute", minute, 0, 59);
	}

	public int getEndDayOfWeek() {
		return endDayOfWeek;
	}

	public void setEndDayOfWeek(int day) {
		endDayOfWeek = checkRange("day of week", day, Calendar.SUNDAY, Calendar.SATURDAY);
	}

	public int getEndHourOfDay() {
		return endHourOfDay;
	}

	public void setEndHourOfDay(int hour) {
		endHourOfDay = checkRange("hour of day", hour, 0, 23);
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int minute) {
		endMinute = checkRange("minute", minute, 0, 59);
	}

	/**
	 * The start of this period in the current week, at second 0, or null when the response
	 * did not give the start day, hour and minute. A new Calendar on every call, so the week is
	 * always the current one.
	 */
	public Calendar getPolicyStartUsagePeriod() {
		return toCalendar(startDayOfWeek, startHourOfDay, startMinute);
	}

	/**
	 * The end of this period in the current week, at second 0, or null when the response did
	 * not give the end day, hour and minute.
	 */
	public Calendar getPolicyEndUsagePeriod() {
		return toCalendar(endDayOfWeek, endHourOfDay, endMinute);
	}

	private static Calendar toCalendar(int day, int hour, int minute) {
		if (day == NOT_SET || hour == NOT_SET || minute == NOT_SET)
			return null;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static int checkRange(String what, int value, int min, int max) {
		if (value < min || value > max)
			throw new NAEException("Invalid value for " + what + " " + value
					+ " in usage period: must be " + min + " to " + max);
		return value;
	}
}
