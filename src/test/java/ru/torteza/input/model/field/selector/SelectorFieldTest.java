package ru.torteza.input.model.field.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.custom.RedirectCustomData;
import ru.torteza.input.model.form.Form;
import ru.torteza.parser.uni.FormStore;

/**
 * A selector parsed from a form written at run time: choosing items, reading their value, title
 * and data, and refusing bad choices.
 */
public class SelectorFieldTest {

	private static final String FORM = "<form>\n"
			+ " <screen title='Тариф'>\n"
			+ "  <selector id='tariff' title='Тариф'>\n"
			+ "   <item title='Базовый' value='1'><element key='speed' title='Скорость' value='50'/></item>\n"
			+ "   <item title='Быстрый' value='2'/>\n"
			+ "   <item title='Архивный' value='3' enabled='false'/>\n"
			+ "   <item title='Другая услуга' value='4'><redirect service='102' params='id1'/></item>\n"
			+ "  </selector>\n"
			+ " </screen>\n"
			+ "</form>";

	@Test
	public void chosenItemGivesValueTitleAndData() throws Exception {
		File dir = TestHome.file("forms-selector");
		// The file name 9101.xml matches the code passed to getForm.
		FileUtils.writeStringToFile(new File(dir, "9101.xml"), FORM, StandardCharsets.UTF_8);
		Form f = new FormStore(dir, null).getForm((short) 9101, null);
		SelectorField sf = (SelectorField) f.getScreenSequence().getScreens().get(0).getSequence().getField("tariff");
		assertEquals(4, sf.getItems().size());
		// Nothing is chosen at first, so the field is invalid until an item is selected.
		assertNull(sf.getSelected());
		assertFalse("nothing chosen", sf.isValid());

		sf.select(sf.getItems().get(1));
		assertEquals("Быстрый", sf.getSelected().getTitle());
		InputElement ie = sf.toInputElement();
		assertEquals("2", ie.getValue());
		assertEquals("Быстрый", ie.getValueTitle());
		assertTrue(sf.isValid());

		sf.select(sf.getItems().get(0));
		assertEquals("50", sf.getSelected().getData().getElements().get(0).getValue());
		// The redirect of item 4 is kept under the key "#redirect" of its custom data, with
		// service 102 taken from the XML.
		RedirectCustomData rd = (RedirectCustomData) sf.getItems().get(3).getCustomData().get("#redirect");
		assertEquals(102, rd.getService());

		// A value that matches no item makes the field invalid.
		sf.setValue("7");
		assertFalse("a value of no item", sf.isValid());
		// Item 3 has enabled='false', so choosing it leaves the field invalid.
		sf.select(sf.getItems().get(2));
		assertFalse("a disabled item can't be chosen", sf.isValid());
	}
}
