package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

/**
 * Бонусная акция: начисленные бонусы обмениваются на приз.
 */
public class Bonus implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of bonuses serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private Date begin;
	private Date end;
	/**
	 * begin/end and timeBegin/timeEnd are two separate pairs. All four are null until set, and
	 * nothing here checks that begin precedes end.
	 */
	private Date timeBegin;
	private Date timeEnd;
	/**
	 * codes and services are kept as raw strings. This class never parses or splits them.
	 */
	private String codes;
	private String services;
	private int prizeType;
	/**
	 * Short, so it may be null. Unboxing a null value throws NullPointerException.
	 */
	private Short cbcService;
	/**
	 * bonusCost is an int and reads as 0 until set. No lower bound is enforced, so negative values
	 * are stored as given.
	 */
	private int bonusCost;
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

	public int getPrizeType() {
		return prizeType;
	}

	public void setPrizeType(int prizeType) {
		this.prizeType = prizeType;
	}

	public Short getCbcService() {
		return cbcService;
	}

	public void setCbcService(Short cbcService) {
		this.cbcService = cbcService;
	}

	public int getBonusCost() {
		return bonusCost;
	}

	public void setBonusCost(int bonusCost) {
		this.bonusCost = bonusCost;
	}

	public boolean isRoundCents() {
		return roundCents;
	}

	public void setRoundCents(boolean roundCents) {
		this.roundCents = roundCents;
	}

	@Override
	public String toString() {
		return "Bonus[id=" + id + ", name=" + name + ", begin=" + begin + ", end=" + end + ", timeBegin=" + timeBegin + ", timeEnd=" + timeEnd + ", codes=" + codes + ", services=" + services + ", prizeType=" + prizeType + ", cbcService=" + cbcService + ", bonusCost=" + bonusCost + ", roundCents=" + roundCents + "]";
	}
}
