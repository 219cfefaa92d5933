package ru.torteza.system.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Запуск внешних программ операционной системы: ждёт завершения, пишет вывод программы в
 * журнал и возвращает код завершения.
 */
public class ProcessExecutor {

	private static final Logger log = Logger.getLogger(ProcessExecutor.class);

	/** Наибольшее время ожидания программы по умолчанию, мс. */
	public static final long DEFAULT_TIMEOUT = 5 * 60 * 1000L;

	/**
	 * Запускает программу в домашней папке и ждёт её завершения.
	 *
	 * @param command программа и её аргументы
	 * @return код завершения
	 */
	public int execute(String... command) throws IOException, InterruptedException {
		return execute(DEFAULT_TIMEOUT, command);
	}

	/**
	 * Запускает программу в домашней папке и ждёт её завершения не дольше timeout.
	 *
	 * @return код завершения
	 * @throws IOException если программу нельзя запустить или она не завершилась вовремя
	 */
	public int execute(long timeout, String... command) throws IOException, InterruptedException {
		log.info("Выполняю: " + Arrays.toString(command));
		ProcessBuilder pb = new ProcessBuilder(command);
		// Relative file arguments are resolved against the home folder, not the JVM's working
		// folder.
		pb.directory(new File(PathUtils.getAppHome()));
		// stderr is merged into stdout so one reader drains both; an undrained pipe can block the
		// program once its buffer fills.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
				String line;
				while ((line = br.readLine()) != null) {
					log.info("> " + line);
				}
			} catch (IOException ignored) {
			}
		}, "ProcessOutput");
		// Daemon, so a reader still waiting on a pipe held open by a child of the program does not
		// keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
			// The exit code is not read after a forced stop; the caller gets only the exception.
			process.destroyForcibly();
			throw new IOException("Программа не завершилась за " + timeout + " мс: " + command[0]);
		}
		// Bounded wait so the last output lines get logged without hanging if the pipe stays open.
		reader.join(1000);
		int code = process.exitValue();
		log.info("Код завершения: " + code);
		return code;
	}

	/**
	 * Запускает программу без ожидания завершения.
	 */
	public Process start(String... command) throws IOException {
		log.info("Запускаю: " + Arrays.toString(command));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(new File(PathUtils.getAppHome()));
		pb.redirectErrorStream(true);
		// Output is discarded because nothing reads it; an unread pipe could block the program.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		return pb.start();
	}
}
