package ru.torteza.app.session;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import ru.torteza.cash.Sum;

/**
 * Один платеж пакета: введенные данные (элементы ввода по ключам), сумма операции (сколько
 * требуется зачислить), сумма к зачислению и комиссия, номер операции и чека, дата.
 */
public class Payment implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int doc;
	private Date date;
	private Map<String, Object> data;
	private Sum operationSum;
	private Sum sumOut;
	private Sum sumСomm;

	/** @return номер операции */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** @return номер чека */
	public int getDoc() {
		return doc;
	}

	public void setDoc(int doc) {
		this.doc = doc;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/** @return данные платежа: элементы ввода по ключам */
	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	/** @return сумма операции (требуемая сумма платежа) или null */
	public Sum getOperationSum() {
		return operationSum;
	}

	public void setOperationSum(Sum operationSum) {
		this.operationSum = operationSum;
	}

	/** @return сумма к зачислению */
	public Sum getSumOut() {
		return sumOut;
	}

	public void setSumOut(Sum sumOut) {
		this.sumOut = sumOut;
	}

	/** @return комиссия платежа */
	public Sum getSumСomm() {
		return sumСomm;
	}

	public void setSumСomm(Sum sumСomm) {
		this.sumСomm = sumСomm;
	}

	@Override
	public String toString() {
		return "Payment[id=" + id + ", doc=" + doc + ", operationSum=" + operationSum + ", sumOut=" + sumOut
				+ ", comm=" + sumСomm + "]";
	}
}
