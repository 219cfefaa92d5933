package ru.torteza.cards.v2.connector.model;

import java.util.Map;

/**
 * Answer to a card to card transfer: the host also names the card the money went to (field
 * {@code recipient}).
 */
public class OperationTransferResult extends OperationResult {
	private static final long serialVersionUID = 1L;

	private final String panRecipient;

	public OperationTransferResult(Map<String, String> answer) {
		super(answer);
		// Null when the answer has no recipient field; the value is kept as sent.
		panRecipient = answer.get("recipient");
	}

	public String getPanRecipient() {
		return panRecipient;
	}
}
