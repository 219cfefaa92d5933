package ru.torteza.gui.screen.popup.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.torteza.gui.GuiTestUtil.await;
import static ru.torteza.gui.GuiTestUtil.button;
import static ru.torteza.gui.GuiTestUtil.buttons;
import static ru.torteza.gui.GuiTestUtil.click;
import static ru.torteza.gui.GuiTestUtil.plain;
import static ru.torteza.gui.GuiTestUtil.texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.shell.Shell;

public class DialogScreenTest {

	/**
	 * Both tests share one shell; each waits until its dialog holds the popup slot.
	 */
	private static Shell shell;

	@BeforeClass
	public static void shell() {
		TestHome.get();
		shell = ComponentFactory.getInstance().createShell();
	}

	private static List<String> captions(DialogScreen ds) throws Exception {
		List<String> res = new ArrayList<String>();
		for (AbstractButton b : buttons(ds.getPanel())) {
			res.add(plain(b.getText()));
		}
		return res;
	}

	@Test
	public void questionShowsOkAndCancelAndReportsChoiceOnce() throws Exception {
		Locale ru = new Locale("ru");
		// With a timeout of 30 the dialog cannot time out during this test; the next test uses 1
		// so the timeout fires within await's 5 s.
		DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Question, "Продолжить оплату?", 30,
				DC.cases(2, ru), UserCase.Ok);
		List<UserCase> heard = new CopyOnWriteArrayList<UserCase>();
		ds.addListener(heard::add);
		ds.show(shell);
		await("dialog shown", () -> shell.getPopup() == ds);
		assertEquals(List.of("Ок", "Отмена"), captions(ds));
		assertTrue(texts(ds.getPanel()).contains("Вопрос"));
		click(button(ds.getPanel(), "Отмена"));
		// The second click comes after the dialog has answered, so the listener must still hear
		// only Cancel.
		click(button(ds.getPanel(), "Ок"));
		await("listener called", () -> !heard.isEmpty());
		await("dialog hidden", () -> shell.getPopup() == null);
		assertEquals(List.of(UserCase.Cancel), heard);
	}

	@Test
	public void errorShowsOneButtonAndGivesDefaultOnTimeout() throws Exception {
		DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, "Ошибка запроса", 1,
				DC.cases(8, new Locale("ru")), UserCase.Ok);
		List<UserCase> heard = new CopyOnWriteArrayList<UserCase>();
		ds.addListener(heard::add);
		ds.show(shell);
		await("dialog shown", () -> shell.getPopup() == ds);
		assertEquals(List.of("Ок"), captions(ds));
		// The one-unit timeout fires while await is still waiting, and the default Ok is reported.
		await("timeout", () -> !heard.isEmpty());
		assertEquals(List.of(UserCase.Ok), heard);
		assertNull(shell.getPopup());

		// without a default case the timeout is reported as such
		DialogScreen t = new DialogScreen(DialogType.Info, "Ждём", 1, DC.cases(1), null);
		List<UserCase> heard2 = new CopyOnWriteArrayList<UserCase>();
		t.addListener(heard2::add);
		t.show(shell);
		await("timeout", () -> !heard2.isEmpty());
		assertEquals(List.of(UserCase.Timeout), heard2);
	}
}
