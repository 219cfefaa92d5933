package ru.torteza.hardware.device.present;

import org.apache.log4j.Logger;

/**
 * Устройство выдачи подарков. Общая часть: стоимость подарков, рассылка состояния, экземпляр
 * терминала. Драйвер выдаёт подарки ({@link #dispense}) и следит за устройством ({@link #run}).
 */
public abstract class Dispenser implements Runnable {

	private static final Logger log = Logger.getLogger(Dispenser.class);

	/**
	 * One device for the whole terminal, set from outside. It is volatile so that a driver set on
	 * one thread is seen by the others.
	 */
	private static volatile Dispenser instance;

	private final DispenserOptions options;
	private final StatusListener statusListener;
	private volatile Status status;

	protected Dispenser(DispenserOptions options, StatusListener statusListener) {
		this.options = options;
		this.statusListener = statusListener;
	}

	/** @return устройство терминала или null */
	public static Dispenser getInstance() {
		return instance;
	}

	public static void setInstance(Dispenser dispenser) {
		instance = dispenser;
	}

	/** @return стоимость count подарков */
	public int getPresentCost(int count) {
		// Without options, presents cost nothing. Example: a cost of 500 and a count of 3 give
		// 1500 kopecks.
		return options == null ? 0 : options.getCost() * count;
	}

	/** Выдаёт count подарков */
	public void givePresent(int count) {
		log.info("Give " + count + " presents");
		try {
			dispense(count);
		} catch (Exception ex) {
			log.error("Present dispense failed", ex);
			setStatus(Status.Error);
		}
	}

	public Status getStatus() {
		return status;
	}

	/** Выдаёт подарки на устройстве */
	protected abstract void dispense(int count) throws Exception;

	protected void setStatus(Status newStatus) {
		status = newStatus;
		// A null status is stored but never passed to the listener.
		if (statusListener != null && newStatus != null) {
			statusListener.onStatus(newStatus);
		}
	}
}
