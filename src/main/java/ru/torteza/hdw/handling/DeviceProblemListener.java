package ru.torteza.hdw.handling;

import ru.torteza.hdw.DeviceId;

/**
 * Слушатель проблем устройства (сообщения для сервера).
 */
public interface DeviceProblemListener {

	/**
	 * The id tells which instance of the type reported the problem.
	 */
	void onProblem(DeviceId id, String message);
}
