package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Настройки работы точки, присылаемые сервером.
 */
public class PointOptions implements Serializable {

	/**
	 * Fixed at 1. Adding fields keeps older serialized forms readable, but removing a field or
	 * changing its type breaks reading them with the same id.
	 */
	private static final long serialVersionUID = 1L;

	private int queueScanTimeout;
	private int maxPackageSize;
	private int connectTimeout;
	private int disconnectTimeout;
	private boolean useNightMode;
	private int rebootTimeout;
	private int notPaymentRebootTimeout;
	private int balanceTimeout;
	private int notConnectedMinute;
	private int notConnectedTry;
	private int queueSize;
	/**
	 * The only timeout held as a long. The other timeouts are int.
	 */
	private long queueTimeout;
	private boolean workWithBrokenFiscal;
	private boolean ignoreStackOutTimeout;
	/**
	 * The array is stored and returned by reference. Writing into the returned array changes this
	 * object's contents too.
	 */
	private DeviceLockingAction[] lockingActions;
	private int collectionStrategy2;
	private boolean checkTouchScreen;
	private String language;
	private int guiMenuTimeout;
	private int guiProcessTimeout;
	private int paperWarning;
	/**
	 * A short, so only -32768 to 32767 fits here.
	 */
	private short changeCoinLimit;
	/**
	 * Integer rather than int, so null is possible here and in changeRestPercent. The int fields
	 * read 0 when never set, and that cannot be told apart from a real 0.
	 */
	private Integer changeRestLimit;
	private Integer changeRestPercent;
	private boolean printZreportWhileBufferIsNotSupported;
	private boolean printZreportWhileBufferIsFull;
	private boolean zReportSyncTime;
	/**
	 * Date is mutable and is neither copied on set nor on get. Changing a returned Date changes
	 * the stored one.
	 */
	private Date zReportTimeBlock;
	private Date zReportTimeCreate;
	/**
	 * The map key and the day stored inside each ZReportDayTime are separate values. Nothing here
	 * keeps them equal.
	 */
	private Map<Integer, ZReportDayTime> zRepSchedule;

	public int getQueueScanTimeout() {
		return queueScanTimeout;
	}

	public void setQueueScanTimeout(int queueScanTimeout) {
		this.queueScanTimeout = queueScanTimeout;
	}

	public int getMaxPackageSize() {
		return maxPackageSize;
	}

