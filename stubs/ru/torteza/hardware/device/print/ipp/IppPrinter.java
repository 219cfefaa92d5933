package ru.torteza.hardware.device.print.ipp;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PaperStandIn;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.status.PrinterStatus;

/**
 * Stand-in: a printer of the operating system (IPP/CUPS). Prints to a file through
 * {@link PaperStandIn}.
 */
public class IppPrinter implements Printer {

	private final String name;
	private final IppPrinterOptions options;
	private final String render;
	private final PaperStandIn paper;

	public IppPrinter(String name, boolean useDefault, IppPrinterOptions options, String render) {
		this.name = name == null || name.isEmpty() ? (useDefault ? "default" : "") : name;
		this.options = options;
		this.render = render;
		this.paper = new PaperStandIn("ipp:" + this.name);
	}

	@Override
	public PrinterType getType() {
		return PrinterType.Ipp;
	}

	@Override
	public DeviceClass getDeviceClass() {
		return DeviceClass.IppPrinter;
	}

	@Override
	public DeviceType getDeviceType() {
		return null;
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		return paper.status();
	}

	@Override
	public DeviceInfo getInfo() {
		return null;
	}

	@Override
	public int getWidth() {
		return 80;
	}

	@Override
	public void print(String document) throws IOException {
		paper.print("ipp", document + "\n".repeat(Math.max(0, options.getScroll() / 10)));
	}

	@Override
	public String toString() {
		return "IppPrinter[" + name + ", render=" + render + "]";
	}
}
