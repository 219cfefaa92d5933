package ru.torteza.input.model.field.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.input.model.form.Form;
import ru.torteza.parser.uni.FormStore;

public class TextFieldTest {

	/**
	 * Field id1 on the first screen of sample form 101.
	 */
	private static TextField accountField() throws Exception {
		Form f = new FormStore(TestHome.file("resources/forms"), null).getForm((short) 101, null);
		return (TextField) f.getScreenSequence().getScreens().get(0).getSequence().getField("id1");
	}

	/**
	 * Types the text one character at a time through append, so the per-character filter applies
	 * as it does for key presses.
	 */
	private static void type(TextField tf, String text) {
		for (char ch : text.toCharArray()) {
			tf.append(ch);
		}
	}

	/** The account of the sample form 101: 10 digits shown by the mask ***-***-**** */
	@Test
	public void maskedFieldAcceptsGoodValueAndRefusesShortOne() throws Exception {
		TextField tf = accountField();
		assertFalse("empty", tf.isValid());
		// Letters and '-' are dropped: "12a3-45" keeps 12345, and the mask shows it as 123-45.
		type(tf, "12a3-45");
		assertEquals("only digits are typed", "12345", tf.getValue());
		assertEquals("123-45", tf.getFormattedValue());
		assertFalse("short", tf.isValid());
		assertEquals("Номер состоит из 10 цифр", tf.getErrorMessage());

		// Typing stops at 10 characters: 12345 plus 678909 keeps 1234567890, and the last 9 is
		// dropped.
		type(tf, "678909");
		assertEquals("no more than 10 characters", "1234567890", tf.getValue());
		assertEquals("123-456-7890", tf.getFormattedValue());
		assertEquals("123-456-7890", tf.toInputElement().getValueTitle());
		assertEquals("1234567890", tf.toInputElement().getValue());
		assertTrue(tf.isValid());

		tf.backspace();
		assertEquals("123-456-789", tf.getFormattedValue());
		assertFalse(tf.isValid());
		// a value put in from outside (prefill, barcode) is checked as well
		tf.setValue("12345678901");
		assertFalse("too long", tf.isValid());
		// setValue skips the typing filter, so isValid must check both the length and the digits
		// itself.
		tf.setValue("12345x7890");
		assertFalse("not a digit", tf.isValid());
	}

	@Test
	public void maskPaddingAndMasksByPrefix() {
		// The pad character fills the untyped places of the mask. Without it, the output stops
		// after the last typed character, and an empty value still shows the leading "8(".
		assertEquals("8(903)1__-____", new SimpleFormatter("8(***)***-****", '_').format("9031"));
		assertEquals("8(903)1", new SimpleFormatter("8(***)***-****").format("9031"));
		assertEquals("leading characters of the mask show before typing", "8(", new SimpleFormatter("8(***)***-****").format(""));
		// The mask whose key matches the value is used, padded with spaces. "903" matches "^9" and
		// gets the phone mask; "12" falls back to the default "***".
		RegexFormatter rf = new RegexFormatter();
		rf.setDefaultMask("***");
		rf.getMasks().put("^9", "8(***)***-****");
		assertEquals("8(903)   -    ", rf.format("903"));
		assertEquals("12 ", rf.format("12"));
	}
}
