package ru.torteza.hdw.dev.cashdisp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.currency.Cash;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxId;
import ru.torteza.storage.cash.BoxInfo;
import ru.torteza.storage.cash.Store;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in for the bill dispenser driver (type CdmStub): three dispense cassettes (boxes 0-2,
 * 2000 notes each) and a reject cassette (box 3). Box contents are kept by the project's
 * {@link Store} in the data folder. Notes it presents are written to the file {@code cdm-out} of
 * the home folder. Control lines (device name {@code cdm}):
 * <pre>
 * cdm fill 0 100 50      put 50 notes of 100 into box 0
 * cdm box 1 out          box 1 is pulled out
 * cdm box 1 in           box 1 is back
 * cdm jam 2              box 2 jams: it presents nothing
 * cdm ok                 all boxes are fixed
 * </pre>
 */
public class CdmStub implements CashDispenserDriver {

	private static final int LOW = 20;

	private final SerialPort port;
	private final org.slf4j.Logger log;
	private final Store store;
	private final CashOutModule module;
	private final List<BoxStateListener> boxListeners = new CopyOnWriteArrayList<BoxStateListener>();
	private final List<DeviceInfoListener> infoListeners = new CopyOnWriteArrayList<DeviceInfoListener>();
	private final List<DeviceStateListener> stateListeners = new CopyOnWriteArrayList<DeviceStateListener>();
	private final List<DeviceProblemListener> problemListeners = new CopyOnWriteArrayList<DeviceProblemListener>();

	public CdmStub(SerialPort port, String dataDir, org.slf4j.Logger log) {
		this.port = port;
		this.log = log;
		store = new Store(dataDir, new BoxInfo[] {
				new BoxInfo(BoxInfo.DISPENSE, 2000), new BoxInfo(BoxInfo.DISPENSE, 2000),
				new BoxInfo(BoxInfo.DISPENSE, 2000), new BoxInfo(BoxInfo.REJECT, 500) });
		module = new CashOutModule() {
			@Override
			public Store getStore() {
				return store;
			}

			@Override
			public int dispense(int box, int count) throws IOException {
				return present(box, count);
			}
		};
		DeviceControl.register("cdm", this::command);
	}

	private int present(int index, int count) throws IOException {
		Box box = store.getBoxes()[index];
		if (!box.getPhysicalBox().isOperable()) {
			log.info("Box " + index + " is not operable, nothing presented");
			return 0;
		}
		int given = Math.min(count, box.getCount());
		try (FileWriter out = new FileWriter(new File(DeviceControl.getHome(), "cdm-out"), true)) {
			for (java.util.Map.Entry<ru.torteza.hardware.currency.Denomination, Integer> e : box.getCounts().entrySet()) {
				out.write("box " + index + ": " + given + " x " + e.getKey() + "\n");
				break;
			}
		}
		int left = box.getCount() - given;
		notifyBox(index, left == 0 ? BoxState.Empty : left < LOW ? BoxState.Low : BoxState.Ok);
		return given;
	}

	private void notifyBox(int index, BoxState state) {
		for (BoxStateListener l : boxListeners) {
			l.onChange(new BoxId(index), state);
		}
	}

	private void command(String cmd, String[] args) {
		Box[] boxes = store.getBoxes();
		if ("fill".equals(cmd) && args.length >= 3) {
			int i = Integer.parseInt(args[0]);
			boxes[i].add(Cash.getBill(SystemProp.getCurrency(), Integer.parseInt(args[1])), Integer.parseInt(args[2]));
			notifyBox(i, BoxState.Ok);
		} else if ("box".equals(cmd) && args.length >= 2) {
			int i = Integer.parseInt(args[0]);
			boolean in = "in".equals(args[1]);
			boxes[i].getPhysicalBox().setPresent(in);
			notifyBox(i, in ? BoxState.Ok : BoxState.Missing);
		} else if ("jam".equals(cmd) && args.length >= 1) {
			int i = Integer.parseInt(args[0]);
			boxes[i].getPhysicalBox().setFailed(true);
			notifyBox(i, BoxState.Failure);
		} else if ("ok".equals(cmd)) {
			for (Box b : boxes) {
				b.getPhysicalBox().setFailed(false);
				b.getPhysicalBox().setPresent(true);
				notifyBox(b.getId(), BoxState.Ok);
			}
		} else {
			log.warn("cdm: unknown command " + cmd);
		}
	}

	@Override
	public CashOutModule getCashOutModule() {
		return module;
	}

	@Override
	public void addBoxStateListener(BoxStateListener l) {
		boxListeners.add(l);
	}

	@Override
	public void addDeviceInfoListener(DeviceInfoListener l) {
		infoListeners.add(l);
	}

	@Override
	public void addStateListener(DeviceStateListener l) {
		stateListeners.add(l);
	}

	@Override
	public void addDeviceProblemListener(DeviceProblemListener l) {
		problemListeners.add(l);
	}

	@Override
	public List<Thread> getThreads() {
		return new ArrayList<Thread>();
	}

	@Override
	public String toString() {
		return "CdmStub(" + (port == null ? null : port.getName()) + ")";
	}
}
