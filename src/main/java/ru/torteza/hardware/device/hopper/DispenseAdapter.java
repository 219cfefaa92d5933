package ru.torteza.hardware.device.hopper;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;

/**
 * Слушатель выдачи монет с пустыми (или только пишущими в журнал) реакциями.
 */
public class DispenseAdapter {

	private static final Logger log = Logger.getLogger(DispenseAdapter.class);

	private final boolean verbose;

	/**
	 * Quiet by default: every callback does nothing.
	 */
	public DispenseAdapter() {
		this(false);
	}

	/**
	 * @param verbose писать ли ход выдачи в журнал
	 */
	public DispenseAdapter(boolean verbose) {
		this.verbose = verbose;
	}

	/** Выдана очередная монета; sumDispensed - сколько выдано всего */
	public void onProcess(int sumDispensed) {
		if (verbose) {
			log.info("Dispensed: " + sumDispensed);
		}
	}

	/** Выдача закончена; keeper - выданные монеты */
	public void onResult(Keeper keeper) {
		if (verbose) {
			log.info("Dispense result: " + keeper);
		}
	}

	/** Выдача прервана ошибкой */
	public void onError() {
		if (verbose) {
			log.info("Dispense error");
		}
	}
}
