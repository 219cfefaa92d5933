package ru.torteza.operation;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.refs.Bank;

/**
 * Платёжная операция: то, что уходит на сервер процессинга и печатается в чеке. Данные формы
 * хранятся тремя картами по ключу элемента: значение (form), отображаемое значение (views) и
 * подпись (titles), а сами элементы ввода - в inputElements.
 * <p>
 * Флаги (flags): 0x1 - ошибка принтера, 0x10 - онлайн-проведение, 0x20 - фискальная услуга,
 * 0x40 - подозрение на мошенничество, 0x80 - согласие на СМС, 0x200 - чек обязателен,
 * 0x800 - фиксированная сумма, 0x4000 - персональная комиссия.
 */
public class Operation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Флаг онлайн-проведения операции */
	public static final int FLAG_ONLINE = 0x10;

	private int idOperation;
	private int checkNumber;
	private Date date;
	private String feHash;
	private Service service;
	private Commission commission;
	private Dealer dealer;
	private Point point;
	private PaymentSystem paymentSystem;
	private Bank bank;
	private ServiceType serviceType;
	private int paymentTool;
	private CashlessData cashlessData;
	private int paybackType;
	private boolean changeDispenseError;
	private SumResult sumResult;
	private Locale locale;
	private Keeper keeper;
	private Keeper change;
	/**
	 * Holds several bits from the class comment at once. setFlags replaces the whole value, so to
	 * add one bit pass getFlags() | bit. For example, online plus fraud suspicion is 0x10 | 0x40 =
	 * 0x50.
	 */
	private int flags;
	private String pinCode;
	private Sum pinCodeNominal;
	private long lastProcess;
	private boolean unknownProcessResult;
	private boolean copy;
	private boolean offlinePayment;
	private String terminalSerialNo;
	private String fiscalControllerSerialNo;
	private String eCheckAddress;
	private FraudControlRule fraudControlRule;
	/**
	 * There is no setter, and the getter returns the array itself. Copies made by the copy
	 * constructor share this array, so a changed element is seen by all of them.
	 */
	private TableItem[] tableItems;
	/** Время выдачи сдачи */
	private Date changeDate;
	private Map<String, String> form = new LinkedHashMap<String, String>();
	private Map<String, String> views = new LinkedHashMap<String, String>();
	private Map<String, String> titles = new LinkedHashMap<String, String>();
	private Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();

	public Operation() {
	}

	/**
	 * Копия операции; карты данных формы копируются, так что изменения копии не затрагивают
	 * исходную операцию.
	 */
	public Operation(Operation o) {
		// Every field except the four maps is copied by reference. Service, Keeper, Sum, the
		// tableItems array and the rest stay shared with the source, so mutating one of them
		// through the copy also changes the source.
		this.idOperation = o.idOperation;
		this.checkNumber = o.checkNumber;
		this.date = o.date;
		this.feHash = o.feHash;
		this.service = o.service;
		this.commission = o.commission;
		this.dealer = o.dealer;
		this.point = o.point;
		this.paymentSystem = o.paymentSystem;
		this.bank = o.bank;
		this.serviceType = o.serviceType;
		this.paymentTool = o.paymentTool;
		this.cashlessData = o.cashlessData;
		this.paybackType = o.paybackType;
		this.changeDispenseError = o.changeDispenseError;
		this.sumResult = o.sumResult;
		this.locale = o.locale;
		this.keeper = o.keeper;
		this.change = o.change;
		this.flags = o.flags;
		this.pinCode = o.pinCode;
		this.pinCodeNominal = o.pinCodeNominal;
		this.lastProcess = o.lastProcess;
		this.unknownProcessResult = o.unknownProcessResult;
		this.copy = o.copy;
		this.offlinePayment = o.offlinePayment;
		this.terminalSerialNo = o.terminalSerialNo;
		this.fiscalControllerSerialNo = o.fiscalControllerSerialNo;
		this.eCheckAddress = o.eCheckAddress;
		this.fraudControlRule = o.fraudControlRule;
		this.tableItems = o.tableItems;
		this.changeDate = o.changeDate;
		// The maps get new entries but the same values, so an InputElement changed through the
		// copy is also changed in the source. Entry order is kept because the source maps are
		// insertion-ordered.
		if (o.form != null) {
			this.form.putAll(o.form);
		}
		if (o.views != null) {
			this.views.putAll(o.views);
		}
		if (o.titles != null) {
			this.titles.putAll(o.titles);
		}
		if (o.inputElements != null) {
			this.inputElements.putAll(o.inputElements);
		}
	}

	public int getIdOperation() {
		return idOperation;
	}

	public void setIdOperation(int idOperation) {
		this.idOperation = idOperation;
	}

	public int getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(int checkNumber) {
		this.checkNumber = checkNumber;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getFeHash() {
		return feHash;
	}

	public void setFeHash(String feHash) {
		this.feHash = feHash;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Commission getCommission() {
		return commission;
	}

	public void setCommission(Commission commission) {
		this.commission = commission;
	}

	public Dealer getDealer() {
		return dealer;
	}

	public void setDealer(Dealer dealer) {
		this.dealer = dealer;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	public void setPaymentSystem(PaymentSystem paymentSystem) {
		this.paymentSystem = paymentSystem;
	}

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
	}

	public int getPaymentTool() {
		return paymentTool;
	}

	public void setPaymentTool(int paymentTool) {
		this.paymentTool = paymentTool;
	}

	public CashlessData getCashlessData() {
		return cashlessData;
	}

	public void setCashlessData(CashlessData cashlessData) {
		this.cashlessData = cashlessData;
	}

	public int getPaybackType() {
		return paybackType;
	}

	public void setPaybackType(int paybackType) {
		this.paybackType = paybackType;
	}

	public boolean isChangeDispenseError() {
		return changeDispenseError;
	}

	public void setChangeDispenseError(boolean changeDispenseError) {
		this.changeDispenseError = changeDispenseError;
	}

	public SumResult getSumResult() {
		return sumResult;
	}

	public void setSumResult(SumResult sumResult) {
		this.sumResult = sumResult;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Keeper getKeeper() {
		return keeper;
	}

	public void setKeeper(Keeper keeper) {
		this.keeper = keeper;
	}

	public Keeper getChange() {
		return change;
	}

	public void setChange(Keeper change) {
		this.change = change;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public Sum getPinCodeNominal() {
		return pinCodeNominal;
	}

	public void setPinCodeNominal(Sum pinCodeNominal) {
		this.pinCodeNominal = pinCodeNominal;
	}

	public long getLastProcess() {
		return lastProcess;
	}

	public void setLastProcess(long lastProcess) {
		this.lastProcess = lastProcess;
	}

	public boolean isUnknownProcessResult() {
		return unknownProcessResult;
	}

	public void setUnknownProcessResult(boolean unknownProcessResult) {
		this.unknownProcessResult = unknownProcessResult;
	}

	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public boolean isOfflinePayment() {
		return offlinePayment;
	}

	public void setOfflinePayment(boolean offlinePayment) {
		this.offlinePayment = offlinePayment;
	}

	public String getTerminalSerialNo() {
		return terminalSerialNo;
	}

	public void setTerminalSerialNo(String terminalSerialNo) {
		this.terminalSerialNo = terminalSerialNo;
	}

	public String getFiscalControllerSerialNo() {
		return fiscalControllerSerialNo;
	}

	public void setFiscalControllerSerialNo(String fiscalControllerSerialNo) {
		this.fiscalControllerSerialNo = fiscalControllerSerialNo;
	}

	public String geteCheckAddress() {
		return eCheckAddress;
	}

	public void seteCheckAddress(String eCheckAddress) {
		this.eCheckAddress = eCheckAddress;
	}

	public FraudControlRule getFraudControlRule() {
		return fraudControlRule;
	}

	public void setFraudControlRule(FraudControlRule fraudControlRule) {
		this.fraudControlRule = fraudControlRule;
	}

	public TableItem[] getTableItems() {
		return tableItems;
	}

	/**
	 * The form maps have no setters. They are filled in place through these getters and are never
	 * null for an object built by the constructors here.
	 */
	public Map<String, String> getForm() {
		return form;
	}

	public Map<String, String> getViews() {
		return views;
	}

	public Map<String, String> getTitles() {
		return titles;
	}

	public Map<String, InputElement> getInputElements() {
		return inputElements;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
	}

	@Override
	public String toString() {
		// flags is printed in hex so it reads directly against the bit list: 0x10 | 0x40 prints as
		// flags=0x50.
		return getClass().getSimpleName() + "[id=" + idOperation + ", check=" + checkNumber + ", date=" + date
				+ ", service=" + (service != null ? service.getId() : null) + ", flags=0x" + Integer.toHexString(flags)
				+ ", sum=" + sumResult + "]";
	}
}
