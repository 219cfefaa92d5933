package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The coffee and snack machines of the Swing kiosk with the sample home: a paid drink (service 122, opened
 * before the server's first answer, so with no promos known),
 * a drink for the server's sample promo after a payment (service 123), a snack and a jammed snack
 * (service 124), and the coffee tab of the service menu. One kiosk serves all methods; the machine
 * stand-ins write what they give to coffee-machine.out and snack-machine.out of the home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KioskVendingTest {

	/**
	 * Static: one kiosk and home copy for all methods, and each method relies on what the earlier
	 * ones left, hence the name order.
	 */
	private static final KioskSession session = new KioskSession();
	private static File home;

	@BeforeClass
	public static void setUp() throws Exception {
		home = session.copyHome("kiosk-vending");
		session.startServer();
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		session.close();
	}

	private static List<String> given(String file) throws Exception {
		return FileUtils.readLines(new File(home, file), StandardCharsets.UTF_8);
	}

	@Test(timeout = 120000)
	public void a_paidDrinkIsMadeOnceAndReachesServer() throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Кофе", "ok", 5000);
		session.until("click Эспрессо", "ok", 10000);
		session.until("click Далее", "ok", 5000);
		// texts match by contains, so the " | " separators and their order must match the screen.
		session.until("texts", "Количество сахара | 2 | Состав: | Кофе: 8.0 г | Вода: 100.0 мл", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("press Ок", "ok", 10000);
		session.until("texts", "К оплате: 35.35", 10000);
		session.until("control validator note 50", "ok", 5000);
		session.until("texts", "Внесено: 50.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Заберите напиток", 10000);
		session.until("press Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		File payments = session.awaitText(new File(home, "server"), "payments.jsonl", 40000, "\"id\":122");
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		// Only the first line is read, so this must be the first payment of the run, which the
		// name order a_ keeps.
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(122, op.getJSONObject("service").getInt("id"));
		assertEquals(35, op.getJSONObject("sumResult").getInt("out"));
		List<String> drinks = given("coffee-machine.out");
		// Exactly one line: the drink is made once.
		assertEquals(drinks.toString(), 1, drinks.size());
		assertTrue(drinks.get(0), drinks.get(0).contains("Эспрессо sugar=2 cup=true"));
	}

	/** Pays the notes, their sum given, to service 101 through 123 (coffee for bonuses). */
	private static void payThroughBonusCoffee(String sum, String... notes) throws Exception {
		session.until("click Услуги", "ok", 10000);
		session.until("click Кофе за бонусы", "ok", 5000);
		session.until("texts", "Получите напиток в подарок", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		for (String note : notes) {
			session.until("control validator note " + note, "ok", 5000);
		}
		session.until("texts", ": " + sum, 5000);
		session.until("click Оплатить", "ok", 5000);
	}

	@Test(timeout = 120000)
	public void b_promoGivesDrinkAfterPayment() throws Exception {
		// the promos come with the references of the queue agent's first pass
		assertNotNull(session.awaitText(new File(home, "log"), "terminal.log", 40000, "Получена информация по промо акциям"));
		// under promo 2's 50.00 no drink: the payment's end names the dealer and the support phone
		payThroughBonusCoffee("40.00", "10", "10", "10", "10");
		session.until("texts", "Платёж «Torteza» принят. ООО «Платёжный агент». Служба поддержки: 8-800-000-00-00", 10000);
		session.until("press Ок", "ok", 5000);
		payThroughBonusCoffee("100.00", "100");
		session.until("texts", "Вам положен напиток в подарок", 10000);
		session.until("press Ок", "ok", 5000);
		session.until("click Капучино", "ok", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Капучино 200 мл", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Заберите напиток", 10000);
		session.until("press Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		assertTrue(given("coffee-machine.out").toString(), given("coffee-machine.out").get(1).contains("Капучино"));
	}

	@Test(timeout = 120000)
	public void c_snackIsSoldAndJamCancelsPurchase() throws Exception {
		// First pass sells, second jams; the jam is set before the purchase starts.
		for (boolean jam : new boolean[] {false, true}) {
			if (jam) {
				session.until("control snack jam", "ok", 5000);
			}
			session.until("click Услуги", "ok", 5000);
			session.until("click Снеки", "ok", 5000);
			session.until("click Шоколад", "ok", 10000);
			session.until("click Далее", "ok", 5000);
			session.until("texts", "К оплате: 40.40", 10000);
			if (!jam) {
				// the count edited on the sum screen sets the sum of the payment
				session.until("type 2", "ok", 5000);
				session.until("texts", "К оплате: 80.81", 5000);
			}
			session.until("control validator note " + (jam ? 50 : 100), "ok", 5000);
			session.until("texts", "Внесено: " + (jam ? 50 : 100) + ".00", 5000);
			session.until("click Далее", "ok", 5000);
			if (jam) {
				session.until("texts", "Товар не выпал", 10000);
				session.until("press Ок", "ok", 5000);
				session.until("texts", "Платёж отменён", 10000);
			} else {
				session.until("texts", "принят", 10000);
			}
			session.until("press Ок", "ok", 5000);
			session.until("texts", "[Услуги]", 10000);
		}
		List<String> snacks = given("snack-machine.out");
		// One line only: the jammed snack is not written to the output.
		assertEquals(snacks.toString(), 1, snacks.size());
		assertTrue(snacks.get(0), snacks.get(0).endsWith("Шоколад x2"));
		// the payment of two reaches the server
		File payments = session.awaitText(new File(home, "server"), "payments.jsonl", 40000, "\"count\":\"2\"");
		assertNotNull(session.logTail(), payments);
		// payments.jsonl also holds the drink payments, so only lines with count 2 are checked.
		for (String line : FileUtils.readLines(payments, StandardCharsets.UTF_8)) {
			if (line.contains("\"count\":\"2\"")) {
				assertEquals(80, new JSONObject(line).getJSONObject("sumResult").getInt("out"));
			}
		}
	}

	@Test(timeout = 120000)
	public void d_serviceMenuShowsCoffeeTab() throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Сервисное меню", "ok", 5000);
		session.until("field 1 admin1", "ok", 5000);
		session.until("field 2 admin1", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("tab Кофейный автомат", "ok", 10000);
		session.until("click Печать заполненности", "ok", 5000);
		// The fullness print must list water among the containers.
		assertTrue(session.printed("ЗАПОЛНЕННОСТЬ КОФЕЙНОГО АВТОМАТА", 10000).contains("Вода: "));
		// a new fullness, 0.5 on the keypad, is added to the container's or replaces it
		session.until("click Заполненность кофейного автомата", "ok", 5000);
		session.until("click Чай", "ok", 5000);
		// CLR clears the keypad before 0.5 is typed.
		for (String key : new String[] {"[CLR]", "[0]", "[.]", "[5]"}) {
			session.until("click " + key, "ok", 5000);
		}
		session.until("click Сохранить", "ok", 5000);
		session.until("texts", "Добавить к текущей наполненности контейнера или заменить её? | [Добавить] | [Заменить]", 5000);
		session.until("click Заменить", "ok", 5000);
		session.until("texts", "Наполненность контейнера обновлена", 10000);
		session.until("click Ок", "ok", 5000);
		// 0.5 from the keypad shows as 50% after Заменить.
		session.until("texts", "[Чай: 50%]", 5000);
		session.until("click Назад", "ok", 5000);
		session.until("click Закрыть", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
	}
}
