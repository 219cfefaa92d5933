package ru.torteza.service.comission;

import java.io.Serializable;
import ru.torteza.cash.Sum;

/**
 * Фиксированная комиссия за единицу денег (купюру или монету по id из cash units).
 */
public class CommissionUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the cash unit id, not its denomination. fixedValue is the fee for one such unit.
	 */
	private int cashUnit;
	private Sum fixedValue;

	public int getCashUnit() {
		return cashUnit;
	}

	public void setCashUnit(int cashUnit) {
		this.cashUnit = cashUnit;
	}

	public Sum getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(Sum fixedValue) {
		this.fixedValue = fixedValue;
	}

	@Override
	public String toString() {
		return "CommissionUnit[cashUnit=" + cashUnit + ", fixedValue=" + fixedValue + "]";
	}
}
