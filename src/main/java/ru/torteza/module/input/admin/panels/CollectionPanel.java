package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Money collections screen: the collections table on the left, request, print and close buttons
 * on the right.
 */
public class CollectionPanel {

	private JPanel panel = new JPanel();

	private LabeledClickButton requestMoneyCollections;
	private LabeledClickButton printMoneyCollection;
	private LabeledClickButton closeServiceMenu;
	private JTable moneyCollectionTable;

	public CollectionPanel() {
		// The table fills the first column; the buttons sit in the 230 px column on the right.
		// Seven 54 px button rows, then free space.
		panel.setLayout(new TableLayout(
				new double[] { 10, TableLayout.FILL, 10, 230, 10 },
				new double[] { 10, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10 }));

		requestMoneyCollections = ButtonFactory.createStdButton("/icon/x48/update.png");
		panel.add(requestMoneyCollections, "3,1");

		printMoneyCollection = ButtonFactory.createStdButton("/icon/x48/printer1.png");
		// Starts disabled; this class never enables it.
		printMoneyCollection.setEnabled(false);
		panel.add(printMoneyCollection, "3,3");

		closeServiceMenu = ButtonFactory.createBigButton("/icon/x48/window-close.png");
		panel.add(closeServiceMenu, "3,7,3,9");

		JScrollPane scroll = new JScrollPane();
		// The vertical scroll bar stays visible even when every row fits.
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		moneyCollectionTable = new JTable();
		moneyCollectionTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
		moneyCollectionTable.setRowHeight(40);
		moneyCollectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns can be neither resized nor moved, so view column indexes stay equal to the
		// model's.
		moneyCollectionTable.getTableHeader().setResizingAllowed(false);
		moneyCollectionTable.getTableHeader().setReorderingAllowed(false);
		moneyCollectionTable.getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, 15));
		scroll.setViewportView(moneyCollectionTable);
		// Rows 1 to 14: the full height beside the buttons, down to the free row.
		panel.add(scroll, "1,1,1,14");
	}

	public void init(Locale locale) {
		requestMoneyCollections.getTitleLabel().setText(B.get("AdminPanel.requestMoneyCollections.text", locale));
		printMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.printMoneyCollection.text", locale));
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
	}

	public LabeledClickButton getRequestMoneyCollections() {
		return requestMoneyCollections;
	}

	public LabeledClickButton getPrintMoneyCollection() {
		return printMoneyCollection;
	}

	public LabeledClickButton getCloseServiceMenu() {
		return closeServiceMenu;
	}

	public JTable getMoneyCollectionTable() {
		return moneyCollectionTable;
	}

	public JPanel getPanel() {
		return panel;
	}
}
