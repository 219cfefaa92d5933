/*
 * Fixed KKM control that answers false to both Z-report questions without consulting any options.
 */
package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmControl;

public class SimpleKkmControl implements KkmControl {

    @Override
    public boolean isPrintZreportWhileBufferIsNotSupported() {
        return false;
    }

    @Override
    public boolean isPrintZreportWhileBufferIsFull() {
        return false;
    }

}
