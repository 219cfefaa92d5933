package ru.torteza.app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.system.util.PathUtils;

/**
 * Хранилище сервисного z-отчета: суммы, принятые терминалом за текущую смену (наличные,
 * безналичные, выданная сдача, содержимое кассет), и сохраненные снапшоты смен со времени
 * последней инкассации. Хранится в файле data/zreport-service.obj домашней папки.
 */
public class ServiceZReportStorage implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ServiceZReportStorage.class);

	/** Имя файла в папке data домашней папки */
	public static final String FILE_NAME = "zreport-service.obj";

	private static ServiceZReportStorage instance;

	/** интервал сохранения снапшотов, мс (0 - по времени суток) */
	private long timeInterval;
	/** час суток сохранения снапшота */
	private int timeSnapshot;
	private ServiceZReportSnapshot currentSnapshot = new ServiceZReportSnapshot();
	private final List<ServiceZReportSnapshot> snapshots = new ArrayList<ServiceZReportSnapshot>();

	/**
	 * Снапшот сервисного z-отчета: суммы и число операций за смену. Изменения идут под
	 * блокировкой хранилища.
	 */
	public static class ServiceZReportSnapshot implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Date createdDate = new Date();
		private Sum cashSum = new Sum(0);
		private int cashCount;
		private Sum cashlessSum = new Sum(0);
		private int cashlessCount;
		private Sum dispensedSum = new Sum(0);
		private int dispensedCount;
		/** сумма в кассете купюр */
		private Sum cashBoxSum;
		/** сумма в кассете монет */
		private Sum coinBoxSum;

		/** @return дата начала смены (создания снапшота) */
		public Date getCreatedDate() {
			return createdDate;
		}

		/**
		 * Учитывает деньги, внесенные клиентом наличными.
		 *
		 * @param keeper кошелек клиента, null не учитывается
		 */
		public void addZCashSum(Keeper keeper) {
			if (keeper == null || keeper.getCashSum() == null || keeper.getCashSum().isEmpty()) {
				return;
			}
			ServiceZReportStorage storage = getInstance();
			synchronized (storage) {
				cashSum = cashSum.add(keeper.getCashSum());
				cashCount++;
				storage.flushZReport();
			}
		}

		/**
		 * Учитывает безналичную оплату.
		 *
		 * @param sum сумма, null не учитывается
		 */
		public void addZCashlessSum(Sum sum) {
			if (sum == null || sum.isEmpty()) {
				return;
			}
			ServiceZReportStorage storage = getInstance();
			synchronized (storage) {
				cashlessSum = cashlessSum.add(sum);
				cashlessCount++;
				storage.flushZReport();
			}
		}

		/**
		 * Учитывает сдачу, выданную деньгами: сумма вычитается из итога смены.
		 *
		 * @param keeper выданные деньги, null не учитывается
		 */
		public void mulZCashSum(Keeper keeper) {
			if (keeper == null || keeper.getSum() == null || keeper.getSum().isEmpty()) {
				return;
			}
			ServiceZReportStorage storage = getInstance();
			synchronized (storage) {
				dispensedSum = dispensedSum.add(keeper.getSum());
				dispensedCount++;
				storage.flushZReport();
			}
		}

		void setBoxSums(Keeper cashBox, Keeper coinBox) {
			if (cashBox != null) {
				cashBoxSum = cashBox.getSum();
			}
			if (coinBox != null) {
				coinBoxSum = coinBox.getSum();
			}
		}

		/** @return итог смены: наличные и безналичные за вычетом выданной сдачи */
		public Sum getAllCurrentSum() {
			synchronized (getInstance()) {
				return cashSum.add(cashlessSum).sub(dispensedSum);
			}
		}

		/** @return число операций, внесенных за смену (наличные и безналичные) */
		public int getAllCurrentCount() {
			synchronized (getInstance()) {
				return cashCount + cashlessCount;
			}
		}

		/** @return значения снапшота для шаблона печати service-z-report */
		public Map<String, Object> toMap() {
			synchronized (getInstance()) {
				return toMapLocked();
			}
		}

		private Map<String, Object> toMapLocked() {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("createddate", createdDate);
			map.put("cashsum", cashSum);
			map.put("cashcount", cashCount);
			map.put("cashlesssum", cashlessSum);
			map.put("cashlesscount", cashlessCount);
			map.put("dispensedsum", dispensedSum);
			map.put("dispensedcount", dispensedCount);
			map.put("cashboxsum", cashBoxSum == null ? new Sum(0) : cashBoxSum);
			map.put("coinboxsum", coinBoxSum == null ? new Sum(0) : coinBoxSum);
			map.put("allsum", getAllCurrentSum());
			map.put("allcount", getAllCurrentCount());
			return map;
		}

		@Override
		public String toString() {
			return "ServiceZReportSnapshot[" + createdDate + ", " + toMap() + "]";
		}
	}

	private ServiceZReportStorage() {
	}

	/** @return хранилище; при первом обращении читается из файла */
	public static synchronized ServiceZReportStorage getInstance() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	private static File getFile() {
		return new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + FILE_NAME);
	}

	private static ServiceZReportStorage load() {
		File file = getFile();
		if (file.isFile() && file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				Object obj = in.readObject();
				if (obj instanceof ServiceZReportStorage) {
					return (ServiceZReportStorage) obj;
				}
			} catch (Exception ex) {
				log.error("Ошибка чтения сервисного z-отчета из " + file + ". Начинаю новый", ex);
			}
		}
		return new ServiceZReportStorage();
	}

	/**
	 * Сохраняет хранилище в файл. Ошибка записи только журналируется.
	 */
	public synchronized void flushZReport() {
		File file = getFile();
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(this);
			}
		} catch (Exception ex) {
			log.error("Ошибка записи сервисного z-отчета в " + file, ex);
		}
	}

	public synchronized ServiceZReportSnapshot getCurrentSnapshot() {
		return currentSnapshot;
	}

	/** @return сохраненные снапшоты, от старых к новым */
	public synchronized List<ServiceZReportSnapshot> getSnapshots() {
		return new ArrayList<ServiceZReportSnapshot>(snapshots);
	}

	/**
	 * Записывает в текущий снапшот суммы кассет купюр и монет; null оставляет прежнее значение.
	 */
	public synchronized void setCurrentMCSum(Keeper cashBox, Keeper coinBox) {
		currentSnapshot.setBoxSums(cashBox, coinBox);
		flushZReport();
	}

	/**
	 * Сохраняет текущий снапшот в список и начинает новую смену.
	 */
	public synchronized void saveCurrentSnapshot() {
		log.info("Сохраняю снапшот сервисного z-отчета: " + currentSnapshot);
		snapshots.add(currentSnapshot);
		currentSnapshot = new ServiceZReportSnapshot();
		flushZReport();
	}

	/**
	 * Удаляет сохраненные снапшоты (после инкассации).
	 */
	public synchronized void clearAllSnapshots() {
		snapshots.clear();
		flushZReport();
	}

	public synchronized long getTimeInterval() {
		return timeInterval;
	}

	public synchronized void setTimeInterval(long timeInterval) {
		this.timeInterval = timeInterval;
	}

	public synchronized int getTimeSnapshot() {
		return timeSnapshot;
	}

	public synchronized void setTimeSnapshot(int timeSnapshot) {
		this.timeSnapshot = timeSnapshot;
	}
}
