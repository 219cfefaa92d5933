package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;

/**
 * An answer of the server that carries a screen to show.
 */
public abstract class ScreenMessage extends TransportMessage {

	private final Screen screen;

	/**
	 * No checks: session and screen may both be null, and serialize leaves out whichever is
	 * missing.
	 */
	protected ScreenMessage(Integer session, Screen screen) {
		super(session);
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	@Override
	public String toString() {
		return getMessageType() + "{session=" + getSession() + ", screen=" + screen + "}";
	}
}
