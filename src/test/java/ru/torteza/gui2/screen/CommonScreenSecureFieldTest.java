package ru.torteza.gui2.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.uni.FormStore;

public class CommonScreenSecureFieldTest {

	private static final String FORM = "<form><screen title='Вход'><button action='Next' title='Войти'/>"
			+ "<text id='login' title='Логин'/><text id='password' title='Пароль' secure='true'/></screen></form>";

	private static void fields(Component c, List<JTextComponent> res) {
		if (c instanceof JTextComponent) {
			res.add((JTextComponent) c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				fields(child, res);
			}
		}
	}

	@Test
	public void secureFieldIsMasked() throws Exception {
		File dir = TestHome.file("forms-secure");
		// The file is named after the form number, so FormStore finds it when form 9103 is asked
		// for.
		FileUtils.writeStringToFile(new File(dir, "9103.xml"), FORM, StandardCharsets.UTF_8);
		Form f = new FormStore(dir, null).getForm((short) 9103, null);
		ScreenDescription sd = f.getScreenSequence().getScreens().get(0);
		CommonScreen cs = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
		// Only the data map and the locale are given; the screen has to build with every other
		// value null.
		cs.init(sd, new ScreenInit(null, null, null, null, new HashMap<String, Object>(), null, 0, 0, new Locale("ru"),
				null, null, false, null, null, null, null, null, null));

		List<JTextComponent> res = new ArrayList<JTextComponent>();
		// The tree is walked in the event thread, after init has built the panel.
		EventQueue.invokeAndWait(() -> fields(cs.getPanel(), res));
		// The walk is depth-first in component order, so the login field comes before the password
		// field, as in the form.
		assertEquals(2, res.size());
		assertTrue("the login is plain", !(res.get(0) instanceof JPasswordField));
		assertTrue("the password is masked", res.get(1) instanceof JPasswordField);
	}
}
