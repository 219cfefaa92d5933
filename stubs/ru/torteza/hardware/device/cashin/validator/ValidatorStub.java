package ru.torteza.hardware.device.cashin.validator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.DriverControl;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in for the bill validator driver (types ValidatorStub, ValidatorStub2). It keeps the
 * device state and takes a person's actions from the control file (device name {@code validator},
 * {@code validator2} for the second type) or from the keyboard (F1-F4 notes, F9 box out, F10 jam,
 * F12 recover through {@link DriverControl}):
 * <pre>
 * validator note 100     insert a genuine note of nominal 100 (stacked if the payment allows it)
 * validator fake         insert a note the device does not recognise (returned)
 * validator jam          jam in the head
 * validator box out      the cash box is pulled out
 * validator box in       the cash box is back
 * validator ok           the device recovers
 * validator offline      the device stops answering
 * </pre>
 */
public class ValidatorStub extends Validator implements DriverControl {

	private static final Logger log = Logger.getLogger("cashin");

	private final String name;
	private final BlockingQueue<Runnable> actions = new LinkedBlockingQueue<Runnable>();

	public ValidatorStub(DeviceType type, SerialPort port, String name) {
		this.name = name;
		info = new DeviceInfo(type);
		info.setVendor("Stub");
		info.setModel(type.getName());
		info.setSerial(name + "-0001");
		info.setFirmware("1.0");
		info.setPort(port == null ? null : port.getName());
		DeviceControl.register(name, this::command);
	}

	/** @return the unit of this nominal that the device accepts, or null */
	protected CashUnit unitByNominal(Sum nominal) {
		CashFactory f = CashFactory.getDefaultInstance();
		return f == null ? null : f.getCashUnitByNominal(nominal);
	}

	/** @return the unit with this channel number, or null */
	protected CashUnit unitById(int id) {
		CashFactory f = CashFactory.getDefaultInstance();
		return f == null ? null : f.getCashUnitById(id);
	}

	/** Name of the control command that inserts money */
	protected String insertCommand() {
		return "note";
	}

	private void command(String cmd, String[] args) {
		if (cmd.equals(insertCommand()) && args.length > 0) {
			CashUnit cu = unitByNominal(new Sum(Double.parseDouble(args[0])));
			actions.add(() -> insert(cu));
		} else if ("fake".equals(cmd)) {
			actions.add(() -> insert(null));
		} else if ("jam".equals(cmd)) {
			actions.add(() -> setStatus(ValidatorStatus.JammInHead));
		} else if ("box".equals(cmd) && args.length > 0 && "out".equals(args[0])) {
			actions.add(() -> setStatus(ValidatorStatus.StackOut));
		} else if ("box".equals(cmd) || "ok".equals(cmd)) {
			actions.add(() -> setStatus(ValidatorStatus.Ok));
		} else if ("offline".equals(cmd)) {
			actions.add(() -> setStatus(ValidatorStatus.ConnectionError));
		} else {
			log.warn(name + ": unknown command " + cmd);
		}
	}

	private void insert(CashUnit cu) {
		if (getStatus() != ValidatorStatus.Ok) {
			log.info(name + ": device is in state " + getStatus() + ", the note is not taken");
			return;
		}
		if (cu == null) {
			log.info(name + ": unknown note returned");
			rejected();
		} else if (escrow(cu)) {
			stacked(cu);
		} else {
			log.info(name + ": " + cu + " returned");
		}
	}

	@Override
	public void run() {
		setStatus(ValidatorStatus.Init);
		setStatus(ValidatorStatus.Ok);
		while (!Thread.currentThread().isInterrupted()) {
			try {
				actions.take().run();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException ex) {
				log.error(name + ": action failed", ex);
			}
		}
	}

	@Override
	public DriverControl getDriverControl() {
		return this;
	}

	@Override
	public void onNote(int noteId) {
		CashUnit cu = unitById(noteId);
		actions.add(() -> insert(cu));
	}

	@Override
	public void onProtectedNote(int noteId) {
		onNote(noteId);
	}

	@Override
	public void onFroudNote(int noteId) {
		actions.add(() -> insert(null));
	}

	@Override
	public void onStackOut() {
		actions.add(() -> setStatus(ValidatorStatus.StackOut));
	}

	@Override
	public void onJamm() {
		actions.add(() -> setStatus(ValidatorStatus.JammInHead));
	}

	@Override
	public void onRecover() {
		actions.add(() -> setStatus(ValidatorStatus.Ok));
	}

	@Override
	public String toString() {
		return "ValidatorStub(" + name + ")";
	}
}
