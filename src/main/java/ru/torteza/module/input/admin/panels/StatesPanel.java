/*
 * Builds the admin status page: a grid of title and value labels for cash, coins, printer,
 * network, modem signal, last connect, state, Java version, disk space and queue, plus a network
 * refresh button, a modem refresh button with a hint, and a tall close button. The constructor
 * only creates and places components, and texts stay empty until init(locale) fills titles,
 * captions and the Java version. Other code reaches the value labels and buttons through the
 * getters to write live status and attach actions. setSignalStrength swaps the modem icon.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.system.util.ResourceLoader;

public class StatesPanel {

	/**
	 * Root container returned by getPanel; every other component is nested inside it.
	 */
	private JPanel panel = new JPanel();

	private LabeledClickButton closeServiceMenu;
	private LabeledClickButton refreshNetworkInfoButton;
	private LabeledClickButton refreshModemSignalButton;

	private JLabel cashTitleLabel;
	private JLabel cashLabel;
	private JLabel coinTitleLabel;
	private JLabel coinLabel;
	private JLabel diskSpaceLabel;
	private JLabel diskSpaceTitleLabel;
	private JLabel javaLabel;
	private JLabel javaTitleLabel;
	private JLabel lastConnectLabel;
	private JLabel lastConnectTitleLabel;
	private JLabel networkLabel;
	private JLabel networkTitleLabel;
	private JLabel signalStrengthLabel;
	private JLabel signalStrengthTitleLabel;
	private JLabel signalModemUpdateLabel;
	private JLabel printerLabel;
	private JLabel printerTitleLabel;
	private JLabel queueLabel;
	private JLabel queueTitleLabel;
	private JLabel stateLabel;
	private JLabel stateTitleLabel;

	public StatesPanel() {
		// Columns are a 10px margin, a filling column for the label grid, a 10px gap, a 230px
		// button column and a 10px margin. Rows alternate 54px button slots with 20px gaps, and
		// the FILL row before the last margin takes any extra height.
		panel.setLayout(new TableLayout(new double[] { 10, TableLayout.FILL, 10, 230, 10 }, new double[] { 10, 54, 20,
				54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10 }));
		// Titles get a fixed 350px column and values fill the rest after a 10px gap. Rows
		// alternate 20px label rows with 5px spacers, so each pair sits on an even row from 0 to
		// 18, and the final FILL row keeps them packed at the top.
		JPanel labelPanel = new JPanel(new TableLayout(new double[] { 350, 10, TableLayout.FILL }, new double[] { 20,
				5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, TableLayout.FILL }));

		// Modem signal: icon, refresh button, hint
		JPanel modemPanel = new JPanel(new TableLayout(new double[] { TableLayout.PREFERRED, 10,
				TableLayout.PREFERRED, 10, TableLayout.FILL }, new double[] { TableLayout.FILL }));

		// Banknote acceptor - cash
		cashTitleLabel = createTitleLabel();
		labelPanel.add(cashTitleLabel, "0,0");
		cashLabel = createLabel();
		labelPanel.add(cashLabel, "2,0");

		// Coin recycler - coins
		coinTitleLabel = createTitleLabel();
		labelPanel.add(coinTitleLabel, "0,2");
		coinLabel = createLabel();
		labelPanel.add(coinLabel, "2,2");

		// Chequeprinter
		printerTitleLabel = createTitleLabel();
		labelPanel.add(printerTitleLabel, "0,4");
		printerLabel = createLabel();
		labelPanel.add(printerLabel, "2,4");

		// Network - Network
		networkTitleLabel = createTitleLabel();
		labelPanel.add(networkTitleLabel, "0,6");
		networkLabel = createLabel();
		labelPanel.add(networkLabel, "2,6");

		// Modem - Signal strength
		signalStrengthTitleLabel = createTitleLabel();
		labelPanel.add(signalStrengthTitleLabel, "0,8");

		// The value cell of the signal row holds the nested modem panel instead of a single label,
		// so the icon, the refresh button and the hint share one 20px row.
		labelPanel.add(modemPanel, "2,8");

		signalStrengthLabel = createLabel();
		modemPanel.add(signalStrengthLabel, "0,0");

		refreshModemSignalButton = createModemSignalButton();
		modemPanel.add(refreshModemSignalButton, "2,0");

		signalModemUpdateLabel = createModemUpdateLabel();
		modemPanel.add(signalModemUpdateLabel, "4,0");

		// Last connect - Last connect
		lastConnectTitleLabel = createTitleLabel();
		labelPanel.add(lastConnectTitleLabel, "0,10");
		lastConnectLabel = createLabel();
		labelPanel.add(lastConnectLabel, "2,10");

		// State
		stateTitleLabel = createTitleLabel();
		labelPanel.add(stateTitleLabel, "0,12");
		stateLabel = createLabel();
		labelPanel.add(stateLabel, "2,12");

		// java version - Java
		javaTitleLabel = createTitleLabel();
		labelPanel.add(javaTitleLabel, "0,14");
		javaLabel = createLabel();
		labelPanel.add(javaLabel, "2,14");

		// Disk space - Disk space
		diskSpaceTitleLabel = createTitleLabel();
		labelPanel.add(diskSpaceTitleLabel, "0,16");
		diskSpaceLabel = createLabel();
		labelPanel.add(diskSpaceLabel, "2,16");

		// queue - Queue
		queueTitleLabel = createTitleLabel();
		labelPanel.add(queueTitleLabel, "0,18");
		queueLabel = createLabel();
		labelPanel.add(queueLabel, "2,18");

		// Spans column 1 from row 1 to row 14, which covers every button row and the filling row,
		// so the label grid is not squeezed into one 54px slot.
		panel.add(labelPanel, "1,1,1,14");

		refreshNetworkInfoButton = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
		panel.add(refreshNetworkInfoButton, "3,1");

		closeServiceMenu = ButtonFactory.createBigButton("/icon/x48/window-close.png");
		// Covers rows 7 to 9 of the button column: two 54px slots plus the 20px gap between them,
		// giving 128px of height.
		panel.add(closeServiceMenu, "3,7,3,9");
	}

	public void init(Locale locale) {
		// The Java version is the only value filled here; the other value labels stay empty until
		// outside code writes to them.
		javaLabel.setText(SystemProp.getJavaVersion());
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
		refreshNetworkInfoButton.getTitleLabel().setText(B.get("AdminPanel.statesPanel.refreshNetworkInfoButton.text", locale));
		refreshModemSignalButton.getTitleLabel().setText(B.get("AdminPanel.statesPanel.refreshModemSignalButton.text", locale));

		cashTitleLabel.setText(B.get("AdminPanel.statesPanel.cashTitleLabel.text", locale));
		coinTitleLabel.setText(B.get("AdminPanel.statesPanel.cointTitleLabel.text", locale));
		printerTitleLabel.setText(B.get("AdminPanel.statesPanel.printerTitleLabel.text", locale));
		networkTitleLabel.setText(B.get("AdminPanel.statesPanel.networkTitleLabel.text", locale));
		signalStrengthTitleLabel.setText(B.get("AdminPanel.statesPanel.signalStrengthTitleLabel.text", locale));
		signalModemUpdateLabel.setText(B.get("AdminPanel.statesPanel.signalModemUpdateLabel.text", locale));
		lastConnectTitleLabel.setText(B.get("AdminPanel.statesPanel.lastConnectTitleLabel.text", locale));
		stateTitleLabel.setText(B.get("AdminPanel.statesPanel.stateTitleLabel1.text", locale));
		javaTitleLabel.setText(B.get("AdminPanel.statesPanel.javaTitleLabel.text", locale));
		diskSpaceTitleLabel.setText(B.get("AdminPanel.statesPanel.diskSpaceTitleLabel.text", locale));
		queueTitleLabel.setText(B.get("AdminPanel.statesPanel.queueTitleLabel.text", locale));
	}

	public JLabel getCashLabel() {
		return cashLabel;
	}

	public LabeledClickButton getCloseServiceMenu() {
		return closeServiceMenu;
	}

	public JLabel getDiskSpaceLabel() {
		return diskSpaceLabel;
	}


	public JLabel getJavaLabel() {
		return javaLabel;
	}

	public JLabel getLastConnectLabel() {
		return lastConnectLabel;
	}

	public JLabel getNetworkLabel() {
		return networkLabel;
	}

	/**
	 * Maps a raw modem level to one of four icons. 0 and 99 give signal_0, 1 gives signal_1, and 2
	 * to 31 give signal_2. Anything else, including negatives and 32 to 98, gives signal_3. For
	 * example, 15 loads /icon/x16/signal_2.png.
	 */
	public void setSignalStrength(int signalLevel) {
		int strength;
		if (signalLevel == 0 || signalLevel == 99)
			strength = 0;
		else if (signalLevel == 1)
			strength = 1;
		else if (signalLevel >= 2 && signalLevel <= 31)
			strength = 2;
		else
			strength = 3;
		signalStrengthLabel.setIcon(ResourceLoader.getIcon("/icon/x16/signal_" + strength + ".png"));
	}

	/**
	 * Returns the label that carries the signal icon, not a number.
	 */
	public JLabel getSignalStrength() {
		return signalStrengthLabel;
	}

	public JLabel getPrinterLabel() {
		return printerLabel;
	}

	public JLabel getQueueLabel() {
		return queueLabel;
	}

	public LabeledClickButton getRefreshNetworkInfoButton() {
		return refreshNetworkInfoButton;
	}

	public LabeledClickButton getRefreshModemSignalButton() {
		return refreshModemSignalButton;
	}

	public JLabel getStateLabel() {
		return stateLabel;
	}

	public JPanel getPanel() {
		return panel;
	}

	private JLabel createTitleLabel() {
		JLabel lab = new JLabel();
		// Style 1 is Font.BOLD; right alignment makes every title end at the gap beside its value.
		lab.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
		lab.setHorizontalAlignment(SwingConstants.RIGHT);
		return lab;
	}

	private JLabel createLabel() {
		JLabel lab = new JLabel();
		// Same bold font as the titles, but left-aligned by default, so values start just after
		// the gap.
		lab.setFont(new java.awt.Font("Tahoma", 1, 14));
		return lab;
	}

	private LabeledClickButton createModemSignalButton() {
		LabeledClickButton lcb = new LabeledClickButton(SwingConstants.CENTER);
		lcb.getTitleLabel().setFont(new java.awt.Font("Tahoma", 0, 15));
		lcb.setIcon(Images.stdButtonUp);
		lcb.setPressedIcon(Images.stdButtonDown);
		return lcb;
	}

	private JLabel createModemUpdateLabel() {
		JLabel lab = new JLabel();
		// 12pt bold, smaller than the 14pt value labels next to it.
		lab.setFont(new java.awt.Font("Tahoma", 1, 12));
		return lab;
	}

}
