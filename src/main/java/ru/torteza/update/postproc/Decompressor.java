package ru.torteza.update.postproc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Распаковка архивов, доставленных обновлением: каждый файл *.zip в корне домашней папки
 * распаковывается в домашнюю папку и удаляется. Архив, который не удалось распаковать,
 * остается на месте.
 */
public class Decompressor {

	private static final Logger log = Logger.getLogger(Decompressor.class);

	private Decompressor() {
	}

	/**
	 * @param home домашняя папка
	 */
	public static void process(File home) {
		// Only the top level is scanned and the extension check ignores case, so "UPDATE.ZIP"
		// matches.
		File[] archives = home.listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
		if (archives == null || archives.length == 0) {
			log.info("Архивов для распаковки нет");
			return;
		}
		for (File archive : archives) {
			try {
				unzip(archive, home);
				// Deleted only after a full unpack; a failed archive remains for a later call,
				// though files unpacked before the error stay written.
				if (!archive.delete()) {
					log.warn("Не удалось удалить архив " + archive);
				}
				log.info("Распакован архив " + archive);
			} catch (IOException ex) {
				log.error("Ошибка распаковки архива " + archive, ex);
			}
		}
	}

	private static void unzip(File archive, File home) throws IOException {
		// Canonical form so the prefix check below compares like with like, after ".." and links
		// are resolved.
		File base = home.getCanonicalFile();
		try (ZipFile zip = new ZipFile(archive)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				File target = new File(base, e.getName()).getCanonicalFile();
				// The trailing separator rejects "../x", a sibling such as "/opt/app2" for
				// "/opt/app", and the home folder itself.
				if (!target.getPath().startsWith(base.getPath() + File.separator)) {
					throw new IOException("Путь вне домашней папки: " + e.getName());
				}
				if (e.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						throw new IOException("Не могу создать папку " + target);
					}
					continue;
				}
				// Never null here, since the target is inside the home folder.
				File parent = target.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Не могу создать папку " + parent);
				}
				// Existing files are overwritten.
				try (InputStream in = zip.getInputStream(e); OutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
			}
		}
	}
}
