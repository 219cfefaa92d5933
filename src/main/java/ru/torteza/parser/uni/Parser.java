package ru.torteza.parser.uni;

import java.io.File;

import org.dom4j.Element;

import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserUtils;
import ru.torteza.parser.ScreenParser;

/**
 * Разбор XML-описания формы ввода универсальной услуги ({@code resources/forms/<код>.xml}). Корневой
 * элемент {@code <form>} с атрибутами confirm-screen, confirm-sound, demand-message, min-sum-limit,
 * max-sum-limit, change-number; вложенные {@code <prefill>} и {@code <payment-params>}, фиксированные
 * элементы данных {@code <element>} и экраны {@code <screen>}, {@code <info>}, {@code <confirm>} в порядке
 * показа (см. {@link ScreenParser}), экран внесения денег {@code <sum>} (без него - экран "sum" с
 * кнопками по умолчанию).
 */
public class Parser {

	/**
	 * @param file         файл формы
	 * @param code         код формы
	 * @param autoComplete папка словарей автодополнения полей (описание формы их не использует)
	 */
	public static Form getForm(File file, short code, File autoComplete) throws ParseException {
		// A file whose root is not <form> is rejected before any attribute is read.
		Element root = ParserUtils.readRoot(file);
		if (!"form".equals(root.getName())) {
			throw new ParseException("Not a form: " + file);
		}
		Form form = new Form(code);
		form.setConfirmScreen(root.attributeValue("confirm-screen"));
		form.setConfirmSound(root.attributeValue("confirm-sound"));
		form.setDemandMessage(root.attributeValue("demand-message"));
		// The sum limits are stored as raw attribute strings, or null when absent.
		form.setMinSumLimit(root.attributeValue("min-sum-limit"));
		form.setMaxSumLimit(root.attributeValue("max-sum-limit"));
		form.setChangeNumber(root.attributeValue("change-number"));
		ParserUtils.readPrefill(root, form.getPrefillItem());
		form.setPaymentParams(ParserUtils.readPaymentParams(root));
		form.setScreenSequence(ScreenParser.readSequence(root));
		// Only the first <sum> element is read.
		Element sum = root.element("sum");
		ScreenDescription ssd;
		if (sum != null) {
			ssd = ScreenParser.readScreen(sum, ScreenParser.DEFAULT_SUM_BUTTONS);
		} else {
			// Without <sum>, an empty sum screen is built with every default button mapped to
			// ButtonInit(null).
			ssd = new SumScreenDescription();
			for (String b : ScreenParser.DEFAULT_SUM_BUTTONS) {
				ssd.getButtons().put(b, new ButtonInit(null));
			}
		}
		// The id of the sum screen stays "sum" unless the <sum> element set its own.
		if (ssd.getId() == null) {
			ssd.setId("sum");
		}
		form.setSumDescription(ssd);
		return form;
	}
}
