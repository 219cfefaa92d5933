package ru.torteza.app;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * The harness of the end-to-end kiosk tests, in steps so a test can edit its home copy in between:
 * {@link #copyHome} (a fresh copy of home/), {@link #startServer} (the stand-in processing server on a
 * free port, the copy's http-port pointed at it), {@link #startKiosk} ({@link KioskDriver} in its own JVM
 * on a free app.port, its "&gt; " answers collected), {@link #until} to drive it, {@link #close} at the end.
 */
class KioskSession {

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Writer commands;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	/** How much of the end of the log {@link #logTail} gives */
	private final int tailChars;

	KioskSession() {
		this(3000);
	}

	KioskSession(int tailChars) {
		this.tailChars = tailChars;
	}

	/** Copies home/ to a new temp folder named after the prefix. */
	File copyHome(String prefix) throws IOException {
		// A new uniquely named folder per call; close deletes it.
		home = Files.createTempDirectory(prefix).toFile();
		FileUtils.copyDirectory(new File("home"), home);
		return home;
	}

	File home() {
		return home;
	}

	/** Starts the stand-in processing server on a free port (data in home/server) and points configuration.xml at it. */
	HttpServer startServer() throws IOException {
		// Port 0 lets the system pick a free port; home/configuration.xml must hold http-port 8090
		// for replace to succeed.
		server = ProcessingServerStub.start(0, new File(home, "server"));
		replace(new File(home, "configuration.xml"), "\"http-port\" value=\"8090\"",
				"\"http-port\" value=\"" + server.getAddress().getPort() + "\"");
		return server;
	}

	/** Starts the kiosk in its own JVM on a free app.port; its stderr goes to home/err.txt. */
	Process startKiosk() throws IOException {
		int appPort;
		// The socket is closed right after its port is read, so the kiosk can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			appPort = s.getLocalPort();
		}
		// Same java binary and class path as the test JVM; stderr is appended, so a restart keeps
		// the earlier output in err.txt.
		kiosk = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + appPort,
				"-cp", System.getProperty("java.class.path"), KioskDriver.class.getName()))
				.directory(home).redirectError(ProcessBuilder.Redirect.appendTo(new File(home, "err.txt"))).start();
		commands = new OutputStreamWriter(kiosk.getOutputStream(), StandardCharsets.UTF_8);
		// The reader keeps this process even after stopKiosk clears the field or a restart
		// replaces it.
		final Process p = kiosk;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					// Only lines starting with "> " are answers; all other output is dropped.
					if (line.startsWith("> ")) {
						answers.add(line.substring(2));
					}
				}
			} catch (IOException e) {
				// the kiosk has ended
			}
		});
		// Daemon, so a reader blocked on a kiosk that never ends does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		return kiosk;
	}

	Process process() {
		return kiosk;
	}

	/** Closes the kiosk's input and waits for it to end (or ends it). */
	void stopKiosk() throws Exception {
		if (kiosk != null) {
			try {
				kiosk.getOutputStream().close();
			} catch (IOException e) {
				// already ended
			}
			// The kiosk gets 5 s to end after its input closes, then is killed.
			if (!kiosk.waitFor(5, TimeUnit.SECONDS)) {
				kiosk.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
			// Cleared, so close after stopKiosk does not stop it twice.
			kiosk = null;
		}
	}

	/** Stops the kiosk and the server, deletes the home copy. */
	void close() throws Exception {
		stopKiosk();
		if (server != null) {
			server.stop(0);
		}
		FileUtils.deleteQuietly(home);
	}

	/** Sends a driver command until its answer contains the expected text (or the time is up). */
	String until(String command, String expected, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String answer = null;
		do {
			// Stale answers are dropped before each send, so the poll sees only output after this
			// command.
			answers.clear();
			commands.write(command + "\n");
			commands.flush();
			// Each try waits up to 10 s for an answer, so a call can overrun millis by about 10 s;
			// the loop also stops once the kiosk has died.
			answer = answers.poll(10, TimeUnit.SECONDS);
			if (answer != null && answer.contains(expected)) {
				return answer;
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end && kiosk.isAlive());
		throw new AssertionError("'" + command + "' gives no '" + expected + "' but: " + answer + "\n" + logTail());
	}

	String logTail() throws IOException {
		File log = new File(home, "log/terminal.log");
		String text = log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "(no log)";
		// The last tailChars characters, or the whole log when it is shorter.
		return text.substring(Math.max(0, text.length() - tailChars));
	}

	/** A non-empty file of dir whose name holds name, or null when the time is up. */
	File await(File dir, String name, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Only non-empty files count; when several match, the first in listFiles order is
			// returned.
			File[] files = dir.listFiles((d, n) -> n.contains(name) && new File(d, n).length() > 0);
			if (files != null && files.length > 0) {
				return files[0];
			}
			Thread.sleep(200);
		}
		return null;
	}

	/** The file of dir whose name holds name and whose text holds all of contents, or null when the time is up. */
	File awaitText(File dir, String name, long millis, String... contents) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			File[] files = dir.listFiles((d, n) -> n.contains(name));
			// listFiles gives null while the folder does not exist yet; that counts as no files.
			for (File f : files == null ? new File[0] : files) {
				String text = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
				// All contents must be in one file; with no contents the first file found matches.
				if (Arrays.stream(contents).allMatch(text::contains)) {
					return f;
				}
			}
			Thread.sleep(200);
		}
		return null;
	}

	/** The text of the printed document holding the given text */
	String printed(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			File[] files = new File(home, "printed").listFiles();
			for (File f : files == null ? new File[0] : files) {
				String t = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
				if (t.contains(text)) {
					return t;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("nothing printed with " + text + "\n" + logTail());
	}

	/** The text of a file of the home copy. */
	String read(String path) throws IOException {
		return FileUtils.readFileToString(new File(home, path), StandardCharsets.UTF_8);
	}

	/** Replaces the first occurrence of a text the file must hold. */
	static void replace(File file, String from, String to) throws IOException {
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		// A sample that no longer holds the text fails here instead of leaving the file unchanged.
		assertTrue(file + " holds " + from, text.contains(from));
		// Pattern.quote makes from literal, but replaceFirst still reads "$" and "\" in to as
		// special, so to must hold neither.
		FileUtils.writeStringToFile(file, text.replaceFirst(Pattern.quote(from), to), StandardCharsets.UTF_8);
	}
}
