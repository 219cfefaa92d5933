package ru.torteza.app.configuration;

import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;

/**
 * Настройки модуля выдачи подарков (элемент present-module конфигурации).
 */
public class PresentConfiguration {

	/** Тип модуля, например NetworkModule. */
	private String type;

	/** Драйвер (тип сетевого модуля). */
	private String driver;

	/**
	 * Every field stays null until set; this class does no checks and fills in no defaults.
	 */
	private DispenserOptions options;

	private DispenserNetworkOptions networkOptions;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public DispenserOptions getOptions() {
		return options;
	}

	public void setOptions(DispenserOptions options) {
		this.options = options;
	}

	public DispenserNetworkOptions getNetworkOptions() {
		return networkOptions;
	}

	public void setNetworkOptions(DispenserNetworkOptions networkOptions) {
		this.networkOptions = networkOptions;
	}

	@Override
	public String toString() {
		// Only type and driver go into the text; the options objects are left out.
		return "PresentConfiguration{type=" + type + ", driver=" + driver + "}";
	}
}
