package ru.torteza.gui.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * Смс-оповещение об успешном платеже. Настраивается атрибутами точки:
 * "sms.success.enabled" (true/false, по умолчанию true), "sms.success.selected" (выбрано ли
 * оповещение сразу, по умолчанию false), "sms.success.cost" (стоимость в рублях, по умолчанию
 * 0), "sms.success.type" (вид оповещения, число, по умолчанию 0).
 */
public final class SmsSuccessVerifier {

	private static final Logger log = Logger.getLogger("pay");

	public static final String ENABLED = "sms.success.enabled";
	public static final String SELECTED = "sms.success.selected";
	public static final String COST = "sms.success.cost";
	public static final String TYPE = "sms.success.type";

	private SmsSuccessVerifier() {
	}

	/**
	 * Оповещение доступно: у услуги задано поле телефона для смс, в данных платежа оно заполнено,
	 * и точка его не запрещает.
	 */
	public static boolean isEnabled(Service service, Point point, Map<String, ?> data) {
		// Any value other than "true" (case ignored), such as "yes", disables the notification;
		// only a missing attribute enables it by default.
		if (service == null || data == null || !"true".equalsIgnoreCase(attribute(point, ENABLED, "true"))) {
			return false;
		}
		String field = service.getSuccessSmsPhone();
		if (field == null || field.isEmpty()) {
			return false;
		}
		Object value = data.get(field);
		// Form data may hold input elements instead of plain values; in that case the element's
		// value is checked.
		if (value instanceof InputElement) {
			value = ((InputElement) value).getValue();
		}
		// A phone made only of whitespace counts as empty.
		return value != null && !value.toString().trim().isEmpty();
	}

	/**
	 * То же по списку введенных значений платежа.
	 */
	public static boolean isEnabled(Service service, Point point, Collection<InputElement> data) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (data != null) {
			for (InputElement ie : data) {
				if (ie != null) {
					// Elements with the same key overwrite each other, so only the last one is
					// checked.
					map.put(ie.getKey(), ie);
				}
			}
		}
		return data != null && isEnabled(service, point, map);
	}

	/**
	 * Выбрано ли оповещение без действий пользователя.
	 */
	public static boolean isSelected(Service service, Commission commission, Point point) {
		return service != null && "true".equalsIgnoreCase(attribute(point, SELECTED, "false"));
	}

	/**
	 * Стоимость оповещения.
	 */
	public static Sum getSmsCost(Point point) {
		String cost = attribute(point, COST, "0");
		try {
			// A comma is accepted as the decimal separator: "1,5" gives 1.5.
			return new Sum(Double.parseDouble(cost.trim().replace(',', '.')));
		} catch (NumberFormatException ex) {
			log.warn("Wrong sms cost: " + cost);
			return new Sum();
		}
	}

	/**
	 * Вид оповещения.
	 */
	public static short getNotificationType(Point point) {
		String type = attribute(point, TYPE, "0");
		try {
			// Values outside the short range, such as "40000", fail parsing and give 0.
			return Short.parseShort(type.trim());
		} catch (NumberFormatException ex) {
			log.warn("Wrong sms notification type: " + type);
			return 0;
		}
	}

	private static String attribute(Point point, String key, String def) {
		if (point == null || point.getAttributes() == null) {
			// With no point or no attributes, every setting takes its default.
			return def;
		}
		String v = point.getAttributes().get(key);
		return v == null ? def : v;
	}
}
