package ru.torteza.system.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Контрольные суммы файлов.
 */
public class HashUtils {

	private HashUtils() {
	}

	/**
	 * @return CRC32 содержимого файла; 0 для файла, который нельзя прочитать
	 */
	public static long calculateCRC32Checksum(File file) {
		// Missing paths and folders give 0 without opening anything.
		if (file == null || !file.isFile()) {
			return 0L;
		}
		CRC32 crc = new CRC32();
		byte[] buf = new byte[8192];
		try (InputStream in = new FileInputStream(file)) {
			int n;
			// End of stream is -1; a non-empty buffer never reads 0 bytes.
			while ((n = in.read(buf)) > 0) {
				crc.update(buf, 0, n);
			}
		} catch (IOException ex) {
			// A read error mid-file discards the partial sum and also gives 0.
			return 0L;
		}
		return crc.getValue();
	}
}
