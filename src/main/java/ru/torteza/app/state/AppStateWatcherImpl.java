/*
 * Answers the watcher's terminal-state query by delegating to StateFacade.getState.
 */
package ru.torteza.app.state;

import ru.torteza.srv.connector.AppStateWatcher;

public class AppStateWatcherImpl implements AppStateWatcher {
    public TerminalState getTerminalState() {
        return StateFacade.getState();
    }
}
