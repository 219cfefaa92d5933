package ru.torteza.srv.api.modem;

import java.io.Serializable;

/**
 * Оператор сотовой связи модема.
 */
public class Operator implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There are no setters and no equals, so two operators with equal id and name are still
	 * unequal objects.
	 */
	private int id;
	private String name;

	public Operator() {
	}

	public Operator(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Operator[id=" + id + ", name=" + name + "]";
	}
}
