/*
 * Reports each cash unit to the fiscal controller, when one exists, as its nominal basic sum times
 * 100, so 50 becomes 5000.
 */
package ru.torteza.application;

import ru.torteza.app.TermEnv;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashObserver;

public class FiscalControllerCashObserver implements CashObserver {

  @Override
  public void notify(CashUnit cu) {
    if (TermEnv.getFiscalController() != null) {
      TermEnv.getFiscalController().registerCashIn(cu.getNominal().getBasicSum() * 100 );
    }
  }
  
}
