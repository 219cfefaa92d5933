package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.system.util.PathUtils;

/**
 * Сведения о закрытии смен по расписанию: результат и дата последнего Z-отчета, файлы отчетов,
 * скопированные с ККМ. Хранится в data/kkm/zrinfo.obj.
 */
public class ZRInfo implements Serializable {

	/**
	 * Changing this or the field layout makes a saved file unreadable, and readData then returns
	 * empty data.
	 */
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger("zrep");

	static final String FILE_NAME = "zrinfo.obj";

	private int lastResult;
	private Date lastZRDate;
	private List<LeoFile> reports = new ArrayList<LeoFile>();

	/**
	 * data/kkm/zrinfo.obj under the application home.
	 */
	private static File getFile() {
		return new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + "kkm", FILE_NAME);
	}

	/** Читает сохраненные сведения; если их нет или файл испорчен - пустые */
	public static ZRInfo readData() {
		File file = getFile();
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				ZRInfo info = (ZRInfo) in.readObject();
				// Field initializers don't run on deserialization, so a stream with no reports
				// value leaves null here.
				if (info.reports == null) {
					info.reports = new ArrayList<LeoFile>();
				}
				return info;
			} catch (Exception ex) {
				log.error("Не удалось прочитать " + file, ex);
			}
		}
		return new ZRInfo();
	}

	/** Сохраняет сведения */
	public synchronized void flush() {
		File file = getFile();
		// Save failures are only logged; the in-memory values stay set.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		} catch (IOException ex) {
			log.error("Не удалось сохранить " + file, ex);
		}
	}

	/** Результат Z-отчета (0 - успех) на дату date */
	public synchronized void update(int result, Date date) {
		// Both values are set before writing, so the file always holds a matching pair.
		this.lastResult = result;
		this.lastZRDate = date;
		flush();
	}

	public List<LeoFile> getReports() {
		return reports;
	}

	public Date getLastZRDate() {
		return lastZRDate;
	}

	public int getLastResult() {
		return lastResult;
	}

	/** Последний Z-отчет завершился ошибкой */
	public boolean isError() {
		return lastResult != 0;
	}

	@Override
	public String toString() {
		return "ZRInfo[lastResult=" + lastResult + ", lastZRDate=" + lastZRDate + ", reports=" + reports + "]";
	}
}
