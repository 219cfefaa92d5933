package ru.torteza.storage.cash;

import java.util.List;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Слушатель изменений содержимого кассет диспенсера.
 */
public interface StoreListener {

	/** Изменилось число купюр номинала denomination в кассете с номером index */
	void onChange(int index, Denomination denomination);

	/** Купюры перемещены между кассетами */
	void onTransfers(List<Transfer> transfers);

	/** Кассета проинкассирована */
	void onCollect(Collection collection);

	/** Кассета пополнена */
	void onRefill(Box box, Map<Denomination, Integer> counts);
}
