package ru.torteza.hardware.device.print;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: the paper path of a physical printer. Each printed document goes to its own file in
 * {@code printed/} of the home folder. Control commands (device {@code printer}):
 * {@code printer paper out}, {@code printer paper near-end}, {@code printer ok},
 * {@code printer offline}, {@code printer error}.
 */
public class PaperStandIn {

	private static final Logger log = Logger.getLogger("print");
	private static final AtomicInteger counter = new AtomicInteger();

	private volatile boolean online = true;
	private volatile boolean paperEnd;
	private volatile boolean paperNearEnd;
	private volatile boolean error;
	private final String name;

	public PaperStandIn(String name) {
		this.name = name;
		DeviceControl.register("printer", this::command);
	}

	private void command(String command, String[] args) {
		if ("paper".equals(command) && args.length > 0 && "out".equals(args[0])) {
			paperEnd = true;
		} else if ("paper".equals(command) && args.length > 0 && "near-end".equals(args[0])) {
			paperNearEnd = true;
			paperEnd = false;
		} else if ("ok".equals(command)) {
			online = true;
			paperEnd = false;
			paperNearEnd = false;
			error = false;
		} else if ("offline".equals(command)) {
			online = false;
		} else if ("error".equals(command)) {
			error = true;
		} else {
			log.warn("Stand-in printer: unknown command " + command);
			return;
		}
		log.info("Stand-in printer " + name + ": " + status());
	}

	public PrinterStatus status() {
		return new PrinterStatus(online, paperEnd, paperNearEnd, error, error ? "device error" : null);
	}

	public void setError(boolean error) {
		this.error = error;
	}

	/** Prints a document: writes it to printed/&lt;time&gt;-&lt;n&gt;-&lt;kind&gt;.txt */
	public File print(String kind, String document) throws IOException {
		if (!online) {
			throw new IOException("printer is offline");
		}
		if (paperEnd) {
			throw new IOException("paper out");
		}
		if (error) {
			throw new IOException("printer error");
		}
		File dir = new File(DeviceControl.getHome(), "printed");
		dir.mkdirs();
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		File file = new File(dir, stamp + "-" + counter.incrementAndGet() + "-" + kind + ".txt");
		String text = document.endsWith("\n") ? document : document + "\n";
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		log.info("Stand-in printer " + name + " printed " + file);
		return file;
	}
}
