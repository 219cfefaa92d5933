package snack.machine.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import ru.torteza.stub.DeviceControl;
import snack.machine.model.Answer;
import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

/**
 * Stand-in for the snack machine library (snack.machine.*, not served by any registry here):
 * the snack machine. Its products are read from {@code SNACK_MACHINE/products.cfg} of the home
 * folder (cp1251, comma-separated: id in column 0, cost, name, full name and description in
 * columns 5 to 8) and the stock from {@code snack-machine.properties} ({@code count.<id>=<n>}).
 * Products given out are appended to {@code snack-machine.out} of the home. A person acts on the
 * machine through the control file (device "snack"): {@code snack mode <n>}, {@code snack error
 * <code>}, {@code snack clear}, {@code snack fill <id> <count>}, {@code snack jam} (the next
 * drop is not detected), {@code snack disconnect}, {@code snack connect}.
 */
public class SnackMachine implements SnackMachineAPI {

	private static final Logger log = Logger.getLogger(SnackMachine.class);

	public static final String DEVICE = "snack";
	public static final String PRODUCTS_FILE = "SNACK_MACHINE/products.cfg";
	public static final String DATA_FILE = "snack-machine.properties";
	public static final String OUT_FILE = "snack-machine.out";

	/** Sale mode */
	public static final int MODE_SALE = 2;

	private static SnackMachine defaultInstance;

	private final Map<Integer, Snack> snacks = new TreeMap<>();
	private boolean connected = true;
	private int mode = MODE_SALE;
	private int statusError;
	private boolean jam;

	public SnackMachine() {
		loadProducts(new File(DeviceControl.getHome(), PRODUCTS_FILE));
		loadStock(new File(DeviceControl.getHome(), DATA_FILE));
		DeviceControl.register(DEVICE, this::command);
	}

	public static synchronized SnackMachine getDefaultInstance() {
		return defaultInstance;
	}

	public static synchronized void setDefaultInstance(SnackMachine instance) {
		defaultInstance = instance;
	}

	private void loadProducts(File file) {
		if (!file.isFile()) {
			log.warn("No snack machine products file " + file);
			return;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("cp1251")))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] f = line.split(",");
				if (f.length < 9) {
					continue;
				}
				try {
					int id = Integer.parseInt(f[0].trim());
					snacks.put(id, new Snack(id, Double.parseDouble(f[5].trim()), f[6].trim(), f[7].trim(), f[8].trim()));
				} catch (NumberFormatException ex) {
					log.error("Wrong product line: " + line);
				}
			}
		} catch (Exception ex) {
			log.error("Cannot read " + file + ": " + ex.getMessage());
		}
	}

	private void loadStock(File file) {
		Properties p = new Properties();
		if (file.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (Exception ex) {
				log.error("Cannot read " + file + ": " + ex.getMessage());
			}
		}
		for (Snack s : snacks.values()) {
			try {
				s.setCount(Integer.parseInt(p.getProperty("count." + s.getId(), "0").trim()));
			} catch (NumberFormatException ex) {
				log.error("Wrong count of product " + s.getId());
			}
			s.setAvailable(s.getCount() > 0);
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
				jam = false;
				break;
			case "fill": {
				Snack s = snacks.get(Integer.parseInt(args[0]));
				if (s == null) {
					log.warn("No product " + args[0]);
					return;
				}
				s.setCount(Integer.parseInt(args[1]));
				s.setAvailable(s.getCount() > 0);
				break;
			}
			case "jam":
				jam = true;
				break;
			case "disconnect":
				connected = false;
				break;
			case "connect":
				connected = true;
				break;
			default:
				log.warn("Unknown snack machine command " + cmd);
				return;
			}
			log.info("Snack machine: " + cmd + " -> " + getStatus());
		} catch (RuntimeException ex) {
			log.error("Wrong snack machine command " + cmd + ": " + ex);
		}
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("No connection with the snack machine");
		}
	}

	public synchronized StatusSM getStatus() {
		checkConnected();
		return new StatusSM(mode, statusError);
	}

	/**
	 * @return the products: id (as text) to a copy of the product with its stock count
	 */
	public synchronized HashMap<String, Snack> getSnacks() {
		checkConnected();
		HashMap<String, Snack> res = new HashMap<>();
		for (Snack s : snacks.values()) {
			Snack c = new Snack(s.getId(), s.getCost(), s.getSnackName(), s.getSnackFullName(), s.getDescription());
			c.setCount(s.getCount());
			c.setAvailable(s.getCount() > 0);
			res.put(Integer.toString(s.getId()), c);
		}
		return res;
	}

	/**
	 * Gives out products.
	 *
	 * @return the answer to the dispense command and the confirmation of the drop
	 */
	public synchronized ResNumCntAnswer[] dispenseSnack(int id, int count) {
		checkConnected();
		Snack s = snacks.get(id);
		if (mode != MODE_SALE || statusError != 0) {
			ResNumCntAnswer a = new ResNumCntAnswer(Answer.RESULT_NOT_READY, id, count);
			return new ResNumCntAnswer[] {a, a};
		}
		if (s == null || count <= 0 || s.getCount() < count) {
			ResNumCntAnswer a = new ResNumCntAnswer(Answer.RESULT_NO_PRODUCT, id, count);
			return new ResNumCntAnswer[] {a, a};
		}
		ResNumCntAnswer accepted = new ResNumCntAnswer(Answer.RESULT_OK, id, count);
		if (jam) {
			jam = false;
			log.info("Snack " + id + " not dropped");
			return new ResNumCntAnswer[] {accepted, new ResNumCntAnswer(Answer.RESULT_NOT_DROPPED, id, 0)};
		}
		s.setCount(s.getCount() - count);
		s.setAvailable(s.getCount() > 0);
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + s.getSnackName() + " x" + count + "\n";
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(DeviceControl.getHome(), OUT_FILE), true),
				StandardCharsets.UTF_8)) {
			w.write(line);
		} catch (Exception ex) {
			log.error("Cannot write " + OUT_FILE + ": " + ex.getMessage());
		}
		log.info("Snack given: " + line.trim());
		return new ResNumCntAnswer[] {accepted, new ResNumCntAnswer(Answer.RESULT_OK, id, count)};
	}
}
