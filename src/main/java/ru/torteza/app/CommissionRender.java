package ru.torteza.app;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;

/**
 * Подготавливает комиссию кнопки меню к показу: берёт комиссию кнопки (или услуги, если у кнопки
 * её нет) и оставляет в ней только ступени данного источника оплаты и общие.
 */
public class CommissionRender {

	/**
	 * Commission chosen for display for each payment source is logged at debug level.
	 */
	private static final Logger log = Logger.getLogger(CommissionRender.class);

	private static final CommissionRender instance = new CommissionRender();

	private CommissionRender() {
	}

	public static CommissionRender getInstance() {
		return instance;
	}

	/**
	 * @param commission    комиссия кнопки меню, null - комиссия услуги
	 * @param service       услуга
	 * @param data          введённые данные платежа
	 * @param paymentSource источник оплаты (CASH, BANKCARD, ...)
	 * @return комиссия для показа, null если её нет ни у кнопки, ни у услуги
	 */
	public Commission processCommission(Commission commission, Service service, Map<String, Object> data, Locale locale,
			boolean personal, Date date, Keeper keeper, String paymentSource) {
		// The button's commission wins; the service's is used only when the button has none. A
		// null service with no button commission yields null.
		Commission source = commission != null ? commission : service == null ? null : service.getCommission();
		// No commission or no step list: source is returned as it is, with no filtering.
		if (source == null || source.getSteps() == null) {
			return source;
		}
		// A new Commission with its own step list is returned, so filtering never alters the step
		// list of source.
		Commission result = new Commission(source.getId(), source.getName(), source.getType(), source.getPercent(),
				source.getFixed());
		List<CommissionStep> steps = new ArrayList<CommissionStep>();
		for (CommissionStep step : source.getSteps()) {
			String ps = step.getPaymentSource();
			// Steps with no payment source apply to every source. The match is exact and
			// case-sensitive, so a null paymentSource keeps only the general steps.
			if (ps == null || ps.isEmpty() || ps.equals(paymentSource)) {
				steps.add(step);
			}
		}
		result.setSteps(steps);
		result.setUnits(source.getUnits());
		result.setNominals(source.getNominals());
		log.debug("Комиссия для " + paymentSource + ": " + result);
		return result;
	}
}
