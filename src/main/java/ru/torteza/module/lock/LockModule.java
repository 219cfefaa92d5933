/*
 * A module that is started with the terminal state that caused the lock.
 */
package ru.torteza.module.lock;

import ru.torteza.app.state.TerminalState;
import ru.torteza.module.Module;

public interface LockModule extends Module {
    public void start(TerminalState ts);
}
