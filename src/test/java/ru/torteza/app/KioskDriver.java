package ru.torteza.app;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import ru.torteza.stub.DeviceControl;

/**
 * Runs the Swing kiosk (ru.torteza.app.Main) and acts as a customer on lines read from stdin:
 * {@code click <text>} (a showing button whose text, or the text of a label on it, contains it; {@code click [<text>]}: is it),
 * {@code press <text>} (the same click, not waited for: for buttons that open a modal dialog),
 * {@code tab <text>} (selects the tab of a tabbed pane whose title contains it), {@code type <text>} (into the first
 * showing editable text field), {@code field <n> <text>} (into the n-th one, from 1), {@code texts} (all texts on the
 * screen; a table gives one text per row, its cells joined by " ; "), {@code control <line>} (a device stand-in action); answers one line each on stdout
 * prefixed with "> ". The JVM ends when stdin closes.
 */
public final class KioskDriver {

	private KioskDriver() {
	}

	public static void main(String[] args) throws Exception {
		// The kiosk runs as a daemon thread, so it does not hold the JVM alive on its own.
		Thread kiosk = new Thread(() -> Main.main(new String[0]), "kiosk-main");
		kiosk.setDaemon(true);
		kiosk.start();
		// This writes to the process's own stdout descriptor with autoflush, so each answer goes
		// out at once, whatever System.out is set to.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			// The argument is everything after the first space. "texts" has no argument and gets
			// "".
			String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
			String answer;
			try {
				if (line.startsWith("click ")) {
					answer = click(arg, true);
				} else if (line.startsWith("press ")) {
					answer = click(arg, false);
				} else if (line.startsWith("tab ")) {
					answer = tab(arg);
				} else if (line.startsWith("type ")) {
					answer = type(1, arg);
				} else if (line.startsWith("field ")) {
					// A missing count or space throws here, and the caller then gets an "error"
					// answer.
					answer = type(Integer.parseInt(arg.substring(0, arg.indexOf(' '))), arg.substring(arg.indexOf(' ') + 1));
				} else if (line.startsWith("control ")) {
					DeviceControl.execute(arg);
					answer = "ok";
				} else {
					answer = String.join(" | ", texts());
				}
			} catch (Exception e) {
				answer = "error " + e;
			}
			// Newlines are replaced so that a multi-line text cannot split one answer into several
			// lines.
			out.println("> " + answer.replace('\n', ' '));
		}
		// halt ends the JVM right away, even though the kiosk's Swing threads are still running.
		Runtime.getRuntime().halt(0);
	}

	private static String text(Component c) {
		String t = c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof JLabel ? ((JLabel) c).getText()
				: c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
		// HTML tags are removed and whitespace is collapsed, so HTML button labels match as plain
		// text.
		return t == null ? null : t.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	private static void walk(Component c, List<Component> all) {
		// A hidden component is skipped together with everything under it.
		if (!c.isShowing()) {
			return;
		}
		all.add(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				walk(child, all);
			}
		}
	}

	private static List<Component> showing() throws Exception {
		List<Component> all = new ArrayList<Component>();
		// The component tree is read on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				walk(w, all);
			}
		});
		return all;
	}

	private static List<String> texts() throws Exception {
		List<String> texts = new ArrayList<String>();
		for (Component c : showing()) {
			String t = text(c);
			if (t != null && !t.isEmpty()) {
				// Button texts are put in brackets. This is what "click [text]" and expected texts
				// like "[Услуги]" match.
				texts.add((c instanceof AbstractButton ? "[" + t + "]" : t));
			}
			if (c instanceof JTable) {
				JTable table = (JTable) c;
				for (int r = 0; r < table.getRowCount(); r++) {
					List<String> cells = new ArrayList<String>();
					for (int k = 0; k < table.getColumnCount(); k++) {
						// A null cell shows as "null".
						cells.add(String.valueOf(table.getValueAt(r, k)));
					}
					texts.add(String.join(" ; ", cells));
				}
			}
		}
		return texts;
	}

	private static String click(String text, boolean wait) throws Exception {
		AtomicReference<String> result = new AtomicReference<String>("not found: " + text);
		for (Component c : showing()) {
			String t = text(c);
			// A button with empty text but child components gets the texts of those children,
			// joined with no separator.
			if (c instanceof AbstractButton && "".equals(t) && ((Container) c).getComponentCount() > 0) {
				List<Component> labels = new ArrayList<Component>();
				walk(c, labels);
				for (Component l : labels) {
					t += l == c || text(l) == null ? "" : text(l);
				}
			}
			// Only enabled buttons are clicked. The first match in window and tree order wins.
			if (c instanceof AbstractButton && c.isEnabled() && t != null && (text.startsWith("[") ? text.equals("[" + t + "]") : t.contains(text))) {
				if (wait) {
					// This waits until the click's handler returns. A handler that opens a modal
					// dialog would block it, so use "press" for those.
					SwingUtilities.invokeAndWait(() -> ((AbstractButton) c).doClick());
				} else {
					SwingUtilities.invokeLater(() -> ((AbstractButton) c).doClick());
				}
				result.set("ok");
				break;
			}
		}
		return result.get();
	}

	private static String tab(String text) throws Exception {
		for (Component c : showing()) {
			if (c instanceof JTabbedPane) {
				JTabbedPane p = (JTabbedPane) c;
				for (int i = 0; i < p.getTabCount(); i++) {
					if (p.getTitleAt(i) != null && p.getTitleAt(i).contains(text)) {
						int index = i;
						SwingUtilities.invokeAndWait(() -> p.setSelectedIndex(index));
						return "ok";
					}
				}
			}
		}
		return "not found: " + text;
	}

	private static String type(int n, String text) throws Exception {
		for (Component c : showing()) {
			// Editable fields are counted in tree order from 1. If n is 0 or less, no field
			// matches.
			if (c instanceof JTextComponent && ((JTextComponent) c).isEditable() && --n == 0) {
				SwingUtilities.invokeAndWait(() -> ((JTextComponent) c).setText(text));
				return "ok";
			}
		}
		return "no text field";
	}
}
