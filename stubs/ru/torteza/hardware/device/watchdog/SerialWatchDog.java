package ru.torteza.hardware.device.watchdog;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: a watchdog board on a serial port. Keeps the count and time of modem resets and the
 * state of its inputs. Control commands (device {@code watchdog}):
 * {@code watchdog switch <n> open|close} changes input n, {@code watchdog state} logs the state.
 */
public class SerialWatchDog extends WatchDog {

	private static final Logger log = Logger.getLogger("app");

	private final DeviceType type;
	private final SerialPort port;
	private volatile int modemResets;
	private volatile long lastModemReset;

	public SerialWatchDog(DeviceType type, SerialPort port, WatchDogSettings settings) {
		super(settings);
		this.type = type;
		this.port = port;
		DeviceControl.register("watchdog", (command, args) -> {
			if ("switch".equals(command) && args.length == 2) {
				onSwitch(Integer.parseInt(args[0]), "open".equals(args[1]));
			} else if ("state".equals(command)) {
				log.info("Stand-in watchdog: modem resets " + modemResets + ", last " + lastModemReset + ", " + getSettings());
			}
		});
	}

	@Override
	public DeviceInfo getInfo() {
		DeviceInfo info = new DeviceInfo(type);
		info.setPort(port.getName());
		return info;
	}

	@Override
	public synchronized void resetModem() throws IOException {
		modemResets++;
		lastModemReset = System.currentTimeMillis();
		log.info("Stand-in watchdog: modem power reset on channel " + getSettings().getModemChannel() + " (" + modemResets + ")");
	}

	public int getModemResets() {
		return modemResets;
	}

	@Override
	public String toString() {
		return "SerialWatchDog[" + type + "@" + port.getName() + "]";
	}
}
