package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A mobile payment with change through the Swing kiosk ({@link KioskDriver} in its own JVM, fresh
 * copy of the sample home): service 102, a phone number that the capacity file resolves to that
 * service, a 100 note for a service paying at most 50. The payout dispatcher gives the change as
 * the sample service's change type says (1: a change PIN card): the PIN is printed on the receipt
 * and sent to the processing server with the payment, no coins leave the hopper.
 */
public class KioskChangeTest {

	private final KioskSession session = new KioskSession();
	private File home;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-change");
		// number ranges of the mobile services (FederalNumberValidator reads <home>/capacity.xml)
		FileUtils.writeStringToFile(new File(home, "capacity.xml"), "<root><capacity lenght=\"10\">"
				+ "<c p=\"102\" f=\"9160000000\" t=\"9169999999\"/></capacity></root>", StandardCharsets.UTF_8);
		// the city numbers of the sample point (city code 495): 917... belong to 777, a service of no menu item
		FileUtils.writeStringToFile(new File(home, "capacity-local.xml"), "<root><rule><i code=\"495\" p=\"777\""
				+ " regex=\"917\\d{7}\" replace=\"917\\d{7}\" value=\"$0\"/></rule></root>", StandardCharsets.UTF_8);
		File menu = new File(home, "references/menu.xml");
		String xml = FileUtils.readFileToString(menu, StandardCharsets.UTF_8);
		String limit = "code=\"102\" providerType=\"Mobile\" processingType=\"Offline\" verifyType=\"None\" minComm=\"0.0\" minSum=\"1.0\" maxSum=\"";
		assertTrue("service 102 of the sample menu", xml.contains(limit + "15000.0\""));
		FileUtils.writeStringToFile(menu, xml.replace(limit + "15000.0\"", limit + "50.0\""), StandardCharsets.UTF_8);
		session.startServer();
		session.startKiosk();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	@Test(timeout = 90000)
	public void mobilePaymentGivesChangeOnPinCard() throws Exception {
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Мобильная связь", "ok", 5000);
		session.until("texts", "Номер телефона", 5000);
		// a short number fails the field's check: the kiosk asks, Cancel keeps the number screen
		session.until("type 91612", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Номер не найден", 5000);
		session.until("click Отмена", "ok", 5000);
		// no menu item serves the number's operator: the kiosk asks as for an unknown operator
		session.until("type 9171234567", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Не удалось определить оператора номера 8(917)123-4567", 5000);
		session.until("click Отмена", "ok", 5000);
		// a number of the service's range goes on to the payment without a question
		session.until("type 9161234567", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		String sumScreen = session.until("texts", "[Карта сдачи]", 5000);
		assertFalse(sumScreen, sumScreen.contains("Вопрос"));
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00 | К оплате: 1.01", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Сдача 49.49 руб. на карте возврата", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		File receipt = session.await(new File(home, "printed"), "", 10000);
		assertNotNull("a receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Номер телефона: 8(916)123-4567"));
		assertTrue(text, text.matches("(?s).*Внесено:\\s+100\\.00.*К зачислению:\\s+50\\.00.*Комиссия:\\s+0\\.51.*"));
		Matcher pin = Pattern.compile("Карта сдачи: 49\\.49, ПИН-код: (\\d{8})").matcher(text);
		assertTrue(text, pin.find());
		assertFalse("no coins paid out", new File(home, "hopper-out").exists());

		// the queue agent makes its first pass 15 s after the start
		File payments = session.await(new File(home, "server"), "payments.jsonl", 30000);
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(102, op.getJSONObject("service").getInt("id"));
		assertEquals("9161234567", op.getJSONObject("form").getString("id1"));
		assertEquals(1, op.getInt("paybackType"));
		assertEquals(pin.group(1), op.getString("pinCode"));
		assertEquals(49.49, op.getDouble("pinCodeNominal"), 0);
		JSONObject sum = op.getJSONObject("sumResult");
		assertEquals(100, sum.getInt("cash"));
		assertEquals(50, sum.getInt("out"));
		assertEquals(0.51, sum.getDouble("commission"), 0);
		assertEquals(49.49, sum.getDouble("change"), 0);
	}

	@Test(timeout = 90000)
	public void changeChoiceNamesItsTargets() throws Exception {
		// sample service 104: at most 1000.00, change in cash or on a change card (change type 5)
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Интернет", "ok", 5000);
		session.until("type 12345678", "ok", 5000);
		session.until("click Проверить", "ok", 5000);
		session.until("click Оплатить", "ok", 10000);
		session.until("control validator note 1000", "ok", 5000);
		session.until("control validator note 500", "ok", 5000);
		session.until("texts", "Внесено: 1500.00", 5000);
		session.until("click Далее", "ok", 5000);
		String choice = session.until("texts", "[Наличными] | [Карта сдачи]", 10000);
		assertTrue(choice, choice.contains("Ваша сдача 489.90"));
		// the hopper is empty: the cash change goes to a change card
		session.until("click Наличными", "ok", 5000);
		session.until("texts", "Сдача 489.90 руб. на карте возврата", 10000);
	}
}
