package ru.torteza.hardware.device.print.queue;

import java.io.IOException;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Очередь печати. Документы печатаются по очереди в потоке очереди (run), он же опрашивает
 * состояние принтера и сообщает о нем наблюдателям.
 */
public interface PrinterQueue extends Runnable {

	/**
	 * Gets status changes and error events from the queue thread. An observer added after a poll
	 * gets the last status at once.
	 */
	void addObserver(PrinterStatusObserver observer);

	/**
	 * Removing an observer that was never added does nothing.
	 */
	void removeObserver(PrinterStatusObserver observer);

	/**
	 * A null listener is ignored. Listeners are told only of changed device info.
	 */
	void addInfoListener(PrinterInfoListener listener);

	/** Последнее полученное состояние принтера, null - еще не опрашивался */
	PrinterStatus getLastStatus();

	/**
	 * The type of the wrapped printer, a stub when none was created.
	 */
	PrinterType getPrinterType();

	/** Выдает номер следующего чека */
	int getCheckNumber();

	/** Чек операции */
	void print(Operation operation);

	/** Чек группы операций одним документом */
	void printGroup(GroupOperation operation);

	/** Чек инкассации */
	void print(MoneyCollection collection);

	/**
	 * Документ по шаблону data.getTemplate(). В шаблоне доступны значения getCustomData() по их
	 * ключам, вся карта getCustomData() как custom и карты data, titles, values.
	 */
	void printCustomDocument(CustomData data);

	/** Отчет ККМ, результат придет слушателю запроса */
	void report(ReportRequest request);

	/** Отчет ККМ с ожиданием результата */
	ReportResult reportAndWait(ReportRequest request) throws Exception;

	/** Отчет ККМ за период с ожиданием результата */
	ReportResult reportAndWait(ReportByDate request) throws Exception;

	/** Копии последних Z-отчетов с ожиданием результата */
	ReportResult reportAndWait(LastReportsReqest request) throws Exception;

	/** Копии последних Z-отчетов, результат придет слушателю запроса */
	void printLastZreports(LastReportsReqest request);

	/**
	 * Состояние фискального сервера, 0 - в порядке.
	 *
	 * @throws UnsupportedOperationException очередь работает без фискального сервера
	 */
	int getFiscalServerStatus() throws IOException;
}
