package ru.torteza.srv.queue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.operation.GroupOperation;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.system.util.ObjectReadWriteStream;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;

/**
 * Очередь отправки на сервер, хранимая в файле (и в его копии .tmp), чтобы переживать
 * перезапуск. Платежи, инкассации, события, статусы и прочие сведения накапливаются здесь и
 * отправляются {@link ru.torteza.application.QueueAgent} в порядке поступления; после принятия
 * сервером они удаляются. Каждое изменение сразу записывается на диск: сначала копия, затем
 * основной файл. Методы get* возвращают null, если данных нет (кроме getCloseDayReports, который
 * возвращает пустой массив).
 */
public class Queue {

	private final Logger log;
	private QueueData queueData;
	private boolean diskError;
	private ObjectReadWriteStream mainFile;
	private ObjectReadWriteStream tmpFile;
	private final DiskErrorListener listener;

	public Queue(String fileName, DiskErrorListener listener) {
		this.listener = listener;
		// log4j returns one shared "net" logger. Turning additivity off stops its messages
		// reaching parent appenders, for every user of that logger.
		log = Logger.getLogger("net");
		log.setAdditivity(false);
		// Sizes are logged before opening, so the log shows the files as found on disk.
		printFileSize(fileName);
		printFileSize(fileName + ".tmp");
		try {
			File parent = new File(fileName).getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			mainFile = new ObjectReadWriteStream(fileName);
			tmpFile = new ObjectReadWriteStream(fileName + ".tmp");
		} catch (Exception ex) {
			log.error("Ошибка при открытии хранилища очереди", ex);
			// Only ever set to true and never cleared, so getStatus keeps reporting it for the
			// life of this Queue.
			diskError = true;
		}
		// Runs even after an open failure. A null stream reads as nothing, so the queue starts
		// empty and every later save fails.
		readData();
	}

	public synchronized QueueStatus getStatus() {
		// Integer division by 60000 truncates: 119999 gives 1, 60000 gives 1, 59999 gives 0.
		QueueStatus qs = new QueueStatus(queueData.getAge() / 60000L, queueData.getSize(), diskError, queueData.isRemoteLock());
		// Logged only when something is queued or the timeout is non-zero, so an idle queue stays
		// quiet.
		if (qs.getSize() > 0 || qs.getTimeout() > 0) {
			log.debug("Состояние очереди " + qs);
		}
		return qs;
	}

	public boolean isRemoteLock() {
		return queueData.isRemoteLock();
	}

	public synchronized void setRemoteLock(boolean remoteLock) {
		// Writes to disk only when the value actually changes.
		if (queueData.isRemoteLock() != remoteLock) {
			queueData.setRemoteLock(remoteLock);
			saveData();
		}
	}

	// ---- финансовая очередь

	public synchronized ProcessingResult putOperation(Operation operation) {
		// Null is ignored, yet the result is Ok either way, even when saving fails. Disk trouble
		// shows only in diskError and the listener.
		if (operation != null) {
			log.info("Добавлена операция: " + operation);
			queueData.getFinancialQueue().add(operation);
			saveData();
		}
		return new ProcessingResult(ProcessingResultType.Ok);
	}

	public synchronized ProcessingResult putGroupOperation(GroupOperation operation) {
		// GroupOperation is an Operation, so it shares the financial queue and its order with
		// single operations and collections.
		return putOperation(operation);
	}

	/**
	 * @return false, если инкассацию не удалось записать на диск
	 */
	public synchronized boolean putMoneyCollection(MoneyCollection mc) {
		// Null counts as nothing to store and returns true; otherwise the result is that of the
		// save.
		if (mc != null) {
			log.info("Добавлена инкассация: " + mc);
			queueData.getFinancialQueue().add(mc);
			return saveData();
		}
		return true;
	}

	/**
	 * Одиночные операции (без групповых).
	 */
	public synchronized Operation[] getOperations() {
		List<Operation> res = new LinkedList<Operation>();
		// The financial queue holds mixed types in arrival order. Each getter filters by
		// instanceof and keeps that order.
		for (Object o : queueData.getFinancialQueue()) {
			// Group operations are excluded because they are also Operation instances.
			if (o instanceof Operation && !(o instanceof GroupOperation)) {
				res.add((Operation) o);
			}
		}
		return res.isEmpty() ? null : res.toArray(new Operation[res.size()]);
	}

