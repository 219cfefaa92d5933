package ru.torteza.hardware.device.modem.drivers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.modem.ModemApi;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: a GSM modem on a serial port and its operator. The modem state is shared by all
 * instances (the code opens a new one for each check). USSD: the phone request of the operator
 * (ModemHelper) answers with the phone number, any other request with the balance.
 * Control commands (device {@code modem}): {@code modem signal <n>}, {@code modem balance <text>},
 * {@code modem phone <number>}, {@code modem register <state>} (1 home, 5 roaming, 0 none),
 * {@code modem operator <id> <name>}, {@code modem fail} / {@code modem ok} (the modem does not
 * answer / answers).
 */
public class GenericModemApi implements ModemApi {

	private static final Logger log = Logger.getLogger("modem");

	private static volatile int signal = 20;
	private static volatile String balance = "Balans 150.00 r.";
	private static volatile String phone = "+79000000000";
	private static volatile int registration = 1;
	private static volatile int operatorId = 25001;
	private static volatile String operatorName = "MTS";
	private static volatile boolean failed;

	static {
		DeviceControl.register("modem", (command, args) -> {
			String rest = String.join(" ", args);
			switch (command) {
			case "signal":
				signal = Integer.parseInt(args[0]);
				break;
			case "balance":
				balance = rest;
				break;
			case "phone":
				phone = rest;
				break;
			case "register":
				registration = Integer.parseInt(args[0]);
				break;
			case "operator":
				operatorId = Integer.parseInt(args[0]);
				operatorName = args.length > 1 ? args[1] : "";
				break;
			case "fail":
				failed = true;
				break;
			case "ok":
				failed = false;
				break;
			default:
				log.warn("Stand-in modem: unknown command " + command);
			}
		});
	}

	private final SerialPort port;
	private boolean open;

	public GenericModemApi(SerialPort port) {
		this.port = port;
	}

	private void check() throws ModemException {
		if (!open) {
			throw new ModemException("Port " + port.getName() + " is not open");
		}
		if (failed) {
			throw new ModemException("Modem on " + port.getName() + " does not answer");
		}
	}

	@Override
	public void open() throws ModemException {
		if (failed) {
			throw new ModemException("Modem on " + port.getName() + " does not answer");
		}
		open = true;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public String execute(String command) throws ModemException {
		check();
		return "OK";
	}

	@Override
	public String getVendor() throws ModemException {
		check();
		return "Stand-in";
	}

	@Override
	public String getModel() throws ModemException {
		check();
		return "GSM modem";
	}

	@Override
	public String getFirmware() throws ModemException {
		check();
		return "1.0";
	}

	@Override
	public void setRegistrationMode(int mode) throws ModemException {
		check();
	}

	@Override
	public Registration getRegistration() throws ModemException {
		check();
		return new Registration(registration, "1A2B", "3C4D");
	}

	@Override
	public int getOperatorId() throws ModemException {
		check();
		return operatorId;
	}

	@Override
	public String getOperatorName() throws ModemException {
		check();
		return operatorName;
	}

	@Override
	public int getSignalLevel() throws ModemException {
		check();
		int level = registration == 1 || registration == 5 ? signal : 0;
		log.info("Stand-in modem: signal level " + level);
		return level;
	}

	@Override
	public long getImei() throws ModemException {
		check();
		// Every instance gives this same fixed IMEI, unlike a real modem, which reports its own.
		return 356938035643809L;
	}

	@Override
	public long getImsi() throws ModemException {
		check();
		// The IMSI is fixed here too, where a real modem reads it from the SIM card in it.
		return 250010000000001L;
	}

	@Override
	public String getIccid() throws ModemException {
		check();
		// A fixed ICCID as well; a real modem reads it from its SIM card.
		return "8970101000000000001";
	}

	private String answer(String request) throws ModemException {
		check();
		if (registration != 1 && registration != 5) {
			throw new ModemException("Modem is not registered");
		}
		String clean = request.replace("\"", "").replace(";", "").trim();
		String phoneRequest = ModemHelper.getUssdPhoneRequest(operatorId, operatorName);
		String answer = phoneRequest != null && clean.equals(phoneRequest) ? "Vash nomer " + phone : balance;
		log.info("Stand-in modem: " + request + " -> " + answer);
		return answer;
	}

	@Override
	public String executeUssd(String ussd, boolean pdu) throws ModemException {
		return answer(ussd);
	}

	@Override
	public String executeUssd(String ussd, String waitRegex, String resultRegex, boolean pdu, int timeout) throws ModemException {
		String answer = answer(ussd);
		if (!answer.matches(waitRegex)) {
			throw new ModemException("No answer for " + ussd + " in " + timeout + " ms");
		}
		Matcher m = Pattern.compile(resultRegex).matcher(answer);
		return m.matches() && m.groupCount() > 0 ? m.group(1) : answer;
	}

	@Override
	public String executeAtd(String atd, boolean pdu) throws ModemException {
		return answer(atd.replaceFirst("(?i)^atd", ""));
	}
}
