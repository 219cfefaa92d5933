package ru.torteza.hardware.device.print.posprinter;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PaperStandIn;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;

/**
 * Stand-in: a receipt (POS) printer driver. Applies the left margin and the paper scroll of the
 * options and prints to a file through {@link PaperStandIn}.
 */
public class PosPrinter implements Printer {

	private final DeviceType type;
	private final Port port;
	private final PosPrinterOptions options;
	private final PaperStandIn paper;

	public PosPrinter(DeviceType type, Port port, PosPrinterOptions options) {
		this.type = type;
		this.port = port;
		this.options = options;
		this.paper = new PaperStandIn(type + "@" + port.getName());
	}

	@Override
	public PrinterType getType() {
		return PrinterType.Pos;
	}

	@Override
	public DeviceClass getDeviceClass() {
		return DeviceClass.PosPrinter;
	}

	@Override
	public DeviceType getDeviceType() {
		return type;
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		return paper.status();
	}

	@Override
	public DeviceInfo getInfo() {
		DeviceInfo info = new DeviceInfo(type);
		info.setPort(port.getName());
		return info;
	}

	@Override
	public int getWidth() {
		return options.getWidth();
	}

	@Override
	public void print(String document) throws IOException {
		StringBuilder sb = new StringBuilder();
		String margin = " ".repeat(Math.max(0, options.getLeftMargin()));
		for (String line : document.split("\n", -1)) {
			sb.append(margin).append(line).append('\n');
		}
		sb.append("\n".repeat(Math.max(0, options.getScroll())));
		paper.print("pos", sb.toString());
	}
}
