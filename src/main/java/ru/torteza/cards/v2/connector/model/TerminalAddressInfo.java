package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;

/**
 * Where the terminal stands, sent to the host with each request (field 43 of ISO 8583).
 */
public class TerminalAddressInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String index;
	private final String region;
	private final String city;
	private final String address;
	private final String pointName;

	public TerminalAddressInfo(String index, String region, String city, String address, String pointName) {
		this.index = index;
		this.region = region;
		this.city = city;
		this.address = address;
		this.pointName = pointName;
	}

	public String getIndex() {
		return index;
	}

	public String getRegion() {
		return region;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getPointName() {
		return pointName;
	}

	@Override
	public String toString() {
		// The point name comes first, then index, region, city and address, separated by spaces. A
		// null part prints as "null".
		return pointName + ", " + index + " " + region + " " + city + " " + address;
	}
}
