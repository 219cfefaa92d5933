package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

/**
 * Ролик из справочника рекламы: файл, вес в плейлисте, период показа.
 */
public class Movie implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of movies serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int idService;
	private String url;
	private long crc;
	/**
	 * weight reads as 0 until set. No range check is made, so zero or negative weights are stored
	 * as given.
	 */
	private int weight;
	/**
	 * begin and end are null until set and hold the caller's Date objects, not copies.
	 */
	private Date begin;
	private Date end;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	@Override
	public String toString() {
		return "Movie[id=" + id + ", idService=" + idService + ", url=" + url + ", crc=" + crc + ", weight=" + weight + ", begin=" + begin + ", end=" + end + "]";
	}
}
