package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * Расписание перезагрузки/выключения экрана: дни недели битами, время, тип.
 */
public class PowerSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	/**
	 * Days of the week as bits, so one value can cover several days.
	 */
	private int days;
	private int hour;
	private int minute;
	/**
	 * This field and the two after it are Integer and may be null. hour and minute are int, so an
	 * unset time reads as 0:00.
	 */
	private Integer hourDisplayOn;
	private Integer minuteDisplayOn;
	private Integer displayOffTimeout;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public Integer getHourDisplayOn() {
		return hourDisplayOn;
	}

	public void setHourDisplayOn(Integer hourDisplayOn) {
		this.hourDisplayOn = hourDisplayOn;
	}

	public Integer getMinuteDisplayOn() {
		return minuteDisplayOn;
	}

	public void setMinuteDisplayOn(Integer minuteDisplayOn) {
		this.minuteDisplayOn = minuteDisplayOn;
	}

	public Integer getDisplayOffTimeout() {
		return displayOffTimeout;
	}

	public void setDisplayOffTimeout(Integer displayOffTimeout) {
		this.displayOffTimeout = displayOffTimeout;
	}

	@Override
	public String toString() {
		return "PowerSchedule[type=" + type + ", days=" + days + ", hour=" + hour + ", minute=" + minute + ", hourDisplayOn=" + hourDisplayOn + ", minuteDisplayOn=" + minuteDisplayOn + ", displayOffTimeout=" + displayOffTimeout + "]";
	}
}
