package ru.torteza.input.model.advanced.actions.request;

import ru.torteza.input.model.Data;

/**
 * Sends online requests of a scenario to the processing server.
 */
public interface ServerConnector {

	/**
	 * Called from a background task. Failures are thrown as ConnectorException.
	 */
	Response<Data> request(RequestData data) throws ConnectorException;
}
