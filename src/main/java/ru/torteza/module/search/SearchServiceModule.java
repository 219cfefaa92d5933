/*
 * Contract for a module that is started with an Environment.
 */
package ru.torteza.module.search;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface SearchServiceModule extends Module {

    void start(Environment environment);
}
