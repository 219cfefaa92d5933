/*
 * Lays out the service-menu buttons on a TableLayout grid and keeps a reference to each so callers
 * can attach actions. The constructor creates every button through ButtonFactory and puts it in a
 * cell, but sets no titles. init must be called afterwards with a locale to set each title label
 * from B.get. The grid is reached through getPanel and each button through its own getter. No
 * listener is attached here, so what a click does is decided by the caller.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.util.Locale;

import javax.swing.JPanel;

public class MainPanel {

	/**
	 * Held as a field rather than extended, so this class exposes only the grid through getPanel
	 * and none of JPanel's methods.
	 */
	private JPanel panel = new JPanel();

	private LabeledClickButton calibrateButton;
	private LabeledClickButton cashMoneyCollection;
	private LabeledClickButton checkBalance;
	private LabeledClickButton closeServiceMenu;
	private LabeledClickButton closeSoftware;
	private LabeledClickButton coinMoneyCollection;
	private LabeledClickButton coinMoneyCollectionNominal;
	private LabeledClickButton controlPanelButton;
	private LabeledClickButton localUpdateButton;
	private LabeledClickButton minimizeSoftware;
	private LabeledClickButton poweroffTerminal;
	private LabeledClickButton rebootTerminal;
	private LabeledClickButton restartSoftware;
	private LabeledClickButton startConfig;
	private LabeledClickButton testNetwork;
	private LabeledClickButton testPrinter;
	private LabeledClickButton updateButton;
	private LabeledClickButton coinHopperButton;
	private LabeledClickButton startGSM;
	private LabeledClickButton unloadPaymentsButton;
	private LabeledClickButton flowDownHopperButton;
	private LabeledClickButton dispenserCollectionButton;
	private LabeledClickButton startCMSetupButton;
	private LabeledClickButton zReportService;

	public MainPanel() {

		// The columns are a 10 margin, three 230-wide button columns at indices 1, 3 and 5 with
		// 20-wide gaps, a FILL column at index 6 that takes all spare width, a fourth 230-wide
		// column at index 7 and a 10 margin; the fixed widths add to 10+4*230+2*20+10 = 980. The
		// rows are a 10 margin, eight 54-high button rows at odd indices 1 to 15 with seven
		// 20-high gaps, FILL at 16 and a 10 margin, so 10+8*54+7*20+10 = 592 fixed. Buttons
		// therefore go only in odd cells, and the FILL column pushes column 7 to the right edge.
		panel.setLayout(new TableLayout(
				new double[] {10, 230, 20, 230, 20, 230, TableLayout.FILL,
						230, 10},
				new double[] { 10, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54,
						 20, 54, 20, 54, TableLayout.FILL, 10}));

		// инкассация купюр
		cashMoneyCollection = ButtonFactory
				.createStdButton("/icon/x48/safe.png");
		// A two-number constraint is column then row, so "1,1" is the top cell of the first button
		// column.
		panel.add(cashMoneyCollection, "1,1");

		// инкассация монет
		coinMoneyCollection = ButtonFactory
				.createStdButton("/icon/x48/coins.png");
		panel.add(coinMoneyCollection, "1,3");
				
		// проверка принтера
		testPrinter = ButtonFactory
				.createStdButton("/icon/x48/printer1.png");
		panel.add(testPrinter, "1,5");

		// проверка сети
		testNetwork = ButtonFactory
				.createStdButton("/icon/x48/connect_to_network.png");
		panel.add(testNetwork, "1,7");

		checkBalance = ButtonFactory
				.createStdButton("/icon/x48/money_bag.png");
		panel.add(checkBalance, "1,9");
		
		// калибровка диспенсера
		calibrateButton = ButtonFactory.createStdButton("/icon/x48/target.png");
		panel.add(calibrateButton, "1,11");

		controlPanelButton = ButtonFactory.createStdButton("/icon/x48/control-panel.png");
		panel.add(controlPanelButton, "1,13");

		minimizeSoftware = ButtonFactory
				.createStdButton("/icon/x48/minimize.png");
		// Second button column, filled from row 1 downwards through row 13.
		panel.add(minimizeSoftware, "3,1");

		restartSoftware = ButtonFactory
				.createStdButton("/icon/x48/reload1.png");
		panel.add(restartSoftware, "3,3");

		// закрыть програму
		closeSoftware = ButtonFactory
				.createStdButton("/icon/x48/shutdown.png");
		panel.add(closeSoftware, "3,5");

		// ребут терминала
		rebootTerminal = ButtonFactory
				.createStdButton("/icon/x48/reload.png");
		panel.add(rebootTerminal, "3,7");

		// выключить терминал
		poweroffTerminal = ButtonFactory
				.createStdButton("/icon/x48/gnome-shutdown.png");
		panel.add(poweroffTerminal, "3,9");

		// обновить терминал
		updateButton = ButtonFactory.createStdButton("/icon/x48/update.png");
		panel.add(updateButton, "3,11");

		// обновить терминал с флэшки
		localUpdateButton =
			ButtonFactory.createStdButton("/icon/x48/update-flash.png");
		panel.add(localUpdateButton, "3,13");
		
		coinMoneyCollectionNominal = ButtonFactory
		.createStdButton("/icon/x48/coins.png");
		// Third button column; it uses rows 1 to 9 only, leaving rows 11 to 15 empty.
		panel.add(coinMoneyCollectionNominal, "5,1");
		
		coinHopperButton = ButtonFactory
		.createStdButton("/icon/x48/coin-hopper.png");
        panel.add(coinHopperButton, "5,3");
        
        flowDownHopperButton = ButtonFactory
        .createStdButton("/icon/x48/coin-flow-hopper.png");
		panel.add(flowDownHopperButton, "5,5");
		
		dispenserCollectionButton = ButtonFactory
        .createStdButton("/icon/x48/coin-flow-hopper.png");
		panel.add(dispenserCollectionButton, "5,7");
		
		startCMSetupButton = ButtonFactory
        .createStdButton(null);
		panel.add(startCMSetupButton, "5,9");


		// Big buttons go in column 7, the right-hand column beyond the FILL column, and use the
		// four-number constraint form rather than a single cell.
		startConfig = ButtonFactory.createBigButton("/icon/x48/configure.png");
		panel.add(startConfig, "7,1,5,3");

		closeServiceMenu = ButtonFactory
				.createBigButton("/icon/x48/window-close.png");
		panel.add(closeServiceMenu, "7,7,5,9");

		startGSM = ButtonFactory.createBigButton("/icon/x48/configure.png");
        panel.add(startGSM, "7,11,5,13");

        unloadPaymentsButton = ButtonFactory
                .createStdButton("/icon/x48/update-flash.png");
                // Row 15 is the last button row, so this button sits at the bottom of the first
                // column, just above the FILL row.
                panel.add(unloadPaymentsButton, "1,15");

		zReportService = ButtonFactory.createStdButton("/icon/x48/barchart.png");
		// A single-cell button in the right-hand column at row 5.
		panel.add(zReportService, "7,5");
	}

	/**
	 * Sets every button's title label to the text B.get returns for a fixed key and the given
	 * locale. Until this runs, this class has set no title on any button, and running it again
	 * with another locale relabels all of them in place.
	 */
	public void init(Locale locale) {
		cashMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.cashMoneyCollection.text", locale));
		coinMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.coinMoneyCollection.text", locale));
		coinMoneyCollectionNominal.getTitleLabel().setText(B.get("AdminPanel.coinMoneyCollectionNominal.text", locale));
		rebootTerminal.getTitleLabel().setText(B.get("AdminPanel.rebootTerminal.text", locale));
		poweroffTerminal.getTitleLabel().setText(B.get("AdminPanel.poweroffTerminal.text", locale));
		restartSoftware.getTitleLabel().setText(B.get("AdminPanel.restartSoftware.text", locale));
		minimizeSoftware.getTitleLabel().setText(B.get("AdminPanel.minimizeSoftware.text", locale));
		closeSoftware.getTitleLabel().setText(B.get("AdminPanel.closeSoftware.text", locale));
		testPrinter.getTitleLabel().setText(B.get("AdminPanel.testPrinter.text", locale));
		testNetwork.getTitleLabel().setText(B.get("AdminPanel.testNetwork.text", locale));
		checkBalance.getTitleLabel().setText(B.get("AdminPanel.checkBalance.text", locale));
		startConfig.getTitleLabel().setText(B.get("AdminPanel.startConfig.text", locale));
		// This button's key, AdminPanel.action.close, is the same one PaymentsPanel uses for its
		// close button, unlike the per-button .text keys used here.
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
		updateButton.getTitleLabel().setText(B.get("AdminPanel.updateTerminal.text", locale));
		localUpdateButton.getTitleLabel().setText(B.get("AdminPanel.updateTerminalFromFlash.text", locale));
		calibrateButton.getTitleLabel().setText(B.get("AdminPanel.calibrateTerminal.text", locale));
		controlPanelButton.getTitleLabel().setText(B.get("AdminPanel.controlPanel.text", locale));
		coinHopperButton.getTitleLabel().setText(B.get("AdminPanel.coinHopper.text", locale));
		flowDownHopperButton.getTitleLabel().setText(B.get("AdminPanel.flowDownHopper.text", locale));
		dispenserCollectionButton.getTitleLabel().setText(B.get("AdminPanel.dispenserCollection.text", locale));
		startCMSetupButton.getTitleLabel().setText(B.get("AdminPanel.startCMSetup.text", locale));
		startGSM.getTitleLabel().setText(B.get("AdminPanel.startGSM.text", locale));
		unloadPaymentsButton.getTitleLabel().setText(B.get("AdminPanel.unloadPayments.text", locale));
		zReportService.getTitleLabel().setText(B.get("AdminPanel.zReportService.text", locale));
	}

	/**
	 * The getters return the same instances placed on the grid, so a listener added through any of
	 * them acts on the visible button.
	 */
	public LabeledClickButton getCalibrateButton() {
		return calibrateButton;
	}

	public LabeledClickButton getCashMoneyCollection() {
		return cashMoneyCollection;
	}

	public LabeledClickButton getCheckBalance() {
		return checkBalance;
	}

	public LabeledClickButton getCloseServiceMenu() {
		return closeServiceMenu;
	}

	public LabeledClickButton getCloseSoftware() {
		return closeSoftware;
	}

	public LabeledClickButton getCoinMoneyCollection() {
		return coinMoneyCollection;
	}

	public LabeledClickButton getCoinMoneyCollectionNominal() {
		return coinMoneyCollectionNominal;
	}

	public LabeledClickButton getControlPanelButton() {
		return controlPanelButton;
	}

	public LabeledClickButton getLocalUpdateButton() {
		return localUpdateButton;
	}

	public LabeledClickButton getMinimizeSoftware() {
		return minimizeSoftware;
	}

	public LabeledClickButton getPoweroffTerminal() {
		return poweroffTerminal;
	}

	public LabeledClickButton getRebootTerminal() {
		return rebootTerminal;
	}

	public LabeledClickButton getRestartSoftware() {
		return restartSoftware;
	}

	public LabeledClickButton getStartConfig() {
		return startConfig;
	}

	public LabeledClickButton getTestNetwork() {
		return testNetwork;
	}

	public LabeledClickButton getTestPrinter() {
		return testPrinter;
	}

	public LabeledClickButton getUpdateButton() {
		return updateButton;
	}

	public LabeledClickButton getCoinHopperButton() {
        return coinHopperButton;
    }

	public LabeledClickButton getFlowDownHopperButton() {
		return flowDownHopperButton;
	}

	public LabeledClickButton getDispenserCollectionButton() {
		return dispenserCollectionButton;
	}

    public LabeledClickButton getStartGSM() {
        return startGSM;
    }

    public LabeledClickButton getzReportService() {
        return zReportService;
    }

    public LabeledClickButton getUnloadPaymentsButton() {
        return unloadPaymentsButton;
    }

    /**
     * Returns the one JPanel built in the constructor; it is never added to a container here, so
     * callers must place it themselves.
     */
    public JPanel getPanel() {
		return panel;
	}

	public LabeledClickButton getStartCMSetupButton() {
		return startCMSetupButton;
	}


}
