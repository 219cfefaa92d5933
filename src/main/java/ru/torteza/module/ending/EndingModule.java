/*
 * Contract for modules that finish a payment flow from its environment.
 */
package ru.torteza.module.ending;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface EndingModule extends Module
{
  public void end(Environment environment);
}
