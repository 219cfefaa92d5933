package ru.torteza.statistic;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Итоги дня для ограничения промо-акций: оборот, комиссия и сумма выданных призов за день
 * (period) в копейках (минимальных единицах валюты).
 */
public class PromoStatistic implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date period;
	private long sumTotal;
	private long sumComm;
	private long sumPrize;

	/**
	 * Формат дня: две даты одного дня дают одинаковую строку.
	 */
	public SimpleDateFormat getDateFormatter() {
		// Builds a new instance on each call, since SimpleDateFormat is not thread-safe. The
		// default time zone decides where a day ends.
		return new SimpleDateFormat("yyyyMMdd");
	}

	/**
	 * Добавляет платёж к итогам дня date; платёж другого дня начинает итоги заново.
	 */
	public void updateSums(Date date, int sumOut, int comm) {
		// A missing date counts as now.
		if (date == null) {
			date = new Date();
		}
		// A payment on another calendar day resets all three sums. Example: payments at 23:59 and
		// 00:01 fall on different days, so the second starts from zero.
		if (period == null || !getDateFormatter().format(period).equals(getDateFormatter().format(date))) {
			sumTotal = 0;
			sumComm = 0;
			sumPrize = 0;
		}
		// Always takes the latest call's date, so period is the date of the last payment added.
		period = date;
		// Int amounts are added into long sums.
		sumTotal += sumOut;
		sumComm += comm;
	}

	public Date getPeriod() {
		return period;
	}

	public long getSumTotal() {
		return sumTotal;
	}

	public long getSumComm() {
		return sumComm;
	}

	public long getSumPrize() {
		return sumPrize;
	}

	@Override
	public String toString() {
		return "PromoStatistic[period=" + period + ", total=" + sumTotal + ", comm=" + sumComm + ", prize=" + sumPrize + "]";
	}
}
