package ru.torteza.app.configuration;

/**
 * Ошибка чтения или сохранения конфигурации терминала.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every method declaring it forces callers to handle the failure.
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
