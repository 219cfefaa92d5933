package ru.torteza.system.util.hwd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Сведения об оборудовании компьютера: серийный номер диска и модель процессора (в Linux - из
 * /sys и /proc, в других ОС - из переменных окружения, где они есть).
 */
public class SerialExtractorApi {

	private static final Logger log = Logger.getLogger(SerialExtractorApi.class);

	private static final SerialExtractorApi instance = new SerialExtractorApi();

	private SerialExtractorApi() {
	}

	public static SerialExtractorApi getInstance() {
		return instance;
	}

	/**
	 * @return серийный номер первого диска с номером или null
	 */
	public String getHddSerial() {
		File[] blocks = new File("/sys/block").listFiles();
		if (blocks != null) {
			// Sorting by path makes the same disk win on every call.
			java.util.Arrays.sort(blocks);
			for (File b : blocks) {
				// device/serial is tried before serial for each block device.
				for (String name : new String[] {"device/serial", "serial"}) {
					String serial = readFirstLine(new File(b, name));
					if (serial != null && !serial.isEmpty()) {
						return serial;
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return модель процессора или null
	 */
	public String getProcessorName() {
		File cpuinfo = new File("/proc/cpuinfo");
		if (cpuinfo.canRead()) {
			try {
				List<String> lines = Files.readAllLines(cpuinfo.toPath(), StandardCharsets.UTF_8);
				for (String line : lines) {
					// Only the first "model name" line, that of the first listed processor, is
					// used.
					if (line.startsWith("model name")) {
						int i = line.indexOf(':');
						if (i >= 0) {
							return line.substring(i + 1).trim();
						}
					}
				}
			} catch (Exception ex) {
				log.debug(ex, ex);
			}
		}
		// Also used when cpuinfo has no model line; null if the variable is not set.
		return System.getenv("PROCESSOR_IDENTIFIER");
	}

	private static String readFirstLine(File f) {
		if (!f.canRead()) {
			return null;
		}
		try {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			// An empty file gives null; whitespace and the line break are trimmed.
			return lines.isEmpty() ? null : lines.get(0).trim();
		} catch (Exception ex) {
			return null;
		}
	}
}
