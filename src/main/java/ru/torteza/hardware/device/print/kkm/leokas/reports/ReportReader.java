package ru.torteza.hardware.device.print.kkm.leokas.reports;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.torteza.srv.connector.ZReportInfo;

/**
 * Разбор файла Z-отчета ККМ "Леокас". Файл: заголовок из строк key=value (serial, number, date
 * в формате yyyy-MM-dd HH:mm:ss), пустая строка, текст отчета.
 */
public class ReportReader {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final File file;

	public ReportReader(File file) {
		this.file = file;
	}

	public ZReportInfo read() throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		String serial = null;
		Integer number = null;
		Date date = null;
		int i = 0;
		// The header ends at the first blank or whitespace-only line. If there is none, every line
		// is header and the text is empty.
		for (; i < lines.size() && !lines.get(i).trim().isEmpty(); i++) {
			String line = lines.get(i);
			// Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". Unknown keys
			// are skipped, and a repeated key keeps its last value.
			int eq = line.indexOf('=');
			if (eq < 0) {
				throw new IOException("Неверная строка заголовка отчета " + file + ": " + line);
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			try {
				if ("serial".equals(key)) {
					serial = value;
				} else if ("number".equals(key)) {
					number = Integer.parseInt(value);
				} else if ("date".equals(key)) {
					// A new formatter for each date, since SimpleDateFormat is not safe to share.
					date = new SimpleDateFormat(DATE_FORMAT).parse(value);
				}
			} catch (NumberFormatException | ParseException ex) {
				throw new IOException("Неверное значение " + key + " в отчете " + file, ex);
			}
		}
		if (serial == null || number == null || date == null) {
			throw new IOException("В отчете " + file + " нет serial, number или date");
		}
		StringBuilder text = new StringBuilder();
		// i++ skips the blank separator line. Each text line gets '\n', so CRLF endings come back
		// as '\n'.
		for (i++; i < lines.size(); i++) {
			text.append(lines.get(i)).append('\n');
		}
		return new ZReportInfo(serial, number, date, text.toString());
	}
}