	public void setMaxPackageSize(int maxPackageSize) {
		this.maxPackageSize = maxPackageSize;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getDisconnectTimeout() {
		return disconnectTimeout;
	}

	public void setDisconnectTimeout(int disconnectTimeout) {
		this.disconnectTimeout = disconnectTimeout;
	}

	public boolean isUseNightMode() {
		return useNightMode;
	}

	public void setUseNightMode(boolean useNightMode) {
		this.useNightMode = useNightMode;
	}

	public int getRebootTimeout() {
		return rebootTimeout;
	}

	public void setRebootTimeout(int rebootTimeout) {
		this.rebootTimeout = rebootTimeout;
	}

	public int getNotPaymentRebootTimeout() {
		return notPaymentRebootTimeout;
	}

	public void setNotPaymentRebootTimeout(int notPaymentRebootTimeout) {
		this.notPaymentRebootTimeout = notPaymentRebootTimeout;
	}

	public int getBalanceTimeout() {
		return balanceTimeout;
	}

	public void setBalanceTimeout(int balanceTimeout) {
		this.balanceTimeout = balanceTimeout;
	}

	public int getNotConnectedMinute() {
		return notConnectedMinute;
	}

	public void setNotConnectedMinute(int notConnectedMinute) {
		this.notConnectedMinute = notConnectedMinute;
	}

	public int getNotConnectedTry() {
		return notConnectedTry;
	}

	public void setNotConnectedTry(int notConnectedTry) {
		this.notConnectedTry = notConnectedTry;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public long getQueueTimeout() {
		return queueTimeout;
	}

	public void setQueueTimeout(long queueTimeout) {
		this.queueTimeout = queueTimeout;
	}

	public boolean isWorkWithBrokenFiscal() {
		return workWithBrokenFiscal;
	}

	public void setWorkWithBrokenFiscal(boolean workWithBrokenFiscal) {
		this.workWithBrokenFiscal = workWithBrokenFiscal;
	}

	public boolean isIgnoreStackOutTimeout() {
		return ignoreStackOutTimeout;
	}

	public void setIgnoreStackOutTimeout(boolean ignoreStackOutTimeout) {
		this.ignoreStackOutTimeout = ignoreStackOutTimeout;
	}

	public DeviceLockingAction[] getLockingActions() {
		return lockingActions;
	}

	public void setLockingActions(DeviceLockingAction[] lockingActions) {
		this.lockingActions = lockingActions;
	}

	public int getCollectionStrategy2() {
		return collectionStrategy2;
	}

	public void setCollectionStrategy2(int collectionStrategy2) {
		this.collectionStrategy2 = collectionStrategy2;
	}

	public boolean isCheckTouchScreen() {
		return checkTouchScreen;
	}

	public void setCheckTouchScreen(boolean checkTouchScreen) {
		this.checkTouchScreen = checkTouchScreen;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getGuiMenuTimeout() {
		return guiMenuTimeout;
	}

	public void setGuiMenuTimeout(int guiMenuTimeout) {
		this.guiMenuTimeout = guiMenuTimeout;
	}

	public int getGuiProcessTimeout() {
		return guiProcessTimeout;
	}

	public void setGuiProcessTimeout(int guiProcessTimeout) {
		this.guiProcessTimeout = guiProcessTimeout;
	}

	public int getPaperWarning() {
		return paperWarning;
	}

	public void setPaperWarning(int paperWarning) {
		this.paperWarning = paperWarning;
	}

	public short getChangeCoinLimit() {
		return changeCoinLimit;
	}

	public void setChangeCoinLimit(short changeCoinLimit) {
		this.changeCoinLimit = changeCoinLimit;
	}

	/** @return допустимый невыданный остаток сдачи монетами, в копейках; null - без ограничения */
	public Integer getChangeRestLimit() {
		return changeRestLimit;
	}

	public void setChangeRestLimit(Integer changeRestLimit) {
		this.changeRestLimit = changeRestLimit;
	}

	public Integer getChangeRestPercent() {
		return changeRestPercent;
	}

	public void setChangeRestPercent(Integer changeRestPercent) {
		this.changeRestPercent = changeRestPercent;
	}

	public boolean isPrintZreportWhileBufferIsNotSupported() {
		return printZreportWhileBufferIsNotSupported;
	}

	public void setPrintZreportWhileBufferIsNotSupported(boolean printZreportWhileBufferIsNotSupported) {
		this.printZreportWhileBufferIsNotSupported = printZreportWhileBufferIsNotSupported;
	}

	public boolean isPrintZreportWhileBufferIsFull() {
		return printZreportWhileBufferIsFull;
	}

	public void setPrintZreportWhileBufferIsFull(boolean printZreportWhileBufferIsFull) {
		this.printZreportWhileBufferIsFull = printZreportWhileBufferIsFull;
	}

	/**
	 * The lowercase z after is/set matters. With isZReportSyncTime, java.beans.Introspector would
	 * report the property as ZReportSyncTime instead of zReportSyncTime, and name-based bean
	 * mapping would stop matching.
	 */
	public boolean iszReportSyncTime() {
		return zReportSyncTime;
	}

	public void setzReportSyncTime(boolean zReportSyncTime) {
		this.zReportSyncTime = zReportSyncTime;
	}

	public Date getzReportTimeBlock() {
		return zReportTimeBlock;
	}

	public void setzReportTimeBlock(Date zReportTimeBlock) {
		this.zReportTimeBlock = zReportTimeBlock;
	}

	public Date getzReportTimeCreate() {
		return zReportTimeCreate;
	}

	public void setzReportTimeCreate(Date zReportTimeCreate) {
		this.zReportTimeCreate = zReportTimeCreate;
	}

	public Map<Integer, ZReportDayTime> getzRepSchedule() {
		return zRepSchedule;
	}

	public void setzRepSchedule(Map<Integer, ZReportDayTime> zRepSchedule) {
		this.zRepSchedule = zRepSchedule;
	}

	@Override
	public String toString() {
		// Only the first twelve fields are printed. The fields from workWithBrokenFiscal onward,
		// including the locking actions, Z-report times and schedule, never appear in this output.
		return "PointOptions[queueScanTimeout=" + queueScanTimeout + ", maxPackageSize=" + maxPackageSize + ", connectTimeout=" + connectTimeout + ", disconnectTimeout=" + disconnectTimeout + ", useNightMode=" + useNightMode + ", rebootTimeout=" + rebootTimeout + ", notPaymentRebootTimeout=" + notPaymentRebootTimeout + ", balanceTimeout=" + balanceTimeout + ", notConnectedMinute=" + notConnectedMinute + ", notConnectedTry=" + notConnectedTry + ", queueSize=" + queueSize + ", queueTimeout=" + queueTimeout + "]";
	}
}
