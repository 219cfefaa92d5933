/*
 * Builds a payments view from a scrolling operations table that fills the left of a TableLayout
 * grid and a close button on the right. The button's title is set later by init. Callers supply
 * the table's model and the close action through the getters.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class PaymentsPanel {

	private JPanel panel = new JPanel();

	private LabeledClickButton closeServiceMenu;
	private JTable operationsTable;

	public PaymentsPanel() {

		// Column 1 is FILL, so the table takes all spare width beside the fixed 230-wide column 3.
		panel.setLayout(new TableLayout(
				new double[] { 10, TableLayout.FILL, 10, 230, 10 },
				new double[] { 10, 54, 20, 54, 20, 54, 20, 54, 
								 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10 }));
		
		closeServiceMenu = ButtonFactory
				.createBigButton("/icon/x48/window-close.png");
		// Spans rows 7 to 9 of column 3, so the button is 54+20+54 = 128 pixels high.
		panel.add(closeServiceMenu, "3,7,3,9");
		
		JScrollPane operationsTableScrollPane = new JScrollPane();
		// An always-present vertical bar keeps the viewport width fixed whether or not the rows
		// overflow.
		operationsTableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		operationsTable = new JTable();
		operationsTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
		operationsTable.setRowHeight(40);
		operationsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		operationsTable.getTableHeader().setResizingAllowed(false);
		operationsTable.getTableHeader().setReorderingAllowed(false);
		operationsTable.getTableHeader().setFont(new java.awt.Font("Tahoma", Font.PLAIN, 15));
		operationsTableScrollPane.setViewportView(operationsTable);
		// Rows 1 to 14 include the FILL row 14, so the table grows with the panel's height.
		panel.add(operationsTableScrollPane, "1,1,1,14");

	}

	public void init(Locale locale) {
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
	}

	public LabeledClickButton getCloseServiceMenu() {
		return closeServiceMenu;
	}
	
	/**
	 * The table starts with JTable's empty default model and shows nothing until a caller sets
	 * one.
	 */
	public JTable getOperationsTable() {
		return operationsTable;
	}
	
	public JPanel getPanel() {
		return panel;
	}

}
