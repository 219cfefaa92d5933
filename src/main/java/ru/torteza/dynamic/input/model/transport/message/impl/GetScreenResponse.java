package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.screen.Screen;

/**
 * The next (or previous, or the same with errors) screen of the session.
 */
public class GetScreenResponse extends ScreenMessage {

	/**
	 * Same shape as StartSessionResponse; only the type name in the JSON tells them apart.
	 */
	public GetScreenResponse(Integer session, Screen screen) {
		super(session, screen);
	}
}
