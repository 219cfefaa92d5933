package ru.torteza.hardware.device.present;

/**
 * Адрес сетевого модуля выдачи подарков (элемент network-module: host, port).
 */
public class DispenserNetworkOptions {

	private String host;
	/**
	 * An Integer, so that an unset port stays null. toString then prints "host:null".
	 */
	private Integer port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/** @return порт или null, если не задан */
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
