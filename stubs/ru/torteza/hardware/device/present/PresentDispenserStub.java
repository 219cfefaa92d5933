package ru.torteza.hardware.device.present;

import java.io.File;
import java.io.FileWriter;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in for the network present (gift) dispenser (network-module type "Stub"). Presents it
 * gives are written to the file {@code presents-out} of the home folder. Control lines (device
 * name {@code present}): {@code present empty} (no presents left), {@code present offline},
 * {@code present ok}.
 */
public class PresentDispenserStub extends Dispenser {

	private final DispenserNetworkOptions networkOptions;
	private final DeviceInfoListener infoListener;

	public PresentDispenserStub(DispenserOptions options, DispenserNetworkOptions networkOptions,
			StatusListener statusListener, DeviceInfoListener infoListener) {
		super(options, statusListener);
		this.networkOptions = networkOptions;
		this.infoListener = infoListener;
		DeviceControl.register("present", (cmd, args) -> {
			if ("empty".equals(cmd)) {
				setStatus(Status.Empty);
			} else if ("offline".equals(cmd)) {
				setStatus(Status.Offline);
			} else if ("ok".equals(cmd)) {
				setStatus(Status.Ok);
			}
		});
	}

	@Override
	protected void dispense(int count) throws Exception {
		if (getStatus() != Status.Ok) {
			throw new IllegalStateException("Present dispenser is " + getStatus());
		}
		try (FileWriter out = new FileWriter(new File(DeviceControl.getHome(), "presents-out"), true)) {
			out.write(count + "\n");
		}
	}

	@Override
	public void run() {
		if (infoListener != null) {
			DeviceInfo info = new DeviceInfo(DeviceClass.Dispenser.getCode(), "PresentDispenserStub");
			info.setPort(String.valueOf(networkOptions));
			infoListener.onDeviceInfo(info);
		}
		setStatus(Status.Ok);
	}
}
