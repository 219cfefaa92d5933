package coffee.machine.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;
import coffee.machine.model.Topping;
import coffee.machine.model.VersionData;
import coffee.machine.model.code.CMM;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in for the coffee machine library (coffee.machine.*, not served by any registry here):
 * the coffee machine. Its menu, containers, toppings and versions are read from
 * {@code coffee-machine.properties} of the home folder:
 * <pre>
 * drink.&lt;id&gt;.name=Espresso          drink.&lt;id&gt;.fullname=...   drink.&lt;id&gt;.cost=35
 * drink.&lt;id&gt;.sugar=true|false        drink.&lt;id&gt;.topping=0      drink.&lt;id&gt;.ingredients=1:8,3:100
 * container.&lt;n&gt;=&lt;amount&gt;    topping.&lt;n&gt;.name=...   topping.&lt;n&gt;.cost=...
 * cup.asks=true   version.serial=...   version.firmware=...   version.software=...
 * </pre>
 * Drinks made are appended to {@code coffee-machine.out} of the home, and the ingredients are
 * taken from the containers; a drink whose ingredient is short becomes unavailable. A person acts
 * on the machine through the control file (device "coffee"): {@code coffee mode <n>},
 * {@code coffee error <code>} (fault, status 1001), {@code coffee clear}, {@code coffee fill <n>
 * <amount>}, {@code coffee disconnect}, {@code coffee connect}.
 */
public class CoffeeMachine implements CoffeeMachineAPI {

	private static final Logger log = Logger.getLogger(CoffeeMachine.class);

	public static final String DEVICE = "coffee";
	public static final String DATA_FILE = "coffee-machine.properties";
	public static final String OUT_FILE = "coffee-machine.out";

	private static CoffeeMachine defaultInstance;

	private final Map<Integer, Drink> drinks = new TreeMap<>();
	private final Map<Integer, Double> containers = new TreeMap<>();
	private final Map<Integer, Topping> toppings = new TreeMap<>();
	private VersionData versionData;
	private boolean needCupAsks;
	private boolean connected = true;
	private int mode = CMM.STANDBY;
	private int statusError;

	public CoffeeMachine() {
		load(new File(DeviceControl.getHome(), DATA_FILE));
		updateAvailability();
		DeviceControl.register(DEVICE, this::command);
	}

	public static synchronized CoffeeMachine getDefaultInstance() {
		return defaultInstance;
	}

	public static synchronized void setDefaultInstance(CoffeeMachine instance) {
		defaultInstance = instance;
	}

	private void load(File file) {
		Properties p = new Properties();
		if (file.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (Exception ex) {
				log.error("Cannot read " + file + ": " + ex.getMessage());
			}
		} else {
			log.warn("No coffee machine data file " + file);
		}
		for (String key : p.stringPropertyNames()) {
			String[] parts = key.split("\\.");
			try {
				if (parts.length == 3 && parts[0].equals("drink") && parts[2].equals("name")) {
					int id = Integer.parseInt(parts[1]);
					String prefix = "drink." + id + ".";
					List<Ingredient> ings = new ArrayList<>();
					for (String ing : p.getProperty(prefix + "ingredients", "").split(",")) {
						String[] pair = ing.trim().split(":");
						if (pair.length == 2) {
							ings.add(new Ingredient(Integer.parseInt(pair[0].trim()), Double.parseDouble(pair[1].trim())));
						}
					}
					boolean sugar = Boolean.parseBoolean(p.getProperty(prefix + "sugar", "false"));
					drinks.put(id, new Drink(id, p.getProperty(key), p.getProperty(prefix + "fullname", p.getProperty(key)),
							Double.parseDouble(p.getProperty(prefix + "cost", "0")), sugar, 0,
							Integer.parseInt(p.getProperty(prefix + "topping", "0")), ings, true));
				} else if (parts.length == 2 && parts[0].equals("container")) {
					containers.put(Integer.parseInt(parts[1]), Double.parseDouble(p.getProperty(key)));
				} else if (parts.length == 3 && parts[0].equals("topping") && parts[2].equals("name")) {
					int n = Integer.parseInt(parts[1]);
					toppings.put(n, new Topping(n, p.getProperty(key),
							Double.parseDouble(p.getProperty("topping." + n + ".cost", "0"))));
				}
			} catch (NumberFormatException ex) {
				log.error("Wrong value of " + key + " in " + file);
			}
		}
		needCupAsks = Boolean.parseBoolean(p.getProperty("cup.asks", "false"));
		versionData = new VersionData(p.getProperty("version.serial"), p.getProperty("version.firmware"),
				p.getProperty("version.software"));
	}

