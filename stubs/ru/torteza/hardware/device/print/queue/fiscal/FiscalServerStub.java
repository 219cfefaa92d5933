package ru.torteza.hardware.device.print.queue.fiscal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.torteza.operation.Operation;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: the fiscal server that registers receipts. Each registered receipt is written to
 * {@code fiscal-server/} of the home folder. Control commands (device {@code fiscalserver}):
 * {@code fiscalserver down [code]} (status code, 1 by default), {@code fiscalserver up}.
 */
public class FiscalServerStub implements FiscalServer {

	private static final Logger log = Logger.getLogger("print");
	private static final AtomicInteger counter = new AtomicInteger();

	private volatile int status;

	public FiscalServerStub() {
		DeviceControl.register("fiscalserver", (command, args) -> {
			if ("down".equals(command)) {
				status = args.length > 0 ? Integer.parseInt(args[0]) : 1;
			} else if ("up".equals(command)) {
				status = 0;
			}
			log.info("Stand-in fiscal server status: " + status);
		});
	}

	@Override
	public int getStatus() throws IOException {
		return status;
	}

	@Override
	public void register(Operation operation, String document) throws IOException {
		if (status != 0) {
			throw new IOException("fiscal server is not available, status " + status);
		}
		File dir = new File(DeviceControl.getHome(), "fiscal-server");
		dir.mkdirs();
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		Files.write(new File(dir, stamp + "-" + counter.incrementAndGet() + ".txt").toPath(),
				(operation + "\n\n" + document).getBytes(StandardCharsets.UTF_8));
	}
}
