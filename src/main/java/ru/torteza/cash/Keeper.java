package ru.torteza.cash;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Кошелёк: то, что внёс клиент за платёж (купюры и монеты по номиналам, карты возврата сдачи) и
 * безналичные поступления (payback: сдача прошлой операции, выигрыш, удержанная сумма). Тот же
 * класс хранит содержимое кассеты (см. CashBox).
 */
public class Keeper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept, so listings follow the order in which units were first added.
	 */
	private final Map<CashUnit, Integer> cashUnits = new LinkedHashMap<CashUnit, Integer>();
	private final List<CashBackCard> cashBackCards = new ArrayList<CashBackCard>();
	private Sum payback = new Sum();
	private boolean protectedPayback;
	private Date created = new Date();

	public Keeper() {
	}

	/** Добавляет одну денежную единицу */
	public synchronized void addCash(CashUnit unit) {
		addCash(unit, 1);
	}

	/** Добавляет count денежных единиц; отрицательное количество убирает их */
	public synchronized void addCash(CashUnit unit, int count) {
		if (unit == null || count == 0) {
			return;
		}
		Integer old = cashUnits.get(unit);
		int value = (old == null ? 0 : old) + count;
		// A count never stays at zero or below: removing more than is held drops the entry, and a
		// later add starts again from zero.
		if (value <= 0) {
			cashUnits.remove(unit);
		} else {
			cashUnits.put(unit, value);
		}
	}

	/** Убирает из этого кошелька всё содержимое другого (купюры и монеты) */
	public synchronized void sub(Keeper keeper) {
		if (keeper == null) {
			return;
		}
		// Works on a copy, so k.sub(k) empties k and k.add(k) doubles every count.
		for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
			addCash(e.getKey(), -e.getValue());
		}
	}

	/** Добавляет все купюры и монеты другого кошелька */
	public synchronized void add(Keeper keeper) {
		if (keeper == null) {
			return;
		}
		for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
			addCash(e.getKey(), e.getValue());
		}
	}

	public synchronized void addCashBackCard(CashBackCard card) {
		if (card != null) {
			cashBackCards.add(card);
		}
	}

	/**
	 * Добавляет безналичное поступление.
	 *
	 * @param sum        сумма
	 * @param protect    сумма защищена (кошелёк остаётся защищённым, пока в нём есть такая сумма)
	 */
	public synchronized void addPayback(Sum sum, boolean protect) {
		if (sum == null) {
			return;
		}
		payback = payback.add(sum);
		// Once any protected sum is added, the flag stays true; nothing in this class clears it.
		protectedPayback |= protect;
	}

	public synchronized boolean isProtected() {
		return protectedPayback;
	}

	/** @return копия карты номиналов: единица - количество */
	public synchronized Map<CashUnit, Integer> getCashUnits() {
		return Collections.unmodifiableMap(new LinkedHashMap<CashUnit, Integer>(cashUnits));
	}

	public synchronized List<CashBackCard> getCashBackCards() {
		return new ArrayList<CashBackCard>(cashBackCards);
	}

	/** @return сумма наличных (купюр и монет) */
	public synchronized Sum getCashSum() {
		Sum sum = new Sum();
		for (Map.Entry<CashUnit, Integer> e : cashUnits.entrySet()) {
			sum = sum.add(e.getKey().getNominal().mul(e.getValue()));
		}
		return sum;
	}

	/** @return безналичная сумма: карты возврата сдачи и поступления */
	public synchronized Sum getCashlessSum() {
		// Starts from payback; Sum is immutable, so adding does not change the field.
		Sum sum = payback;
		for (CashBackCard card : cashBackCards) {
			sum = sum.add(card.getNominal());
		}
		return sum;
	}

	/** @return вся сумма кошелька */
	public synchronized Sum getSum() {
		return getCashSum().add(getCashlessSum());
	}

	/** @return число купюр и монет */
	public synchronized int getCount() {
		int count = 0;
		for (Integer c : cashUnits.values()) {
			// Counts pieces, not money: two 100.00 bills and three 5.00 coins give 5.
			count += c;
		}
		return count;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("Keeper[sum=").append(getSum());
		for (Map.Entry<CashUnit, Integer> e : cashUnits.entrySet()) {
			sb.append(", ").append(e.getKey().getNominal()).append('x').append(e.getValue());
		}
		if (!cashBackCards.isEmpty()) {
			sb.append(", cards=").append(cashBackCards);
		}
		if (!payback.isEmpty()) {
			sb.append(", payback=").append(payback);
		}
		return sb.append(']').toString();
	}
}
