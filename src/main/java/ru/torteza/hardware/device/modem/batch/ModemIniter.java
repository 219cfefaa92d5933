package ru.torteza.hardware.device.modem.batch;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.modem.ModemApi;
import ru.torteza.hardware.device.modem.ModemException;

/**
 * Начальная настройка модема перед запросами: без эха, коды ошибок, кодировка GSM,
 * текстовый режим сообщений.
 */
public class ModemIniter {

	private static final Logger log = Logger.getLogger("modem");

	/**
	 * Sent in this order. ATE0 is first so that the answers to the later commands carry no command
	 * echo.
	 */
	static final String[] COMMANDS = { "ATE0", "AT+CMEE=1", "AT+CSCS=\"GSM\"", "AT+CMGF=1" };

	private final ModemApi modem;

	public ModemIniter(ModemApi modem) {
		if (modem == null) {
			throw new IllegalArgumentException("Modem is null");
		}
		this.modem = modem;
	}

	public void process() throws ModemException {
		for (String c : COMMANDS) {
			String answer = modem.execute(c);
			log.debug(c + " -> " + answer);
			// A null answer, or one whose trimmed text does not end with OK, stops initialisation.
			// The remaining commands are not sent.
			if (answer == null || !answer.trim().endsWith("OK")) {
				throw new ModemException("Modem init failed on " + c + ": " + answer);
			}
		}
	}
}
