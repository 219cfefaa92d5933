package ru.torteza.app;

import ru.torteza.hardware.device.print.Printer;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.modem.ModemState;

/**
 * Static holder for shared device state; only DeviceSummaryInit writes these fields.
 */
public class DeviceSummary {

    protected static Printer printer;

    /**
     * The volatile fields let readers on other threads see the latest state; the printer field is
     * not volatile.
     */
    protected static volatile ModemState modemState;


    protected static volatile FiscalInfo fiscalInfo;

    public static Printer getPrinter() {
        return printer;
    }

    public static ModemState getModemState() {
        return modemState;
    }

    public static FiscalInfo getFiscalInfo() {
        return fiscalInfo;
    }
}