	/**
	 * Все операции, одиночные и групповые, в порядке поступления.
	 */
	public synchronized Operation[] getAllOperations() {
		List<Operation> res = new LinkedList<Operation>();
		for (Object o : queueData.getFinancialQueue()) {
			if (o instanceof Operation) {
				res.add((Operation) o);
			}
		}
		return res.isEmpty() ? null : res.toArray(new Operation[res.size()]);
	}

	public synchronized GroupOperation[] getGroupOperations() {
		List<GroupOperation> res = new LinkedList<GroupOperation>();
		for (Object o : queueData.getFinancialQueue()) {
			if (o instanceof GroupOperation) {
				res.add((GroupOperation) o);
			}
		}
		return res.isEmpty() ? null : res.toArray(new GroupOperation[res.size()]);
	}

	public synchronized MoneyCollection[] getMoneyCollections() {
		List<MoneyCollection> res = new LinkedList<MoneyCollection>();
		for (Object o : queueData.getFinancialQueue()) {
			if (o instanceof MoneyCollection) {
				res.add((MoneyCollection) o);
			}
		}
		return res.isEmpty() ? null : res.toArray(new MoneyCollection[res.size()]);
	}

	public synchronized void deleteOperations(Operation[] operations) {
		deleteFinancial(operations, "операция");
	}

	public synchronized void deleteGroupOperations(GroupOperation[] operations) {
		deleteFinancial(operations, "групповая операция");
	}

	public synchronized void deleteMoneyCollections(MoneyCollection[] collections) {
		deleteFinancial(collections, "инкассация");
	}

	private void deleteFinancial(Object[] items, String what) {
		if (items == null) {
			return;
		}
		for (Object o : items) {
			// List.remove uses equals and drops only the first match, so a duplicated entry must
			// appear twice in items.
			if (o != null && queueData.getFinancialQueue().remove(o)) {
				log.info("Удалена из финансовой очереди " + what + ": " + o);
			} else {
				// Reached for null entries as well as for items no longer queued; neither stops
				// the loop.
				log.error("Ошибка при удалении из очереди (" + what + "): " + o);
			}
		}
		// Saves even when nothing was removed, unlike delete, which writes only on change.
		saveData();
	}

	// ---- прочие сведения

	public synchronized void putEvent(Event item) {
		put(queueData.getEvents(), item);
	}

	public synchronized Event[] getEvents() {
		return array(queueData.getEvents(), new Event[0]);
	}

	public synchronized void deleteEvents(Event[] items) {
		delete(queueData.getEvents(), items);
	}

	public synchronized void putDeviceStatus(DeviceStatus item) {
		put(queueData.getDeviceStatuses(), item);
	}

	public synchronized DeviceStatus[] getDeviceStatuses() {
		return array(queueData.getDeviceStatuses(), new DeviceStatus[0]);
	}

	public synchronized void deleteDeviceStatuses(DeviceStatus[] items) {
		delete(queueData.getDeviceStatuses(), items);
	}

	public synchronized void putDeviceInfo(DeviceInfo item) {
		put(queueData.getDeviceInfos(), item);
	}

	public synchronized DeviceInfo[] getDeviceInfo() {
		return array(queueData.getDeviceInfos(), new DeviceInfo[0]);
	}

	public synchronized void deleteDeviceInfos(DeviceInfo[] items) {
		delete(queueData.getDeviceInfos(), items);
	}

	public synchronized void putDispenserBoxInfo(BoxInfo item) {
		put(queueData.getBoxInfos(), item);
	}

	public synchronized BoxInfo[] getDispenserBoxInfos() {
		return array(queueData.getBoxInfos(), new BoxInfo[0]);
	}

	public synchronized void deleteDispenserBoxInfos(BoxInfo[] items) {
		delete(queueData.getBoxInfos(), items);
	}

