package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.SerialKkm;
import ru.torteza.hardware.device.print.kkm.leokas.reports.ReportReader;
import ru.torteza.io.Port;

/**
 * Stand-in: the "Leokas" online fiscal register. Works as {@link SerialKkm}; in addition each
 * Z-report is kept as a file in the device memory ({@code kkm/<port>/reports/} of the home) in
 * the format read by {@link ReportReader}. The device clock is the terminal clock.
 */
public class LeoKkm extends SerialKkm {

	private static final Logger log = Logger.getLogger("zrep");

	private final File reportsDir;
	/** difference between the device clock and the terminal clock, ms */
	private volatile long clockOffset;

	public LeoKkm(DeviceType type, Port port, KkmOptions options, KkmControl control, boolean printerMode) {
		super(type, port, options, control, printerMode);
		this.reportsDir = new File(dir, "reports");
		this.reportsDir.mkdirs();
	}

	@Override
	public PrinterType getType() {
		return PrinterType.KkmOnline;
	}

	/** Closes the shift, the Z-report goes to the device memory without printing */
	public synchronized ReportResult closeReportZToMem() throws IOException {
		closeShift();
		return new ReportResult(0, "Смена закрыта, отчет в памяти ККМ");
	}

	@Override
	protected void onShiftClosed(int number, Date date, String text) throws IOException {
		String header = "serial=" + serial + "\nnumber=" + number + "\ndate="
				+ new SimpleDateFormat(ReportReader.DATE_FORMAT).format(date) + "\n\n";
		Files.write(new File(reportsDir, String.format("Z%05d.txt", number)).toPath(),
				(header + text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Report files in the device memory */
	public List<LeoFile> getReportFiles() {
		List<LeoFile> result = new ArrayList<LeoFile>();
		File[] files = reportsDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					result.add(new LeoFile(f.getName(), f.getName(), f.length(), new Date(f.lastModified())));
				}
			}
		}
		return result;
	}

	/**
	 * Copies the report file fullName of the device memory to folder.
	 *
	 * @return the copy, null if the file is not there or its size differs from size
	 */
	public File copyReport(String fullName, String folder, int size) throws IOException {
		File from = new File(reportsDir, fullName);
		if (!from.isFile() || from.length() != size) {
			log.warn("Stand-in Leokas: no report " + fullName + " of size " + size);
			return null;
		}
		return LeoU.copy(from, folder, fullName);
	}

	/** The device clock differs from the terminal clock by more than a minute */
	public boolean isNeedCorrectTime() {
		return Math.abs(clockOffset) > 60_000;
	}

	public void correctTime() {
		clockOffset = 0;
		log.info("Stand-in Leokas: clock set to the terminal time");
	}

	/** Puts the device into the error state (cleared by the control line {@code printer ok}) */
	public void setForceError() {
		paper.setError(true);
	}
}
