package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answer to a mini statement: the last operations of the account. The host sends them as fields
 * {@code op.<n>} = {@code date;amount;description} (amount in minor units, negative for a debit).
 */
public class OperationStatementResult extends OperationResult {
	private static final long serialVersionUID = 1L;

	/** One line of the statement */
	public static class Operation implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String date;
		private final long amount;
		private final String description;

		public Operation(String date, long amount, String description) {
			this.date = date;
			this.amount = amount;
			this.description = description;
		}

		public String getDate() {
			return date;
		}

		/** Minor units, negative for a debit */
		public long getAmount() {
			return amount;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			return date + " " + amount + " " + description;
		}
	}

	/**
	 * getOperations hands out this list itself, not a copy.
	 */
	private final List<Operation> operations = new ArrayList<Operation>();

	public OperationStatementResult(Map<String, String> answer) {
		super(answer);
		// Numbering starts at op.1 and stops at the first missing number, so with op.1, op.2 and
		// op.4 only two lines are read.
		for (int i = 1; answer.containsKey("op." + i); i++) {
			// The limit of 3 keeps any ';' inside the description: "d;-500;a;b" gives "a;b". A
			// missing amount gives 0, and a missing description gives "".
			String[] p = answer.get("op." + i).split(";", 3);
			operations.add(new Operation(p[0], p.length > 1 ? parseLong(p[1]) : 0L, p.length > 2 ? p[2] : ""));
		}
	}

	public List<Operation> getOperations() {
		return operations;
	}
}
