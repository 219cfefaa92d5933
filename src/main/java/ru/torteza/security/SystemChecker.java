package ru.torteza.security;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Проверка окружения автомата на признаки вмешательства: отладчик или агент в JVM, установленные
 * службы удалённого доступа и прослушиваемые TCP-порты. Службы и порты определяются на Linux
 * (юниты systemd и /proc/net/tcp), на других системах списки пустые.
 */
public class SystemChecker {

	private static final Logger log = Logger.getLogger(SystemChecker.class);

	/** Части имён служб удалённого доступа */
	private static final String[] REMOTE_ACCESS = {"ssh", "vnc", "teamviewer", "anydesk", "rdp", "telnet", "ammyy"};

	/**
	 * Directories are scanned in this order. A unit present in several of them is reported once
	 * per directory.
	 */
	private static final String[] UNIT_DIRS = {"/etc/systemd/system", "/lib/systemd/system", "/usr/lib/systemd/system"};

	private SystemChecker() {
	}

	/**
	 * Missing or unreadable directories and /proc files yield empty results, so this works on any
	 * OS.
	 */
	public static RiskFactors check() {
		List<String> factors = new LinkedList<String>();
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			// jdwp is tested first, so -agentlib:jdwp is reported as a debugger and not as an
			// agent.
			if (arg.contains("jdwp")) {
				factors.add("debugger: " + arg);
			} else if (arg.startsWith("-javaagent") || arg.startsWith("-agentpath") || arg.startsWith("-agentlib")) {
				factors.add("agent: " + arg);
			}
		}
		List<Service> services = findServices();
		int[] ports = findListeningPorts();
		return new RiskFactors(factors.toArray(new String[factors.size()]), services, ports);
	}

	private static List<Service> findServices() {
		List<Service> res = new LinkedList<Service>();
		for (String d : UNIT_DIRS) {
			// listFiles returns null when the directory is missing or unreadable.
			File[] units = new File(d).listFiles();
			if (units == null) {
				continue;
			}
			for (File unit : units) {
				String name = unit.getName();
				if (!name.endsWith(".service")) {
					continue;
				}
				// The break keeps a unit matching several names from being added more than once.
				for (String ra : REMOTE_ACCESS) {
					// The match is a case-insensitive substring, so "OpenSSH-server.service"
					// matches "ssh".
					if (name.toLowerCase().contains(ra)) {
						res.add(new Service(name.substring(0, name.length() - ".service".length()), readDescription(unit), unit));
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Returns the trimmed text after the first "Description=" line. Returns an empty string when
	 * there is no such line or the file cannot be read.
	 */
	private static String readDescription(File unit) {
		try {
			for (String line : FileUtils.readLines(unit, StandardCharsets.UTF_8)) {
				if (line.startsWith("Description=")) {
					return line.substring("Description=".length()).trim();
				}
			}
		} catch (IOException ex) {
			log.debug("Не могу прочитать " + unit + ": " + ex.getMessage());
		}
		return "";
	}

	/**
	 * Порты в состоянии LISTEN (код 0A) из /proc/net/tcp и /proc/net/tcp6.
	 */
	private static int[] findListeningPorts() {
		// TreeSet drops a port seen in both tcp and tcp6 and keeps the ports sorted in ascending
		// order.
		TreeSet<Integer> ports = new TreeSet<Integer>();
		for (String name : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
			File f = new File(name);
			if (!f.canRead()) {
				continue;
			}
			try {
				for (String line : FileUtils.readLines(f, StandardCharsets.UTF_8)) {
					// Column 1 is the local address as hex IP:port, and column 3 is the state. For
					// example, "0100007F:1F90" gives port 0x1F90 = 8080. The header line holds
					// "st" in column 3, so it never matches.
					String[] cols = line.trim().split("\\s+");
					if (cols.length > 3 && "0A".equals(cols[3]) && cols[1].contains(":")) {
						ports.add(Integer.parseInt(cols[1].substring(cols[1].lastIndexOf(':') + 1), 16));
					}
				}
			} catch (Exception ex) {
				log.debug("Не могу прочитать " + f + ": " + ex.getMessage());
			}
		}
		int[] res = new int[ports.size()];
		int i = 0;
		for (Integer p : ports) {
			res[i++] = p;
		}
		return res;
	}
}
