package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Fiscal register screen: X and Z reports, Z report from the fiscal memory, report for a range of
 * days (with detail), test of the fiscal server, close.
 */
public class KkmPanel {

	private JPanel panel = new JPanel();

	private LabeledClickButton xReport;
	private LabeledClickButton zReport;
	private LabeledClickButton zReportMem;
	private LabeledClickButton reportByRangeButton;
	private LabeledClickButton testFiscalServer;
	private LabeledClickButton testSellButton;
	private LabeledClickButton closeServiceMenu;
	private DatePicker beginDatePicker;
	private DatePicker endDatePicker;
	private JCheckBox detailCheckBox;
	private JLabel beginLabel;
	private JLabel endLabel;

	public KkmPanel() {
		// Columns: 230 px buttons, 120 px labels, 300 px date pickers, check box and range button,
		// free space, then the 230 px close button column.
		panel.setLayout(new TableLayout(
				new double[] { 10, 230, 20, 120, 10, 300, TableLayout.FILL, 230, 10 },
				new double[] { 10, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10 }));

		xReport = ButtonFactory.createStdButton("/icon/x48/printer1.png");
		panel.add(xReport, "1,1");

		zReport = ButtonFactory.createStdButton("/icon/x48/printer1.png");
		panel.add(zReport, "1,3");

		zReportMem = ButtonFactory.createStdButton("/icon/x48/printer1.png");
		panel.add(zReportMem, "1,5");

		testFiscalServer = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
		panel.add(testFiscalServer, "1,7");

		testSellButton = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
		panel.add(testSellButton, "1,9");

		Font font = new Font("Tahoma", Font.PLAIN, 15);
		beginLabel = new JLabel();
		beginLabel.setFont(font);
		panel.add(beginLabel, "3,1");
		// Returns the start of its day.
		beginDatePicker = new DatePicker();
		beginDatePicker.setFont(font);
		panel.add(beginDatePicker, "5,1");

		endLabel = new JLabel();
		endLabel.setFont(font);
		panel.add(endLabel, "3,3");
		// Returns the last millisecond of its day, so a range from a day to the same day covers
		// that whole day.
		endDatePicker = new DatePicker(true);
		endDatePicker.setFont(font);
		panel.add(endDatePicker, "5,3");

		// Sits under the date pickers, in their column.
		detailCheckBox = new JCheckBox();
		detailCheckBox.setFont(font);
		panel.add(detailCheckBox, "5,5");

		reportByRangeButton = ButtonFactory.createStdButton("/icon/x48/barchart.png");
		panel.add(reportByRangeButton, "5,7");

		closeServiceMenu = ButtonFactory.createBigButton("/icon/x48/window-close.png");
		// Column 7, rows 7 to 9: two button rows and the gap between them.
		panel.add(closeServiceMenu, "7,7,7,9");
	}

	public void init(Locale locale) {
		xReport.getTitleLabel().setText(B.get("AdminPanel.xReport.text", locale));
		zReport.getTitleLabel().setText(B.get("AdminPanel.zReport.text", locale));
		zReportMem.getTitleLabel().setText(B.get("AdminPanel.zReportMem.text", locale));
		testFiscalServer.getTitleLabel().setText(B.get("AdminPanel.testFiscalServer.text", locale));
		testSellButton.getTitleLabel().setText(B.get("AdminPanel.testSell.text", locale));
		beginLabel.setText(B.get("AdminPanel.reportByRange.begin", locale));
		endLabel.setText(B.get("AdminPanel.reportByRange.end", locale));
		detailCheckBox.setText(B.get("AdminPanel.reportByRange.detail", locale));
		reportByRangeButton.getTitleLabel().setText(B.get("AdminPanel.reportByRange.text", locale));
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
	}

	public LabeledClickButton getxReport() {
		return xReport;
	}

	public LabeledClickButton getzReport() {
		return zReport;
	}

	public LabeledClickButton getzReportMem() {
		return zReportMem;
	}

	public LabeledClickButton getReportByRangeButton() {
		return reportByRangeButton;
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

	public DatePicker getBeginDatePicker() {
		return beginDatePicker;
	}

	public DatePicker getEndDatePicker() {
		return endDatePicker;
	}

	public JCheckBox getDetailCheckBox() {
		return detailCheckBox;
	}

	public JPanel getPanel() {
		return panel;
	}
}
