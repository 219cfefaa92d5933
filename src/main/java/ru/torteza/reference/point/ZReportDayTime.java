package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;

/**
 * Время блокировки и снятия Z-отчёта для дня недели.
 */
public class ZReportDayTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private int day;
	private Date blockingTime;
	private Date creatingTime;

	/**
	 * Leaves day at 0 and both times null until setters are called.
	 */
	public ZReportDayTime() {
	}

	/**
	 * The Date arguments are stored by reference, not copied. Changing them later changes this
	 * object.
	 */
	public ZReportDayTime(int day, Date blockingTime, Date creatingTime) {
		this.day = day;
		this.blockingTime = blockingTime;
		this.creatingTime = creatingTime;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public Date getBlockingTime() {
		return blockingTime;
	}

	public void setBlockingTime(Date blockingTime) {
		this.blockingTime = blockingTime;
	}

	public Date getCreatingTime() {
		return creatingTime;
	}

	public void setCreatingTime(Date creatingTime) {
		this.creatingTime = creatingTime;
	}

	@Override
	public String toString() {
		return "ZReportDayTime[day=" + day + ", blockingTime=" + blockingTime + ", creatingTime=" + creatingTime + "]";
	}
}
