package ru.torteza.hardware.device.print.adv;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;

/**
 * Выбор рекламы для чека из справочника рекламы на чеках.
 */
public class AdvExtractor {

	private static final Logger log = Logger.getLogger("print");

	private AdvExtractor() {
	}

	/**
	 * Реклама для чека услуги serviceId: своя реклама услуги, иначе общая (idService = 0),
	 * иначе null.
	 */
	public static CheckAdv extractCheckAdv(int serviceId) {
		CheckAdv common = null;
		try {
			CheckAdv[] advs = ReferenceManager.getInstance().getCheckAdvs();
			if (advs == null) {
				return null;
			}
			for (CheckAdv adv : advs) {
				if (adv == null) {
					continue;
				}
				if (adv.getIdService() == serviceId) {
					return adv;
				}
				// The first common entry is remembered, but an exact service match later in the
				// array still wins.
				if (adv.getIdService() == 0 && common == null) {
					common = adv;
				}
			}
		} catch (Exception ex) {
			log.error("Ошибка получения рекламы на чеке", ex);
		}
		return common;
	}
}
