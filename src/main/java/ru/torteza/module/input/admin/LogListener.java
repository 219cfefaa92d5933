/*
 * Mirrors log lines into a JTextArea, but only while active is set; lines that arrive while
 * inactive are dropped. All text changes are queued to the Swing event thread, and each setActive
 * call clears the area.
 */
package ru.torteza.module.input.admin;

import java.awt.EventQueue;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ru.torteza.module.input.admin.log.ViewAppenderListener;

public class LogListener implements ViewAppenderListener {

	private JTextArea textArea;
	private boolean active;

	public LogListener(JTextArea textArea) {
		super();
		if (textArea == null) {
			throw new IllegalArgumentException("Нуждаюсь в JTextArea");
		}
		this.textArea = textArea;
		this.active = false;
	}

	@Override
	public synchronized void onLine(final String string) {
		// onLine and setActive share one lock, so an append queued before a setActive call runs
		// before that call's clear.
		if (active) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					textArea.setCaretPosition(0);
					textArea.append(string);
					textArea.setCaretPosition(textArea.getText().length());
				}
			});
		}
	}

	public boolean isActive() {
		return active;
	}

	public synchronized void setActive(boolean active) {
		this.active = active;
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				textArea.setText("");

			}
		});
	}
}
