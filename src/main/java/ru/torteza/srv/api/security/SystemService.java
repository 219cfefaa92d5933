package ru.torteza.srv.api.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * Системная служба, найденная при проверке окружения: имя, описание и файл драйвера.
 */
public class SystemService implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private java.io.File driver;

	/**
	 * Values are fixed at construction, and any of them may be null.
	 */
	public SystemService(String name, String description, java.io.File driver) {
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

	public java.io.File getDriver() {
		return driver;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SystemService)) {
			return false;
		}
		SystemService other = (SystemService) o;
		// File.equals compares path names only, not file contents, and follows the platform's
		// rules for letter case.
		return Objects.equals(name, other.name) && Objects.equals(description, other.description) && Objects.equals(driver, other.driver);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, description, driver);
	}

	@Override
	public String toString() {
		return "SystemService[name=" + name + ", description=" + description + ", driver=" + driver + "]";
	}
}
