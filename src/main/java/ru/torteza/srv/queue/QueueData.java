package ru.torteza.srv.queue;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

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
 * Содержимое очереди отправки на сервер, сохраняемое в файл целиком. Финансовая очередь хранит
 * операции, групповые операции и инкассации в порядке поступления; остальные данные - в своих
 * списках, а сведения, у которых важно только последнее значение, - в отдельных полях.
 */
public class QueueData implements Serializable {

	/**
	 * The whole object is written to a file by Java serialization. Changing this number, or the
	 * fields incompatibly, stops files saved earlier from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Holds mixed types, so the element type is Object; arrival order is kept. getAge reads dates
	 * only from Operation and MoneyCollection elements.
	 */
	private final List<Object> financialQueue = new LinkedList<Object>();
	private final List<Event> events = new LinkedList<Event>();
	private final List<DeviceStatus> deviceStatuses = new LinkedList<DeviceStatus>();
	private final List<DeviceInfo> deviceInfos = new LinkedList<DeviceInfo>();
	private final List<BoxInfo> boxInfos = new LinkedList<BoxInfo>();
	private final List<BoxStatus> boxStatuses = new LinkedList<BoxStatus>();
	private final List<BoxAmount> boxAmounts = new LinkedList<BoxAmount>();
	private final List<Statistics> statistics = new LinkedList<Statistics>();
	private final List<AdvStatistic> advStatistics = new LinkedList<AdvStatistic>();
	private final List<SaleConfirm> saleConfirms = new LinkedList<SaleConfirm>();
	private final List<NetworkDevice> networkDevices = new LinkedList<NetworkDevice>();
	private final List<CommandResult> commandResults = new LinkedList<CommandResult>();
	private final List<EncashmentResult> encashmentResults = new LinkedList<EncashmentResult>();
	private final List<JammInfo> jamms = new LinkedList<JammInfo>();
	private final List<NetworkStatistics> networkStatistics = new LinkedList<NetworkStatistics>();
	private final List<CbcStatus> cbcStates = new LinkedList<CbcStatus>();
	private final List<UpdateState> updateStates = new LinkedList<UpdateState>();
	private final List<Demand> demands = new LinkedList<Demand>();
	private final List<CloseDayReport> closeDayReports = new LinkedList<CloseDayReport>();
	private final List<ZReportInfo> zReportInfos = new LinkedList<ZReportInfo>();
	/**
	 * Each of these keeps only the latest value: a setter replaces the previous one.
	 */
	private ModemState modemState;
	private FiscalControllerState fiscalControllerState;
	private FiscalInfo fiscalInfo;
	private Integer diskSpace;
	private SystemInfo systemInfo;
	private EnvRiskFactors envRiskFactors;
	/**
	 * Defaults to false and is saved to the file with the rest of the object.
	 */
	private boolean remoteLock;

	/**
	 * Финансовая очередь: операции, групповые операции и инкассации.
	 */
	public List<Object> getFinancialQueue() {
		// Returns the live list, not a copy. Adding or removing through it changes this object and
		// what is later saved.
		return financialQueue;
	}

	/**
	 * @return число элементов финансовой очереди
	 */
	public int getSize() {
		return financialQueue.size();
	}

	/**
	 * @return возраст самого старого элемента финансовой очереди в миллисекундах (0 - очередь
	 *         пуста или даты неизвестны)
	 */
	public long getAge() {
		// Long.MAX_VALUE marks that no dated element has been found yet.
		long oldest = Long.MAX_VALUE;
		for (Object o : financialQueue) {
			Date d = null;
			// Elements of other types, and elements with a null date, do not count towards the
			// age.
			if (o instanceof Operation) {
				d = ((Operation) o).getDate();
			} else if (o instanceof MoneyCollection) {
				d = ((MoneyCollection) o).getDate();
			}
			if (d != null && d.getTime() < oldest) {
				oldest = d.getTime();
			}
		}
		// A date later than now, for example after the clock moved back, would give a negative
		// age, so it is clamped to 0. Example: oldest at 10:00:00, now 10:05:00, result 300000 ms.
		return oldest == Long.MAX_VALUE ? 0 : Math.max(0, System.currentTimeMillis() - oldest);
	}

