/*
 * Forwards coin acceptor status to the server, sending only when the status differs from the last
 * one sent. Init is treated as Ok, so going from Ok to Init and back sends nothing.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Посылаем статусы монетоприреника на сервер
 */
public class CoinAcceptorStatusObserver implements ValidatorStatusListener {
  private ClientInterface server;
  /**
   * Last status sent. It is null until the first update, so the first update is always sent.
   */
  private ValidatorStatus lastStatus;
  private Logger log;

  public CoinAcceptorStatusObserver(ClientInterface server) {
    if(server == null) {
      throw new IllegalArgumentException("Сервер не может быть пустой");
    }
    this.server = server;
    log = Logger.getLogger("cashin-observer");
    // Messages go only to this logger's own appenders, not to its parents.
    log.setAdditivity(false);
  }

  public void update(ValidatorStatus status) {
    // Init -> Ok
    if(status == ValidatorStatus.Init) status = ValidatorStatus.Ok;

    // Example: the sequence Ok, Init, Error sends twice, first Ok and then Error, because Init
    // counts as Ok.
    if(lastStatus == null || lastStatus != status) {
      log.info("Изменился статус монетоприемника, текущий: " + status + " удаленный: " + lastStatus);
      lastStatus = status;
      server.sendStatus(new DeviceStatus(DeviceClass.CoinAcceptor.getCode(), status.getCode()));
    }
  }
}
