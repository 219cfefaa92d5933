package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;

/**
 * Sends the values of the current screen and asks for the next one.
 */
public class GetNextScreenRequest extends ScreenRequest {

	/**
	 * Session and screen code are required; a null fieldBar is sent without fields.
	 */
	public GetNextScreenRequest(Integer session, String screenCode, FieldBar fieldBar) throws WrongArgumentException {
		super(session, screenCode, fieldBar);
	}
}
