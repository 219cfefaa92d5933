package ru.torteza.parser.adv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.Step;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.dialog.DialogButton;
import ru.torteza.input.model.advanced.actions.steps.CardTrackStep;
import ru.torteza.input.model.advanced.actions.steps.OpenServiceStep;
import ru.torteza.input.model.advanced.actions.steps.PlayStep;
import ru.torteza.input.model.advanced.actions.steps.PrintStep;
import ru.torteza.input.model.advanced.actions.steps.RequestStep;
import ru.torteza.input.model.advanced.actions.steps.SetValueStep;
import ru.torteza.input.model.advanced.actions.steps.ShowScreenStep;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserUtils;
import ru.torteza.parser.ScreenParser;

/**
 * Разбор XML-сценария расширенного ввода ({@code resources/scenario/<код>.xml}). Корневой элемент
 * {@code <scenario>} с атрибутами begin, begin-process, begin-template, card-handler, change-number;
 * вложенные {@code <prefill>}, {@code <payment-params>} и экраны {@code <screen>}, {@code <info>},
 * {@code <confirm>}, {@code <sum>} с обязательным id (поля и атрибуты экранов - см.
 * {@link ScreenParser}; экран type="void" не показывается, сразу выполняется его действие Next).
 * <p>
 * Кнопки экрана сценария - его действия {@code <action type="Next" title="...">} с шагами:
 * <ul>
 * <li>{@code <request function="..." error-screen="..."/>} - запрос на сервер;</li>
 * <li>{@code <print template="..."/>} - печать шаблона с данными;</li>
 * <li>{@code <set key="..." title="..." value="..." flags="0"/>} - значение в данные (без value -
 * удаление);</li>
 * <li>{@code <play file="..."/>} - звук;</li>
 * <li>{@code <card-track track="2" key="..."/>} - дорожка магнитной карты;</li>
 * <li>{@code <open-service service="..." keys="id1,id2"/>} - переход на другую услугу;</li>
 * <li>{@code <dialog title="..." message="..." timeout="30">} с кнопками
 * {@code <button title="...">шаги</button>};</li>
 * <li>{@code <show screen="..."/>} - показ экрана (id, "${key}", "exit", "previous", "pay").</li>
 * </ul>
 */
public class Parser {

	/**
	 * Reads one scenario file into a Scenario. Any structural error throws ParseException, and no
	 * partial scenario is returned.
	 */
	public static Scenario parse(File file) throws ParseException {
		Element root = ParserUtils.readRoot(file);
		// A well-formed XML file with a different root, such as a form, is rejected here.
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
		// Prefill and payment-params were read above. Children that are not screens are skipped in
		// this loop.
		for (Element e : ScreenParser.children(root, null)) {
			if (ScreenParser.isScreen(e)) {
				String id = ParserUtils.required(e, "id");
				// Screen ids must be unique within a file. A second screen with the same id fails
				// the whole scenario.
				if (s.getScreenById(id) != null) {
					throw new ParseException("Duplicate screen id: " + id);
				}
				// Only a <sum> screen gets the default sum buttons. Other screens get only the
				// buttons they declare.
				ScreenDescription sd = ScreenParser.readScreen(e,
						"sum".equals(e.getName()) ? ScreenParser.DEFAULT_SUM_BUTTONS : null);
				s.addScreen(new AdvancedScreenDescription(id, sd, readActions(e)));
			}
		}
		// This is checked after all screens are read. A missing or empty begin attribute rejects
		// the file.
		if (s.getBegin() == null || s.getBegin().isEmpty()) {
			throw new ParseException("Scenario without begin screen: " + file);
		}
		return s;
	}

	/**
	 * Each <action> needs a type, and its title may be absent. The action's child elements become
	 * its steps in document order.
	 */
	private static ActionMap readActions(Element screen) throws ParseException {
		ActionMap map = new ActionMap();
		for (Element a : ScreenParser.children(screen, "action")) {
			map.addAction(new Action(ParserUtils.actionName(ParserUtils.required(a, "type")), a.attributeValue("title"),
					readSteps(a)));
		}
		return map;
	}

	/**
	 * Every child element is treated as a step, so any unexpected element fails the file. A parent
	 * with no children gives an empty list.
	 */
	private static List<Step> readSteps(Element parent) throws ParseException {
		List<Step> steps = new ArrayList<Step>();
		for (Element e : ScreenParser.children(parent, null)) {
			steps.add(readStep(e));
		}
		return steps;
	}

	/**
	 * Missing required attributes throw ParseException. Missing optional attributes are passed on
	 * as null.
	 */
	private static Step readStep(Element e) throws ParseException {
		String n = e.getName();
		if ("request".equals(n)) {
			return new RequestStep(ParserUtils.required(e, "function"), e.attributeValue("error-screen"));
		} else if ("print".equals(n)) {
			return new PrintStep(ParserUtils.required(e, "template"));
		} else if ("show".equals(n)) {
			return new ShowScreenStep(ParserUtils.required(e, "screen"));
		} else if ("set".equals(n)) {
			// A set step without value removes the key. The flags attribute defaults to 0.
			return new SetValueStep(ParserUtils.required(e, "key"), e.attributeValue("title"), e.attributeValue("value"),
					ParserUtils.toInt(e.attributeValue("flags"), 0));
		} else if ("play".equals(n)) {
			return new PlayStep(ParserUtils.required(e, "file"));
		} else if ("card-track".equals(n)) {
			// Track 2 is used when the attribute is absent.
			return new CardTrackStep(ParserUtils.toInt(e.attributeValue("track"), 2), ParserUtils.required(e, "key"));
		} else if ("open-service".equals(n)) {
			int service = ParserUtils.toInt(ParserUtils.required(e, "service"), 0);
			// The cast below would wrap out-of-range values, so 40000 would become -25536. Such
			// values are rejected before the cast.
			if (service < Short.MIN_VALUE || service > Short.MAX_VALUE) {
				throw new ParseException("Wrong service: " + service);
			}
			return new OpenServiceStep((short) service, ParserUtils.toList(e.attributeValue("keys")));
		} else if ("dialog".equals(n)) {
			List<DialogButton> buttons = new ArrayList<DialogButton>();
			// Button steps go through readSteps, so a button may hold any step, including another
			// dialog.
			for (Element b : ScreenParser.children(e, "button")) {
				buttons.add(new DialogButton(b.attributeValue("title"), readSteps(b)));
			}
			return new DialogAction(e.attributeValue("title"), e.attributeValue("message"),
					ParserUtils.toInt(e.attributeValue("timeout"), 0), buttons);
		}
		// An unknown element name fails the whole scenario rather than being skipped.
		throw new ParseException("Unknown step <" + n + ">");
	}
}
