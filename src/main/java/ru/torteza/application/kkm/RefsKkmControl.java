/*
 * Reports the two Z-report printing flags from the point options held by ReferenceManager, looking
 * them up again on each call so changed options apply at once.
 */
package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.reference.ReferenceManager;

public class RefsKkmControl implements KkmControl {

    @Override
    public boolean isPrintZreportWhileBufferIsNotSupported() {
        try {
            // Any exception on the way, including a null from either lookup, gives false instead
            // of propagating.
            return ReferenceManager.getInstance().getPointOptions().isPrintZreportWhileBufferIsNotSupported();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean isPrintZreportWhileBufferIsFull() {
        try {
            return ReferenceManager.getInstance().getPointOptions().isPrintZreportWhileBufferIsFull();
        } catch (Exception ex) {
            return false;
        }
    }

}
