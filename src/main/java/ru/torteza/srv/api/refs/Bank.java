package ru.torteza.srv.api.refs;

import java.io.Serializable;

/**
 * Обслуживающий банк.
 */
public class Bank implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There are no setters, so values come only from deserialization or reflection. A new instance
	 * has id zero and a null name.
	 */
	private int id;
	private String name;

	public Bank() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Bank[id=" + id + ", name=" + name + "]";
	}
}
