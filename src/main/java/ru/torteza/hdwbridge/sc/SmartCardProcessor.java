package ru.torteza.hdwbridge.sc;

import java.util.Map;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.input.model.Data;

/**
 * Обработчик смарт-карт системы (ru.torteza.smartcard.&lt;имя&gt;.CardProcessor с конструктором
 * от {@link ru.torteza.hdwbridge.Logger}).
 */
public interface SmartCardProcessor {

	/** Выполняет операцию с картой в картридере (запись данных сервера на карту) */
	Data process(CardReader reader, CardOperation operation) throws HardwareException;

	/** Выполняет функцию func сценария с данными data */
	Data execute(CardReader reader, String func, Map<String, String> data) throws HardwareException;
}
