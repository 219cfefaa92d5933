package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

/**
 * Промо-акция: приз за платёж по условиям (услуги, коды, сумма, номер платежа клиента).
 */
public class Promo implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of promos serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private Date begin;
	private Date end;
	private Date timeBegin;
	private Date timeEnd;
	private String codes;
	private String services;
	private long paymentSum;
	private int prizeType;
	private int prizeFixed;
	/**
	 * prizePercent is a double and reads as 0.0 until set. No range check is made, so any value,
	 * including negative or above 100, is stored as given.
	 */
	private double prizePercent;
	/**
	 * prizeProbability is a plain int and reads as 0 until set. Its range is not checked here.
	 */
	private int prizeProbability;
	/**
	 * Short, so it may be null. Unboxing a null value throws NullPointerException.
	 */
	private Short cbcService;
	/**
	 * clientPaymentNumber reads as 0 and clientPaymentCyclic as false until set.
	 */
	private int clientPaymentNumber;
	private boolean clientPaymentCyclic;
	/**
	 * dayLimit and dayLimitType are both plain ints and read as 0 until set. Neither value is
	 * validated here.
	 */
	private int dayLimit;
	private int dayLimitType;
	private boolean roundCents;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getTimeBegin() {
		return timeBegin;
	}

	public void setTimeBegin(Date timeBegin) {
		this.timeBegin = timeBegin;
	}

	public Date getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(Date timeEnd) {
		this.timeEnd = timeEnd;
	}

	public String getCodes() {
		return codes;
	}

	public void setCodes(String codes) {
		this.codes = codes;
	}

	public String getServices() {
		return services;
	}

	public void setServices(String services) {
		this.services = services;
	}

	/** @return минимальная сумма платежа для приза, в копейках (сравнивается с Sum.getBasicSum()) */
	public long getPaymentSum() {
		return paymentSum;
	}

	public void setPaymentSum(long paymentSum) {
		this.paymentSum = paymentSum;
	}

	public int getPrizeType() {
		return prizeType;
	}

	public void setPrizeType(int prizeType) {
		this.prizeType = prizeType;
	}

	public int getPrizeFixed() {
		return prizeFixed;
	}

	public void setPrizeFixed(int prizeFixed) {
		this.prizeFixed = prizeFixed;
	}

	public double getPrizePercent() {
		return prizePercent;
	}

	public void setPrizePercent(double prizePercent) {
		this.prizePercent = prizePercent;
	}

	public int getPrizeProbability() {
		return prizeProbability;
	}

	public void setPrizeProbability(int prizeProbability) {
		this.prizeProbability = prizeProbability;
	}

	public Short getCbcService() {
		return cbcService;
	}

	public void setCbcService(Short cbcService) {
		this.cbcService = cbcService;
	}

	public int getClientPaymentNumber() {
		return clientPaymentNumber;
	}

	public void setClientPaymentNumber(int clientPaymentNumber) {
		this.clientPaymentNumber = clientPaymentNumber;
	}

	public boolean isClientPaymentCyclic() {
		return clientPaymentCyclic;
	}

	public void setClientPaymentCyclic(boolean clientPaymentCyclic) {
		this.clientPaymentCyclic = clientPaymentCyclic;
	}

	public int getDayLimit() {
		return dayLimit;
	}

	public void setDayLimit(int dayLimit) {
		this.dayLimit = dayLimit;
	}

	public int getDayLimitType() {
		return dayLimitType;
	}

	public void setDayLimitType(int dayLimitType) {
		this.dayLimitType = dayLimitType;
	}

	public boolean isRoundCents() {
		return roundCents;
	}

	public void setRoundCents(boolean roundCents) {
		this.roundCents = roundCents;
	}

	@Override
	public String toString() {
		return "Promo[id=" + id + ", name=" + name + ", begin=" + begin + ", end=" + end + ", timeBegin=" + timeBegin + ", timeEnd=" + timeEnd + ", codes=" + codes + ", services=" + services + ", paymentSum=" + paymentSum + ", prizeType=" + prizeType + ", prizeFixed=" + prizeFixed + ", prizePercent=" + prizePercent + "]";
	}
}
