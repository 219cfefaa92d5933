package ru.torteza.srv.api.modem;

import java.io.Serializable;
import java.util.Date;

/**
 * Состояние модема для сервера: баланс, уровень сигнала, оператор, сота и идентификаторы SIM.
 */
public class ModemState implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is an Integer, so balance may be null, unlike signalLevel.
	 */
	private Integer balance;
	private int signalLevel;
	private Operator operator;
	private String lac;
	private String cid;
	private String phone;
	private long imei;
	private long imsi;
	private String iccid;
	/**
	 * Captured at object creation, so it shows construction time, not the moment the modem was
	 * queried.
	 */
	private Date date = new Date();

	public ModemState() {
	}

	/**
	 * imei, imsi and iccid are not set here. They stay zero or null until their setters run.
	 */
	public ModemState(Integer balance, int signalLevel, Operator operator, String lac, String cid, String phone) {
		this.balance = balance;
		this.signalLevel = signalLevel;
		this.operator = operator;
		this.lac = lac;
		this.cid = cid;
		this.phone = phone;
	}

	public Integer getBalance() {
		return balance;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getLac() {
		return lac;
	}

	public String getCid() {
		return cid;
	}

	public String getPhone() {
		return phone;
	}

	public long getImei() {
		return imei;
	}

	public void setImei(long imei) {
		this.imei = imei;
	}

	public long getImsi() {
		return imsi;
	}

	public void setImsi(long imsi) {
		this.imsi = imsi;
	}

	public String getIccid() {
		return iccid;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Пустое значение уровня сигнала оставляет прежнее.
	 */
	public void setSignalLevel(Integer signalLevel) {
		if (signalLevel != null) {
			// Auto-unboxing happens only after the null check, so a null argument never throws.
			this.signalLevel = signalLevel;
		}
	}

	@Override
	public String toString() {
		return "ModemState[balance=" + balance + ", signalLevel=" + signalLevel + ", operator=" + operator + ", lac=" + lac + ", cid=" + cid + ", phone=" + phone + ", imei=" + imei + ", imsi=" + imsi + ", iccid=" + iccid + ", date=" + date + "]";
	}
}
