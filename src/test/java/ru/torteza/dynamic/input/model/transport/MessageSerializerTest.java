package ru.torteza.dynamic.input.model.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.field.impl.SimpleField;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.dynamic.input.model.transport.message.impl.GetNextScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.ScreenMessage;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionResponse;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.dynamic.DFHelper;
import ru.torteza.module.input.dynamic.ScreenStatus;

public class MessageSerializerTest {

	/** The first screen of a dynamic form as the server describes it */
	private static final String SAMPLE = "{\"type\":\"StartSessionResponse\",\"session\":42,\"screen\":{\"code\":\"s1\","
			+ "\"title\":\"Оплата интернета\",\"actions\":{\"next\":true,\"prev\":false,\"pay\":false},\"fields\":["
			+ "{\"type\":\"TEXT\",\"code\":\"account\",\"title\":\"Договор:\",\"value\":\"\",\"maxLength\":8,"
			+ "\"regex\":\"^\\\\d{6,8}$\",\"info\":{\"help\":\"Номер в договоре\"}},"
			+ "{\"type\":\"SELECTOR\",\"code\":\"tariff\",\"title\":\"Тариф\",\"elements\":["
			+ "{\"title\":\"Базовый\",\"value\":\"1\"},{\"title\":\"Быстрый\",\"value\":\"2\"}]},"
			+ "{\"type\":\"NUMERIC\",\"code\":\"amount\",\"title\":\"Сумма\",\"value\":500,\"min\":10,\"max\":15000,"
			+ "\"sumPurchase\":true}]}}";

	@Test
	public void dynamicFormFromSampleDescription() throws Exception {
		StartSessionResponse r = (StartSessionResponse) MessageSerializer.deserialize(SAMPLE);
		assertEquals(Integer.valueOf(42), r.getSession());
		// the same message after a round trip through the text
		r = (StartSessionResponse) MessageSerializer.deserialize(MessageSerializer.serialize(r));
		assertEquals(Integer.valueOf(42), r.getSession());

		// the form module turns the screen into an input screen
		List<ScreenStatus> ss = DFHelper.convert(r.getScreen());
		assertEquals(1, ss.size());
		ScreenDescription sd = ss.get(0).getSd();
		assertEquals("Оплата интернета", sd.getTitle());
		// The actions map to buttons: next true gives "Next", prev false gives no "Prev".
		assertTrue(sd.getButtons().containsKey("Next"));
		assertFalse(sd.getButtons().containsKey("Prev"));
		TextField account = (TextField) sd.getSequence().getField("account");
		// The trailing colon of the server's title "Договор:" is dropped.
		assertEquals("Договор", account.getTitle());
		assertEquals("Номер в договоре", account.getHelp());
		account.setValue("123456");
		assertTrue(account.isValid());
		account.setValue("12345");
		assertFalse(account.isValid());
		SelectorField tariff = (SelectorField) sd.getSequence().getField("tariff");
		assertEquals(Arrays.asList("Базовый", "Быстрый"),
				Arrays.asList(tariff.getItems().get(0).getTitle(), tariff.getItems().get(1).getTitle()));
		NumericField amount = (NumericField) sd.getSequence().getField("amount");
		// The numeric value 500 comes back as the text "500".
		assertEquals("500", amount.getValue());
		// Only the field marked sumPurchase counts as a sum field.
		assertEquals(Collections.singleton("amount"), DFHelper.getSumFields(r.getScreen()));
	}

	@Test
	public void requestsAndErrorsCrossTheTransport() throws Exception {
		FieldBar fb = new FieldBar();
		fb.addField(new SimpleField("account", "Договор", "123456"));
		fb.addField(new SimpleField("amount", "Сумма", "500.5"));
		GetNextScreenRequest req = (GetNextScreenRequest) MessageSerializer
				.deserialize(MessageSerializer.serialize(new GetNextScreenRequest(42, "s1", fb)));
		assertEquals(Integer.valueOf(42), req.getSession());
		assertEquals("s1", req.getScreenCode());
		assertEquals("123456", req.getFieldBar().getFields().get(0).getValue());
		// Field values stay text, so "500.5" is not turned into a number.
		assertEquals("500.5", req.getFieldBar().getFields().get(1).getValue());

		// the server refuses the account: only that field is asked again, with the server's message
		String answer = "{\"type\":\"GetScreenResponse\",\"session\":42,\"screen\":{\"code\":\"s1\","
				+ "\"actions\":{\"next\":true,\"prev\":true},\"fields\":["
				+ "{\"type\":\"TEXT\",\"code\":\"account\",\"title\":\"Договор\",\"value\":\"123456\",\"error\":\"Договор не найден\"},"
				+ "{\"type\":\"NUMERIC\",\"code\":\"amount\",\"title\":\"Сумма\",\"value\":\"500\"}]}}";
		TransportMessage tm = MessageSerializer.deserialize(answer);
		ScreenStatus st = DFHelper.convert(((ScreenMessage) tm).getScreen()).get(0);
		assertEquals("Договор не найден", st.getMessage());
		// Only the field with an error is asked again; amount leaves the screen.
		assertEquals(1, st.getSd().getSequence().getFields().size());
		assertEquals("123456", st.getSd().getSequence().getField("account").getValue());
		assertTrue(st.getSd().getButtons().containsKey("Prev"));
		assertNull(st.getSd().getSequence().getField("amount"));

		// An empty string, an unknown type, a request without a session, a field without a code
		// and text that is not JSON must all fail as IOException, not as another exception.
		for (String bad : new String[] { "", "{\"type\":\"Hello\"}", "{\"type\":\"GetNextScreenRequest\",\"screen\":\"s1\"}",
				"{\"type\":\"StartSessionResponse\",\"screen\":{\"fields\":[{\"type\":\"TEXT\"}]}}", "not json" }) {
			try {
				MessageSerializer.deserialize(bad);
				fail("wrong message accepted: " + bad);
			} catch (IOException expected) {
			}
		}
	}
}
