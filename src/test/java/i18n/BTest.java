package i18n;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import ru.torteza.TestHome;

public class BTest {

	/**
	 * The static fields set in the test outlive it. Clearing them keeps later tests from seeing
	 * its style folder or listener.
	 */
	@After
	public void tearDown() {
		B.styleMessage = null;
		B.setNoMessageListener(null);
	}

	/** Messages of the home by locale, the style's own texts over them, and a missing key */
	@Test
	public void looksUpMessagesOfTheHome() throws Exception {
		B.message = TestHome.file("resources/i18n");
		Locale ru = new Locale("ru");
		assertEquals("Далее", B.get("Screen.button.Next", ru));
		assertEquals("Отчёт об инкассации: 7 (код 2)", MessageFormat.format(B.get("Collection.report.result", ru), 7, 2));
		assertEquals("Wrong collector password", B.get("Collection.password.fail", Locale.ENGLISH));
		assertEquals("an English text falls back to the common file", "Далее", B.get("Screen.button.Next", Locale.ENGLISH));

		final List<String> missing = new ArrayList<String>();
		B.setNoMessageListener(new NoMessageListener() {
			@Override
			public void noMessage(String key) {
				missing.add(key);
			}
		});
		assertEquals("No.such.key", B.get("No.such.key", ru));
		assertEquals("запасной", B.get("No.such.key", ru, "запасной"));
		// Two lookups of the missing key, but the test expects only one report.
		assertEquals(1, missing.size());

		// The style file holds one key only, so the next lookup of a key absent from it must still
		// find the home text.
		File style = Files.createTempDirectory(TestHome.get().toPath(), "style").toFile();
		Files.write(new File(style, "messages.properties").toPath(), "Screen.button.Next=Вперёд\n".getBytes(StandardCharsets.UTF_8));
		B.styleMessage = style;
		assertEquals("Вперёд", B.get("Screen.button.Next", ru));
		assertEquals("Назад", B.get("Screen.button.Prev", ru));
	}
}
