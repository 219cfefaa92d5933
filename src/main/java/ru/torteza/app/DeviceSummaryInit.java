package ru.torteza.app;

import ru.torteza.hardware.device.print.Printer;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.modem.ModemState;

/**
 * The subclass holds the setters so that code using DeviceSummary sees only getters.
 */
public class DeviceSummaryInit extends DeviceSummary {

    public static void setPrinter(Printer printer) {
        DeviceSummary.printer = printer;
    }

    public static void setModemState(ModemState modemState) {
        DeviceSummary.modemState = modemState;
    }

    public static void setFiscalInfo(FiscalInfo fiscalInfo) {
        DeviceSummary.fiscalInfo = fiscalInfo;
    }
}
