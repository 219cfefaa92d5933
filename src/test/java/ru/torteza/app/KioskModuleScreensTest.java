package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.module.ModuleTypeListener;
import ru.torteza.stub.DeviceControl;

/**
 * Screens of first-commit modules through the Swing kiosk ({@link KioskDriver} in its own JVM, fresh copy
 * of the sample home, the stand-in processing server on a free port): the local site of service 110, the
 * pre-print screen of the delayed print module, the keeper's templates of service 120, the information
 * service 125 and the confirm screen of the mobile service 102.
 */
public class KioskModuleScreensTest {

	private final KioskSession session = new KioskSession(6000);
	private File home;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-screens");
		session.startServer();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	private void startKiosk() throws Exception {
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
	}

	@Test(timeout = 90000)
	public void siteLinksPrintTemplateAndOpenService() throws Exception {
		FileUtils.writeStringToFile(new File(home, "resources/modules.properties"),
				"module.change.0.class=" + SiteLinks.class.getName() + "\n", StandardCharsets.UTF_8);
		startKiosk();
		session.until("click Сайт", "ok", 5000);
		session.until("texts", "Сайт терминала", 10000);
		session.until("control site link Распечатать справку", "ok", 5000);
		assertTrue(session.printed("СПРАВКА", 10000).contains("круглосуточно"));
		session.until("control site link Оплатить коммунальные услуги", "ok", 5000);
		session.until("texts", "Лицевой счёт", 10000);
	}

	@Test(timeout = 90000)
	public void delayedPrintPrintsAfterItsScreen() throws Exception {
		KioskSession.replace(new File(home, "defaults.properties"), "Module.print.delay=0", "Module.print.delay=5");
		KioskSession.replace(new File(home, "defaults.properties"), "#Module.print.name=", "Module.print.name=DelayBunneredPrintModule");
		startKiosk();
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", ": 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		// the pre-print screen stays until Module.print.delay is over, then the receipt comes out
		assertTrue(session.printed("Лицевой счёт: 123-456-7890", 30000).contains("Внесено:    100.00"));
	}

	@Test(timeout = 120000)
	public void keeperTemplateOpensItsServiceAndPays() throws Exception {
		startKiosk();
		session.until("click Кошелёк", "ok", 5000);
		session.until("texts", "Использовать сохранённый шаблон?", 5000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "Логин", 5000);
		session.until("type user", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("type secret", "ok", 5000);
		session.until("click Войти", "ok", 5000);
		// the templates of server/requests/120-login.json
		session.until("texts", "[Дача]", 10000);
		session.until("click Квартира", "ok", 5000);
		session.until("texts", "Лицевой счёт | 1234567890", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", ": 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		assertTrue(session.printed("Лицевой счёт: 123-456-7890", 20000).contains("Внесено:    100.00"));
		File payments = session.await(new File(home, "server"), "payments.jsonl", 40000);
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(101, op.getJSONObject("service").getInt("id"));
		assertEquals("1234567890", op.getJSONObject("form").getString("id1"));
	}

	@Test(timeout = 90000)
	public void informationPaymentReachesServerWithItsAccount() throws Exception {
		startKiosk();
		// paid after the promos of the queue agent's first pass: the present check takes the account
		assertNotNull(session.awaitText(new File(home, "log"), "terminal.log", 40000, "Получена информация по промо акциям"));
		session.until("click Информация", "ok", 5000);
		session.until("texts", "Внесите деньги", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", ": 100.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		File payments = session.await(new File(home, "server"), "payments.jsonl", 40000);
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(125, op.getJSONObject("service").getInt("id"));
		// the account EmptyInputModule makes of the time
		assertTrue(op.toString(), op.getJSONObject("form").getString("id1").matches("\\d{13}"));
	}

	/**
	 * Clicks a link of the site screen in the kiosk's JVM (a module change listener of
	 * resources/modules.properties, so the kiosk creates it): control line "site link &lt;link text&gt;".
	 */
	public static final class SiteLinks implements ModuleTypeListener {

		private static final long serialVersionUID = 1L;

		public SiteLinks() {
			DeviceControl.register("site", (command, args) -> SwingUtilities.invokeLater(() -> click(String.join(" ", args))));
		}

		@Override
		public void onChange(int type) {
		}

		private static void click(String text) {
			for (Window w : Window.getWindows()) {
				if (click(w, text)) {
					return;
				}
			}
		}

		private static boolean click(Component c, String text) {
			if (c instanceof JEditorPane && c.isShowing()) {
				JEditorPane pane = (JEditorPane) c;
				try {
					int at = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(text);
					if (at >= 0) {
						Rectangle2D r = pane.modelToView2D(at + 1);
						pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
								InputEvent.BUTTON1_DOWN_MASK, (int) r.getCenterX(), (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1));
						return true;
					}
				} catch (BadLocationException e) {
					throw new IllegalStateException(e);
				}
			}
			if (c instanceof Container) {
				for (Component child : ((Container) c).getComponents()) {
					if (click(child, text)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	@Test(timeout = 90000)
	public void mobileConfirmChecksEnteredNumberWithoutNumberRanges() throws Exception {
		KioskSession.replace(new File(home, "defaults.properties"), "#provider.mobile.bdpn.server=", "provider.mobile.bdpn.server=1");
		KioskSession.replace(new File(home, "references/menu.xml"), "code=\"102\" providerType=\"Mobile\" processingType=\"Offline\" verifyType=\"None\"",
				"code=\"102\" providerType=\"Mobile\" processingType=\"Offline\" verifyType=\"Verify\" showConfirm=\"true\"");
		// the server knows this number only
		FileUtils.writeStringToFile(new File(home, "server/accounts/102.properties"), "9161234567=Ivanov", StandardCharsets.UTF_8);
		startKiosk();
		session.until("click Мобильная связь", "ok", 5000);
		session.until("type 9161234567", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Проверьте номер телефона", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Внесено: 0.00", 10000);
	}
}
