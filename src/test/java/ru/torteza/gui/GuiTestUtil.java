package ru.torteza.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/** Looks into the Swing tree of a screen and presses its buttons in the event thread. */
public final class GuiTestUtil {

	private GuiTestUtil() {
	}

	/** Waits (at most 5 s) until the condition holds, with the event queue drained first */
	public static void await(String what, BooleanSupplier ok) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// An empty task run through invokeAndWait lets every event already queued, such as
			// layout and repaints from the screen, finish before the condition is read.
			EventQueue.invokeAndWait(() -> {
			});
			if (ok.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds on the last
			// pass still counts.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static List<AbstractButton> buttons(Container root) throws Exception {
		List<AbstractButton> res = new ArrayList<AbstractButton>();
		EventQueue.invokeAndWait(() -> collect(root, res));
		return res;
	}

	public static List<String> texts(Container root) throws Exception {
		List<String> res = new ArrayList<String>();
		EventQueue.invokeAndWait(() -> {
			List<Component> all = new ArrayList<Component>();
			all(root, all);
			for (Component c : all) {
				if (c instanceof AbstractButton) {
					res.add(((AbstractButton) c).getText());
				} else if (c instanceof JLabel) {
					res.add(((JLabel) c).getText());
				}
			}
		});
		return res;
	}

	/** The text of a button, without the html the buttons may wrap it in */
	public static String plain(String text) {
		// Tags are dropped and spaces trimmed, e.g. "<html><b>Ок</b></html>" becomes "Ок"; null
		// stays null.
		return text == null ? null : text.replaceAll("<[^>]*>", "").trim();
	}

	public static AbstractButton button(Container root, String text) throws Exception {
		for (AbstractButton b : buttons(root)) {
			// A button matches by its visible text or by its component name.
			if (text.equals(plain(b.getText())) || text.equals(b.getName())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text + " in " + texts(root));
	}

	public static void click(AbstractButton b) throws Exception {
		EventQueue.invokeAndWait(b::doClick);
	}

	private static void collect(Container c, List<AbstractButton> res) {
		List<Component> all = new ArrayList<Component>();
		all(c, all);
		for (Component x : all) {
			// Invisible buttons are left out, so captions lists only what the customer sees.
			if (x instanceof AbstractButton && x.isVisible()) {
				res.add((AbstractButton) x);
			}
		}
	}

	/**
	 * Depth-first, parent before children, so the list follows the order of the tree; the caption
	 * order checks rely on it.
	 */
	private static void all(Container c, List<Component> res) {
		for (Component x : c.getComponents()) {
			res.add(x);
			if (x instanceof Container) {
				all((Container) x, res);
			}
		}
	}
}
