package ru.torteza.dynamic.input.model.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a dynamic screen.
 */
public class MessageBar {

	private final List<Message> messages = new ArrayList<Message>();

	/**
	 * The live list, kept in the order added.
	 */
	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}
}
