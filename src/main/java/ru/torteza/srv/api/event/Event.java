package ru.torteza.srv.api.event;

import java.io.Serializable;
import java.util.Date;

/**
 * Событие автомата, отправляемое на сервер: тип, текст и время возникновения.
 */
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	private EventType type;
	private String message;
	/**
	 * Taken when the object is created, and no constructor or setter overrides it.
	 */
	private Date date = new Date();

	/**
	 * Leaves type and message null, while Event(type) leaves only message null.
	 */
	public Event() {
	}

	public Event(EventType type) {
		this.type = type;
	}

	public Event(EventType type, String message) {
		this.type = type;
		this.message = message;
	}

	public EventType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "Event[type=" + type + ", message=" + message + ", date=" + date + "]";
	}
}
