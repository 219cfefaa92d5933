package ru.torteza.module.input.admin;

import java.util.Date;

import ru.torteza.cash.Sum;

/**
 * One row of the payments and collections table: kind of record, its number, date and sum.
 * Records sort by date, newest first; records without a date go last.
 */
public class PaymentsCollectionRecord implements Comparable<PaymentsCollectionRecord> {

	private final String type;
	private final Date date;
	private final String id;
	private final Sum sum;

	public PaymentsCollectionRecord(String type, Date date, String id, Sum sum) {
		this.type = type;
		this.date = date;
		this.id = id;
		this.sum = sum;
	}

	public String getType() {
		return type;
	}

	public Date getDate() {
		return date;
	}

	public String getId() {
		return id;
	}

	public Sum getSum() {
		return sum;
	}

	@Override
	public int compareTo(PaymentsCollectionRecord o) {
		// A null date sorts after every dated record; two undated records compare equal.
		if (date == null) {
			return o.date == null ? 0 : 1;
		}
		if (o.date == null) {
			return -1;
		}
		// Arguments swapped so later dates come first: a record of the 10th precedes one of the
		// 9th.
		return o.date.compareTo(date);
	}
}
