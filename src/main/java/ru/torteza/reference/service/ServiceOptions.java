package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.Map;

/**
 * Дополнительные свойства услуги, присылаемые сервером отдельно от меню.
 */
public class ServiceOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private int serviceId;
	private Map<String, String> properties;

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "ServiceOptions[serviceId=" + serviceId + ", properties=" + properties + "]";
	}
}
