package ru.torteza.service.comission;

import java.io.Serializable;
import ru.torteza.cash.Sum;

/**
 * Сумма к зачислению для принятого номинала (комиссия по номиналам).
 */
public class CommissionNominal implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * nominal is the accepted denomination, and providerAmount is the amount credited for it. Both
	 * are stored as given and may be null.
	 */
	private Sum nominal;
	private Sum providerAmount;

	public Sum getNominal() {
		return nominal;
	}

	public void setNominal(Sum nominal) {
		this.nominal = nominal;
	}

	public Sum getProviderAmount() {
		return providerAmount;
	}

	public void setProviderAmount(Sum providerAmount) {
		this.providerAmount = providerAmount;
	}

	@Override
	public String toString() {
		return "CommissionNominal[nominal=" + nominal + ", providerAmount=" + providerAmount + "]";
	}
}
