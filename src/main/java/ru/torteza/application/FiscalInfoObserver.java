/*
 * A Runnable task that acts only when no fiscal controller exists. It builds a fresh summary of
 * the fiscal printer: its type, its state, and the queue length for a fiscal-server queue. When
 * this summary differs from the previous one, it is stored in the device summary and sent to the
 * server. The comparison state is lastFiscalInfo, kept between runs.
 */
package ru.torteza.application;

import java.util.Objects;

import ru.torteza.app.DeviceSummaryInit;
import ru.torteza.app.TermEnv;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.fiscal.FiscalPrinterQueue;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.fiscalinfo.FiscalState;
import ru.torteza.srv.api.fiscalinfo.FiscalType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Таск. Проверяет информацию о фискальном принтере, если таковой имеется
 * и фискальный контроллер не используется. Если информация отличается от предыдущей,
 * то отсылает на сервер.
 * 
 */
public class FiscalInfoObserver implements Runnable{

  private ClientInterface server;
  private PrinterQueue printerQueue;

  private FiscalInfo lastFiscalInfo;

  public FiscalInfoObserver(ClientInterface server, PrinterQueue printerQueue) {
    if (server == null)
      throw new IllegalArgumentException("Server is null");
    if (printerQueue == null)
      throw new IllegalArgumentException("PrinterQueue is null");
    this.server = server;
    this.printerQueue = printerQueue;
  }

  @Override
  public void run() {
    // A fiscal controller takes precedence: the task returns at once and leaves lastFiscalInfo
    // unchanged.
    if (TermEnv.getFiscalController() != null) {
      return;
    }

    FiscalInfo fiscalInfo = new FiscalInfo();

    //в зависимости от типа принтера собираем информацию популярную для каждого типа принтера
    if (printerQueue instanceof FiscalPrinterQueue) {
      FiscalPrinterQueue queue = (FiscalPrinterQueue)printerQueue;
      fiscalInfo.setType(FiscalType.FISCAL_SERVER);
      try {
        // Server status 0 gives OK. Any other code, or an exception while querying, gives ERROR.
        fiscalInfo.setState(queue.getFiscalServerStatus() == 0?FiscalState.OK:FiscalState.ERROR);
      } catch (Exception ex) {
        fiscalInfo.setState(FiscalState.ERROR);        
      }
      // The queue length is the size of getFakePayments().
      fiscalInfo.setQueue(queue.getFakePayments().size());
    } else if (printerQueue.getPrinterType() == PrinterType.KkmOnline || printerQueue.getPrinterType() == PrinterType.Kkm) {
      fiscalInfo.setType(printerQueue.getPrinterType() == PrinterType.KkmOnline?FiscalType.ONLINE:FiscalType.OFFLINE);
      // isWork is checked first, so a working printer is OK even when its paper is near its end. A
      // null last status falls through to ERROR.
      if (printerQueue.getLastStatus() != null && printerQueue.getLastStatus().isWork()) {
        fiscalInfo.setState(FiscalState.OK);
      } else if (printerQueue.getLastStatus() != null && printerQueue.getLastStatus().isPaperNearEnd()) {
        fiscalInfo.setState(FiscalState.WARNING);
      } else {
        fiscalInfo.setState(FiscalState.ERROR);
      }
    } else {
      fiscalInfo.setType(FiscalType.MISSING);
      fiscalInfo.setState(FiscalState.OK);
    }

    // Objects.equals handles the null first value, so the first run always sends. Later runs
    // depend on FiscalInfo.equals, because a new object is built each time.
    if (!Objects.equals(lastFiscalInfo, fiscalInfo)) {
      DeviceSummaryInit.setFiscalInfo(fiscalInfo);
      lastFiscalInfo = fiscalInfo;
      server.sendFiscalInfo(lastFiscalInfo);
    }
    
  }
}
