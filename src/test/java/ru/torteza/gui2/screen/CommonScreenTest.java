package ru.torteza.gui2.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.torteza.gui.GuiTestUtil.await;
import static ru.torteza.gui.GuiTestUtil.button;
import static ru.torteza.gui.GuiTestUtil.click;
import static ru.torteza.gui.GuiTestUtil.texts;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.gui.GuiTestUtil;
import ru.torteza.gui2.screen.listener.ng.NumericActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.uni.FormStore;

public class CommonScreenTest {

	/**
	 * The third item has enabled='false', so its button must stay disabled.
	 */
	private static final String FORM = "<form><screen title='Тариф'>"
			+ "<button action='Exit'/><button action='Next' title='Далее'/>"
			+ "<selector id='tariff' title='Тариф'>"
			+ "<item title='Базовый' value='1'/><item title='Быстрый' value='2'/><item title='Архивный' value='3' enabled='false'/>"
			+ "</selector></screen></form>";

	@Test
	public void selectorScreenReportsChosenItem() throws Exception {
		File dir = TestHome.file("forms-gui2");
		FileUtils.writeStringToFile(new File(dir, "9102.xml"), FORM, StandardCharsets.UTF_8);
		Form f = new FormStore(dir, null).getForm((short) 9102, null);
		ScreenDescription sd = f.getScreenSequence().getScreens().get(0);

		final List<Map<String, Object>> actions = new CopyOnWriteArrayList<Map<String, Object>>();
		final List<Runnable> unlock = new CopyOnWriteArrayList<Runnable>();
		CommonScreen cs = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
		cs.setListener(new ScreenAdapter() {
			@Override
			public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
				// The test adds "#action" to the data map so the action name is kept with the data
				// it came with.
				data.put("#action", action);
				actions.add(data);
				unlock.add(cancelListener);
			}
		});
		cs.init(sd, init(new HashMap<String, Object>()));

		// nothing chosen: the selector's check stops Next
		click(button(cs.getPanel(), "Далее"));
		assertTrue(actions.isEmpty());

		assertFalse("a disabled item", button(cs.getPanel(), "Архивный").isEnabled());
		click(button(cs.getPanel(), "Быстрый"));
		click(button(cs.getPanel(), "Далее"));
		// The action can arrive after the click returns, so the test waits for it.
		await("action", () -> actions.size() == 1);
		Map<String, Object> data = actions.get(0);
		assertEquals("Next", data.get("#action"));
		// "#invalid" is absent once the selector check has passed.
		assertFalse(data.containsKey("#invalid"));
		InputElement ie = (InputElement) data.get("tariff");
		// The chosen item gives its value "2" and its title "Быстрый" to the InputElement under
		// the selector id.
		assertEquals("2", ie.getValue());
		assertEquals("Быстрый", ie.getValueTitle());
		assertTrue(button(cs.getPanel(), "Быстрый").isSelected());
	}

	private static ScreenInit init(Map<String, Object> data) {
		return new ScreenInit(null, null, null, null, data, null, 0, 0, new Locale("ru"), null, null, false, null, null,
				null, null, null, null);
	}

	/** A screen of the store for a description of the given fields, built for the data */
	private static CommonScreen show(String type, String decor, Map<String, Object> data, IdentityField... fields) throws Exception {
		TestHome.get();
		ScreenDescription sd = new ScreenDescription(type);
		sd.setDecor(decor);
		sd.setSequence(new FieldSequence(Arrays.asList(fields)));
		CommonScreen cs = CommonScreenStore.getScreen(type, decor);
		cs.init(sd, init(data));
		// An empty task through invokeAndWait lets the work init queued finish before the panel is
		// read.
		EventQueue.invokeAndWait(() -> {
		});
		return cs;
	}

	private static NumericField numeric(String id, String title) {
		NumericField nf = new NumericField();
		nf.setId(id);
		nf.setTitle(title);
		return nf;
	}

	@Test
	public void fieldHelpIsShownAndUntitledFieldHasNoCaption() throws Exception {
		NumericField nf = numeric("nominal", null);
		nf.setHelp("Минимальная сумма: 50.00<br>Максимальная сумма: 3000.00");
		String texts = String.join("|", texts(show("digital", null, new HashMap<String, Object>(), nf).getPanel()));
		// The help is shown exactly as given, with the <br> kept in the component text.
		assertTrue(texts, texts.contains("Минимальная сумма: 50.00<br>Максимальная сумма: 3000.00"));
		// A field without a title gets no caption; its id is never shown in its place.
		assertFalse(texts, texts.contains("nominal"));
	}

	@Test
	public void smsBoxStartsClearForTheNextCustomer() throws Exception {
		// the customer before ticked the box
		NumericActionNotifier.setValueCheckBox(1);
		CommonScreen cs = show("digital", "checkBox", new HashMap<String, Object>(), numeric("id1", "Номер телефона"));
		for (AbstractButton b : GuiTestUtil.buttons(cs.getPanel())) {
			if (b instanceof JCheckBox) {
				assertFalse(b.isSelected());
			}
		}
		assertEquals(0, NumericActionNotifier.getValueCheckBox());
	}

	@Test
	public void screenWithoutDataHasNoListArea() throws Exception {
		CommonDynamicScreen cs = (CommonDynamicScreen) show("digital", null, new HashMap<String, Object>(), numeric("id1", "Счёт"));
		// The extra area stays empty until data arrive and gains one component after one update.
		assertEquals(0, cs.getExtraPanel().getComponentCount());
		cs.updateData(Collections.<String, Object>singletonMap("Баланс", "150.00"));
		await("the list", () -> cs.getExtraPanel().getComponentCount() == 1);
	}

	@Test
	public void coffeeScreenShowsIngredientsAndToppingsOnlyWithTopping() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("#ingredients", Arrays.asList("Кофе: 8.0 г"));
		data.put("#toppings", Collections.singletonMap(1, "Корица"));
		// Both screen types get the same data; only the topping type shows the topping field and
		// the "1 - Корица" line built from the map entry.
		for (String type : new String[] {"coffee-info", "coffee-info-topping"}) {
			String texts = String.join("|", texts(show(type, null, data, numeric("sugar", "Количество сахара"),
					numeric("toppingNo", "Topping")).getPanel()));
			boolean topping = type.endsWith("topping");
			assertTrue(texts, texts.contains("Кофе: 8.0 г"));
			assertEquals(texts, topping, texts.contains("Topping"));
			assertEquals(texts, topping, texts.contains("1 - Корица"));
		}
	}
}
