package snack.machine.model;

import java.io.Serializable;

/**
 * Stand-in for the snack machine library (snack.machine.*, not served by any registry here):
 * a product of the snack machine with its stock count and the count chosen for one order.
 */
public class Snack implements Serializable {

	private final int id;
	private final double cost;
	private final String snackName;
	private final String snackFullName;
	private final String description;
	private int count;
	private boolean available;
	private int countToDispense = 1;

	public Snack(int id, double cost, String snackName, String snackFullName, String description) {
		this.id = id;
		this.cost = cost;
		this.snackName = snackName;
		this.snackFullName = snackFullName;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public double getCost() {
		return cost;
	}

	public String getSnackName() {
		return snackName;
	}

	public String getSnackFullName() {
		return snackFullName;
	}

	public String getDescription() {
		return description;
	}

	/** @return products of this kind in the machine */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int getCountToDispense() {
		return countToDispense;
	}

	public void setCountToDispense(int countToDispense) {
		this.countToDispense = countToDispense;
	}

	@Override
	public String toString() {
		return "Snack{id=" + id + ", name=" + snackName + ", cost=" + cost + ", count=" + count + "}";
	}
}
