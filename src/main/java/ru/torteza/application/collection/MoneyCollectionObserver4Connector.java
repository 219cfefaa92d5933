/*
 * Turns a cassette-removal event from a validator into a five-part collection plan and hands it to
 * a Connector. On a StackOut status, update reads a bitmask from the point options, derives a code
 * for each step (password, banknote validator, coin validator, report, menu) and passes the codes
 * to onStackOut in that order. setContext and setConnector must be called before the first
 * StackOut, because update dereferences both. A busy flag makes any StackOut that arrives while an
 * earlier one is still running get logged and dropped.
 */
package ru.torteza.application.collection;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.io.utils.BU;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.system.util.CheckCollectorPwdHelper;

public class MoneyCollectionObserver4Connector implements ValidatorStatusListener {
  private MoneyCollectionHandler cashHandler;
  private MoneyCollectionHandler coinHandler;
  private Logger log;
  private boolean busy;
  private ApplicationContext context;
  private Connector connector;

  /**
   * Both handlers are required; a null for either throws IllegalArgumentException before any field
   * is set.
   */
  public MoneyCollectionObserver4Connector(MoneyCollectionHandler cashHandler,
      MoneyCollectionHandler coinHandler) {
    if ((cashHandler == null) || (coinHandler == null)) {
      throw new IllegalArgumentException("Нуждаюсь в MoneyCollectionHandler");
    }
    this.cashHandler = cashHandler;
    this.coinHandler = coinHandler;

    log = Logger.getLogger("maintenance");
  }

  /**
   * Only StackOut is acted on; every other status is ignored.
   */
  public void update(ValidatorStatus status) {
    if (status == ValidatorStatus.StackOut) {
      log.info("Произошло снятие кассеты");

      if (!busy) {
        busy = true;
        try {
        UserAction.getInstance().update();

        // Stays 0 when the options are missing or the lookup throws ReferenceException, so every
        // step below then resolves to 0.
        int strategy = 0;
        try {
          PointOptions po = ReferenceManager.getInstance().getPointOptions();
          if (po != null)
            strategy = po.getCollectionStrategy2();
        } catch (ReferenceException e) {
        }

        log.info("Strategy: " + BU.toHex(strategy));

        //проверка пароля инкассатора
        int Password = 0;
        log.info("Шаг проверки пароля инкассатора");

        // Password becomes 1 only when a collector password is set; unlike the other steps it has
        // no pre-request value of 2.
        if (CheckCollectorPwdHelper.checkCollectorPwdSet()) {
          log.info("Пароль инкассатора задан");
          Password = 1;
        }

        //инкассация купюроприемника
        log.info("Шаг инкасации купюроприемника");
        int Cash = 0;
        // Each step reads a pair of bits: the lower one enables it and the upper one asks for a
        // prior request, giving 0 (skip), 1 (run) or 2 (run after asking). For strategy 0x43, bits
        // 0x01 and 0x02 give Cash 2, bit 0x40 without 0x80 later gives Menu 1, and Coin and Report
        // stay 0.
        if ((strategy & 0x01) > 0) {
          log.info("Опция инкасации купюроприемника включена");
          if ((strategy & 0x02) > 0) {
            log.info("Произвести предварительный запрос");
            Cash = 2;
          } else {
            Cash = 1;
          }
        }
        //инкассация монетоприемника
        log.info("Шаг инкасации монетоприемника");
        int Coin = 0;
        // The coin step also needs a default coin validator; with none, bits 0x04 and 0x08 are
        // ignored.
        if ((CashDeviceManager.getInstance().getDefaultCoinValidator() != null) &&
            (strategy & 0x04) > 0) {
          log.info("Опция инкасации монетоприемника включена");
          if ((strategy & 0x08) > 0) {
            log.info("Произвести предварительный запрос");
            Coin = 2;
          } else {
            Coin = 1;
          }
        }

        //печать z-отчета
        log.info("Шаг печати z-отчета. Тип принтера: " + context.getPrinterQueue().getPrinterType());
        int Report = 0;
        // The report step runs only for a Kkm printer, so on any other printer type bits 0x10 and
        // 0x20 have no effect.
        if (((strategy & 0x10) > 0) && (context.getPrinterQueue().getPrinterType() == PrinterType.Kkm)) /* непечатаем если неККМ*/ {
          log.info("Опция печати z-отчета включена");
          if ((strategy & 0x20) > 0) {
            log.info("Произвести предварительный запрос");
            Report = 2;
          } else {
            Report = 1;
          }
        }

        //переход в меню
        log.info("Шаг перехода в главное меню");
        int Menu = 0;
        if ((strategy & 0x40) > 0) {
          log.info("Опция перехода в главное меню включена");
          if ((strategy & 0x80) > 0) {
            log.info("Произвести предварительный запрос");
            Menu = 2;
          }
          else {
            Menu = 1;
          }
        }
        // busy is cleared in finally, even if onStackOut throws.
        connector.onStackOut(Password, Cash, Coin, Report, Menu);

        } finally {
          // Resetting here lets the next StackOut be handled even when a step above threw, for
          // example because no context was set.
          busy = false;
        }
      } else
        log.error("Обрабатывается предыдущая stack инкассация ");
    }
  }

  public void setContext(ApplicationContext context) {
    this.context = context;
  }

  public void setConnector(Connector connector) {
    this.connector = connector;
  }
}
