/*
 * Static access point to the terminal state: an engine is installed once through setEngine and
 * getState forwards to it; both throw IllegalStateException when used out of that order.
 */
package ru.torteza.app.state;

public abstract class StateFacade {

    private static StateFacadeEngine engine;

    public static void setEngine(StateFacadeEngine engine) {
        if (StateFacade.engine != null) {
            throw new IllegalStateException("Engine already set");
        }
        StateFacade.engine = engine;
    }

    public static TerminalState getState() {
        if (engine == null) {
            throw new IllegalStateException("Engine is not set");
        }
        return engine.getState();
    }
}
