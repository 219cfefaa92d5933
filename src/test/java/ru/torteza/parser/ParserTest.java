package ru.torteza.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.steps.RequestStep;
import ru.torteza.input.model.advanced.actions.steps.ShowScreenStep;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.parser.adv.ScenarioStore;
import ru.torteza.parser.uni.FormNotFoundException;
import ru.torteza.parser.uni.FormStore;

/**
 * The sample form 101 and scenario 104 parsed from the test home, and the errors raised for broken
 * files written here.
 */
public class ParserTest {

	@Test
	public void universalParserBuildsSampleForm101() throws Exception {
		File forms = TestHome.file("resources/forms");
		FormStore store = new FormStore(forms, null);
		// The locale ru gives the Russian titles, such as "Далее".
		Form f = store.getForm((short) 101, new Locale("ru"));
		assertEquals(101, f.getCode());
		assertEquals("id1", f.getChangeNumber());
		assertEquals("#sum-max", f.getMaxSumLimit());
		assertEquals("point", f.getPrefillItem().get("point.id").getKey());
		assertTrue(f.getPaymentParams().isSingleCheck());
		// the fixed element and the one input screen
		assertEquals("77", f.getScreenSequence().getFields().get(0).getValue());
		assertEquals(1, f.getScreenSequence().getScreens().size());
		ScreenDescription sd = f.getScreenSequence().getScreens().get(0);
		assertTrue(sd instanceof UniScreenDescription);
		// The default buttons come in the order Prev, Exit, Next.
		assertEquals(Arrays.asList("Prev", "Exit", "Next"), Arrays.asList(sd.getButtons().keySet().toArray()));
		assertEquals("Далее", sd.getButton("Next").getTitle());
		TextField tf = (TextField) sd.getSequence().getField("id1");
		assertEquals(10, tf.getMaxLength());
		assertEquals("Номер состоит из 10 цифр", tf.getErrorMessage());
		// the money screen with its own buttons
		assertEquals("sum", f.getSumDescription().getType());
		// The sum screen adds Commission after the three default buttons.
		assertEquals(Arrays.asList("Prev", "Exit", "Next", "Commission"),
				Arrays.asList(f.getSumDescription().getButtons().keySet().toArray()));
		// parsed once, kept while the file is the same
		assertSame(f, store.getForm((short) 101, null));

		try {
			// An unknown code throws FormNotFoundException rather than returning null.
			store.getForm((short) 9999, null);
			fail("no such form");
		} catch (FormNotFoundException expected) {
		}
		// buttons are keyed by the action as written (callers look up "prev"); a screen without buttons gets the defaults
		File own = new File(TestHome.file("forms-own"), "9002.xml");
		FileUtils.writeStringToFile(own, "<form><screen><button action='prev' enable='false'/><button action='next'/></screen>"
				+ "<screen/></form>", StandardCharsets.UTF_8);
		Form of = new FormStore(own.getParentFile(), null).getForm((short) 9002, null);
		ScreenDescription first = of.getScreenSequence().getScreens().get(0);
		// A screen's own buttons replace the defaults entirely, so Exit is absent and the keys
		// keep their lowercase spelling.
		assertEquals(Arrays.asList("prev", "next"), Arrays.asList(first.getButtons().keySet().toArray()));
		assertFalse(first.getButtons().get("prev").isEnable());
		assertEquals(Arrays.asList("Prev", "Exit", "Next"),
				Arrays.asList(of.getScreenSequence().getScreens().get(1).getButtons().keySet().toArray()));

		File bad = new File(TestHome.file("forms-bad"), "9001.xml");
		// A parse error also comes out as FormNotFoundException, so a broken file and a missing
		// one share the same exception type.
		FileUtils.writeStringToFile(bad, "<form><screen><text title='no id'/></screen></form>", StandardCharsets.UTF_8);
		try {
			new FormStore(bad.getParentFile(), null).getForm((short) 9001, null);
			fail("a text field without id");
		} catch (FormNotFoundException expected) {
		}
	}

	@Test
	public void advancedParserBuildsSampleScenario104() throws Exception {
		ScenarioStore store = new ScenarioStore(TestHome.file("resources/scenario"), TestHome.file("resources"));
		Scenario s = store.getScenario(104, new Locale("ru"));
		assertEquals("account", s.getBegin());
		assertEquals(4, s.getScreens().size());
		AdvancedScreenDescription account = s.getScreenById("account");
		TextField tf = (TextField) account.getDescription().getSequence().getField("id1");
		assertEquals(8, tf.getMaxLength());
		Action next = account.getActionMap().getActionByType("Next");
		assertEquals("Проверить", next.getTitle());
		// Next runs its steps in order: the request first, then showing the screen "result".
		assertEquals(2, next.getSequence().size());
		assertTrue(next.getSequence().get(0) instanceof RequestStep);
		assertEquals("result", ((ShowScreenStep) next.getSequence().get(1)).getTarget());
		// The first screen defines no Prev action, so the lookup gives null.
		assertNull(account.getActionMap().getActionByType("Prev"));

		AdvancedScreenDescription result = s.getScreenById("result");
		assertTrue(result.getDescription() instanceof InfoScreenDescription);
		assertEquals("fio", result.getDescription().getTitleAttr());
		assertEquals("pay", ((ShowScreenStep) result.getActionMap().getActionByType("Next").getSequence().get(0)).getTarget());
		assertEquals("sum", s.getScreenById("sum").getDescription().getType());

		// Each file is broken in its own way: a duplicate id 'a', a missing begin, and an unknown
		// step <fly/>.
		File dir = TestHome.file("scenario-bad");
		FileUtils.writeStringToFile(new File(dir, "1.xml"),
				"<scenario begin='a'><info id='a'/><info id='a'/></scenario>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "2.xml"), "<scenario><info id='a'/></scenario>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "3.xml"),
				"<scenario begin='a'><info id='a'><action type='Next'><fly/></action></info></scenario>",
				StandardCharsets.UTF_8);
		// Codes 1 to 3 match the file names, and every one must throw ParseException.
		for (int code = 1; code <= 3; code++) {
			try {
				new ScenarioStore(dir, dir).getScenario(code, null);
				fail("scenario " + code + " is wrong");
			} catch (ParseException expected) {
			}
		}
	}
}
