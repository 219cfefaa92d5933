package ru.torteza.reference.adv;

import java.io.Serializable;

/**
 * Рекламный текст чека для услуги.
 */
public class CheckAdv implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored instances.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * idService is a primitive int, so it is never null and reads as 0 when unset.
	 */
	private int idService;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "CheckAdv[id=" + id + ", idService=" + idService + ", content=" + content + "]";
	}
}
