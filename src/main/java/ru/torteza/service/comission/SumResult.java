package ru.torteza.service.comission;

import java.io.Serializable;
import ru.torteza.cash.Sum;

/**
 * Результат расчёта платежа: принято наличными и безналично, к зачислению (out, outProv), комиссия, сдача.
 */
public class SumResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Sum cash;
	private Sum cashLess;
	private Sum out;
	private Sum outProv;
	private Sum commission;
	private Sum change;
	private FeeSum providerFee;
	private Sum commService;
	/**
	 * distributed is not set by either constructor, so it stays null until setDistributed is
	 * called.
	 */
	private Sum distributed;

	public SumResult() {
		// cash, cashLess, out, outProv, commission and change start as empty Sums, but providerFee
		// and commService are null.
		this(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), null, null);
	}

	/**
	 * @param cash        принято наличными
	 * @param cashLess    принято безналично
	 * @param out         сумма к зачислению
	 * @param outProv     сумма к зачислению у поставщика
	 * @param commission  комиссия
	 * @param change      сдача
	 * @param providerFee сбор поставщика
	 * @param commService комиссия за сервис (смс)
	 */
	public SumResult(Sum cash, Sum cashLess, Sum out, Sum outProv, Sum commission, Sum change, FeeSum providerFee, Sum commService) {
		this.cash = cash;
		this.cashLess = cashLess;
		this.out = out;
		this.outProv = outProv;
		this.commission = commission;
		this.change = change;
		this.providerFee = providerFee;
		this.commService = commService;
	}

	public Sum getCash() {
		return cash;
	}

	public void setCash(Sum cash) {
		this.cash = cash;
	}

	public Sum getCashLess() {
		return cashLess;
	}

	public void setCashLess(Sum cashLess) {
		this.cashLess = cashLess;
	}

	public Sum getOut() {
		return out;
	}

	public void setOut(Sum out) {
		this.out = out;
	}

	public Sum getOutProv() {
		return outProv;
	}

	public void setOutProv(Sum outProv) {
		this.outProv = outProv;
	}

	public Sum getCommission() {
		return commission;
	}

	public void setCommission(Sum commission) {
		this.commission = commission;
	}

	public Sum getChange() {
		return change;
	}

	public void setChange(Sum change) {
		this.change = change;
	}

	public FeeSum getProviderFee() {
		return providerFee;
	}

	public void setProviderFee(FeeSum providerFee) {
		this.providerFee = providerFee;
	}

	public Sum getCommService() {
		return commService;
	}

	public void setCommService(Sum commService) {
		this.commService = commService;
	}

	public Sum getDistributed() {
		return distributed;
	}

	public void setDistributed(Sum distributed) {
		this.distributed = distributed;
	}

	/** @return всего принято: наличные и безналичные */
	public Sum getIncome() {
		// Example: cash 500 and cashLess 300 give 800. Change and commission are not taken into
		// account.
		return new Sum(cash).add(cashLess);
	}

	@Override
	public String toString() {
		return "SumResult[cash=" + cash + ", cashLess=" + cashLess + ", out=" + out + ", outProv=" + outProv + ", commission=" + commission + ", change=" + change + ", providerFee=" + providerFee + ", commService=" + commService + ", distributed=" + distributed + "]";
	}
}
