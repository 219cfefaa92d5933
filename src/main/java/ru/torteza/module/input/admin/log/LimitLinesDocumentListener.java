package ru.torteza.module.input.admin.log;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Keeps a text document to at most the given number of lines by removing the oldest lines
 * after each insert.
 */
public class LimitLinesDocumentListener implements DocumentListener {

	private final int maximumLines;

	public LimitLinesDocumentListener(int maximumLines) {
		// At least one line must remain, so zero or a negative limit is rejected.
		if (maximumLines < 1) {
			throw new IllegalArgumentException("Maximum lines must be greater than 0");
		}
		this.maximumLines = maximumLines;
	}

	@Override
	public void insertUpdate(final DocumentEvent e) {
		// The document cannot be changed from inside its own notification.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				removeLines(e.getDocument());
			}
		});
	}

	private void removeLines(Document document) {
		Element root = document.getDefaultRootElement();
		// Each line is one child element of the root: 105 lines with a limit of 100 give an excess
		// of 5.
		int excess = root.getElementCount() - maximumLines;
		if (excess <= 0) {
			return;
		}
		Element last = root.getElement(excess - 1);
		try {
			document.remove(0, last.getEndOffset());
		} catch (BadLocationException ex) {
			// the document changed meanwhile; the next insert trims it again
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
