package ru.torteza.io.parallel;

import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;

/**
 * Параллельный порт (LPT).
 */
public class ParallelPort extends BasePort {

	private static final long serialVersionUID = 1L;

	public ParallelPort(String name) {
		super(name);
	}

	@Override
	public PortType getType() {
		// Part of equality: a ParallelPort never equals a port of another type with the same name.
		return PortType.ParallelPort;
	}
}
