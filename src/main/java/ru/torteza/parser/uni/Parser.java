package ru.torteza.parser.uni;

import java.io.File;

import org.dom4j.Element;

import ru.torteza.input.model.form.Form;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserUtils;

/**
 * Разбор XML-описания формы ввода универсальной услуги ({@code resources/forms/<код>.xml}). Корневой
 * элемент {@code <form>} с атрибутами confirm-screen, confirm-sound, demand-message, min-sum-limit,
 * max-sum-limit, change-number; вложенные {@code <prefill>} и {@code <payment-params>}.
 */
public class Parser {

	/**
	 * @param file         файл формы
	 * @param code         код формы
	 * @param autoComplete папка словарей автодополнения полей
	 */
	public static Form getForm(File file, short code, File autoComplete) throws ParseException {
		Element root = ParserUtils.readRoot(file);
		if (!"form".equals(root.getName())) {
			throw new ParseException("Not a form: " + file);
		}
		Form form = new Form(code);
		form.setConfirmScreen(root.attributeValue("confirm-screen"));
		form.setConfirmSound(root.attributeValue("confirm-sound"));
		form.setDemandMessage(root.attributeValue("demand-message"));
		form.setMinSumLimit(root.attributeValue("min-sum-limit"));
		form.setMaxSumLimit(root.attributeValue("max-sum-limit"));
		form.setChangeNumber(root.attributeValue("change-number"));
		ParserUtils.readPrefill(root, form.getPrefillItem());
		form.setPaymentParams(ParserUtils.readPaymentParams(root));
		return form;
	}
}
