package ru.torteza.system.util.display;

import org.apache.log4j.Logger;

import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.ProcessExecutor;

/**
 * Включение и выключение монитора (энергосбережение DPMS, команда xset в Linux).
 */
public class DisplayManagerApi {

	private static final Logger log = Logger.getLogger(DisplayManagerApi.class);

	private static final DisplayManagerApi instance = new DisplayManagerApi();

	private final ProcessExecutor executor = new ProcessExecutor();

	private DisplayManagerApi() {
	}

	public static DisplayManagerApi getInstance() {
		return instance;
	}

	public void displayOn() {
		dpms("on");
	}

	public void displayOff() {
		dpms("off");
	}

	private void dpms(String state) {
		// Only Linux has an xset call; other systems just log.
		if (OsDetector.current() != OsDetector.LINUX) {
			log.info("Управление монитором не поддерживается в этой ОС");
			return;
		}
		try {
			// The exit code is not checked; only launch errors and the 10 s timeout are logged.
			executor.execute(10000L, "xset", "dpms", "force", state);
		} catch (InterruptedException ex) {
			// The interrupt flag is restored so the caller's thread still sees it.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			log.error("Ошибка управления монитором: " + ex.getMessage());
		}
	}
}
