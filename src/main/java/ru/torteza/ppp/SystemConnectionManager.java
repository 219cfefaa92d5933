package ru.torteza.ppp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.system.util.OsDetector;

/**
 * ppp-соединения системы. В Linux соединения - файлы /etc/ppp/peers, запуск и останов -
 * команды pon и poff, соединение установлено, если поднят интерфейс ppp. В Windows соединения
 * телефонной книги RAS управляются командой rasdial, код ошибки - код выхода rasdial.
 */
class SystemConnectionManager implements ConnectionManager {

	private static final Logger log = Logger.getLogger("ppp");

	/** Время ожидания команды, с */
	private static final long COMMAND_TIMEOUT = 120;

	/** Код ошибки запуска команды */
	private static final int EXEC_ERROR = -1;

	/**
	 * volatile because getLastError reads it without the lock; only failures set it, and a later
	 * success does not clear it.
	 */
	private volatile OperationResult lastError;

	private static boolean isLinux() {
		return OsDetector.current() == OsDetector.LINUX;
	}

	@Override
	public String[] getConnectionsList() {
		if (isLinux()) {
			// list() gives null when the folder is missing or unreadable; outside Linux the list
			// is always empty.
			String[] names = new File("/etc/ppp/peers").list();
			if (names != null) {
				Arrays.sort(names);
				return names;
			}
		}
		return new String[0];
	}

	@Override
	public synchronized String[] getActiveConnectionsList() {
		List<String> active = new ArrayList<String>();
		if (isLinux()) {
			try {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					// Any up interface whose name starts with ppp counts; names are not matched to
					// peers.
					if (ni.getName().startsWith("ppp") && ni.isUp()) {
						active.add(ni.getName());
					}
				}
			} catch (IOException ex) {
				lastError = new OperationResult(EXEC_ERROR, ex.getMessage());
			}
		} else {
			Result r = exec(Collections.singletonList("rasdial"));
			// A failed rasdial leaves the list empty without setting lastError.
			if (r.code == 0) {
				String[] lines = r.output.split("\\r?\\n");
				// первая строка - заголовок, последняя - итог команды
				for (int i = 1; i < lines.length - 1; i++) {
					if (!lines[i].trim().isEmpty()) {
						active.add(lines[i].trim());
					}
				}
			}
		}
		return active.toArray(new String[0]);
	}

	@Override
	public synchronized int getConnectionState(String name) {
		if (name == null || name.isEmpty()) {
			lastError = new OperationResult(EXEC_ERROR, "Не задано имя соединения");
			return ConnectionState.ERROR;
		}
		if (isLinux()) {
			try {
				// The name is not compared here: any up ppp interface means connected.
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (ni.getName().startsWith("ppp") && ni.isUp()) {
						return ConnectionState.OK_CONNECTED;
					}
				}
				return ConnectionState.OK_DISCONNECTED;
			} catch (IOException ex) {
				lastError = new OperationResult(EXEC_ERROR, ex.getMessage());
				return ConnectionState.ERROR;
			}
		}
		Result r = exec(Collections.singletonList("rasdial"));
		if (r.code != 0) {
			lastError = new OperationResult(r.code, r.output);
			return ConnectionState.ERROR;
		}
		// Each output line is compared case-insensitively, the header line included.
		for (String line : r.output.split("\\r?\\n")) {
			if (line.trim().equalsIgnoreCase(name)) {
				return ConnectionState.OK_CONNECTED;
			}
		}
		return ConnectionState.OK_DISCONNECTED;
	}

	@Override
	public synchronized OperationResult connect(String name) {
		if (name == null || name.isEmpty()) {
			// соединение не настроено (ppp не используется): устанавливать нечего
			return new OperationResult(0, "");
		}
		List<String> cmd = isLinux() ? Arrays.asList("pon", name) : Arrays.asList("rasdial", name);
		return result(exec(cmd));
	}

	@Override
	public synchronized OperationResult disconnectAll() {
		// getActiveConnectionsList takes the monitor already held; Java monitors are reentrant.
		if (isLinux() && getActiveConnectionsList().length == 0) {
			// интерфейсы ppp не подняты: разрывать нечего
			return new OperationResult(0, "");
		}
		List<String> cmd = isLinux() ? Arrays.asList("poff", "-a") : Arrays.asList("rasdial", "/disconnect");
		return result(exec(cmd));
	}

	@Override
	public OperationResult getLastError() {
		return lastError;
	}

	private OperationResult result(Result r) {
		// Output is trimmed; only failures are remembered in lastError.
		OperationResult or = new OperationResult(r.code, r.output.trim());
		if (or.isError()) {
			lastError = or;
		}
		return or;
	}

	private static class Result {
		final int code;
		final String output;

		Result(int code, String output) {
			this.code = code;
			this.output = output;
		}
	}

	private static Result exec(List<String> cmd) {
		try {
			// stderr is merged into stdout so a single reader drains both.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out;
			try (InputStream in = p.getInputStream()) {
				// Output is read on its own thread so a process filling the pipe cannot block
				// while waitFor waits.
				FutureTask<String> reader = new FutureTask<String>(() -> IOUtils.toString(in, Charset.defaultCharset()));
				Thread t = new Thread(reader, "ppp-output");
				// Daemon, so a stuck reader does not keep the JVM alive.
				t.setDaemon(true);
				t.start();
				if (!p.waitFor(COMMAND_TIMEOUT, TimeUnit.SECONDS)) {
					// After a timeout the process is killed and its output dropped.
					p.destroy();
					return new Result(EXEC_ERROR, "Тайм-аут команды " + cmd);
				}
				// The reader may wait another 120 s, so one call can take about 240 s in all.
				out = reader.get(COMMAND_TIMEOUT, TimeUnit.SECONDS);
			}
			return new Result(p.exitValue(), out);
		} catch (TimeoutException ex) {
			return new Result(EXEC_ERROR, "Тайм-аут команды " + cmd);
		} catch (ExecutionException ex) {
			log.error("Ошибка запуска " + cmd, ex.getCause());
			// String.valueOf turns a null message into "null".
			return new Result(EXEC_ERROR, String.valueOf(ex.getCause().getMessage()));
		} catch (InterruptedException ex) {
			// Restore the interrupt flag for the caller.
			Thread.currentThread().interrupt();
			return new Result(EXEC_ERROR, "Прервано: " + cmd);
		} catch (IOException ex) {
			log.error("Ошибка запуска " + cmd, ex);
			return new Result(EXEC_ERROR, ex.getMessage());
		}
	}
}
