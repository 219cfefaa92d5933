/*
 * Reacts to module type changes. When the type becomes 1 and an executor was given, it queues a
 * task that reads the coffee machine status and switches it to mode 2, unless the machine is
 * already in mode 2 or in mode 0. Running on the executor keeps the device calls off the caller's
 * thread.
 */
package ru.torteza.application;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

import ru.torteza.module.ModuleTypeListener;

public class CoffeeMachineSwitchModeListener implements ModuleTypeListener {

  private final transient ExecutorService executorService;

  public CoffeeMachineSwitchModeListener(ExecutorService executorService) {
    this.executorService = executorService;
  }

  @Override
  public void onChange(int moduleType) {
    // A null executor silently turns the switch off, and module types other than 1 do nothing.
    if(moduleType == 1 && executorService != null) {
      executorService.submit(new LocalModeSwitcher());
    }
  }

  private class LocalModeSwitcher implements Runnable {
    @Override
    public void run() {
      // Exceptions are logged here because the Future returned by submit is thrown away, so
      // nothing else would show them.
      try {
        StatusCM statusCM = CoffeeMachine.getDefaultInstance().getStatusCM();
        // Переключаем в режим 2, если аппарат не в режиме 2 и не в режиме 0
        if(statusCM.getMode() != 2 && statusCM.getMode() != 0) {
          CoffeeMachine.getDefaultInstance().setMode(2);
        }
      } catch (Exception ex) { Logger.getLogger("pay").error(ex, ex); }
    }
  }
}
