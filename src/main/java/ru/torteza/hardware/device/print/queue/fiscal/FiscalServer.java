package ru.torteza.hardware.device.print.queue.fiscal;

import java.io.IOException;

import ru.torteza.operation.Operation;

/**
 * Фискальный сервер, регистрирующий чеки операций вместо фискального регистратора.
 */
public interface FiscalServer {

	/** Состояние сервера, 0 - в порядке, иначе код ошибки */
	int getStatus() throws IOException;

	/** Регистрирует чек операции с текстом document */
	void register(Operation operation, String document) throws IOException;
}
