package coffee.machine.model;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * a drink of the machine's menu with its recipe, and the choices of the customer (sugar, cup,
 * added topping) for one order.
 */
public class Drink implements Serializable {

	private final int id;
	private final String nameDrink;
	private final String fullNameDrink;
	private final double cost;
	private final boolean needSugar;
	private final int toppingNoByRecipe;
	private final List<Ingredient> ingredients;
	private boolean available;
	private int sugar;
	private boolean needCup;
	private int addToppingNo;
	private Topping addTopping;

	public Drink(int id, String nameDrink, String fullNameDrink, double cost, boolean needSugar, int sugar,
			int toppingNoByRecipe, List<Ingredient> ingredients, boolean available) {
		this.id = id;
		this.nameDrink = nameDrink;
		this.fullNameDrink = fullNameDrink;
		this.cost = cost;
		this.needSugar = needSugar;
		this.sugar = sugar;
		this.toppingNoByRecipe = toppingNoByRecipe;
		this.ingredients = ingredients;
		this.available = available;
	}

	public int getId() {
		return id;
	}

	public String getNameDrink() {
		return nameDrink;
	}

	public String getFullNameDrink() {
		return fullNameDrink;
	}

	public double getCost() {
		return cost;
	}

	/** @return true if the customer chooses the amount of sugar */
	public boolean isNeedSugar() {
		return needSugar;
	}

	public int getSugar() {
		return sugar;
	}

	public void setSugar(int sugar) {
		this.sugar = sugar;
	}

	/** @return number of the topping in the recipe, 0 - no topping */
	public int getToppingNoByRecipe() {
		return toppingNoByRecipe;
	}

	public List<Ingredient> getIngredients() {
		return ingredients;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isNeedCup() {
		return needCup;
	}

	/** @param needCup true - the machine puts a cup, false - the customer brings one */
	public void setNeedCup(boolean needCup) {
		this.needCup = needCup;
	}

	public int getAddToppingNo() {
		return addToppingNo;
	}

	public void setAddToppingNo(int addToppingNo) {
		this.addToppingNo = addToppingNo;
	}

	public Topping getAddTopping() {
		return addTopping;
	}

	public void setAddTopping(Topping addTopping) {
		this.addTopping = addTopping;
	}

	/**
	 * @return a copy of the menu drink for one order (the customer's choices are reset)
	 */
	public Drink copy() {
		return new Drink(id, nameDrink, fullNameDrink, cost, needSugar, sugar, toppingNoByRecipe, ingredients, available);
	}

	@Override
	public String toString() {
		return "Drink{id=" + id + ", name=" + nameDrink + ", cost=" + cost + ", sugar=" + sugar + ", cup=" + needCup
				+ ", topping=" + addToppingNo + "}";
	}
}
