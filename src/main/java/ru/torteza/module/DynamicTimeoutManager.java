/*
 * Chooses a module's inactivity timeout from the server's point options when that value is within
 * bounds, and otherwise delegates to an owned StaticTimeoutManager.
 */
package ru.torteza.module;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;

/**
 * Менеджер таймаута, который берет таймаут с сервера, если он в допустимых пределах
 * (для оплаты - только если это включено в properties (defaults.properties)),
 * иначе - статический таймаут
 */

public class DynamicTimeoutManager extends TimeoutManager {

    private final StaticTimeoutManager stm = new StaticTimeoutManager();
    @Override
    public int getTimeout(int moduleType) {
        // A ReferenceException leaves po null, so every module type then gets the static timeout.
        PointOptions po = null;
        try {
            po = ReferenceManager.getInstance().getPointOptions();
        } catch (ReferenceException e) {
            //nothing
        }
        if (po != null ) {
            if(moduleType == Module.ENTRY) {
                // Both bounds are exclusive: a menu timeout of 20 or 180 is rejected and the
                // static value used, while 21 through 179 pass.
                if(po.getGuiMenuTimeout()>20 && po.getGuiMenuTimeout() <180) {
                    return po.getGuiMenuTimeout();
                }
            } else if(moduleType == Module.PAYMENT){
                // Payment uses the server value only when this property is true (default false),
                // and its range 30 to 1300 includes both ends.
                if(AppDefaults.getInstance().getBooleanProperty("Module.payment.useServerTimeout", false)) {
                    if(po.getGuiProcessTimeout() >= 30 && po.getGuiProcessTimeout() <=1300) {
                        return po.getGuiProcessTimeout();
                    }
                }

            }

        }

        return stm.getTimeout(moduleType);
    }
}
