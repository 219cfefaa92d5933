/*
 * Module contract for handling leftover change, driven by an Environment.
 */
package ru.torteza.module.reinit;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface ReinitModule extends Module {
    void process(Environment environment);

}
