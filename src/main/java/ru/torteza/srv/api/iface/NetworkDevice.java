package ru.torteza.srv.api.iface;

import java.io.Serializable;
import java.util.Objects;

/**
 * Сетевой интерфейс автомата: имя, адрес, аппаратный адрес и MTU.
 */
public class NetworkDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There are no setters, so values are fixed at construction.
	 */
	private String name;
	private String address;
	private String hardwareAddress;
	private int mtu;

	/**
	 * Any argument may be null. Objects.equals and Objects.hash accept null strings.
	 */
	public NetworkDevice(String name, String address, String hardwareAddress, int mtu) {
		this.name = name;
		this.address = address;
		this.hardwareAddress = hardwareAddress;
		this.mtu = mtu;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getHardwareAddress() {
		return hardwareAddress;
	}

	public int getMtu() {
		return mtu;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NetworkDevice)) {
			return false;
		}
		NetworkDevice other = (NetworkDevice) o;
		// All four fields take part, so an interface with the same name but another address or MTU
		// counts as different.
		return Objects.equals(name, other.name) && Objects.equals(address, other.address) && Objects.equals(hardwareAddress, other.hardwareAddress) && Objects.equals(mtu, other.mtu);
	}

	/**
	 * Built from the same fields as equals, which keeps equal objects at equal hashes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, address, hardwareAddress, mtu);
	}

	@Override
	public String toString() {
		return "NetworkDevice[name=" + name + ", address=" + address + ", hardwareAddress=" + hardwareAddress + ", mtu=" + mtu + "]";
	}
}
