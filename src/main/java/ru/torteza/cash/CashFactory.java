package ru.torteza.cash;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.system.util.PathUtils;

/**
 * Профиль валюты: купюры и монеты, которые принимает терминал. Профиль читается из файла
 * {@code currency/<код валюты>.properties} домашней папки:
 * <pre>
 * bills=10,50,100,500,1000,5000
 * coins=1,2,5,10
 * </pre>
 * Номинал записан в рублях. Номер единицы - её место в списке: купюры с 1, монеты - следом за
 * купюрами (при восьми купюрах первая монета имеет номер 9), так что номера купюр и монет не
 * совпадают: по номеру единицы задаются комиссии за купюру и строки комиссий на экране.
 */
public class CashFactory {

	private static final Logger log = Logger.getLogger(CashFactory.class);

	/**
	 * Only loaded profiles are cached; a missing or unreadable file is tried again on every call.
	 */
	private static final Map<String, CashFactory> instances = new ConcurrentHashMap<String, CashFactory>();

	private final String currency;
	private final CashUnit[] cashUnits;
	private final CashUnit[] coinUnits;

	private CashFactory(String currency, CashUnit[] cashUnits, CashUnit[] coinUnits) {
		this.currency = currency;
		this.cashUnits = cashUnits;
		this.coinUnits = coinUnits;
	}

	/** @return профиль валюты системы */
	public static CashFactory getDefaultInstance() {
		return getInstance(SystemProp.getCurrency());
	}

	/**
	 * @param currency код валюты
	 * @return профиль валюты или null, если профиля нет
	 */
	public static CashFactory getInstance(String currency) {
		if (currency == null) {
			return null;
		}
		CashFactory factory = instances.get(currency);
		// Two threads may both load the same currency; the later put replaces the earlier profile.
		if (factory == null) {
			factory = load(currency);
			if (factory != null) {
				instances.put(currency, factory);
			}
		}
		return factory;
	}

	private static CashFactory load(String currency) {
		File file = new File(PathUtils.getAppHome() + "/currency/" + currency + ".properties");
		if (!file.isFile()) {
			log.error("Нет профиля валюты " + currency + ": " + file);
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (Exception ex) {
			log.error("Ошибка чтения профиля валюты " + file, ex);
			return null;
		}
		// Coin ids follow the bills: bills=10,50,100 gives ids 1 to 3, so coins=1,5 get 4 and 5.
		CashUnit[] bills = units(p.getProperty("bills"), CashUnit.BILL, 1);
		return new CashFactory(currency, bills, units(p.getProperty("coins"), CashUnit.COIN, bills.length + 1));
	}

	/** @param firstId номер первой единицы списка */
	private static CashUnit[] units(String list, int type, int firstId) {
		List<CashUnit> result = new ArrayList<CashUnit>();
		if (list != null) {
			int id = firstId;
			for (String nominal : list.split(",")) {
				// Blank entries are skipped without using an id: "10,,50" gives ids 1 and 2. Units
				// keep the order of the file. A non-numeric nominal throws NumberFormatException
				// out of getInstance.
				if (!nominal.trim().isEmpty()) {
					// The nominal is in roubles: 50 becomes 5000 kopecks.
					result.add(new CashUnit(id++, new Sum(Double.parseDouble(nominal.trim())), type));
				}
			}
		}
		return result.toArray(new CashUnit[0]);
	}

	public String getCurrency() {
		return currency;
	}

	/** @return купюры по возрастанию номинала */
	public CashUnit[] getCashUnits() {
		return cashUnits.clone();
	}

	/** @return монеты по возрастанию номинала */
	public CashUnit[] getCoinUnits() {
		return coinUnits.clone();
	}

	/** @return купюра данного номинала или null */
	public CashUnit getCashUnitByNominal(Sum nominal) {
		return byNominal(cashUnits, nominal);
	}

	/** @return монета данного номинала или null */
	public CashUnit getCoinUnitByNominal(Sum nominal) {
		return byNominal(coinUnits, nominal);
	}

	/** @return купюра с номером id или null */
	public CashUnit getCashUnitById(int id) {
		for (CashUnit cu : cashUnits) {
			if (cu.getId() == id) {
				return cu;
			}
		}
		return null;
	}

	/** @return монета с номером id или null */
	public CashUnit getCoinUnitById(int id) {
		for (CashUnit cu : coinUnits) {
			if (cu.getId() == id) {
				return cu;
			}
		}
		return null;
	}

	private static CashUnit byNominal(CashUnit[] units, Sum nominal) {
		for (CashUnit cu : units) {
			// Sum equality is exact to the kopeck; the first match wins.
			if (cu.getNominal().equals(nominal)) {
				return cu;
			}
		}
		return null;
	}

	/** @return новая карта возврата сдачи; номинал и номер операции задаёт её активация */
	public CashBackCard getCashBackCard() {
		// A new card on each call; nothing is cached.
		return new CashBackCard();
	}
}
