package ru.torteza.module.present;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * PresentModule interface with method to accept gifts
* */
public interface PresentModule extends Module {
    /**
     * takes a present for the environment
     * @param environment
     */
    public void takePresent(Environment environment);
}
