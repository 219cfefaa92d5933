package ru.torteza.media;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.log4j.Logger;

/**
 * Проигрыватель звуковых подсказок. Файлы ищутся в папке языка текущей локали внутри папки
 * звуков (например sound/ru/pay_data.mp3), затем в самой папке звуков. Звуки проигрываются по
 * одному в отдельном потоке средствами javax.sound; файл формата, который система не умеет
 * проигрывать, пропускается с записью в журнал.
 */
public class MediaPlayer {

	private static final Logger log = Logger.getLogger(MediaPlayer.class);

	private static final MediaPlayer instance = new MediaPlayer();

	/**
	 * A single daemon thread: sounds play one after another in the order asked, and a playing
	 * sound does not keep the JVM from exiting.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MediaPlayer");
		t.setDaemon(true);
		return t;
	});

	/**
	 * volatile because the setters and play() may run on different threads.
	 */
	private volatile String directory = "sound/";
	private volatile Locale locale = Locale.getDefault();

	private MediaPlayer() {
	}

	public static MediaPlayer getInstance() {
		return instance;
	}

	/** @param directory папка звуковых файлов */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/** @param locale локаль, язык которой выбирает папку звуков */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Проигрывает звук в фоне; null или пустое имя не проигрывается.
	 *
	 * @param name имя файла звука
	 */
	public void play(String name) {
		// Blank names are skipped silently, while a missing file is logged as a warning.
		if (name == null || name.trim().isEmpty()) {
			return;
		}
		// The file is chosen on the caller's thread with the directory and locale of that moment.
		final File file = find(name.trim());
		if (file == null) {
			log.warn("Звук не найден: " + name);
			return;
		}
		executor.execute(() -> playFile(file));
	}

	private File find(String name) {
		Locale l = locale;
		// The language folder comes first, e.g. sound/ru/name, then sound/name; a locale without a
		// language goes straight to the second.
		if (l != null && !l.getLanguage().isEmpty()) {
			File f = new File(directory, l.getLanguage() + File.separator + name);
			if (f.isFile()) {
				return f;
			}
		}
		File f = new File(directory, name);
		return f.isFile() ? f : null;
	}

	private void playFile(File file) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
			final Clip clip = AudioSystem.getClip();
			final Object done = new Object();
			// The listener is added before open and start, so the STOP event cannot be missed.
			clip.addLineListener(e -> {
				if (e.getType() == LineEvent.Type.STOP) {
					synchronized (done) {
						done.notifyAll();
					}
				}
			});
			clip.open(in);
			try {
				// start() runs while holding the lock, so the STOP notify cannot come before
				// wait() has released it.
				synchronized (done) {
					clip.start();
					// Waits for the clip's length plus one second, and at least one second; a 2.5
					// s clip waits up to 3500 ms.
					done.wait(Math.max(1000L, clip.getMicrosecondLength() / 1000L + 1000L));
				}
			} finally {
				// Closed after a timeout or an interrupt too, which releases the line.
				clip.close();
			}
		} catch (InterruptedException ex) {
			// Keeps the interrupt flag set; the sound is dropped.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			// Any other failure, such as an unsupported format, is logged and the thread goes on
			// with the next sound.
			log.warn("Не могу проиграть " + file + ": " + ex.getMessage());
		}
	}
}
