package ru.torteza.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.stub.CardCentreStub;
import ru.torteza.ecard.stub.ECardCentreStub;

/**
 * The card services of the sample menu through the Swing kiosk ({@link KioskDriver}, one kiosk JVM for
 * the class): card balance (115), card statement (116) and cash to card (117) through the card reader,
 * the PIN pad and the card centre stand-ins; the transport card top-up (121) through the reader
 * {@code ecard} and the e-card centre stand-in.
 */
public class KioskCardServicesTest {

	private static final KioskSession session = new KioskSession();
	private static File home;
	private static HttpServer centre;
	private static HttpServer ecentre;

	@BeforeClass
	public static void setUp() throws Exception {
		// The tab-separated fields follow the journal layout the centre writes. The sum 10101 is
		// in field 5 and should show as -101.01 on the statement.
		home = session.copyHome("kiosk-cards");
		// an earlier purchase of the first sample card, for its statement
		FileUtils.writeStringToFile(new File(home, "cardcentre/journal.txt"),
				"01.12.2026 10:00\t10000001\t000001\tpurchase\t4276000000000017\t10101\t\t263350000001\n", StandardCharsets.UTF_8);
		session.startServer();
		centre = new CardCentreStub(new File(home, "cardcentre")).start(0);
		ecentre = new ECardCentreStub(new File(home, "ecardcentre")).start(0);
		// Both centres listen on free ports. The kiosk config and the mppk properties are pointed
		// at those ports.
		KioskSession.replace(new File(home, "conf.xml"), "localhost:8091", "localhost:" + centre.getAddress().getPort());
		KioskSession.replace(new File(home, "mppk/mppk.properties"), "localhost:8092", "localhost:" + ecentre.getAddress().getPort());
		// This file is removed so that a POS terminal does not take the card services before the
		// card module.
		FileUtils.forceDelete(new File(home, "resources/dev/pos/config.properties"));
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		session.stopKiosk();
		for (HttpServer s : new HttpServer[] { centre, ecentre }) {
			if (s != null) {
				s.stop(0);
			}
		}
		session.close();
	}

	/** Opens a card service and gets through its card and PIN */
	private static void cardAndPin(String service, String pan, String pin) throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click " + service, "ok", 5000);
		session.until("texts", "Вставьте карту в картридер", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Банковская карта", 10000);
		session.until("control cardreader card " + pan, "ok", 5000);
		// Unlike a failing wait, this loop gives up after 10 s and goes on to the PIN anyway.
		long end = System.currentTimeMillis() + 10000;
		while (session.until("texts", "", 5000).contains("Банковская карта") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		session.until("control pinpad pin " + pin, "ok", 5000);
	}

	private static void takeCard() throws Exception {
		session.until("texts", "Заберите карту", 10000);
		session.until("control cardreader take", "ok", 5000);
	}

	@Test(timeout = 60000)
	public void balanceIsShownFromTheCentre() throws Exception {
		cardAndPin("Баланс карты", "4276000000000017", "1234");
		session.until("click На экране", "ok", 10000);
		// The total is 20000.00 = 15000.00 of own funds plus a 5000.00 credit limit.
		String screen = session.until("texts", "Всего: 20000.00", 10000);
		assertTrue(screen, screen.contains("Собственные средства: 15000.00") && screen.contains("Кредитный лимит: 5000.00"));
		session.until("click Ок", "ok", 5000);
		takeCard();
		session.until("texts", "[Услуги]", 10000);
	}

	@Test(timeout = 60000)
	public void statementIsPrinted() throws Exception {
		cardAndPin("Выписка по карте", "4276000000000017", "1234");
		session.until("texts", "Выписка получена", 10000);
		session.until("click Ок", "ok", 5000);
		takeCard();
		session.until("texts", "[Услуги]", 10000);
		String text = session.printed("ВЫПИСКА ПО КАРТЕ", 10000);
		assertTrue(text, text.contains("Карта: 427600******0017") && text.contains("Доступный остаток: 20000.00")
				&& text.matches("(?s).*01\\.12\\.2026 10:00 -101\\.01 purchase.*"));
	}

	@Test(timeout = 60000)
	public void cashGoesToTheCard() throws Exception {
		cardAndPin("Пополнение карты", "4276000000000025", "4321");
		session.until("texts", "Внесено: 0.00", 10000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 10000);
		session.until("click Далее", "ok", 5000);
		takeCard();
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		// 100.00 in: 99.00 on the card, 1.00 commission
		assertTrue(session.read("cardcentre/cards.properties").contains("4276000000000025=4321;34900;"));
		assertTrue(session.read("cardcentre/journal.txt").matches("(?s).*\tdeposit\t4276000000000025\t9900\t.*"));
		String text = session.printed("Пополнение карты", 10000);
		assertTrue(text, text.contains("Номер карты: 427600******0025")
				&& text.matches("(?s).*Внесено:\\s+100\\.00.*К зачислению:\\s+99\\.00.*Комиссия:\\s+1\\.00.*"));
	}

	@Test(timeout = 60000)
	public void transportCardIsToppedUp() throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Электронные карты", "ok", 5000);
		session.until("texts", "Приложите карту к считывателю", 10000);
		session.until("control ecard present 0123456789", "ok", 5000);
		session.until("texts", "Баланс 150.00", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Введите номинал", 10000);
		session.until("type 100", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		// The sum due is 101.01: 100.00 plus 1.01 commission.
		session.until("texts", "К оплате: 101.01", 10000);
		session.until("control validator note 100", "ok", 5000);
		// The 2 coin brings the sum to 102.00, which covers the 101.01 due.
		session.until("control coin in 2", "ok", 5000);
		session.until("texts", "Внесено: 102.00", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 15000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		session.until("control ecard remove", "ok", 5000);
		// the sum goes to the centre in kopecks: 150.00 + 100.00
		assertTrue(session.read("ecardcentre/cards.properties").contains("0123456789=Транспортная карта;TK;01;25000;"));
		assertTrue(session.read("ecardcentre/journal.txt").matches("(?s).*\ttopup\t0123456789\t10000\t.*"));
		// Exactly one upload record is expected for this card, with the amount in kopecks.
		File[] records = new File(home, "mppk/PathToUploadData").listFiles((d, n) -> n.endsWith("_0123456789.enc"));
		assertNotNull(records);
		assertTrue(records.length == 1 && FileUtils.readFileToString(records[0], StandardCharsets.UTF_8).contains("amount=10000"));
		String text = session.printed("Электронные карты", 10000);
		// 102.00 was inserted against 101.01 due. The receipt shows 100.00 to the card and 1.01
		// commission.
		assertTrue(text, text.contains("Номер карты: 01 0123456789")
				&& text.matches("(?s).*Внесено:\\s+102\\.00.*К зачислению:\\s+100\\.00.*Комиссия:\\s+1\\.01.*"));
	}
}
