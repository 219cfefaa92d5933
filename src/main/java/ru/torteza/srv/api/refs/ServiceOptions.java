package ru.torteza.srv.api.refs;

import java.io.Serializable;
import java.util.Map;

/**
 * Опции по предзакупке карт: параметры в виде пар имя-значение.
 */
public class ServiceOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null. It is returned without copying, so changes made through getParams alter this
	 * object.
	 */
	private Map<String, String> params;

	public ServiceOptions() {
	}

	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "ServiceOptions[params=" + params + "]";
	}
}
