/*
 * Module contract for printing within the given input environment.
 */
package ru.torteza.module.print;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface PrintModule extends Module {

	public void print(Environment env);
}
