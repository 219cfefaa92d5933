package ru.torteza.srv.connector;

/**
 * Виды коннектора к серверу процессинга (атрибут type элемента server/connector в configuration.xml).
 */
public enum ConnectorType {
	/** JSON поверх HTTP, см. {@link HttpConnector}. */
	Http
}
