package ru.torteza.dynamic.input.model.message;

/**
 * A message of the server shown with a dynamic screen.
 */
public class Message {

	private final MessageType type;
	private final String message;

	/**
	 * The serializer writes type.name(), so the type must be set; a null message is left out.
	 */
	public Message(MessageType type, String message) {
		this.type = type;
		this.message = message;
	}

	public MessageType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return type + ": " + message;
	}
}