	/** A drink is available while every ingredient it takes is in its container. */
	private void updateAvailability() {
		for (Drink d : drinks.values()) {
			boolean ok = true;
			for (Ingredient i : d.getIngredients()) {
				Double left = containers.get(i.getId());
				if (left != null && left < i.getAmount()) {
					ok = false;
				}
			}
			d.setAvailable(ok);
		}
	}

	private synchronized void command(String cmd, String[] args) {
		try {
			switch (cmd) {
			case "mode":
				mode = Integer.parseInt(args[0]);
				break;
			case "error":
				statusError = Integer.parseInt(args[0]);
				break;
			case "clear":
				statusError = 0;
				if (mode == CMM.ERROR) {
					mode = CMM.STANDBY;
				}
				break;
			case "fill":
				containers.put(Integer.parseInt(args[0]), Double.parseDouble(args[1]));
				updateAvailability();
				break;
			case "disconnect":
				connected = false;
				break;
			case "connect":
				connected = true;
				break;
			default:
				log.warn("Unknown coffee machine command " + cmd);
				return;
			}
			log.info("Coffee machine: " + cmd + " -> " + getStatus());
		} catch (RuntimeException ex) {
			log.error("Wrong coffee machine command " + cmd + ": " + ex);
		}
	}

	public synchronized StatusCM getStatus() {
		if (!connected) {
			return new StatusCM(CMM.NO_CONNECTION, 0, 0);
		}
		return new StatusCM(mode, statusError != 0 ? StatusCM.STATUS_ERROR : 0, statusError);
	}

	public StatusCM getStatusCM() {
		return getStatus();
	}

	/**
	 * Switches the mode; the machine refuses while it has no connection or a fault.
	 */
	public synchronized StatusChangeMode setMode(int newMode) {
		if (!connected) {
			return new StatusChangeMode(false, CMM.NO_CONNECTION, 0);
		}
		if (statusError != 0) {
			return new StatusChangeMode(false, mode, StatusCM.STATUS_ERROR);
		}
		mode = newMode;
		log.info("Coffee machine mode " + CMM.getString(mode));
		return new StatusChangeMode(true, mode, 0);
	}

	/**
	 * @return the menu: drink id (as text) to a copy of the drink
	 */
	public synchronized HashMap<String, Drink> getDrinks() {
		checkConnected();
		HashMap<String, Drink> res = new HashMap<>();
		for (Drink d : drinks.values()) {
			res.put(Integer.toString(d.getId()), d.copy());
		}
		return res;
	}

	/**
	 * @return the topping of the slot or null if the slot is empty
	 */
	public synchronized Topping getTopping(int number) {
		checkConnected();
		return toppings.get(number);
	}

	public synchronized boolean isNeedCupAsks() {
		return needCupAsks;
	}

	public synchronized VersionData getVersionData() {
		checkConnected();
		return versionData;
	}

	/**
	 * @return amount left in each container
	 */
	public synchronized Map<Integer, Double> getFullnessContainers() {
		checkConnected();
		return new TreeMap<>(containers);
	}

	public synchronized void updateFullness(int container, double fullness) {
		checkConnected();
		containers.put(container, fullness);
		updateAvailability();
		log.info("Container " + container + " fullness " + fullness);
	}

	/**
	 * Makes the drink: allowed in sale and fast drink modes without a fault.
	 */
	public synchronized void prepareDrink(Drink drink) {
		checkConnected();
		if (statusError != 0 || (mode != CMM.SALE && mode != CMM.FAST_DRINK)) {
			throw new IllegalStateException("Coffee machine is not ready: " + getStatus());
		}
		Drink menu = drinks.get(drink.getId());
		if (menu == null || !menu.isAvailable()) {
			throw new IllegalStateException("Drink is not available: " + drink.getId());
		}
		for (Ingredient i : menu.getIngredients()) {
			Double left = containers.get(i.getId());
			if (left != null) {
				containers.put(i.getId(), left - i.getAmount());
			}
		}
		updateAvailability();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + menu.getNameDrink()
				+ " sugar=" + drink.getSugar() + " cup=" + drink.isNeedCup() + " topping="
				+ (drink.getAddTopping() == null ? "" : drink.getAddTopping().getName()) + "\n";
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(DeviceControl.getHome(), OUT_FILE), true),
				StandardCharsets.UTF_8)) {
			w.write(line);
		} catch (Exception ex) {
			log.error("Cannot write " + OUT_FILE + ": " + ex.getMessage());
		}
		log.info("Drink made: " + line.trim());
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("No connection with the coffee machine");
		}
	}
}
