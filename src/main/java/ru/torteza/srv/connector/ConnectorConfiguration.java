package ru.torteza.srv.connector;

import java.util.HashMap;
import java.util.Map;

/**
 * Настройки одного коннектора из configuration.xml: имя, тип и параметры (элементы param).
 */
public class ConnectorConfiguration {

	private final String name;
	private final ConnectorType type;
	private final Map<String, String> params;

	public ConnectorConfiguration(String name, ConnectorType type, Map<String, String> params) {
		this.name = name;
		this.type = type;
		// A null map becomes an empty HashMap, so getParams never returns null.
		this.params = params != null ? params : new HashMap<String, String>();
	}

	public String getName() {
		return name;
	}

	public ConnectorType getType() {
		return type;
	}

	/**
	 * Изменяемая карта параметров: изменения попадают в конфигурацию при её сохранении.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses the name alone; type and params are ignored, and a configuration with a
		// null name equals no object.
		return obj instanceof ConnectorConfiguration && name != null && name.equals(((ConnectorConfiguration) obj).name);
	}

	@Override
	public int hashCode() {
		// Matches equals: only the name counts, and a null name hashes to 0.
		return name != null ? name.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "ConnectorConfiguration[name=" + name + ", type=" + type + ", params=" + params + "]";
	}
}
