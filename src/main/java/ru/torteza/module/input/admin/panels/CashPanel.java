package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.util.Locale;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.cash.Keeper;
import ru.torteza.hardware.device.cashin.CashBox;

/**
 * Cash screen: note and coin collection buttons with the contents of the note and coin boxes
 * (sum and count) next to them, and the close button.
 */
public class CashPanel {

	private JPanel panel = new JPanel();

	private LabeledClickButton cashMoneyCollection;
	private LabeledClickButton coinMoneyCollection;
	private LabeledClickButton closeServiceMenu;
	private JLabel cashInfo;
	private JLabel coinInfo;

	public CashPanel() {
		// Columns: margin, 230 px buttons, gap, info labels, free space, 230 px close button,
		// margin. Rows: five 54 px button rows with 20 px gaps, then free space.
		panel.setLayout(new TableLayout(
				new double[] { 10, 230, 20, 230, TableLayout.FILL, 230, 10 },
				new double[] { 10, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10 }));

		cashMoneyCollection = ButtonFactory.createStdButton("/icon/x48/safe.png");
		panel.add(cashMoneyCollection, "1,1");

		coinMoneyCollection = ButtonFactory.createStdButton("/icon/x48/coins.png");
		panel.add(coinMoneyCollection, "1,3");

		Font font = new Font("Tahoma", Font.BOLD, 14);
		cashInfo = new JLabel();
		cashInfo.setFont(font);
		panel.add(cashInfo, "3,1");
		coinInfo = new JLabel();
		coinInfo.setFont(font);
		panel.add(coinInfo, "3,3");

		closeServiceMenu = ButtonFactory.createBigButton("/icon/x48/window-close.png");
		// Column 5, rows 7 to 9: the big button covers two button rows and the gap between them.
		panel.add(closeServiceMenu, "5,7,5,9");
	}

	/**
	 * Only sets captions for the locale; calling it again relabels the panel without rebuilding
	 * it.
	 */
	public void init(Locale locale) {
		cashMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.cashMoneyCollection.text", locale));
		coinMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.coinMoneyCollection.text", locale));
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
	}

	/**
	 * Shows the sum and count of the note box and the coin box; a missing box shows "-".
	 */
	public void setCashInfo(CashBox cashBox, CashBox coinBox) {
		cashInfo.setText(info(cashBox));
		coinInfo.setText(info(coinBox));
	}

	private static String info(CashBox box) {
		Keeper k = box == null ? null : box.getKeeper();
		// The keeper's sum, then the note or coin count in brackets; a box without a keeper also
		// shows "-".
		return k == null ? "-" : k.getSum() + " (" + k.getCount() + ")";
	}

	public LabeledClickButton getCashMoneyCollection() {
		return cashMoneyCollection;
	}

	public LabeledClickButton getCoinMoneyCollection() {
		return coinMoneyCollection;
	}

	public LabeledClickButton getCloseServiceMenu() {
		return closeServiceMenu;
	}

	public JPanel getPanel() {
		return panel;
	}
}
