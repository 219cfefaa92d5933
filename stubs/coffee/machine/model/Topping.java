package coffee.machine.model;

import java.io.Serializable;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * a topping slot of the machine; the empty topping (no topping) has no name and costs 0.
 */
public class Topping implements Serializable {

	private final int number;
	private final String name;
	private final double cost;

	/** The empty topping */
	public Topping() {
		this(0, "", 0);
	}

	public Topping(int number, String name, double cost) {
		this.number = number;
		this.name = name;
		this.cost = cost;
	}

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public double getCost() {
		return cost;
	}

	@Override
	public String toString() {
		return name;
	}
}