	public synchronized void putDispenserBoxStatus(BoxStatus item) {
		put(queueData.getBoxStatuses(), item);
	}

	public synchronized BoxStatus[] getDispenserBoxStatuses() {
		return array(queueData.getBoxStatuses(), new BoxStatus[0]);
	}

	public synchronized void deleteDispenserBoxStatuses(BoxStatus[] items) {
		delete(queueData.getBoxStatuses(), items);
	}

	public synchronized void putDispenserBoxAmount(BoxAmount item) {
		put(queueData.getBoxAmounts(), item);
	}

	public synchronized BoxAmount[] getDispenserBoxAmounts() {
		return array(queueData.getBoxAmounts(), new BoxAmount[0]);
	}

	public synchronized void deleteDispenserBoxAmounts(BoxAmount[] items) {
		delete(queueData.getBoxAmounts(), items);
	}

	public synchronized void putStatistics(Statistics item) {
		put(queueData.getStatistics(), item);
	}

	public synchronized Statistics[] getStatistics() {
		return array(queueData.getStatistics(), new Statistics[0]);
	}

	public synchronized void deleteStatistics(Statistics[] items) {
		delete(queueData.getStatistics(), items);
	}

	public synchronized void putAdvStatistic(AdvStatistic item) {
		put(queueData.getAdvStatistics(), item);
	}

	public synchronized AdvStatistic[] getAdvStatistics() {
		return array(queueData.getAdvStatistics(), new AdvStatistic[0]);
	}

	public synchronized void deleteAdvStatistics(AdvStatistic[] items) {
		delete(queueData.getAdvStatistics(), items);
	}

	public synchronized SaleConfirm[] getSaleConfirms() {
		return array(queueData.getSaleConfirms(), new SaleConfirm[0]);
	}

	public synchronized void deleteSaleConfirms(SaleConfirm[] items) {
		delete(queueData.getSaleConfirms(), items);
	}

	public synchronized void putCommandResult(CommandResult item) {
		put(queueData.getCommandResults(), item);
	}

	public synchronized CommandResult[] getCommandResults() {
		return array(queueData.getCommandResults(), new CommandResult[0]);
	}

	public synchronized void deleteCommandResults(CommandResult[] items) {
		delete(queueData.getCommandResults(), items);
	}

	public synchronized JammInfo[] getJamms() {
		return array(queueData.getJamms(), new JammInfo[0]);
	}

	public synchronized void deleteJamm(JammInfo[] items) {
		delete(queueData.getJamms(), items);
	}

	public synchronized void putNetworkStatistics(NetworkStatistics item) {
		put(queueData.getNetworkStatistics(), item);
	}

	public synchronized NetworkStatistics[] getNetworkStatistics() {
		return array(queueData.getNetworkStatistics(), new NetworkStatistics[0]);
	}

	public synchronized void deleteNetworkStatistics(NetworkStatistics[] items) {
		delete(queueData.getNetworkStatistics(), items);
	}

	public synchronized void putCbcState(CbcStatus item) {
		put(queueData.getCbcStates(), item);
	}

	public synchronized CbcStatus[] getCbcStates() {
		return array(queueData.getCbcStates(), new CbcStatus[0]);
	}

	public synchronized void deleteCbcStates(CbcStatus[] items) {
		delete(queueData.getCbcStates(), items);
	}

	public synchronized void putDemand(Demand item) {
		put(queueData.getDemands(), item);
	}

	public synchronized Demand[] getDemands() {
		return array(queueData.getDemands(), new Demand[0]);
	}

	public synchronized void deleteDemand(Demand[] items) {
		delete(queueData.getDemands(), items);
	}

	public synchronized void putCloseDayReport(CloseDayReport item) {
		put(queueData.getCloseDayReports(), item);
	}

	public synchronized CloseDayReport[] getCloseDayReports() {
		return queueData.getCloseDayReports().toArray(new CloseDayReport[0]);
	}

	public synchronized void deleteCloseDayReports(CloseDayReport[] items) {
		delete(queueData.getCloseDayReports(), items);
	}

	public synchronized void putZReportInfo(ZReportInfo item) {
		put(queueData.getZReportInfos(), item);
	}

