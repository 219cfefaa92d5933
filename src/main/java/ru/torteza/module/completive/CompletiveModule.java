/*
 * Module contract whose one extra entry point receives the input environment.
 */
package ru.torteza.module.completive;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface CompletiveModule extends Module {

    void start(Environment env);
}
