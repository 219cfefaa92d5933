package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;

/**
 * A request of a started session about its current screen, with the values entered on it (none
 * for going back).
 */
public abstract class ScreenRequest extends TransportMessage {

	private final String screenCode;
	private final FieldBar fieldBar;

	protected ScreenRequest(Integer session, String screenCode, FieldBar fieldBar) throws WrongArgumentException {
		super(session);
		// A screen request needs a started session and the code of the current screen. The field
		// bar may be null, as it is for going back.
		if (session == null) {
			throw new WrongArgumentException("Session is not started");
		}
		if (screenCode == null) {
			throw new WrongArgumentException("Screen code is null");
		}
		this.screenCode = screenCode;
		// Kept as given, not copied, so later changes to the bar show in the request.
		this.fieldBar = fieldBar;
	}

	public String getScreenCode() {
		return screenCode;
	}

	public FieldBar getFieldBar() {
		return fieldBar;
	}

	@Override
	public String toString() {
		return getMessageType() + "{session=" + getSession() + ", screen=" + screenCode + ", fields=" + fieldBar + "}";
	}
}
