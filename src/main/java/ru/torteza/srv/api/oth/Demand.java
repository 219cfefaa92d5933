package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;

/**
 * Заявка автомата к серверу по услуге: вид заявки, номер услуги и введённые данные.
 */
public class Demand implements Serializable {

	private static final long serialVersionUID = 1L;

	private int kind;
	private short idService;
	private String text;
	/**
	 * Stamped at object creation, and nothing updates it later.
	 */
	private Date date = new Date();

	public Demand() {
	}

	/**
	 * kind and idService are stored as given, with no range check on either.
	 */
	public Demand(int kind, short idService, String text) {
		this.kind = kind;
		this.idService = idService;
		this.text = text;
	}

	public int getKind() {
		return kind;
	}

	public short getIdService() {
		return idService;
	}

	public String getText() {
		return text;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "Demand[kind=" + kind + ", idService=" + idService + ", text=" + text + ", date=" + date + "]";
	}
}
