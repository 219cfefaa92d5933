package ru.torteza.dynamic.input.model.transport.message;

/**
 * A message of the dynamic form protocol between the kiosk and the server; its type is the simple
 * name of its class.
 */
public abstract class TransportMessage {

	/**
	 * Null until the server starts a session; every ScreenRequest refuses null.
	 */
	private final Integer session;

	protected TransportMessage(Integer session) {
		this.session = session;
	}

	/** The session of the form on the server (null before it is started). */
	public Integer getSession() {
		return session;
	}

	public String getMessageType() {
		// The JSON "type" is this simple name, so subclass names are part of the protocol.
		return getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return getMessageType() + "{session=" + session + "}";
	}
}