	public boolean isRemoteLock() {
		return remoteLock;
	}

	public void setRemoteLock(boolean remoteLock) {
		this.remoteLock = remoteLock;
	}

	public List<Event> getEvents() {
		return events;
	}

	public List<DeviceStatus> getDeviceStatuses() {
		return deviceStatuses;
	}

	public List<DeviceInfo> getDeviceInfos() {
		return deviceInfos;
	}

	public List<BoxInfo> getBoxInfos() {
		return boxInfos;
	}

	public List<BoxStatus> getBoxStatuses() {
		return boxStatuses;
	}

	public List<BoxAmount> getBoxAmounts() {
		return boxAmounts;
	}

	public List<Statistics> getStatistics() {
		return statistics;
	}

	public List<AdvStatistic> getAdvStatistics() {
		return advStatistics;
	}

	public List<SaleConfirm> getSaleConfirms() {
		return saleConfirms;
	}

	public List<NetworkDevice> getNetworkDevices() {
		return networkDevices;
	}

	public List<CommandResult> getCommandResults() {
		return commandResults;
	}

	public List<EncashmentResult> getEncashmentResults() {
		return encashmentResults;
	}

	public List<JammInfo> getJamms() {
		return jamms;
	}

	public List<NetworkStatistics> getNetworkStatistics() {
		return networkStatistics;
	}

	public List<CbcStatus> getCbcStates() {
		return cbcStates;
	}

	public List<UpdateState> getUpdateStates() {
		return updateStates;
	}

	public List<Demand> getDemands() {
		return demands;
	}

	public List<CloseDayReport> getCloseDayReports() {
		return closeDayReports;
	}

	public List<ZReportInfo> getZReportInfos() {
		return zReportInfos;
	}

	public ModemState getModemState() {
		return modemState;
	}

	public void setModemState(ModemState modemState) {
		this.modemState = modemState;
	}

	public FiscalControllerState getFiscalControllerState() {
		return fiscalControllerState;
	}

	public void setFiscalControllerState(FiscalControllerState fiscalControllerState) {
		this.fiscalControllerState = fiscalControllerState;
	}

	public FiscalInfo getFiscalInfo() {
		return fiscalInfo;
	}

	public void setFiscalInfo(FiscalInfo fiscalInfo) {
		this.fiscalInfo = fiscalInfo;
	}

	public Integer getDiskSpace() {
		return diskSpace;
	}

	public void setDiskSpace(Integer diskSpace) {
		this.diskSpace = diskSpace;
	}

	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(SystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	public EnvRiskFactors getEnvRiskFactors() {
		return envRiskFactors;
	}

	public void setEnvRiskFactors(EnvRiskFactors envRiskFactors) {
		this.envRiskFactors = envRiskFactors;
	}

	@Override
	public String toString() {
		// Prints only list sizes, not contents, so the log line stays short even with a large
		// queue.
		return "QueueData[financial=" + financialQueue.size() + ", events=" + events.size() + ", deviceStatuses=" + deviceStatuses.size() + ", deviceInfos=" + deviceInfos.size() + ", boxInfos=" + boxInfos.size() + ", boxStatuses=" + boxStatuses.size() + ", boxAmounts=" + boxAmounts.size() + ", statistics=" + statistics.size() + ", advStatistics=" + advStatistics.size() + ", saleConfirms=" + saleConfirms.size() + ", networkDevices=" + networkDevices.size() + ", commandResults=" + commandResults.size() + ", encashmentResults=" + encashmentResults.size() + ", jamms=" + jamms.size() + ", networkStatistics=" + networkStatistics.size() + ", cbcStates=" + cbcStates.size() + ", updateStates=" + updateStates.size() + ", demands=" + demands.size() + ", closeDayReports=" + closeDayReports.size() + ", zReportInfos=" + zReportInfos.size() + ", remoteLock=" + remoteLock + "]";
	}
}
