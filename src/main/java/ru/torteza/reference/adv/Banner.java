package ru.torteza.reference.adv;

import java.io.Serializable;

/**
 * Баннер из справочника рекламы: файл картинки и всплывающего окна с контрольными суммами, услуга, на которую ведёт баннер.
 */
public class Banner implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of banners serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Integer, unlike id, so it may be null. Unboxing a null value to int throws
	 * NullPointerException.
	 */
	private Integer idReferService;
	private String url;
	/**
	 * crc and popupCrc are plain longs, so they read as 0 until set.
	 */
	private long crc;
	private String popupUrl;
	private long popupCrc;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getIdReferService() {
		return idReferService;
	}

	public void setIdReferService(Integer idReferService) {
		this.idReferService = idReferService;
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

	public String getPopupUrl() {
		return popupUrl;
	}

	public void setPopupUrl(String popupUrl) {
		this.popupUrl = popupUrl;
	}

	public long getPopupCrc() {
		return popupCrc;
	}

	public void setPopupCrc(long popupCrc) {
		this.popupCrc = popupCrc;
	}

	@Override
	public String toString() {
		return "Banner[id=" + id + ", idReferService=" + idReferService + ", url=" + url + ", crc=" + crc + ", popupUrl=" + popupUrl + ", popupCrc=" + popupCrc + "]";
	}
}
