/*
 * Template for the modules that finish a payment flow. end logs a localized ending message to the
 * "pay" logger, makes this module the context's current module, then hands over to the subclass's
 * _end.
 */
package ru.torteza.module.ending;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

public abstract class BaseEndingModule implements EndingModule
{
  protected ApplicationContext context;

  public BaseEndingModule(ApplicationContext context) {
    this.context = context;
  }

  @Override
  public int getType() {
    // module type code of ending modules
    return 6;
  }

  @Override
  public int getInactivityTimeout() {
    return -1;
  }

  @Override
  public void cancel(Intent intent) {
  }

  /**
   * Final, so every subclass keeps the log-then-register order before its own _end runs.
   */
  public final void end(Environment environment) {
    Logger.getLogger("pay").info(B.get("Module.ending", environment.getLocale()));
    context.setModule(this);
    _end(environment);
  }

  public abstract void _end(Environment environment);
}
