package ru.torteza.cards.v2.connector.model;

import java.util.Map;

/**
 * Answer to a purchase (payment by card).
 */
public class OperationPurchaseResult extends OperationResult {
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing beyond the common fields of OperationResult is read from the answer.
	 */
	public OperationPurchaseResult(Map<String, String> answer) {
		super(answer);
	}
}
