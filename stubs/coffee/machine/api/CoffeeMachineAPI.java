package coffee.machine.api;

import java.util.HashMap;
import java.util.Map;

import coffee.machine.model.Drink;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;
import coffee.machine.model.Topping;
import coffee.machine.model.VersionData;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * what the coffee machine answers to. The kiosk takes the library as present when this type is
 * found; {@link CoffeeMachine} is the machine, worked through the control lines {@code coffee ...}.
 */
public interface CoffeeMachineAPI {

	StatusCM getStatus();

	StatusCM getStatusCM();

	StatusChangeMode setMode(int newMode);

	HashMap<String, Drink> getDrinks();

	Topping getTopping(int number);

	boolean isNeedCupAsks();

	VersionData getVersionData();

	Map<Integer, Double> getFullnessContainers();

	void updateFullness(int container, double fullness);

	void prepareDrink(Drink drink);
}