	public synchronized ZReportInfo[] getZReportInfos() {
		return array(queueData.getZReportInfos(), new ZReportInfo[0]);
	}

	public synchronized void deleteZReportInfo(ZReportInfo[] items) {
		delete(queueData.getZReportInfos(), items);
	}

	public synchronized void putEncashmentResult(EncashmentResult item) {
		put(queueData.getEncashmentResults(), item);
	}

	public synchronized EncashmentResult[] getEncashmentResults() {
		return array(queueData.getEncashmentResults(), new EncashmentResult[0]);
	}

	public synchronized void deleteEncashmentResult(EncashmentResult item) {
		if (item != null) {
			delete(queueData.getEncashmentResults(), new EncashmentResult[] {item});
		}
	}

	public synchronized void putUpdateState(UpdateState item) {
		put(queueData.getUpdateStates(), item);
	}

	public synchronized UpdateState[] getUpdateStates() {
		return array(queueData.getUpdateStates(), new UpdateState[0]);
	}

	public synchronized void deleteUpdateStatus(UpdateState item) {
		if (item != null) {
			delete(queueData.getUpdateStates(), new UpdateState[] {item});
		}
	}

	/**
	 * Заменяет список сетевых интерфейсов для отправки.
	 */
	public synchronized void setNetworkDevices(NetworkDevice[] devices) {
		// Cleared first, so null or an empty array leaves an empty list. addAll copies references,
		// so later changes to the caller's array do not reach the queue.
		queueData.getNetworkDevices().clear();
		if (devices != null) {
			queueData.getNetworkDevices().addAll(Arrays.asList(devices));
		}
		saveData();
	}

	public synchronized NetworkDevice[] getNetworkDevices() {
		return array(queueData.getNetworkDevices(), new NetworkDevice[0]);
	}

	public synchronized void deleteNetworkDevices(NetworkDevice[] devices) {
		delete(queueData.getNetworkDevices(), devices);
	}

	/**
	 * Запоминает последнее значение для отправки (прежнее неотправленное заменяется).
	 */
	public synchronized void setModemState(ModemState value) {
		queueData.setModemState(value);
		saveData();
	}

	public synchronized ModemState getModemState() {
		return queueData.getModemState();
	}

	/**
	 * Удаляет отправленное значение, если за время отправки оно не сменилось.
	 */
	public synchronized void deleteModemState(ModemState value) {
		// Compared by reference, not equals: a new but equal-valued state set meanwhile counts as
		// a change and is kept. Passing null when nothing is stored still rewrites the files.
		if (queueData.getModemState() == value) {
			queueData.setModemState(null);
			saveData();
		}
	}

	/**
	 * Запоминает последнее значение для отправки (прежнее неотправленное заменяется).
	 */
	public synchronized void setFiscalControllerState(FiscalControllerState value) {
		queueData.setFiscalControllerState(value);
		saveData();
	}

	public synchronized FiscalControllerState getFiscalControllerState() {
		return queueData.getFiscalControllerState();
	}

	/**
	 * Удаляет отправленное значение, если за время отправки оно не сменилось.
	 */
	public synchronized void deleteFiscalControllerState(FiscalControllerState value) {
		// Reference comparison, as in deleteModemState.
		if (queueData.getFiscalControllerState() == value) {
			queueData.setFiscalControllerState(null);
			saveData();
		}
	}

	/**
	 * Запоминает последнее значение для отправки (прежнее неотправленное заменяется).
	 */
	public synchronized void setFiscalInfo(FiscalInfo value) {
		queueData.setFiscalInfo(value);
		saveData();
	}

	public synchronized FiscalInfo getFiscalInfo() {
		return queueData.getFiscalInfo();
	}

	/**
	 * Удаляет отправленное значение, если за время отправки оно не сменилось.
	 */
	public synchronized void deleteFiscalInfo(FiscalInfo value) {
		// Reference comparison, as in deleteModemState.
		if (queueData.getFiscalInfo() == value) {
			queueData.setFiscalInfo(null);
			saveData();
		}
	}

	public synchronized Integer getDiskSpace() {
		return queueData.getDiskSpace();
	}

