package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

/**
 * Счётчик показов рекламы одного вида за период (отправляется на сервер).
 */
public class AdvStatistic implements Serializable {

	/**
	 * Fixed at 1. Changing it makes statistics serialized under the old value fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private AdvStatisticType type;
	private int count;
	/**
	 * from and to keep the Date objects passed to the setters, not copies. Mutating such a Date
	 * later changes this record.
	 */
	private Date from;
	private Date to;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public AdvStatisticType getType() {
		return type;
	}

	public void setType(AdvStatisticType type) {
		this.type = type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	@Override
	public String toString() {
		return "AdvStatistic[id=" + id + ", type=" + type + ", count=" + count + ", from=" + from + ", to=" + to + "]";
	}
}
