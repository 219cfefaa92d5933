package ru.torteza.app.configuration;

import ru.torteza.system.util.PathUtils;

/**
 * Настройки, заданные системными свойствами Java ({@code -Dимя=значение}) при запуске.
 */
public class SystemProp {

	/** Порт локального канала команд ({@code Commander}). */
	public static final String APP_PORT = "app.port";
	/** Валюта терминала (буквенный код, например RUB). */
	public static final String CURRENCY = "app.currency";
	/** Модуль, открываемый после запуска (ADMIN - сервисное меню). */
	public static final String START_MODULE = "app.start.module";
	/** Скрипт из папки bin, запускаемый после инкассации. */
	public static final String MONEY_COLL_SCRIPT = "app.collection.script";
	/** Ответ по умолчанию диалога предупреждения сервисного меню: ok или cancel. */
	public static final String SERVICE_WARNING_DEFAULT_CASE = "app.service.warning.default";
	/** Версия протокола обновлений (по умолчанию v5). */
	public static final String UPDATE_VERSION = "app.update.version";
	/** Не проверять обновления. */
	public static final String SKIP_UPDATE = "app.update.skip";
	/** Не отправлять пакеты платежей на сервер. */
	public static final String SKIP_SEND_PACKETS = "app.packets.skip";
	/** Подтверждать инкассацию автоматически (по таймауту). */
	public static final String COLLECTION_AUTO = "app.collection.auto";
	/** Привязать окно к монитору с координатами 0,0 в двумониторной конфигурации. */
	public static final String BIND_TO_DISPLAY00 = "app.display.bind00";
	/** Отключить проверку нажатий на экран. */
	public static final String CLICK_CHECKER_DISABLE = "app.clickchecker.disable";
	/** Включить менеджер сетевых адресов. */
	public static final String NETWORK_ADDR_MANAGER_ENABLE = "app.netaddr.manager.enable";

	public static final int DEFAULT_APP_PORT = 7001;

	private SystemProp() {
	}

	private static boolean bool(String name) {
		// Only "true" in any case, with surrounding spaces allowed, sets a flag. An absent or
		// other value gives false.
		return Boolean.parseBoolean(System.getProperty(name, "false").trim());
	}

	public static int getAppPort() {
		String value = System.getProperty(APP_PORT);
		if (value != null) {
			try {
				// An empty or non-numeric value silently falls back to 7001.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException ignored) {
			}
		}
		return DEFAULT_APP_PORT;
	}

	/**
	 * @return валюта терминала или null, если не задана
	 */
	public static String getCurrency() {
		// Falls back to RUB when the property is unset.
		return System.getProperty(CURRENCY, "RUB");
	}

	public static String getStartModule() {
		// Null when unset.
		return System.getProperty(START_MODULE);
	}

	public static String getMoneyCollScript() {
		return System.getProperty(MONEY_COLL_SCRIPT);
	}

	public static String getServiceWarningDefaultCase() {
		// Falls back to "cancel" when unset.
		return System.getProperty(SERVICE_WARNING_DEFAULT_CASE, "cancel");
	}

	public static String getUpdateVersion() {
		// Null when unset; no default is applied here.
		return System.getProperty(UPDATE_VERSION);
	}

	public static boolean isSkipUpdate() {
		return bool(SKIP_UPDATE);
	}

	public static boolean isSkipSendPackets() {
		return bool(SKIP_SEND_PACKETS);
	}

	public static boolean isUseCollectionAuto() {
		return bool(COLLECTION_AUTO);
	}

	public static boolean isBindToDisplay00() {
		return bool(BIND_TO_DISPLAY00);
	}

	public static boolean isClickCheckerDisable() {
		return bool(CLICK_CHECKER_DISABLE);
	}

	public static boolean isNetworkAddrManagerEnable() {
		return bool(NETWORK_ADDR_MANAGER_ENABLE);
	}

	/**
	 * @return папка терминала (домашняя папка программы)
	 */
	public static String getTerminalDir() {
		return PathUtils.getAppHome();
	}

	public static String getUserHome() {
		// Standard JVM properties, read again on each call.
		return System.getProperty("user.home");
	}

	public static String getUserDir() {
		return System.getProperty("user.dir");
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public static String getJavaClasspath() {
		return System.getProperty("java.class.path");
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}

	public static String getOSVersion() {
		return System.getProperty("os.version");
	}

	public static String getOSArch() {
		return System.getProperty("os.arch");
	}
}
