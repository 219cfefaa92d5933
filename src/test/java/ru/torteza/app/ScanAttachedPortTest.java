package ru.torteza.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * {@code Main scan} in its own JVM on a fresh copy of the sample home: a port attached by a line of
 * the device control file written before the start is scanned too.
 */
public class ScanAttachedPortTest {

	@Test(timeout = 90000)
	public void scanFindsPortAttachedInControlFile() throws Exception {
		File home = Files.createTempDirectory("kiosk-scan").toFile();
		try {
			FileUtils.copyDirectory(new File("home"), home);
			// The control line is written before the JVM starts, so it is already in the file when
			// the scan begins.
			FileUtils.writeStringToFile(new File(home, "control"), "port attach COM3 HopperStub\n", StandardCharsets.UTF_8);
			int port;
			// Port 0 lets the system pick a free port. The socket is closed before the child
			// starts, so the child can take the port.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			Process scan = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + port, "-cp", System.getProperty("java.class.path"),
					Main.class.getName(), "scan").directory(home).redirectErrorStream(true)
					.redirectOutput(new File(home, "out.txt")).start();
			// False if the scan JVM has not ended within 60 s.
			assertTrue(scan.waitFor(60, TimeUnit.SECONDS));
			String log = FileUtils.readFileToString(new File(home, "log/terminal.log"), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("На порту COM3 найдено устройство HopperStub"));
		} finally {
			FileUtils.deleteQuietly(home);
		}
	}
}
