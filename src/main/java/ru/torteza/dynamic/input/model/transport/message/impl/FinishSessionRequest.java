package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;

/**
 * Sends the values of the last screen and ends the session; the server answers with the values of
 * the payment.
 */
public class FinishSessionRequest extends ScreenRequest {

	/**
	 * Session and screen code are required, as ScreenRequest checks; null fields are left out of
	 * the JSON.
	 */
	public FinishSessionRequest(Integer session, String screenCode, FieldBar fieldBar) throws WrongArgumentException {
		super(session, screenCode, fieldBar);
	}
}
