package ru.torteza.sequence;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * Именованная последовательность номеров, хранимая в файле: файл содержит последнее выданное
 * значение, первое значение последовательности - 1. Запись идёт через временный файл, так что
 * обрыв записи не портит последнее значение.
 */
public class Sequence {

	private final File file;

	/**
	 * Package-private: instances come from SequenceManager, which keeps one per name.
	 */
	Sequence(File file) {
		this.file = file;
	}

	/**
	 * @return последнее выданное значение (0, если последовательность ещё не использовалась)
	 */
	public synchronized int current() throws IOException {
		// A missing or blank file counts as 0, so the first next() returns 1.
		if (!file.exists()) {
			return 0;
		}
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
		if (text.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException ex) {
			// Unparsable content is an error and not a restart at 0, which would hand out numbers
			// again.
			throw new IOException("Повреждён файл последовательности " + file + ": " + text, ex);
		}
	}

	/**
	 * Выдаёт следующее значение и сохраняет его.
	 */
	public synchronized int next() throws IOException {
		int value = current() + 1;
		// The value goes to a sibling .tmp file that is then moved over the real one. An
		// interrupted write leaves either the old value or the new one.
		File tmp = new File(file.getPath() + ".tmp");
		FileUtils.writeStringToFile(tmp, Integer.toString(value), StandardCharsets.UTF_8);
		try {
			// If the file system cannot move atomically, this throws an IOException, and the new
			// value is neither returned nor counted as issued.
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException ex) {
			throw new IOException("Не могу записать файл последовательности " + file, ex);
		}
		return value;
	}

	public String getName() {
		return file.getName();
	}

	@Override
	public String toString() {
		return "Sequence[" + file + "]";
	}
}
