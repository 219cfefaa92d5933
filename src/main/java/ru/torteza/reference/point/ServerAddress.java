package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * Адрес сервера процессинга.
 */
public class ServerAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private int priority;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public String toString() {
		return "ServerAddress[url=" + url + ", priority=" + priority + "]";
	}
}
