package ru.torteza.security;

import java.io.File;

/**
 * Служба операционной системы, найденная при проверке окружения: имя, описание и файл, которым она
 * задана (на Linux - файл юнита systemd).
 */
public class Service {

	private final String name;
	private final String description;
	private final File driver;

	/**
	 * When built by SystemChecker, name is the unit file name without ".service" and driver is
	 * that unit file.
	 */
	public Service(String name, String description, File driver) {
		this.name = name;
		this.description = description;
		this.driver = driver;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public File getDriver() {
		return driver;
	}

	/**
	 * The description is left out of this text.
	 */
	@Override
	public String toString() {
		return "Service[" + name + ", " + driver + "]";
	}
}