	/**
	 * Запоминает значение для отправки; null - значение отправлено.
	 */
	public synchronized void setDiskSpace(Integer value) {
		// There is no delete method here. Clearing is done by setting null, which also overwrites
		// a value set meanwhile.
		queueData.setDiskSpace(value);
		saveData();
	}

	public synchronized SystemInfo getSystemInfo() {
		return queueData.getSystemInfo();
	}

	/**
	 * Запоминает значение для отправки; null - значение отправлено.
	 */
	public synchronized void setSystemInfo(SystemInfo value) {
		queueData.setSystemInfo(value);
		saveData();
	}

	public synchronized EnvRiskFactors getEnvRiskFactors() {
		return queueData.getEnvRiskFactors();
	}

	/**
	 * Запоминает значение для отправки; null - значение отправлено.
	 */
	public synchronized void setEnvRiskFactors(EnvRiskFactors value) {
		queueData.setEnvRiskFactors(value);
		saveData();
	}

	private <T> void put(List<T> list, T item) {
		// Null items are dropped silently and cause no write.
		if (item != null) {
			log.debug("Добавлено в очередь: " + item);
			list.add(item);
			saveData();
		}
	}

	private static <T> T[] array(List<T> list, T[] empty) {
		// toArray copies into a new array sized to the list. Callers get a snapshot of the list
		// but share its elements.
		return list.isEmpty() ? null : list.toArray(empty);
	}

	private <T> void delete(List<T> list, T[] items) {
		if (items == null) {
			return;
		}
		boolean changed = false;
		for (T item : items) {
			// List.remove uses equals. BoxAmount, BoxInfo, BoxStatus and EncashmentResult do not
			// override it, so only the very instances returned by the get method are removed.
			if (item != null && list.remove(item)) {
				changed = true;
			}
		}
		// Items not found are skipped silently, and nothing is written unless something was
		// removed.
		if (changed) {
			saveData();
		}
	}

	// ---- хранение

	/**
	 * Основной файл читается первым, копия - если основной пуст или не читается.
	 */
	private void readData() {
		// Main first, because saveData writes it last. It is complete unless a crash cut that
		// write short, and then the copy, written just before, holds the same data.
		queueData = read(mainFile, "основного");
		if (queueData == null) {
			queueData = read(tmpFile, "резервного");
		}
		if (queueData == null) {
			// When neither file reads, the queue starts empty, and the first save overwrites both
			// files with that empty state.
			queueData = new QueueData();
		} else {
			log.info("Хранилище очереди содержит: " + queueData);
		}
	}

	private QueueData read(ObjectReadWriteStream stream, String name) {
		if (stream == null) {
			return null;
		}
		try {
			// Any read failure, including a wrong object type, is logged at info with only its
			// message and treated as no data.
			return (QueueData) stream.readObject();
		} catch (Exception ex) {
			log.info("Ошибка чтения " + name + " хранилища очереди: " + ex.getMessage());
			return null;
		}
	}

	private boolean saveData() {
		try {
			if (mainFile == null || tmpFile == null) {
				throw new IOException("Хранилище очереди не открыто");
			}
			// Copy first, then main: a crash during either write leaves the other file holding a
			// whole snapshot. Every change writes the full queue twice.
			tmpFile.writeObject(queueData);
			mainFile.writeObject(queueData);
			return true;
		} catch (Exception ex) {
			// Only putMoneyCollection passes the false result on; the other callers ignore it.
			diskError = true;
			log.error("Ошибка при сохранении очереди", ex);
			if (listener != null) {
				listener.onDiskError();
			}
			return false;
		}
	}

	public synchronized void close() {
		// Close errors are logged at debug and ignored, and each file is closed independently.
		if (mainFile != null) {
			try {
				mainFile.close();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
		}
		if (tmpFile != null) {
			try {
				tmpFile.close();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
		}
	}

	private void printFileSize(String name) {
		File f = new File(name);
		// "n/a" covers a missing file as well as one that cannot be read.
		log.info(f.getAbsolutePath() + (f.canRead() ? ", size=" + f.length() : ", n/a"));
	}
}
