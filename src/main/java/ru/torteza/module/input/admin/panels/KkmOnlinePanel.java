package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

/**
 * Online fiscal register screen: X and Z reports, copies of the last Z reports (count picked on a
 * spinner), test of the fiscal server, close.
 */
public class KkmOnlinePanel {

	private JPanel panel = new JPanel();

	private LabeledClickButton xReport;
	private LabeledClickButton zReport;
	private LabeledClickButton zReportCopy;
	private LabeledClickButton testFiscalServer;
	private LabeledClickButton testSellButton;
	private LabeledClickButton closeServiceMenu;
	private TouchSpinner zrepCount;
	private JLabel zrepCountLabel;

	public KkmOnlinePanel() {
		// Columns: 230 px buttons, 230 px count label, 230 px spinner and copy button, free space,
		// then the 230 px close button column.
		panel.setLayout(new TableLayout(
				new double[] { 10, 230, 20, 230, 20, 230, TableLayout.FILL, 230, 10 },
				new double[] { 10, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10 }));

		xReport = ButtonFactory.createStdButton("/icon/x48/printer1.png");
		panel.add(xReport, "1,1");

		zReport = ButtonFactory.createStdButton("/icon/x48/printer1.png");
		panel.add(zReport, "1,3");

		testFiscalServer = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
		panel.add(testFiscalServer, "1,5");

		testSellButton = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
		panel.add(testSellButton, "1,7");

		Font font = new Font("Tahoma", Font.PLAIN, 15);
		zrepCountLabel = new JLabel();
		zrepCountLabel.setFont(font);
		panel.add(zrepCountLabel, "3,1");
		// Starts at 1 and steps by 1 between 1 and 99 copies.
		zrepCount = new TouchSpinner(new SpinnerNumberModel(1, 1, 99, 1));
		zrepCount.setFont(font);
		panel.add(zrepCount, "5,1");

		zReportCopy = ButtonFactory.createStdButton("/icon/x48/edit-copy.png");
		// Below the count spinner, in the same column.
		panel.add(zReportCopy, "5,3");

		closeServiceMenu = ButtonFactory.createBigButton("/icon/x48/window-close.png");
		// Column 7, rows 7 to 9: two button rows and the gap between them.
		panel.add(closeServiceMenu, "7,7,7,9");
	}

	public void init(Locale locale) {
		xReport.getTitleLabel().setText(B.get("AdminPanel.xReport.text", locale));
		zReport.getTitleLabel().setText(B.get("AdminPanel.zReport.text", locale));
		testFiscalServer.getTitleLabel().setText(B.get("AdminPanel.testFiscalServer.text", locale));
		testSellButton.getTitleLabel().setText(B.get("AdminPanel.testSell.text", locale));
		zrepCountLabel.setText(B.get("AdminPanel.zReportCopy.count", locale));
		zReportCopy.getTitleLabel().setText(B.get("AdminPanel.zReportCopy.text", locale));
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
	}

	public LabeledClickButton getxReport() {
		return xReport;
	}

	public LabeledClickButton getzReport() {
		return zReport;
	}

	public LabeledClickButton getzReportCopy() {
		return zReportCopy;
	}

	public LabeledClickButton getTestFiscalServer() {
		return testFiscalServer;
	}

	/** @return test sale button (enabled by the user's rights) */
	public LabeledClickButton getTestSellButton() {
		return testSellButton;
	}

	public LabeledClickButton getCloseServiceMenu() {
		return closeServiceMenu;
	}

	/** @return number of last Z reports to copy */
	public int getZrepCount() {
		// Read through Number, as SpinnerNumberModel holds a Number; the bounds are set to 1..99.
		return ((Number) zrepCount.getValue()).intValue();
	}

	public JPanel getPanel() {
		return panel;
	}
}
