package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;

/**
 * The values of the payment made from the finished session.
 */
public class FinishSessionResponse extends TransportMessage {

	private final FieldBar fieldBar;

	/**
	 * fieldBar may be null. serialize then omits "fields", and a missing array reads back as null.
	 */
	public FinishSessionResponse(Integer session, FieldBar fieldBar) {
		super(session);
		this.fieldBar = fieldBar;
	}

	public FieldBar getFieldBar() {
		return fieldBar;
	}

	@Override
	public String toString() {
		return getMessageType() + "{session=" + getSession() + ", fields=" + fieldBar + "}";
	}
}
