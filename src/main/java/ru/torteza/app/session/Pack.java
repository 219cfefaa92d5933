package ru.torteza.app.session;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.app.hold.HoldSession;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.operation.CashlessData;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

/**
 * Пакет текущего платежа: услуга и комиссия, список платежей с их данными и суммами, деньги
 * клиента, результат расчета, способ возврата сдачи и состояние (отмена, таймаут, ...).
 * Хранится в сессии и сохраняется вместе с ней.
 */
public class Pack implements Serializable {

	/**
	 * Fixed at 1, so packs saved with a session still load after fields are added or removed.
	 * Changing a field's type makes old saved packs fail to load. Every non-null field value must
	 * itself be serializable for the pack to be saved.
	 */
	private static final long serialVersionUID = 1L;

	/** дата создания пакета */
	private Date date = new Date();
	/** услуга платежа */
	private Service service;
	/** комиссия услуги */
	private Commission commission;
	/** сбор провайдера */
	private FeeSum providerFee;
	/** результат расчета сумм (внесено, к зачислению, комиссия, сдача) */
	private SumResult sumResult;
	/** кошелек: внесенные деньги */
	private Keeper keeper;
	/** кошелек сдачи */
	private Keeper change;
	/** сумма операции (требуемая сумма) или null */
	private Sum operationSum;
	/** рекомендованная сумма */
	private Sum recommendedSum;
	/** минимальная сумма */
	private Sum minSum;
	/** максимальная сумма */
	private Sum maxSum;
	/** максимальная сумма зачисления */
	private Sum maxDepositSum;
	/** тип оплаты (0 - обычный платеж) */
	private int paymentType;
	/** тип возврата сдачи (0 - без сдачи, 1 - пин-код, 5 - сохранить, 6 - на телефон, ...) */
	private int paybackType;
	/** платежный инструмент (0 - наличные, 1 - карта возврата, 2 - банковская карта, 3 - другая банковская карта, 4 - кошелек) */
	private int paymentTool;
	/** выданная карта возврата сдачи или null */
	private CashBackCard cbc;
	/** данные безналичной оплаты */
	private CashlessData cashlessData;
	/** сессии удержания средств */
	private List<HoldSession> holdSessions;
	/** способ распределения суммы по платежам (см. SumDistributionType) */
	private String sumDistributionType;
	/** ключ элемента данных с номером для зачисления сдачи */
	private String changeNumber;
	/** данные зачисления сдачи (номер телефона) */
	private Object paybackData;
	/** услуга зачисления сдачи */
	private Service paybackService;
	/** платеж отменен */
	private boolean cancel;
	/** платеж завершен по таймауту */
	private boolean timeout;
	/** платеж помечен как подозрительный */
	private boolean fraud;
	/** применена персональная комиссия */
	private boolean personalComm;
	/** сумма платежа фиксирована */
	private boolean fixedSum;
	/** частичная оплата суммы */
	private boolean partPaySum;
	/** невостребованные средства */
	private boolean undrawnFundsSum;
	/** результат проведения неизвестен */
	private boolean unknownProcessResult;
	/** ошибка выдачи сдачи */
	private boolean changeDispenseError;
	/** разрешен возврат */
	private boolean allowReturn;
	/** печатать чек на каждый платеж */
	private boolean printByOne;
	/** платеж с нулевой суммой */
	private boolean zeroAmount;
	/** правило контроля мошенничества услуги */
	private FraudControlRule fraudControlRule;
	/**
	 * Never null: the initializer and setPayments keep an empty list in place of null. toString
	 * and getLastPaymentData rely on that.
	 */
	private List<Payment> payments = new LinkedList<Payment>();

	/** @return платежи пакета (изменяемый список) */
	public List<Payment> getPayments() {
		// Returns the stored list itself, so adding or removing through it changes the pack
		// directly.
		return payments;
	}

	public void setPayments(List<Payment> payments) {
		// A non-null list is kept as given, not copied, so the caller and the pack share it
		// afterwards.
		this.payments = payments == null ? new LinkedList<Payment>() : payments;
	}

