package ru.torteza.hardware.device.fcontroller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: a fiscal controller (SKNO) on USB with its fiscal server link. Registered cash-ins
 * wait in the controller queue and are "transmitted" (appended to {@code fcontroller-sent.txt} of
 * the home folder) while the link is up. Control commands (device {@code fcontroller}):
 * {@code fcontroller offline} / {@code fcontroller online} (server link),
 * {@code fcontroller block} / {@code fcontroller unblock} (the controller is blocked).
 */
public class UsbFiscalController extends FiscalControllerAdapter {

	private static final Logger log = Logger.getLogger("fcontroller");

	private final DeviceType type;
	private final String serialNo;
	private final LinkedList<String> queue = new LinkedList<String>();
	private final Thread thread;
	private volatile boolean online = true;
	private volatile boolean operable = true;

	public UsbFiscalController(DeviceType type, String serialNo) {
		this.type = type;
		this.serialNo = serialNo == null || serialNo.isEmpty() ? "SKNO0000001" : serialNo;
		DeviceControl.register("fcontroller", (command, args) -> {
			if ("offline".equals(command)) {
				online = false;
			} else if ("online".equals(command)) {
				online = true;
			} else if ("block".equals(command)) {
				operable = false;
			} else if ("unblock".equals(command)) {
				operable = true;
			}
			update();
		});
		thread = new Thread(this::serve, "FiscalController");
		update();
	}

	private synchronized void update() {
		setStatus(new FiscalControllerStatus(online, operable, queue.size()));
	}

	private void serve() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				transmit();
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private synchronized void transmit() {
		if (!online || queue.isEmpty()) {
			return;
		}
		try (Writer w = new FileWriter(new File(DeviceControl.getHome(), "fcontroller-sent.txt"), true)) {
			while (!queue.isEmpty()) {
				w.write(queue.removeFirst() + "\n");
			}
		} catch (IOException ex) {
			log.error("Stand-in fiscal controller: " + ex.getMessage());
		}
		update();
	}

	@Override
	public DeviceInfo getInfo() {
		DeviceInfo info = new DeviceInfo(type);
		info.setSerial(serialNo);
		info.setPort("usb");
		return info;
	}

	@Override
	public List<Thread> getThreads() {
		return Collections.singletonList(thread);
	}

	@Override
	public synchronized void registerCashIn(long amount) {
		queue.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ";" + serialNo + ";cash-in;" + amount);
		log.info("Stand-in fiscal controller: cash-in " + amount + ", queue " + queue.size());
		update();
	}
}
