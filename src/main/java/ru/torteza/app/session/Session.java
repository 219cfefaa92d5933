package ru.torteza.app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.PathUtils;

/**
 * Сессия терминала: пакет текущего платежа, деньги клиента, еще не зачисленные (текущий кошелек),
 * последний проведенный платеж и признаки состояния проведения. Сессия сохраняется в файл
 * data/session.obj домашней папки при каждом изменении и по {@link #flush()}, и восстанавливается
 * из него при запуске, чтобы после перезапуска можно было вернуть или зачислить деньги клиента.
 */
public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(Session.class);

	/** Имя файла сессии в папке data домашней папки */
	public static final String FILE_NAME = "session.obj";

	private static Session instance;

	/** пакет текущего платежа */
	private Pack pack = new Pack();
	/** пакет платежа, принятый к проведению (данные до изменений модулями оплаты) */
	private Pack correctPack = new Pack();
	/** пакет последнего проведенного платежа */
	private Pack lastPack;
	/** деньги клиента, еще не зачисленные в платеж */
	private Keeper currentKeeper;
	/** последний проведенный платеж */
	private Operation lastPayment;
	/** дата платежа, сдача которого еще не выдана */
	private Date changeDate;
	/** платеж помещен в очередь платежей */
	private boolean paymentAddedToQueue;
	/** начато онлайн-проведение платежа, ответ сервера еще не получен */
	private boolean onlinePaymentStart;
	private transient PaymentTemplateState paymentTemplateState = new PaymentTemplateState();

	private Session() {
	}

	/**
	 * @return сессия; при первом обращении восстанавливается из файла, а если файла нет или он
	 *         не читается, создается пустая
	 */
	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	private static File getFile() {
		return new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + FILE_NAME);
	}

	private static Session load() {
		File file = getFile();
		if (file.isFile() && file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				Object obj = in.readObject();
				if (obj instanceof Session) {
					Session s = (Session) obj;
					s.paymentTemplateState = new PaymentTemplateState();
					if (s.pack == null) {
						s.pack = new Pack();
					}
					if (s.correctPack == null) {
						s.correctPack = new Pack();
					}
					log.info("Сессия восстановлена из " + file + ", кошелек: " + s.currentKeeper);
					return s;
				}
				log.error("Файл сессии " + file + " содержит " + (obj == null ? "null" : obj.getClass().getName()));
			} catch (Exception ex) {
				log.error("Ошибка чтения сессии из " + file + ". Создаю новую сессию", ex);
			}
		}
		return new Session();
	}

	/**
	 * Сохраняет сессию в файл. Ошибка записи только журналируется.
	 */
	public synchronized void flush() {
		File file = getFile();
		File tmp = new File(file.getPath() + ".tmp");
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(this);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception ex) {
			log.error("Ошибка записи сессии в " + file, ex);
			tmp.delete();
		}
	}

	public synchronized Pack getPack() {
		return pack;
	}

	public synchronized void setPack(Pack pack) {
		this.pack = pack == null ? new Pack() : pack;
		flush();
	}

	public synchronized Pack getCorrectPack() {
		return correctPack;
	}

	public synchronized void setCorrectPack(Pack correctPack) {
		this.correctPack = correctPack == null ? new Pack() : correctPack;
		flush();
	}

	public synchronized Pack getLastPack() {
		return lastPack;
	}

	public synchronized void setLastPack(Pack lastPack) {
		this.lastPack = lastPack;
		flush();
	}

	public synchronized Keeper getCurrentKeeper() {
		return currentKeeper;
	}

	public synchronized void setCurrentKeeper(Keeper currentKeeper) {
		this.currentKeeper = currentKeeper;
		flush();
	}

	public synchronized Operation getLastPayment() {
		return lastPayment;
	}

	public synchronized void setLastPayment(Operation lastPayment) {
		this.lastPayment = lastPayment;
		flush();
	}

	public synchronized Date getChangeDate() {
		return changeDate;
	}

	public synchronized void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
		flush();
	}

	public synchronized boolean isPaymentAddedToQueue() {
		return paymentAddedToQueue;
	}

	public synchronized void setPaymentAddedToQueue(boolean paymentAddedToQueue) {
		this.paymentAddedToQueue = paymentAddedToQueue;
		flush();
	}

	public synchronized boolean isOnlinePaymentStart() {
		return onlinePaymentStart;
	}

	public synchronized void setOnlinePaymentStart(boolean onlinePaymentStart) {
		this.onlinePaymentStart = onlinePaymentStart;
		flush();
	}

	/** @return состояние работы с шаблоном платежа (не сохраняется) */
	public synchronized PaymentTemplateState getPaymentTemplateState() {
		return paymentTemplateState;
	}
}
