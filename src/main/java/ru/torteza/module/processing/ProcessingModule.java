/*
 * Declares the processing step, run with an input environment, and the SMS-agree key.
 */
package ru.torteza.module.processing;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface ProcessingModule extends Module {

  public static final String SMS_AGREE_KEY = "sms-agree";

  public void process(Environment environment);
}
