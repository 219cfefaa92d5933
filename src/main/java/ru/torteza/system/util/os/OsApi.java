package ru.torteza.system.util.os;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;

/**
 * Действия операционной системы: время и часовой пояс, VPN, панель управления, скрипты.
 * Команды выполняет {@link ProcessExecutor}, заданный при запуске приложения. VPN, модем и
 * настройка кофейного автомата управляются скриптами папки bin домашней папки
 * ({@code vpn-start}, {@code vpn-stop}, {@code gsm-control}, {@code cm-setup} с расширением .sh
 * в Linux и .bat в Windows).
 */
public class OsApi {

	private static final Logger log = Logger.getLogger(OsApi.class);

	private static final OsApi instance = new OsApi();

	/**
	 * Replaced through setExecutor; a null argument is ignored, so this is never null.
	 */
	private ProcessExecutor executor = new ProcessExecutor();

	private OsApi() {
	}

	public static OsApi getInstance() {
		return instance;
	}

	public synchronized void setExecutor(ProcessExecutor executor) {
		if (executor != null) {
			this.executor = executor;
		}
	}

	/**
	 * Synchronized with setExecutor so every thread sees the latest executor.
	 */
	private synchronized ProcessExecutor executor() {
		return executor;
	}

	private static boolean isLinux() {
		return OsDetector.current() == OsDetector.LINUX;
	}

	private static boolean isWindows() {
		return OsDetector.current() == OsDetector.WINDOWS;
	}

	/**
	 * Устанавливает системное время.
	 *
	 * @return код завершения команды (0 - успешно), -1 - ошибка запуска или ОС не поддерживается
	 */
	public int setLocalTime(Date date) {
		try {
			if (isLinux()) {
				// SimpleDateFormat uses the JVM default time zone, so the local wall-clock time is
				// passed to date.
				String value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
				return executor().execute("date", "-s", value);
			}
			if (isWindows()) {
				// Date and time are two commands; a failed date returns its code and leaves the
				// time unset.
				int res = executor().execute("cmd", "/c", "date", new SimpleDateFormat("dd-MM-yyyy").format(date));
				if (res != 0) {
					return res;
				}
				return executor().execute("cmd", "/c", "time", new SimpleDateFormat("HH:mm:ss").format(date));
			}
			log.warn("Установка времени не поддерживается в этой ОС");
		} catch (Exception ex) {
			log.error("Ошибка установки времени: " + ex.getMessage());
		}
		return -1;
	}

	/**
	 * Устанавливает часовой пояс по смещению от UTC в часах.
	 *
	 * @return код завершения команды (0 - успешно), -1 - ошибка запуска или ОС не поддерживается
	 */
	public int setTimeZone(int offsetHours) {
		try {
			if (isLinux()) {
				// в зонах Etc/GMT знак обратный: UTC+5 - это Etc/GMT-5
				String zone = offsetHours == 0 ? "Etc/GMT" : "Etc/GMT" + (offsetHours > 0 ? "-" : "+") + Math.abs(offsetHours);
				return executor().execute("timedatectl", "set-timezone", zone);
			}
			log.warn("Установка часового пояса не поддерживается в этой ОС");
		} catch (Exception ex) {
			log.error("Ошибка установки часового пояса: " + ex.getMessage());
		}
		return -1;
	}

	public void startVpn() throws OsException {
		runBinScript("vpn-start");
	}

	public void stopVpn() throws OsException {
		runBinScript("vpn-stop");
	}

	/**
	 * Открывает панель управления ОС.
	 */
	public void openControlPanel() throws OsException {
		if (!isWindows()) {
			throw new OsException("Панель управления доступна только в Windows");
		}
		try {
			executor().start("control");
		} catch (Exception ex) {
			throw new OsException("Не могу открыть панель управления", ex);
		}
	}

	/**
	 * Открывает программу управления GSM-модемом.
	 */
	public void openControlGSM() throws OsException {
		startBinScript("gsm-control");
	}

	/**
	 * Запускает программу настройки кофейного автомата от имени пользователя сервисного меню.
	 */
	public void startCMSetup(String userId, String login) throws OsException {
		startBinScript("cm-setup", userId, login);
	}

	/**
	 * Выполняет скрипт и ждёт его завершения.
	 *
	 * @throws OsException если скрипт не найден, не запустился или завершился с ненулевым кодом
	 */
	public void runScript(String script, String[] args) throws OsException {
		File f = new File(script);
		if (!f.isFile()) {
			throw new OsException("Скрипт не найден: " + script);
		}
		List<String> cmd = command(f);
		if (args != null) {
			for (String a : args) {
				// ProcessBuilder rejects null elements, so null arguments are passed as empty
				// strings.
				cmd.add(a == null ? "" : a);
			}
		}
		int code;
		try {
			code = executor().execute(cmd.toArray(new String[0]));
		} catch (InterruptedException ex) {
			// The interrupt flag is restored before wrapping the interruption.
			Thread.currentThread().interrupt();
			throw new OsException("Выполнение скрипта прервано: " + script, ex);
		} catch (Exception ex) {
			throw new OsException("Ошибка выполнения скрипта " + script, ex);
		}
		// A non-zero exit code is reported as an error, unlike startBinScript, which never sees
		// it.
		if (code != 0) {
			throw new OsException("Скрипт " + script + " завершился с кодом " + code);
		}
	}

	private void runBinScript(String name, String... args) throws OsException {
		runScript(binScript(name).getAbsolutePath(), args);
	}

	private void startBinScript(String name, String... args) throws OsException {
		File f = binScript(name);
		if (!f.isFile()) {
			throw new OsException("Скрипт не найден: " + f.getAbsolutePath());
		}
		List<String> cmd = command(f);
		// Same null handling as in runScript; the script runs without waiting.
		for (String a : args) {
			cmd.add(a == null ? "" : a);
		}
		try {
			executor().start(cmd.toArray(new String[0]));
		} catch (Exception ex) {
			throw new OsException("Ошибка запуска " + f.getAbsolutePath(), ex);
		}
	}

	private static File binScript(String name) {
		// Every system but Windows, including unrecognized ones, gets the .sh name.
		return new File(PathUtils.getAppHome() + File.separator + "bin", name + (isWindows() ? ".bat" : ".sh"));
	}

	private static List<String> command(File script) {
		List<String> cmd = new ArrayList<>();
		String name = script.getName().toLowerCase();
		// Batch files go through "cmd /c" and .sh through "sh", so no execute bit is needed; other
		// files are run directly.
		if (name.endsWith(".bat") || name.endsWith(".cmd")) {
			cmd.add("cmd");
			cmd.add("/c");
		} else if (name.endsWith(".sh")) {
			cmd.add("sh");
		}
		cmd.add(script.getAbsolutePath());
		return cmd;
	}
}
