package coffee.machine.model;

import java.io.Serializable;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * an ingredient of a drink recipe: the container (ingredient) number and the amount taken.
 */
public class Ingredient implements Serializable {

	private final int id;
	private final double amount;

	public Ingredient(int id, double amount) {
		this.id = id;
		this.amount = amount;
	}

	public int getId() {
		return id;
	}

	public double getAmount() {
		return amount;
	}

	@Override
	public String toString() {
		return id + ":" + amount;
	}
}
