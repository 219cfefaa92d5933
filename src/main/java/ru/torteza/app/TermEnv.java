package ru.torteza.app;

import ru.torteza.application.ZReportCloseThread;
import ru.torteza.hardware.device.fcontroller.FiscalControllerAdapter;
import ru.torteza.hardware.device.print.queue.BasePrinterQueue;
import ru.torteza.pos.TortezaPos;

/**
 * Static registry for terminal services; the setters are package-private so only this package can
 * fill it.
 */
public class TermEnv {

    static  void setzReportCloseThread(ZReportCloseThread zReportCloseThread) {
        TermEnv.zReportCloseThread = zReportCloseThread;
    }

    static  void setPos(TortezaPos pos) {
        TermEnv.pos = pos;
    }

    static  void setFiscalController(FiscalControllerAdapter fiscalController) {
        TermEnv.fiscalController = fiscalController;
    }

    static  void setBasePrinterQueue(BasePrinterQueue basePrinterQueue) {
        TermEnv.basePrinterQueue = basePrinterQueue;
    }


    /**
     * Every getter returns null until its setter has run.
     */
    private static ZReportCloseThread zReportCloseThread;
    private static TortezaPos pos;
    private static FiscalControllerAdapter fiscalController;
    private static BasePrinterQueue basePrinterQueue;

    public static ZReportCloseThread getzReportCloseThread() {
        return zReportCloseThread;
    }

    public static TortezaPos getPos() {
        return pos;
    }

    public static FiscalControllerAdapter getFiscalController() {
        return fiscalController;
    }

    public static BasePrinterQueue getBasePrinterQueue() {
        return basePrinterQueue;
    }
}
