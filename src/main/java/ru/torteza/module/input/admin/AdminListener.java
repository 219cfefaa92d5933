package ru.torteza.module.input.admin;

import java.util.Date;

import ru.torteza.hardware.device.cashin.MoneyCollection;

public interface AdminListener {


    /**
     * Start cash moneyCollection printing.
     */
    void onCashMoneyCollection();

    /**
     * Start coin moneyCollection printing.
     */
    void onCoinMoneyCollection();

    /**
     * Coin money-collection variant that works per nominal.
     */
    void onCoinMoneyCollectionNominal();

    /**
     * Coin money-collection action for flow-down coins.
     */
    void onFlowDownCoinMoneyCollection();

    void onDispenserMoneyCollection();

    /**
     * Opens the CM setup dialog.
     */
    void onStartCMSetup();
    /**
     * Reboot Operating system
     */
    void onRebootTerminal();

    /**
     * Power down Operating system
     */
    void onPowerOffTerminal();

    /**
     * Restart software.
     */
    void onRestartSoftware();

    /**
     * Minimize software to operating system.
     */
    void onMinimizeSoftware();

    /**
     * Close software
     */
    void onCloseSoftware();

    /**
     * Run test print out.
     */
    void onTestPrinter();

    /**
     * Run network test
     */
    void onTestNetwork();

    /**
     * Run config dialog
     */
    void onStartConfig();

    /**
     * Open GSM modem dialog
     */
    void onStartGSM();

    /**
     * Unload payments
     */
    void onUnloadPayments();

    /**
     * Check dealer balance
     */
    void onCheckDealerBalance();

    /**
     * Exit to configuration app
     */
    void onExitConfigurator();

    /**
     * Update  via network
     */
    void onNetworkUpdate();
    
    /**
     * Load updates from local dir
     */
    void onLocalUpdate();

    /**
     * Show X data in dialog
     */
    void onReportX();

    /**
     * Show Z fiscal data in dialog
     */
    void onReportZ();

    /**
     * Show Z memory data in dialog
     */
    void onReportZMem();

    /**
     * Show Z memory cashOnly data in dialog
     */
    void onReportZService();
    
    /**
     * print Z copy
     */
    void onReportZCopy(int dayNumber);
    
    /**
     * update moneycollections data request
     */
    void onRequestMoneyCollections();

    /**
     * Print moneycollection x report
     */
    void onPrintMoneyCollections(MoneyCollection moneyCollection);
    
    /**
     * Starts a network connection on request from the admin screen.
     */
    void onConnect();
    
    void onRefreshNetworkInfo();
    
    void onSignalModemUpdate();
    
    /**
     * Report over the period from start to end; withC is passed through unchanged.
     */
    void onReportByRange(Date start, Date end, boolean withC);
    
    /**
     * isPay chooses between the two cash manager control modes.
     */
    public void onCashManagerControl(boolean isPay);
    
    public void onCalibrate();
    
    public void onOpenControlPanel();
    
    public void onFillCoinHopper();
    
    public void onTestFiscalClient();
    
    public void onPrintCoffeeFullness();

    public void onUpdateCoffeeFullness();

    public void onMakeCoffeeDrink();
    
    public void onSwitchCoffeeMode();
}
