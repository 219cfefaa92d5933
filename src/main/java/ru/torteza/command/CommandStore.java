package ru.torteza.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.command.Command;

/**
 * Хранилище команд сервера, ожидающих исполнения. Команды различаются по номеру; хранилище
 * сохраняется в файл при каждом изменении.
 */
public class CommandStore {

	/**
	 * Failures to read or write the file are logged here and never thrown to callers.
	 */
	private static final Logger log = Logger.getLogger(CommandStore.class);

	private final File file;
	private final List<Command> commands = new ArrayList<Command>();

	/**
	 * @param path файл хранилища (например data/commands.obj домашней папки)
	 */
	public CommandStore(String path) {
		this.file = new File(path);
		// An absent or empty file means no stored commands.
		if (file.isFile() && file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				Object obj = in.readObject();
				// Any other stored object leaves the store empty. The array is read whole before
				// anything is added, so a read error never leaves half a list.
				if (obj instanceof Command[]) {
					for (Command c : (Command[]) obj) {
						commands.add(c);
					}
				}
			} catch (Exception ex) {
				log.error("Ошибка чтения команд из " + file, ex);
			}
		}
	}

	/**
	 * Добавляет новые команды; команды с уже известным номером пропускаются.
	 */
	public synchronized void add(Command[] list) {
		if (list == null) {
			return;
		}
		boolean changed = false;
		for (Command c : list) {
			// Null entries and ids already held are skipped, so passing the same list again adds
			// nothing and does not rewrite the file.
			if (c != null && find(c.getId()) == null) {
				log.info("Новая команда: " + c);
				commands.add(c);
				changed = true;
			}
		}
		if (changed) {
			save();
			// Wakes threads waiting in await, and only when something was added.
			notifyAll();
		}
	}

	/** @return ожидающие команды в порядке поступления */
	public synchronized Command[] getCommands() {
		// A copy, so the caller may walk it while other threads add or remove.
		return commands.toArray(new Command[0]);
	}

	/** Удаляет исполненную команду */
	public synchronized void remove(Command command) {
		// Matched by id, so a command equal in id but not the same object still removes the stored
		// one.
		Command c = find(command.getId());
		if (c != null) {
			commands.remove(c);
			save();
		}
	}

	/**
	 * Ждет появления команд не дольше timeout мс.
	 */
	public synchronized void await(long timeout) throws InterruptedException {
		// Returns at once while commands wait. A timeout of 0 waits until notified, as Object.wait
		// does.
		if (commands.isEmpty()) {
			wait(timeout);
		}
	}

	private Command find(long id) {
		for (Command c : commands) {
			if (c.getId() == id) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Called only from add and remove, under the store lock. On a write error the list in memory
	 * stays changed.
	 */
	private void save() {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(commands.toArray(new Command[0]));
			}
		} catch (Exception ex) {
			log.error("Ошибка записи команд в " + file, ex);
		}
	}
}
