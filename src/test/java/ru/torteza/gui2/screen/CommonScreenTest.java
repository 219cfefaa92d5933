package ru.torteza.gui2.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.torteza.gui.GuiTestUtil.await;
import static ru.torteza.gui.GuiTestUtil.button;
import static ru.torteza.gui.GuiTestUtil.click;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.uni.FormStore;

public class CommonScreenTest {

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
				data.put("#action", action);
				actions.add(data);
				unlock.add(cancelListener);
			}
		});
		cs.init(sd, new ScreenInit(null, null, null, null, new HashMap<String, Object>(), null, 0, 0, new Locale("ru"),
				null, null, false, null, null, null, null, null, null));

		click(button(cs.getPanel(), "Далее"));
		await("action", () -> actions.size() == 1);
		assertFalse("no check marker among the field values", actions.get(0).containsKey("#invalid"));
		unlock.get(0).run();

		assertFalse("a disabled item", button(cs.getPanel(), "Архивный").isEnabled());
		click(button(cs.getPanel(), "Быстрый"));
		click(button(cs.getPanel(), "Далее"));
		await("action", () -> actions.size() == 2);
		Map<String, Object> data = actions.get(1);
		assertEquals("Next", data.get("#action"));
		assertFalse(data.containsKey("#invalid"));
		InputElement ie = (InputElement) data.get("tariff");
		assertEquals("2", ie.getValue());
		assertEquals("Быстрый", ie.getValueTitle());
		assertTrue(button(cs.getPanel(), "Быстрый").isSelected());
	}
}
