package ru.torteza.input.model.advanced.actions.hdw;

import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Response;

/**
 * Runs a function of the smart card processor on the card in the reader.
 */
public interface SmartCardHandler {

	/**
	 * Returns the same Response type as online requests, with its error codes.
	 */
	Response<Data> execute(String func, Map<String, String> data) throws HardwareException;
}
