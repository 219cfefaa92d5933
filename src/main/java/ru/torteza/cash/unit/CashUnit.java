package ru.torteza.cash.unit;

import java.io.Serializable;

import ru.torteza.cash.Sum;

/**
 * Денежная единица: купюра или монета определённого номинала. Тип 3 - купюра, тип 4 - монета.
 */
public class CashUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	/** тип единицы: купюра */
	public static final int BILL = 3;
	/** тип единицы: монета */
	public static final int COIN = 4;

	private final int id;
	private final Sum nominal;
	private final int type;

	/**
	 * @param id      номер единицы в профиле валюты (отрицательный - единица не попадает в кассету)
	 * @param nominal номинал
	 * @param type    3 - купюра, 4 - монета
	 */
	public CashUnit(int id, Sum nominal, int type) {
		this.id = id;
		// Null becomes an empty sum, so equals and hashCode never meet a null nominal.
		this.nominal = nominal == null ? new Sum() : nominal;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public Sum getNominal() {
		return nominal;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CashUnit)) {
			return false;
		}
		CashUnit cu = (CashUnit) obj;
		// Id takes part in equality, so two units of the same nominal with different ids are
		// counted apart in a Keeper.
		return cu.id == id && cu.type == type && cu.nominal.equals(nominal);
	}

	@Override
	public int hashCode() {
		return (id * 31 + type) * 31 + nominal.hashCode();
	}

	@Override
	public String toString() {
		// Any type other than BILL prints as Coin, e.g. "Bill 100.00 (3)".
		return (type == BILL ? "Bill " : "Coin ") + nominal + " (" + id + ")";
	}
}
