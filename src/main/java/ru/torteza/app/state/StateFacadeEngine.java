/*
 * Supplies the terminal state that StateFacade hands out to callers.
 */
package ru.torteza.app.state;

public interface StateFacadeEngine {

    public TerminalState getState();
}
