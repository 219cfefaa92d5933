package ru.torteza.input.model.advanced.actions.validator.sequence.util;

/**
 * A named counter of scenarios (numbers of documents issued by the kiosk); every change is saved.
 */
public class Sequence {

	private final String name;
	private final SequenceManager manager;
	private long current;

	Sequence(String name, long current, SequenceManager manager) {
		this.name = name;
		this.current = current;
		this.manager = manager;
	}

	public String getName() {
		return name;
	}

	public synchronized long current() {
		return current;
	}

	/**
	 * Only the increment is locked; save reads every counter again under the manager's lock, so
	 * the file holds the latest values.
	 */
	public long next() {
		long v;
		synchronized (this) {
			v = ++current;
		}
		manager.save();
		return v;
	}

	public void setCurrent(long value) {
		synchronized (this) {
			current = value;
		}
		manager.save();
	}
}
