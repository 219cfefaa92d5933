package ru.torteza.cards.stub;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.Epp;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hdw.handling.DeviceHandling;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: the encrypting PIN pad of the card module. Control commands (device {@code pinpad}):
 * {@code pinpad pin 1234} - the customer types 1234 and presses Enter; {@code pinpad key 7} - one
 * digit; {@code pinpad clear}; {@code pinpad enter}; {@code pinpad cancel}. Keys count only while
 * the card module asks for a PIN. The PIN block it gives is the clear ISO 9564 format 0 block (PIN
 * field XOR PAN field), hex; a real pad encrypts it with its session key.
 */
public class EppStub implements Epp {
	private static final Logger log = Logger.getLogger("cardmodule");

	private final DeviceHandling handling = new DeviceHandling();
	private final StringBuilder digits = new StringBuilder();
	private EppListener listener;
	private String pan;

	public EppStub(String name, String port) {
		DeviceInfo info = new DeviceInfo(DeviceClass.Pinpad.getCode(), name);
		info.setPort(port);
		handling.setInfo(info);
		handling.setState(new DeviceState(DeviceClass.Pinpad.getCode(), 0, 0));
		DeviceControl.register("pinpad", this::command);
	}

	private void command(String command, String[] args) {
		if ("pin".equals(command) && args.length > 0) {
			for (char c : args[0].toCharArray()) {
				key(c);
			}
			enter();
		} else if ("key".equals(command) && args.length > 0) {
			key(args[0].charAt(0));
		} else if ("clear".equals(command)) {
			EppListener l;
			synchronized (this) {
				digits.setLength(0);
				l = listener;
			}
			if (l != null) {
				l.onDigits(0);
			}
		} else if ("enter".equals(command)) {
			enter();
		} else if ("cancel".equals(command)) {
			EppListener l = take();
			if (l != null) {
				l.onCancel();
			}
		}
	}

	private void key(char c) {
		EppListener l;
		int n;
		synchronized (this) {
			if (listener == null || c < '0' || c > '9' || digits.length() >= 12) {
				log.info("Stand-in pin pad: key ignored");
				return;
			}
			digits.append(c);
			l = listener;
			n = digits.length();
		}
		l.onDigits(n);
	}

	private void enter() {
		String block;
		EppListener l;
		synchronized (this) {
			if (listener == null || digits.length() < 4) {
				log.info("Stand-in pin pad: enter ignored, " + digits.length() + " digits");
				return;
			}
			block = pinBlock(digits.toString(), pan);
		}
		l = take();
		if (l != null) {
			l.onPinBlock(block);
		}
	}

	private synchronized EppListener take() {
		EppListener l = listener;
		listener = null;
		digits.setLength(0);
		return l;
	}

	/** ISO 9564 format 0 */
	public static String pinBlock(String pin, String pan) {
		String pinField = "0" + Integer.toHexString(pin.length()).toUpperCase() + pin;
		while (pinField.length() < 16) {
			pinField += "F";
		}
		String digits = pan == null ? "" : pan.substring(0, Math.max(0, pan.length() - 1));
		String last12 = digits.length() > 12 ? digits.substring(digits.length() - 12) : digits;
		StringBuilder panField = new StringBuilder("0000");
		for (int i = last12.length(); i < 12; i++) {
			panField.append('0');
		}
		panField.append(last12);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			int x = Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16);
			sb.append(Character.toUpperCase(Character.forDigit(x, 16)));
		}
		return sb.toString();
	}

	@Override
	public synchronized void startPinEntry(String pan, EppListener listener) {
		this.pan = pan;
		this.listener = listener;
		digits.setLength(0);
		log.info("Stand-in pin pad: enter the PIN (control: pinpad pin NNNN)");
	}

	@Override
	public void stopPinEntry() {
		take();
	}

	@Override
	public void addDeviceInfoListener(DeviceInfoListener l) {
		handling.addDeviceInfoListener(l);
	}

	@Override
	public void addDeviceProblemListener(DeviceProblemListener l) {
		// the stand-in has no problems to tell
	}

	@Override
	public void addStateListener(DeviceStateListener l) {
		handling.addStateListener(l);
	}

	@Override
	public String toString() {
		return "EppStub";
	}
}
