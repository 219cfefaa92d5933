package ru.torteza.hardware.device.print.kkm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PaperStandIn;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.io.Port;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: a fiscal register (KKM) on a serial port. Keeps its shift counters and fiscal memory
 * (one line per Z-report) in {@code kkm/<port>/} of the home folder; prints through
 * {@link PaperStandIn} (control device {@code printer}). Reports: X, Z, Z into the device buffer
 * (up to {@link #BUFFER_SIZE} reports), printing of the buffer, fiscal memory by dates, copies
 * of the last Z-reports.
 */
public class SerialKkm extends BaseKkm {

	private static final Logger log = Logger.getLogger("print");

	public static final int BUFFER_SIZE = 10;

	private final DeviceType type;
	private final Port port;
	protected final PaperStandIn paper;
	protected final File dir;
	private final File stateFile;
	private final File memoryFile;
	protected final String serial;
	private final List<String> buffer = new LinkedList<String>();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private int shift;
	private int zNumber;
	private int receipts;
	private long shiftTotal;
	private long grandTotal;

	public SerialKkm(DeviceType type, Port port, KkmOptions options, KkmControl control, boolean printerMode) {
		super(options, control, printerMode);
		this.type = type;
		this.port = port;
		this.paper = new PaperStandIn(type + "@" + port.getName());
		this.dir = new File(new File(DeviceControl.getHome(), "kkm"), port.getName().replaceAll("[^A-Za-z0-9_.-]", "_"));
		this.dir.mkdirs();
		this.stateFile = new File(dir, "state.properties");
		this.memoryFile = new File(dir, "fiscal-memory.txt");
		this.serial = String.format("%010d", Math.abs((long) (type + port.getName()).hashCode()));
		loadState();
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
		info.setSerial(serial);
		return info;
	}

	@Override
	public synchronized void print(String document) throws IOException {
		paper.print("doc", document + scroll());
	}

	@Override
	public synchronized void printFiscal(String document, Sum sum) throws IOException {
		long minor = sum.getMinorSum();
		StringBuilder sb = new StringBuilder(document);
		sb.append('\n').append(line("ИТОГ", SumFormatter.format(minor)));
		sb.append('\n').append(line("ЧЕК", Integer.toString(receipts + 1)));
		sb.append('\n').append(line("СМЕНА", Integer.toString(shift)));
		sb.append('\n').append(line("ЗН ККМ", serial));
		sb.append('\n').append(sdf.format(new Date()));
		paper.print("fiscal", sb.toString() + scroll());
		receipts++;
		shiftTotal += minor;
		grandTotal += minor;
		saveState();
	}

	@Override
	public synchronized ReportResult report(KkmOperation op) throws IOException {
		switch (op) {
		case FormReportX:
			paper.print("x-report", shiftReport("X-ОТЧЕТ") + scroll());
			return new ReportResult(0, "X-отчет напечатан");
		case FormReportZ: {
			String text = closeShift();
			paper.print("z-report", text + scroll());
			return new ReportResult(0, "Смена закрыта, Z-отчет " + zNumber);
		}
		case FormReportZMem: {
			boolean full = buffer.size() >= BUFFER_SIZE;
			if (full && !isPrintZReport(true, true)) {
				return new ReportResult(1, "Буфер Z-отчетов заполнен");
			}
			String text = closeShift();
			if (full) {
				paper.print("z-report", text + scroll());
				return new ReportResult(0, "Буфер заполнен, Z-отчет " + zNumber + " напечатан");
			}
			buffer.add(text);
			return new ReportResult(0, "Z-отчет " + zNumber + " снят в буфер, в буфере " + buffer.size());
		}
		case FormReportZService: {
			if (buffer.isEmpty()) {
				return new ReportResult(0, "Буфер Z-отчетов пуст");
			}
			int n = buffer.size();
			StringBuilder sb = new StringBuilder();
			for (String text : buffer) {
				sb.append(text).append("\n\n");
			}
			paper.print("z-buffer", sb.toString() + scroll());
			buffer.clear();
			return new ReportResult(0, "Напечатано Z-отчетов из буфера: " + n);
		}
		default:
			return new ReportResult(3, "Отчет не поддерживается: " + op);
		}
	}

	@Override
	public synchronized ReportResult reportByDate(Date start, Date end, boolean detailed, String password) throws IOException {
		String admin = options.getAdminPassword();
		if (admin != null && !admin.isEmpty() && !admin.equals(password)) {
			return new ReportResult(2, "Неверный пароль администратора");
		}
		StringBuilder sb = new StringBuilder("ОТЧЕТ ФП ").append(detailed ? "ПОЛНЫЙ" : "КРАТКИЙ").append('\n');
		sb.append(sdf.format(start)).append(" - ").append(sdf.format(end)).append('\n');
		long total = 0;
		int count = 0;
		// отчет по датам берет дни целиком: с начала первого до конца последнего
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (String[] z : readMemory()) {
			String d = z[1].substring(0, 10);
			if (d.compareTo(day.format(start)) < 0 || d.compareTo(day.format(end)) > 0) {
				continue;
			}
			count++;
			total += Long.parseLong(z[2]);
			if (detailed) {
				sb.append(line("Z " + z[0] + " " + z[1], SumFormatter.format(Long.parseLong(z[2])))).append('\n');
			}
		}
		sb.append(line("Z-отчетов", Integer.toString(count))).append('\n');
		sb.append(line("ИТОГ", SumFormatter.format(total)));
		paper.print("fm-report", sb.toString() + scroll());
		return new ReportResult(0, "Отчет за период: Z-отчетов " + count);
	}

	@Override
	public synchronized ReportResult printLastReports(int count) throws IOException {
		List<String[]> memory = readMemory();
		if (memory.isEmpty()) {
			return new ReportResult(4, "Нет Z-отчетов");
		}
		StringBuilder sb = new StringBuilder();
		int from = Math.max(0, memory.size() - count);
		for (String[] z : memory.subList(from, memory.size())) {
			sb.append("КОПИЯ Z-ОТЧЕТА ").append(z[0]).append('\n');
			sb.append(line("ДАТА", z[1])).append('\n');
			sb.append(line("ИТОГ", SumFormatter.format(Long.parseLong(z[2])))).append("\n\n");
		}
		paper.print("z-copy", sb.toString() + scroll());
		return new ReportResult(0, "Напечатано копий: " + (memory.size() - from));
	}

	/**
	 * Closes the shift: writes the Z-report into fiscal memory, tells the listeners, opens the
	 * next shift. Returns the text of the report.
	 */
	protected String closeShift() throws IOException {
		zNumber++;
		Date now = new Date();
		String text = shiftReport("Z-ОТЧЕТ " + zNumber);
		try (OutputStream out = new FileOutputStream(memoryFile, true)) {
			out.write((zNumber + ";" + sdf.format(now) + ";" + shiftTotal + "\n").getBytes("UTF-8"));
		}
		onShiftClosed(zNumber, now, text);
		notifyZReportInfo(new ZReportInfo(serial, zNumber, now, text));
		shift++;
		receipts = 0;
		shiftTotal = 0;
		saveState();
		return text;
	}

	/** Called after a Z-report is written to fiscal memory */
	protected void onShiftClosed(int number, Date date, String text) throws IOException {
	}

	private String shiftReport(String title) {
		StringBuilder sb = new StringBuilder(title).append('\n');
		sb.append(line("СМЕНА", Integer.toString(shift))).append('\n');
		sb.append(line("ЧЕКОВ", Integer.toString(receipts))).append('\n');
		sb.append(line("ПРОДАЖИ", SumFormatter.format(shiftTotal))).append('\n');
		sb.append(line("НЕОБНУЛ. ИТОГ", SumFormatter.format(grandTotal))).append('\n');
		sb.append(line("ЗН ККМ", serial)).append('\n');
		sb.append(sdf.format(new Date()));
		return sb.toString();
	}

	private String line(String left, String right) {
		int pad = Math.max(1, getWidth() - left.length() - right.length());
		return left + " ".repeat(pad) + right;
	}

	private String scroll() {
		return "\n".repeat(Math.max(0, options.getScroll() == null ? 0 : options.getScroll()));
	}

	private List<String[]> readMemory() throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		if (memoryFile.isFile()) {
			for (String l : java.nio.file.Files.readAllLines(memoryFile.toPath())) {
				String[] p = l.split(";");
				if (p.length == 3) {
					result.add(p);
				}
			}
		}
		return result;
	}

	private void loadState() {
		Properties p = new Properties();
		if (stateFile.isFile()) {
			try (InputStream in = new FileInputStream(stateFile)) {
				p.load(in);
			} catch (IOException ex) {
				log.error("KKM stand-in: can't read " + stateFile, ex);
			}
		}
		shift = Integer.parseInt(p.getProperty("shift", "1"));
		zNumber = Integer.parseInt(p.getProperty("z-number", "0"));
		receipts = Integer.parseInt(p.getProperty("receipts", "0"));
		shiftTotal = Long.parseLong(p.getProperty("shift-total", "0"));
		grandTotal = Long.parseLong(p.getProperty("grand-total", "0"));
	}

	private void saveState() {
		Properties p = new Properties();
		p.setProperty("shift", Integer.toString(shift));
		p.setProperty("z-number", Integer.toString(zNumber));
		p.setProperty("receipts", Integer.toString(receipts));
		p.setProperty("shift-total", Long.toString(shiftTotal));
		p.setProperty("grand-total", Long.toString(grandTotal));
		try (OutputStream out = new FileOutputStream(stateFile)) {
			p.store(out, "KKM stand-in state");
		} catch (IOException ex) {
			log.error("KKM stand-in: can't write " + stateFile, ex);
		}
	}
}
