/*
 * Shows a lock screen filled with the dealer, the point, the error code and the warning mask from
 * the terminal state, and listens for taps on its areas. Each tap goes into a four-slot ring
 * buffer. The last four area ids are combined into one number. A match with the fixed code closes
 * the popup and opens the admin provider; any other value is only logged.
 */
package ru.torteza.module.lock;

import i18n.B;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui.screen.popup.lock.LockScreenClick;
import ru.torteza.gui.screen.popup.lock.LockScreenListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.gui2.screen.custom.LockScreenInit;
import ru.torteza.module.ModuleHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

public class GuiLockModule extends BaseLockModule {
    private ComplexLockScreen screen;
    /**
     * Ring buffer of the last four taps. It is prefilled with area id 0 so the sum loop never
     * reads null before four real taps.
     */
    private LockScreenClick[] clicks = new LockScreenClick[4];
    /**
     * Slot that receives the next tap; it wraps modulo 4 after each tap.
     */
    private int index;
    private LockScreenListener lockScreenListener;
    private Logger log;

    public GuiLockModule(ApplicationContext context) {
        super(context);
        screen = ComponentFactory.getInstance().createLockScreen();
        for (int i = 0; i < 4; i++) {
            clicks[i] = new LockScreenClick(0);
        }
        lockScreenListener = new LocalLockScreenListener();
        log = Logger.getLogger("gui");
    }

    @Override
    public void _start(Locale locale, Dealer dealer, Point point, TerminalState ts) {
        // The error code and the warning mask are passed to the screen as decimal strings.
        LockScreenInit init = new LockScreenInit(Locale.getDefault(), dealer, point, Integer.toString(ts.getErrorCode()), Integer.toString(ts.getWarningMask()));
        LockScreen ls = screen.init(init);
        context.showScreen(screen);
        // A null popup from init means the lock popup could not be built. The base screen is still
        // shown, but an error dialog replaces the popup.
        if (ls != null) {
            ls.setListener(lockScreenListener);
            context.getShell().showPopup(ls);
        } else {
            ModuleHelper.showModuleErrorDialog(context, 20, B.get("Module.entry.create.lock"), DC.cases(1));
        }
    }

    private class LocalLockScreenListener implements LockScreenListener {
        public void onAreaClick(LockScreenClick lsc) {
            // Each tap counts as user activity, whether or not the code matches.
            UserAction.getInstance().update();
            clicks[index] = lsc;
            int sum = 0;

            // the last four clicked area ids form a decimal code, newest click as the lowest digit
            for (int i = 0; i < 4; i++) {
                // Walks back from the newest slot and wraps negative indexes. Example: index 1
                // with clicks[1]=5, clicks[0]=7, clicks[3]=3 and clicks[2]=0 gives 5 + 70 + 300 +
                // 0 = 375.
                int j = index - i;
                if (j < 0)
                    j = 4 + j;

                sum += clicks[j].getAreaId() * Math.pow(10, i);
            }

            index = (index + 1) % 4;

            // The buffer is never cleared, so stray taps before the right sequence do not block
            // unlocking.
            if (sum == 1643) {
                log.info("Unlock screen");
                context.getShell().showPopup(null);
                AppEnvironment.getInstance().open(ProviderType.AdminProvider);
            } else {
                log.error("wrong code: " + sum);
            }
        }
    }
}
