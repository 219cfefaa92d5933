package ru.torteza.hardware.device.hopper;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in for the coin hopper driver (type HopperStub). Coins it gives out are written to the
 * file {@code hopper-out} of the home folder (one line a coin: where and nominal). Control lines
 * (device name {@code hopper}):
 * <pre>
 * hopper jam      the hopper jams: the next coin fails and the state becomes 1
 * hopper empty    the hopper runs dry: the next coin fails, the state becomes 2
 * hopper ok       the hopper is fixed (state 0)
 * </pre>
 */
public class HopperStub extends BaseHopper {

	private static final Logger log = Logger.getLogger(HopperStub.class);

	private final SerialPort port;
	private volatile int fault;

	public HopperStub(SerialPort port, CashBox coinBox, CashBox flowDownBox, PayoutManager payoutManager,
			DeviceInfoListener infoListener, HopperStateListener stateListener) {
		super(coinBox, flowDownBox, payoutManager, infoListener, stateListener);
		this.port = port;
		DeviceControl.register("hopper", this::command);
	}

	private void command(String cmd, String[] args) {
		if ("jam".equals(cmd)) {
			fault = 1;
		} else if ("empty".equals(cmd)) {
			fault = 2;
		} else if ("ok".equals(cmd)) {
			fault = 0;
			setState(0);
		} else {
			log.warn("hopper: unknown command " + cmd);
		}
	}

	@Override
	protected void dispenseCoin(CashUnit cu, int where) throws HopperException, IOException {
		if (fault != 0) {
			setState(fault);
			throw new HopperException(fault == 1 ? "Coin jam" : "Hopper is empty");
		}
		try (java.io.FileWriter out = new java.io.FileWriter(new java.io.File(DeviceControl.getHome(), "hopper-out"), true)) {
			out.write((where == TOP ? "top " : "bottom ") + cu.getNominal() + "\n");
		}
	}

	@Override
	protected void loadCoins(CashUnit cu, int count) {
		log.info("hopper: loaded " + count + " x " + cu);
	}

	@Override
	public void run() {
		DeviceInfo info = new DeviceInfo(DeviceType.HopperStub);
		info.setVendor("Stub");
		info.setModel("HopperStub");
		info.setPort(port == null ? null : port.getName());
		setInfo(info);
		setState(0);
	}

	@Override
	public String toString() {
		return "HopperStub";
	}
}