	/**
	 * @return данные последнего платежа пакета или null, если платежей нет
	 */
	public Map<String, Object> getLastPaymentData() {
		// Returns null rather than an empty map when there are no payments, so callers must check
		// for it.
		if (payments.isEmpty()) {
			return null;
		}
		return payments.get(payments.size() - 1).getData();
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Replaces the date set at construction; null is stored as is and then prints as "null".
	 */
	public void setDate(Date date) {
		this.date = date;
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

	public FeeSum getProviderFee() {
		return providerFee;
	}

	public void setProviderFee(FeeSum providerFee) {
		this.providerFee = providerFee;
	}

	public SumResult getSumResult() {
		return sumResult;
	}

	public void setSumResult(SumResult sumResult) {
		this.sumResult = sumResult;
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

	public Sum getOperationSum() {
		return operationSum;
	}

	public void setOperationSum(Sum operationSum) {
		this.operationSum = operationSum;
	}

	public Sum getRecommendedSum() {
		return recommendedSum;
	}

	public void setRecommendedSum(Sum recommendedSum) {
		this.recommendedSum = recommendedSum;
	}

	public Sum getMinSum() {
		return minSum;
	}

	public void setMinSum(Sum minSum) {
		this.minSum = minSum;
	}

	public Sum getMaxSum() {
		return maxSum;
	}

	public void setMaxSum(Sum maxSum) {
		this.maxSum = maxSum;
	}

	public Sum getMaxDepositSum() {
		return maxDepositSum;
	}

	public void setMaxDepositSum(Sum maxDepositSum) {
		this.maxDepositSum = maxDepositSum;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public int getPaybackType() {
		return paybackType;
	}

	/**
	 * There is no range check here or in the other type setters. Any int is stored, including
	 * codes not listed in the field comments.
	 */
	public void setPaybackType(int paybackType) {
		this.paybackType = paybackType;
	}

	public int getPaymentTool() {
		return paymentTool;
	}

	public void setPaymentTool(int paymentTool) {
		this.paymentTool = paymentTool;
	}

	public CashBackCard getCbc() {
		return cbc;
	}

	public void setCbc(CashBackCard cbc) {
		this.cbc = cbc;
	}

	public CashlessData getCashlessData() {
		return cashlessData;
	}

	public void setCashlessData(CashlessData cashlessData) {
		this.cashlessData = cashlessData;
	}

	/**
	 * Null until setHoldSessions is called, unlike payments, which always holds a list. The list
	 * given is stored without copying.
	 */
	public List<HoldSession> getHoldSessions() {
		return holdSessions;
	}

	public void setHoldSessions(List<HoldSession> holdSessions) {
		this.holdSessions = holdSessions;
	}

	public String getSumDistributionType() {
		return sumDistributionType;
	}

	public void setSumDistributionType(String sumDistributionType) {
		this.sumDistributionType = sumDistributionType;
	}

	public String getChangeNumber() {
		return changeNumber;
	}

	public void setChangeNumber(String changeNumber) {
		this.changeNumber = changeNumber;
	}

	public Object getPaybackData() {
		return paybackData;
	}

	/**
	 * Any object is accepted, but saving the pack needs it to be serializable; otherwise writing
	 * fails with NotSerializableException.
	 */
	public void setPaybackData(Object paybackData) {
		this.paybackData = paybackData;
	}

	public Service getPaybackService() {
		return paybackService;
	}

	public void setPaybackService(Service paybackService) {
		this.paybackService = paybackService;
	}

	public boolean isCancel() {
		return cancel;
	}

	/**
	 * The state flags are independent: nothing here keeps cancel, timeout and fraud from being set
	 * together.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public boolean isFraud() {
		return fraud;
	}

	public void setFraud(boolean fraud) {
		this.fraud = fraud;
	}

	public boolean isPersonalComm() {
		return personalComm;
	}

	public void setPersonalComm(boolean personalComm) {
		this.personalComm = personalComm;
	}

	public boolean isFixedSum() {
		return fixedSum;
	}

	public void setFixedSum(boolean fixedSum) {
		this.fixedSum = fixedSum;
	}

	public boolean isPartPaySum() {
		return partPaySum;
	}

	public void setPartPaySum(boolean partPaySum) {
		this.partPaySum = partPaySum;
	}

	public boolean isUndrawnFundsSum() {
		return undrawnFundsSum;
	}

	public void setUndrawnFundsSum(boolean undrawnFundsSum) {
		this.undrawnFundsSum = undrawnFundsSum;
	}

	public boolean isUnknownProcessResult() {
		return unknownProcessResult;
	}

	public void setUnknownProcessResult(boolean unknownProcessResult) {
		this.unknownProcessResult = unknownProcessResult;
	}

	public boolean isChangeDispenseError() {
		return changeDispenseError;
	}

	public void setChangeDispenseError(boolean changeDispenseError) {
		this.changeDispenseError = changeDispenseError;
	}

	public boolean isAllowReturn() {
		return allowReturn;
	}

	public void setAllowReturn(boolean allowReturn) {
		this.allowReturn = allowReturn;
	}

	public boolean isPrintByOne() {
		return printByOne;
	}

	public void setPrintByOne(boolean printByOne) {
		this.printByOne = printByOne;
	}

	public boolean isZeroAmount() {
		return zeroAmount;
	}

	public void setZeroAmount(boolean zeroAmount) {
		this.zeroAmount = zeroAmount;
	}

	public FraudControlRule getFraudControlRule() {
		return fraudControlRule;
	}

	public void setFraudControlRule(FraudControlRule fraudControlRule) {
		this.fraudControlRule = fraudControlRule;
	}

	@Override
	public String toString() {
		// Prints "-" for a missing service, and prints only the count of payments, not their data.
		return "Pack[date=" + date + ", service=" + (service == null ? "-" : service.getId()) + ", payments="
				+ payments.size() + ", sumResult=" + sumResult + ", paymentType=" + paymentType + ", paybackType="
				+ paybackType + ", cancel=" + cancel + "]";
	}
}
