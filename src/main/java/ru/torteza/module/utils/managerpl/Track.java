/*
 * Serializable value holder for one playable file and its metadata, compared and hashed on all
 * seven fields.
 */
package ru.torteza.module.utils.managerpl;

import java.io.Serializable;
import java.util.Objects;

public class Track implements Serializable {

	private int id;
	/**
	 * Null on the default-playlist tracks built by PlayListHelper, which buildServicePL then never
	 * selects.
	 */
	private Integer idService;
	private String filePath;
	private String type;
	private long crc;
	private int numRepeats;
	private int durationSec;
	
	/**
	 * Placeholder track: id -1, no path, service or type, and zero elsewhere.
	 */
	public Track() {
		this.id = -1;
		this.idService = null;
		this.filePath = null;
		this.type = null;
		this.crc = 0;
		this.numRepeats = 0;
		this.durationSec = 0;
	}
	
	public Track(int id, Integer idService, String filePath, String type, 
			long crc, int numRepeats, int durationSec) {
		this.id = id;
		this.idService = idService;
		this.filePath = filePath;
		this.type = type;
		this.crc = crc;
		this.numRepeats = numRepeats;
		this.durationSec = durationSec;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNumRepeats() {
		return numRepeats;
	}

	public void setNumRepeats(int numRepeats) {
		this.numRepeats = numRepeats;
	}

	public int getDurationSec() {
		return durationSec;
	}

	public void setDurationSec(int durationSec) {
		this.durationSec = durationSec;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}
	
	public Integer getIdService() {
		return idService;
	}

	public void setIdService(Integer idService) {
		this.idService = idService;
	}

	@Override
	public String toString() {
		// Leaves out idService, so two tracks differing only in service print alike.
		return "Track{id=" + id + ", filePath=" + filePath + ", type=" + type + ", crc=" + crc + ", numRepeats="
				+ numRepeats + ", durationSec=" + durationSec + '}';
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals a plain Track.
		if(!this.getClass().equals(obj.getClass())) {
			return false;
		} else {
			Track t = (Track)obj;
			// filePath and type may be null on either object.
			if(id==t.id && Objects.equals(idService, t.idService) && Objects.equals(filePath, t.filePath) &&
				Objects.equals(type, t.type) && crc==t.crc && numRepeats==t.numRepeats &&
				durationSec==t.durationSec) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields equals compares, so equal tracks always get equal hash
		// codes.
		return Objects.hash(id, idService, filePath, type, crc, numRepeats, durationSec);
	}
	
	
}
