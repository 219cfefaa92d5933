package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;
import java.util.Date;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.print.Printer;

/**
 * Фискальный регистратор: печатает фискальные чеки и снимает отчеты.
 */
public interface Kkm extends Printer {

	/**
	 * Listeners receive errors, events and Z-report data. BaseKkm ignores a null listener.
	 */
	void addKkmListener(KkmListener listener);

	void removeKkmListener(KkmListener listener);

	/** Фискальный чек на сумму sum с текстом document */
	void printFiscal(String document, Sum sum) throws IOException;

	/** Отчет op */
	ReportResult report(KkmOperation op) throws IOException;

	/** Отчет по фискальной памяти за период */
	ReportResult reportByDate(Date start, Date end, boolean detailed, String password) throws IOException;

	/** Печать копий count последних Z-отчетов */
	ReportResult printLastReports(int count) throws IOException;
}
