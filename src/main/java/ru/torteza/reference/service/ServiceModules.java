package ru.torteza.reference.service;

import java.io.Serializable;

/**
 * Модули, которые услуга выбирает вместо глобальных (Module.xxx.name).
 */
public class ServiceModules implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each field names the module this service uses for one stage in place of the global one. The
	 * class only stores the names and checks nothing.
	 */
	private String ending;
	private String process;
	private String payment;
	private String payout;
	private String present;
	private String print;

	public String getEnding() {
		return ending;
	}

	public void setEnding(String ending) {
		this.ending = ending;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getPayout() {
		return payout;
	}

	public void setPayout(String payout) {
		this.payout = payout;
	}

	public String getPresent() {
		return present;
	}

	public void setPresent(String present) {
		this.present = present;
	}

	public String getPrint() {
		return print;
	}

	public void setPrint(String print) {
		this.print = print;
	}

	@Override
	public String toString() {
		return "ServiceModules[ending=" + ending + ", process=" + process + ", payment=" + payment + ", payout=" + payout + ", present=" + present + ", print=" + print + "]";
	}
}
