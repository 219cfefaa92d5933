package ru.torteza.stub;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Stand-in: the one way in to every device stand-in of stubs/. A person (or a test) appends lines
 * to the file {@code control} in the home folder (system property {@code app.home}); each line is
 * {@code <device> <command> [args...]}, for example {@code validator note 100} or
 * {@code printer take}. The device stand-ins register a handler under their device name.
 */
public final class DeviceControl {

	private static final Logger log = Logger.getLogger(DeviceControl.class);

	/** Handler of the commands of one device */
	public interface Handler {
		void command(String command, String[] args);
	}

	private static final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

	private static Thread watcher;

	private DeviceControl() {
	}

	/** The home folder the stand-ins keep their files in */
	public static File getHome() {
		return new File(System.getProperty("app.home", System.getProperty("user.dir")));
	}

	public static synchronized void register(String device, Handler handler) {
		handlers.put(device, handler);
		if (watcher == null) {
			watcher = new Thread(DeviceControl::watch, "device-control");
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	/** Runs one control line */
	public static boolean execute(String line) {
		String[] words = line.trim().split("\\s+");
		if (words.length < 2) {
			return false;
		}
		Handler handler = handlers.get(words[0]);
		if (handler == null) {
			log.warn("No device stand-in " + words[0]);
			return false;
		}
		String[] args = new String[words.length - 2];
		System.arraycopy(words, 2, args, 0, args.length);
		handler.command(words[1], args);
		return true;
	}

	private static void watch() {
		long offset = 0;
		File file = new File(getHome(), "control");
		while (true) {
			try {
				if (file.length() < offset) {
					offset = 0;
				}
				if (file.length() > offset) {
					try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
						in.seek(offset);
						byte[] data = new byte[(int) (in.length() - offset)];
						in.readFully(data);
						String text = new String(data, StandardCharsets.UTF_8);
						int end = text.lastIndexOf('\n') + 1;
						offset += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
						for (String line : text.substring(0, end).split("\n")) {
							if (!line.trim().isEmpty()) {
								execute(line);
							}
						}
					}
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				log.error("Control line failed", e);
			}
		}
	}
}
