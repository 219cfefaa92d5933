package ru.torteza.operation;

import java.io.Serializable;

/**
 * Строка таблицы в чеке операции: подпись и значение.
 */
public class TableItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String value;

	public TableItem() {
	}

	/**
	 * Either part may be null; toString then prints the text null.
	 */
	public TableItem(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TableItem[title=" + title + ", value=" + value + "]";
	}
}
