package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * Asks for the screen before the current one.
 */
public class GetPrevScreenRequest extends ScreenRequest {

	public GetPrevScreenRequest(Integer session, String screenCode) throws WrongArgumentException {
		// Never carries fields, so it serializes to type, session and screen only.
		super(session, screenCode, null);
	}
}
