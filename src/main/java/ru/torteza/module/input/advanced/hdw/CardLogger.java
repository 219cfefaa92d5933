package ru.torteza.module.input.advanced.hdw;

import ru.torteza.hdwbridge.Logger;

/**
 * Журнал обработчиков смарт-карт: пишет в журнал приложения "cardreader".
 */
public class CardLogger implements Logger {

	/**
	 * Named logger, so log4j configuration can send card reader output to its own appender.
	 */
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("cardreader");

	@Override
	public void info(String message) {
		log.info(message);
	}

	@Override
	public void error(String message, Throwable ex) {
		log.error(message, ex);
	}
}
