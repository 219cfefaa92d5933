package ru.torteza.io;

import java.io.Serializable;

/**
 * Порт с именем; порты равны, если совпадают тип и имя.
 */
public abstract class BasePort implements Port, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	protected BasePort(String name) {
		// The name must not be null, because equals and hashCode use it.
		if (name == null) {
			throw new NullPointerException("Port name");
		}
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Types are enums and compared by identity, so a serial and a USB port with the same name
		// are different ports.
		return obj instanceof BasePort && ((BasePort) obj).getType() == getType() && ((BasePort) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		// Uses the same name and type as equals, so equal ports have equal hashes.
		return name.hashCode() * 31 + getType().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
