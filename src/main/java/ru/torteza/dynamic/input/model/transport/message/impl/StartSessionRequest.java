package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.transport.message.TransportMessage;

/**
 * Asks the server to start a form session; it answers with the first screen.
 */
public class StartSessionRequest extends TransportMessage {

	public StartSessionRequest() {
		// Always without a session: the server gives one in its answer.
		super(null);
	}
}
