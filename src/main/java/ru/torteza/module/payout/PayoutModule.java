/*
 * A module that can start a payout for a given environment.
 */
package ru.torteza.module.payout;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface PayoutModule extends Module {
    void startPayout(Environment environment);
}
