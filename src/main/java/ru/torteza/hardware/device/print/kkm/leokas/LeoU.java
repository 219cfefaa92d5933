package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.system.util.PathUtils;

/**
 * Утилиты обработки файлов отчетов ККМ "Леокас".
 */
public class LeoU {

	private static final Logger log = Logger.getLogger("zrep");

	/** файл с моментом начала учета файлов отчетов на терминале */
	static final String FIRST_DATE_FILE = "first.date";

	private LeoU() {
	}

	/** Условие отбора */
	public interface Predicate<T> {
		boolean test(T t);
	}

	/** Удаляет из списка элементы, удовлетворяющие условию */
	public static <T> void removeIf(List<T> list, Predicate<? super T> predicate) {
		if (list == null) {
			return;
		}
		// The iterator's remove lets the list shrink during the loop. A null list is ignored, but
		// a null predicate throws if the list is not empty.
		for (Iterator<T> it = list.iterator(); it.hasNext();) {
			if (predicate.test(it.next())) {
				it.remove();
			}
		}
	}

	/** Порядок файлов: по дате создания, затем по имени */
	public static Comparator<LeoFile> getFilesComparator() {
		return new Comparator<LeoFile>() {
			@Override
			public int compare(LeoFile a, LeoFile b) {
				// Files with no creation date sort first. Equal dates fall back to the name, and a
				// null name compares as the text "null".
				int c = compareDates(a.getcDate(), b.getcDate());
				return c != 0 ? c : String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
			}
		};
	}

	private static int compareDates(Date a, Date b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	/** Файл списка с тем же именем, или null */
	public static LeoFile findEqualFile(List<LeoFile> files, LeoFile file) {
		if (files == null || file == null) {
			return null;
		}
		for (LeoFile f : files) {
			// Matches on name only. Size and date are ignored.
			if (f != null && f.getName() != null && f.getName().equals(file.getName())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Момент начала учета файлов отчетов на терминале: отчеты, созданные раньше, не обрабатываются.
	 * Хранится в data/kkm/first.date; при первом вызове записывается текущий момент.
	 */
	public static Date getFirstDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		File file = new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + "kkm", FIRST_DATE_FILE);
		try {
			if (file.isFile()) {
				// The stored text must follow yyyy-MM-dd HH:mm:ss in local time. An unparsable
				// file makes this method return null.
				return sdf.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
			}
			Date now = new Date();
			// The first call fixes the start moment and later calls read it back, so reports
			// created before the first run are never processed.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), sdf.format(now).getBytes(StandardCharsets.UTF_8));
			return now;
		} catch (Exception ex) {
			log.error("Не удалось прочитать " + file, ex);
			return null;
		}
	}

	/** Копирует файл отчета from в каталог folder под именем fullName */
	static File copy(File from, String folder, String fullName) throws IOException {
		File to = new File(folder, fullName);
		// fullName may include subfolders, which are created here. An existing target is
		// overwritten.
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return to;
	}
}
