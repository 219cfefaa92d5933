/*
 * Builds a panel of five log text areas, each wrapped in its own scroll pane and shown as one tab
 * of a tabbed pane that fills the panel through BorderLayout.CENTER. Everything is created once,
 * in the constructor. The getters hand the text areas and the tabbed pane to other code, which
 * fills them with text and chooses the tab, because the panel writes no text itself.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class LogPanel extends JPanel {
	
	private JTextArea cashinLogTextArea;
	private JScrollPane cashinScrollPane;
	private JTextArea modemLogTextArea;
	private JScrollPane modemScrollPane;
	private JTextArea networkLogTextArea;
	private JScrollPane networkScrollPane;
	private JTextArea printLogTextArea;
	private JScrollPane printScrollPane;
	private JTabbedPane tabbedPane;
	private JTextArea updateLogTextArea;
	private JScrollPane updateScrollPane;

	public LogPanel() {
		initComponents();
	}

	public JTextArea getCashinLogTextArea() {
		return cashinLogTextArea;
	}

	public JTextArea getModemLogTextArea() {
		return modemLogTextArea;
	}

	public JTextArea getNetworkLogTextArea() {
		return networkLogTextArea;
	}

	public JTextArea getPrintLogTextArea() {
		return printLogTextArea;
	}

	public JTextArea getUpdateLogTextArea() {
		return updateLogTextArea;
	}

	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}
	
	/**
	 * Creates every component first and configures them afterwards, so each scroll pane already
	 * exists when its area becomes its viewport view. Tabs are added in the order network, cashin,
	 * print, modem, update, so index 0 is network and index 4 is update for code that selects tabs
	 * through getTabbedPane.
	 */
	private void initComponents() {
		tabbedPane = new JTabbedPane();
		networkScrollPane = new JScrollPane();
		networkLogTextArea = new JTextArea();
		cashinScrollPane = new JScrollPane();
		cashinLogTextArea = new JTextArea();
		printScrollPane = new JScrollPane();
		printLogTextArea = new JTextArea();
		modemScrollPane = new JScrollPane();
		modemLogTextArea = new JTextArea();
		updateScrollPane = new JScrollPane();
		updateLogTextArea = new JTextArea();

		setLayout(new BorderLayout());

		// Only the network area is read-only, plain 12-point monospaced and line-wrapped; the
		// other four keep the JTextArea defaults apart from their size.
		networkLogTextArea.setEditable(false);
		// Twenty columns by five rows only sets the preferred size the scroll pane starts from;
		// longer text scrolls rather than being cut off.
		networkLogTextArea.setColumns(20);
		networkLogTextArea.setFont(new Font("Monospaced", 0, 12));
		networkLogTextArea.setLineWrap(true);
		networkLogTextArea.setRows(5);
		networkScrollPane.setViewportView(networkLogTextArea);

		tabbedPane.addTab("\u0421\u0435\u0442\u044c", networkScrollPane);

		cashinLogTextArea.setColumns(20);
		cashinLogTextArea.setRows(5);
		cashinScrollPane.setViewportView(cashinLogTextArea);

		tabbedPane.addTab("\u041a\u0443\u043f\u044e\u0440\u043e\u043f\u0440\u0438\u0435\u043c\u043d\u0438\u043a", cashinScrollPane);

		printLogTextArea.setColumns(20);
		printLogTextArea.setRows(5);
		printScrollPane.setViewportView(printLogTextArea);

		tabbedPane.addTab("\u041f\u0440\u0438\u043d\u0442\u0435\u0440", printScrollPane);

		modemLogTextArea.setColumns(20);
		modemLogTextArea.setRows(5);
		modemScrollPane.setViewportView(modemLogTextArea);

		tabbedPane.addTab("\u041c\u043e\u0434\u0435\u043c", modemScrollPane);

		updateLogTextArea.setColumns(20);
		updateLogTextArea.setRows(5);
		updateScrollPane.setViewportView(updateLogTextArea);

		tabbedPane.addTab("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435", updateScrollPane);

		add(tabbedPane, BorderLayout.CENTER);
	}

}
