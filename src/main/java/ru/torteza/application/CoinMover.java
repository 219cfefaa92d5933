/*
 * Adds each accepted cash unit reported by the observer to the hopper, one unit per notification.
 */
package ru.torteza.application;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;

/**
 * Перемещает монеты в хоппер
 */
public class CoinMover implements CashObserver {
  private Hopper hopper;
  private Logger log;

  public CoinMover(Hopper hopper) {
    if(hopper == null) {
      throw new NullPointerException("Hopper");
    }
    this.hopper = hopper;
    log = Logger.getLogger("coin");
  }

  public void notify(CashUnit cu) {
    log.info("Move " + cu + " to hopper");
    try {
      // Count 1, so each notification moves exactly one unit.
      hopper.add(cu, 1);
      log.info("Moved successfully");
    } catch (HopperException ex) {
      ProblemNotifier.notifyProblem("Hopper: " + cu + ", " + ex.getMessage());
      log.error("Hopper error", ex);
    } catch (IOException ex) {
      log.info("IO error", ex);
    }
  }
}
