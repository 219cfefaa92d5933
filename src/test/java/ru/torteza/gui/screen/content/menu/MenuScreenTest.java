package ru.torteza.gui.screen.content.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

public class MenuScreenTest {

	private static MenuItemState state(int serviceId, ButtonStatus status) {
		MenuItemState s = new MenuItemState();
		s.setServiceId(serviceId);
		s.setButtonStatus(status);
		return s;
	}

	private static List<String> captions(MenuScreen ms) throws Exception {
		List<String> res = new ArrayList<String>();
		for (AbstractButton b : buttons(ms.getPanel())) {
			res.add(plain(b.getText()));
		}
		return res;
	}

	@Test
	public void showsReferenceMenuAndReportsChosenItem() throws Exception {
		// Called before ReferenceManager and ComponentFactory are used; its return value is not
		// needed.
		TestHome.get();
		ReferenceManager refm = ReferenceManager.getInstance();
		final List<MenuItem> chosen = new CopyOnWriteArrayList<MenuItem>();
		MenuScreen ms = ComponentFactory.getInstance().createMenu();
		ms.setListener(new MenuListener() {
			@Override
			public void onUserAction(MenuItem menuItem, Map<String, Object> data) {
				chosen.add(menuItem);
			}

			@Override
			public void onUserAction(String action) {
			}

			@Override
			public Locale onLangSelection(String lang) {
				return null;
			}

			@Override
			public void onRedirect(int serviceId) {
			}

			@Override
			public void onProvider(ProviderType type) {
			}
		});
		// as the menu entry module fills it
		MenuParams mp = new MenuParams();
		mp.setMenu(refm.getMenu());
		// These states are what the checks below rely on: one mobile item must be absent and the
		// other disabled.
		mp.setStates(new MenuItemState[] { state(102, ButtonStatus.Hidden), state(103, ButtonStatus.Blocked) });
		mp.setDealer(refm.getDealer());
		mp.setPoint(refm.getPoint());
		mp.setLocale(new Locale("ru"));
		ms.setMenu(mp);
		Shell shell = ComponentFactory.getInstance().createShell();
		shell.showContent(ms);
		ms.toRootLayer();

		// The screen fills its buttons asynchronously; captions can throw because it goes through
		// invokeAndWait, and a failed pass counts as not yet.
		await("root layer", () -> {
			try {
				return captions(ms).contains("Услуги");
			} catch (Exception e) {
				return false;
			}
		});
		// The header text is built from the dealer and point set above.
		assertTrue(texts(ms.getPanel()).toString(), texts(ms.getPanel()).contains("ООО «Платёжный агент» - Терминал 1"));
		click(button(ms.getPanel(), "Услуги"));
		await("group opened", () -> {
			try {
				return captions(ms).contains("Коммунальные услуги");
			} catch (Exception e) {
				return false;
			}
		});
		List<String> c = captions(ms);
		assertFalse("hidden by the server", c.contains("Мобильная связь"));
		AbstractButton blocked = button(ms.getPanel(), "Мобильная связь (чек по смс)");
		assertFalse("blocked by the server", blocked.isEnabled());

		click(button(ms.getPanel(), "Интернет"));
		await("item reported", () -> !chosen.isEmpty());
		// Service 104 is the "Интернет" item of the sample references.
		assertEquals(104, chosen.get(0).getService().getId());

		click(button(ms.getPanel(), "Назад"));
		await("back to the root", () -> {
			try {
				return !captions(ms).contains("Интернет") && captions(ms).contains("Услуги");
			} catch (Exception e) {
				return false;
			}
		});
		// Going back reports no item, so only the "Интернет" choice is recorded.
		assertEquals(1, chosen.size());
		// Choosing an item opened no popup on the shell.
		assertNull(shell.getPopup());
	}
}
