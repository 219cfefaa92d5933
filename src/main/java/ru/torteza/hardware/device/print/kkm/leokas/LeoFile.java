package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Файл отчета в памяти ККМ "Леокас" с флагами обработки на терминале
 * (1 - скопирован, 2 - результат отчета передан).
 */
public class LeoFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String fullName;
	private final long size;
	private final Date cDate;
	/**
	 * The only mutable state of the file. Access is synchronized so that different threads can
	 * mark the copy and send steps.
	 */
	private final Set<Integer> flags = new HashSet<Integer>();

	/**
	 * @param name имя файла
	 * @param fullName путь файла в памяти ККМ
	 * @param size размер, байт
	 * @param cDate дата создания
	 */
	public LeoFile(String name, String fullName, long size, Date cDate) {
		this.name = name;
		this.fullName = fullName;
		this.size = size;
		this.cDate = cDate;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public long getSize() {
		return size;
	}

	public Date getcDate() {
		return cDate;
	}

	public synchronized boolean isFlagExist(int flag) {
		return flags.contains(flag);
	}

	/**
	 * Adding a flag twice has no effect, because the set keeps each value once.
	 */
	public synchronized void addFlag(int flag) {
		flags.add(flag);
	}

	@Override
	public synchronized String toString() {
		return name + "[" + size + ", " + cDate + ", flags=" + flags + "]";
	}
}
