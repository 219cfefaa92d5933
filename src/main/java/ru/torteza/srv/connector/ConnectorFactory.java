package ru.torteza.srv.connector;

/**
 * Создаёт коннектор к серверу процессинга по типу из configuration.xml.
 */
public class ConnectorFactory {

	private ConnectorFactory() {
	}

	public static ServerInterface createConnector(ConnectorType type, ConnectorConfiguration configuration,
			ProxyConfiguration proxy, AppStateWatcher stateWatcher) {
		// Checked before the switch, which would otherwise throw NullPointerException on a null
		// enum.
		if (type == null) {
			throw new IllegalArgumentException("Не задан тип коннектора");
		}
		switch (type) {
			case Http:
				return new HttpConnector(configuration, proxy, stateWatcher);
			default:
				// Reached only by a ConnectorType constant that has no case here.
				throw new IllegalArgumentException("Неизвестный тип коннектора: " + type);
		}
	}
}
