package ru.torteza.parser.adv;

import java.io.File;

import org.dom4j.Element;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserUtils;

/**
 * Разбор XML-сценария расширенного ввода ({@code resources/scenario/<код>.xml}). Корневой элемент
 * {@code <scenario>} с атрибутами begin, begin-process, begin-template, card-handler, change-number;
 * вложенные {@code <prefill>} и {@code <payment-params>}.
 */
public class Parser {

	public static Scenario parse(File file) throws ParseException {
		Element root = ParserUtils.readRoot(file);
		if (!"scenario".equals(root.getName())) {
			throw new ParseException("Not a scenario: " + file);
		}
		Scenario s = new Scenario();
		s.setBegin(root.attributeValue("begin"));
		s.setBeginProcess(root.attributeValue("begin-process"));
		s.setBeginTemplate(root.attributeValue("begin-template"));
		s.setCardHandler(root.attributeValue("card-handler"));
		s.setChangeNumber(root.attributeValue("change-number"));
		ParserUtils.readPrefill(root, s.getPrefillItem());
		s.setPaymentParams(ParserUtils.readPaymentParams(root));
		return s;
	}
}
