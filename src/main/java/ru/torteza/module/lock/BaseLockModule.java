/*
 * Shared lock-screen behaviour. start stores the terminal state, lets the subclass build its
 * screen with the locale, dealer and point from ModuleHelper, then registers itself as the current
 * module. cancel runs the given intent only when StateFacade reports a state different from the
 * stored one.
 */
package ru.torteza.module.lock;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

public abstract class BaseLockModule implements LockModule {
    protected ApplicationContext context;
    private TerminalState state;
    private Logger log;

    public BaseLockModule(ApplicationContext context) {
        this.context = context;
        log = Logger.getLogger("gui");
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getInactivityTimeout() {
        return 1;
    }

    @Override
    public void start(TerminalState state) {
        // Stored before _start so that cancel can detect a change of state since the lock began.
        this.state = state;
        _start(ModuleHelper.getDefaultLocale(), ModuleHelper.getDealer(), ModuleHelper.getPoint(), state);
        context.setModule(this);
    }

    protected abstract void _start(Locale locale, Dealer dealer, Point point, TerminalState ts);

    @Override
    public void cancel(Intent intent) {
        TerminalState ts = StateFacade.getState();
        // If the states are equal, the lock stays up and the intent is not run. On a change, the
        // new state is kept, so a second cancel in that same state does nothing.
        if (!ts.equals(state)) {
            log.info("State was changed: " + state + "->" + ts + ", go to main menu");
            state = ts;
            context.getShell().showPopup(null);
            intent.process();
        }
    }
}
