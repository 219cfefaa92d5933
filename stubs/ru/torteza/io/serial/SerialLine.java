package ru.torteza.io.serial;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.stub.DeviceControl;

/**
 * Stand-in for the machine's serial lines and what is plugged into them. The lines are read from
 * the file {@code serial-ports} of the home folder, one line a port: {@code <port> [<device type>]}
 * (for example {@code COM1 ValidatorStub}; a port without a type has nothing attached). The
 * device stand-in attached to a port answers the identification request of the port scan.
 * Control lines: {@code port attach COM3 HopperStub}, {@code port detach COM3}, {@code port list}.
 */
public final class SerialLine {

	private static final Logger log = Logger.getLogger(SerialLine.class);

	private static Map<String, String> ports;

	private SerialLine() {
	}

	private static synchronized Map<String, String> ports() {
		if (ports == null) {
			ports = new LinkedHashMap<String, String>();
			File file = new File(DeviceControl.getHome(), "serial-ports");
			if (file.isFile()) {
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						String[] w = line.trim().split("\\s+");
						if (w[0].isEmpty() || w[0].startsWith("#")) {
							continue;
						}
						ports.put(w[0], w.length > 1 ? w[1] : null);
					}
				} catch (Exception ex) {
					log.error("Can't read " + file, ex);
				}
			}
			DeviceControl.register("port", SerialLine::command);
			// the port lines already in the control file count before the port names are read
			// (the control's watcher applies them in its own thread, later)
			File control = new File(DeviceControl.getHome(), "control");
			try {
				for (String line : control.isFile() ? Files.readAllLines(control.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
					if (line.trim().startsWith("port ")) {
						DeviceControl.execute(line);
					}
				}
			} catch (Exception ex) {
				log.error("Can't read " + control, ex);
			}
		}
		return ports;
	}

	private static synchronized void command(String cmd, String[] args) {
		Map<String, String> p = ports();
		if ("attach".equals(cmd) && args.length >= 2) {
			p.put(args[0], args[1]);
		} else if ("detach".equals(cmd) && args.length >= 1) {
			if (p.containsKey(args[0])) {
				p.put(args[0], null);
			}
		} else if ("list".equals(cmd)) {
			log.info("Serial lines: " + p);
		} else {
			log.warn("Unknown port command: " + cmd);
		}
	}

	/** @return names of the serial ports of the machine */
	public static synchronized List<String> getPortNames() {
		return new ArrayList<String>(ports().keySet());
	}

	/**
	 * Sends the identification request on the port.
	 *
	 * @return the type name the attached device answers with, or null if nothing answers
	 */
	public static synchronized String identify(String port, SerialParams params) {
		return ports().get(port);
	}
}
