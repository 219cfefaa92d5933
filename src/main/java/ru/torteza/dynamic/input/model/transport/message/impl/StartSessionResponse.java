package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.screen.Screen;

/**
 * The session started by the server and its first screen.
 */
public class StartSessionResponse extends ScreenMessage {

	/**
	 * Session and screen may be null; each is then left out of the JSON.
	 */
	public StartSessionResponse(Integer session, Screen screen) {
		super(session, screen);
	}
}
