/*
 * Runs the payment step for the session's current pack. It records a banner event when the init
 * data carries one, detaches the card module's cash listeners, and turns the pack into either a
 * group operation or a single operation. The operation then goes to the fraud queue or to the
 * server connector. A single online payment that is not an undrawn-funds sweep is sent from
 * ProcessTask on the task executor. Every path ends in processingFinished, which merges the
 * server's reply, cancels and re-sends a failed operation, sets up the change keeper, and hands
 * over to endProcess. endProcess then chooses the reinit, ending or print module.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.PinCodeGenerator;
import ru.torteza.system.util.ThreadUtil;

public class ObsoleteProcessingModule extends BaseProcessingModule {
  /**
   * Set by _process and read later by processingFinished, endProcess and ProcessTask, so those
   * need _process to have run first.
   */
  protected Environment environment;
  
  public ObsoleteProcessingModule(ApplicationContext context) {
    super(context);
  }

  @Override
  protected void _process(Environment environment) {
    this.environment = environment;

    // Only an Integer banner id counts. It is removed once its event is added, so a second pass
    // over the same init data adds no second event.
    if (environment.getInitData() != null) {
      Object bannerId = environment.getInitData().get("#bannerId");
      if (bannerId instanceof Integer) {
        AppEnvironment.getInstance().addAdvEvent((Integer) bannerId, AdvStatisticType.BannerShowAndPayment);
        environment.getInitData().remove("#bannerId");
      }
    }

    // Listeners are cleared only when the store is initialised, and any Throwable is swallowed so
    // that a card-module failure does not stop payment processing.
    try {
      if (CardModuleStore.getInstance().isInit()) {
        CardModuleStore cmStore = CardModuleStore.getInstance();
        cmStore.setCashRequireListener(null);
        cmStore.setBankCashRequireListener(null);
      }
    } catch (Throwable e) {
    }

    Pack pack = Session.getInstance().getPack();

    // Reset here; processingFinished sets it again when no result comes back.
    pack.setUnknownProcessResult(false);

    Operation operation;
    ProcessingResult result;
    // A pack takes the group path only when it does not hold exactly one payment and its out sum
    // is not empty. For example, two payments with an empty out sum fall through to the single
    // path.
    if (pack.getPayments().size() != 1 && !pack.getSumResult().getOut().isEmpty()) {
      /* Для групповых операций перезаписываю дату оплаты текущей датой */
      Date date = new Date();
      for (Payment p : Session.getInstance().getPack().getPayments()) {
        p.setDate(date);
      }
      GroupOperation go = PaymentHelper.convertGroup(pack, environment);
      log.info("Multi operation pack " + go);
      // The fraud queue takes the group when a queue exists and the service has no processing
      // type, is Offline, or has an empty out sum outside an undrawn-funds sweep. Otherwise the
      // group is sent straight to the server. Either way processingFinished receives an Ok result.
      if (context.getFraudQueue() != null && (pack.getService().getProcessingType() == null
              || pack.getService().getProcessingType() == ProcessingType.Offline
              || (go.getSumResult().getOut().isEmpty() && !pack.isUndrawnFundsSum()))) {
        context.getFraudQueue().putGroupOperation(go);
      } else {
        context.getServerConnector().sendGroupOperation(go);
      }
      processingFinished(new ProcessingResult(ProcessingResultType.Ok), go);
    } else {
      log.info("Process single pack operation");
      operation = PaymentHelper.convert(pack, environment, context);

      int flags = operation.getFlags();
      // The online branch needs online processing, a pack not marked as fraud, and bit 0x100 clear
      // in the flags. For example, flags 0x104 have that bit set and go to the offline branch.
      if (ModuleHelper.isOnlineProcessing(pack) && !pack.isFraud() && (flags & 0x100) == 0) {
        // Online payment
        if (pack.isUndrawnFundsSum()) {
          /* Выгребание старых остатков */
          try {
            // The undrawn-funds sweep is sent synchronously. A ConnectorException passes null, so
            // processingFinished marks the result unknown and cancels.
            result = context.getServerConnector().process(operation);
            processingFinished(result, operation);
          } catch (ConnectorException ex) {
            log.error("Error on processing payment", ex);
            processingFinished((ProcessingResult)null, operation);
          }
        } else {
          log.info("Run online payment processing");

          // A PIN is made only when there is no cashback card, the payout is PIN-only and the
          // change is not empty. Its nominal equals the change, which processingFinished later
          // subtracts from the change shown.
          if (pack.getCbc() == null && ModuleHelper.isPINPayoutOnly(pack) && !operation.getSumResult().getChange().isEmpty()) {
            operation.setPinCode(PinCodeGenerator.generate());
            operation.setPinCodeNominal(operation.getSumResult().getChange());
          }

          // The start flag, last payment and session flush all happen before the request leaves on
          // the executor. processingFinished clears the start flag.
          Session.getInstance().setOnlinePaymentStart(true);
          Session.getInstance().setLastPayment(operation);
          Session.getInstance().flush();
          context.getTaskExecutor().execute(new ProcessTask(operation, environment.getLocale()));
        }

      } else {
        log.info("Run offline processing: " + operation.getSumResult());
        // Offline payment
        if (context.getFraudQueue() != null && (pack.getService().getProcessingType() == null
              || pack.getService().getProcessingType() == ProcessingType.Offline
              || (operation.getSumResult().getOut().isEmpty() && !pack.isUndrawnFundsSum()))) {
          // The fraud queue's own result is used. On the direct path a connector failure yields
          // null, which processingFinished treats as an unknown result.
          result = context.getFraudQueue().putOperation(operation);
        } else {
          try {
            result = context.getServerConnector().process(operation);
          } catch (ConnectorException ex) {
            log.error("Error on processing payment", ex);
            result = null;
          }
        }
        processingFinished(result, operation);
      }
    }
  }

  /**
   * An Ok result copies each returned data item into the operation's form, views and input
   * elements, using the key as the title when none exists. In the PIN-only case it also sets the
   * cashback card. A null or non-Ok result cancels the operation in one of three ways and sends it
   * once more. Change display is then set up unless the payment type is 1, and endProcess runs
   * last.
   */
  protected void processingFinished(ProcessingResult result, Operation operation) {
    log.info("Processing result: " + result);
    Session.getInstance().setOnlinePaymentStart(false);
    Pack pack = Session.getInstance().getPack();
    if (result != null && result.getType() == ProcessingResultType.Ok) {
      Session.getInstance().setPaymentAddedToQueue(true);
      if (result.getDataItems() != null) {
        for (DataItem di : result.getDataItems()) {
          String key = di.getKey();
          String value = di.getValue();
          operation.getForm().put(key, value);
          operation.getViews().put(key, value);
          if (operation.getTitles().get(key) == null) {
            operation.getTitles().put(key, key);            
          }
          operation.getInputElements().put(key, new InputElement(key, operation.getTitles().get(key), value, value, 0));
        }
      }
      
      /* Set pin code data if present */
      if (pack.getCbc() == null && ModuleHelper.isOnlineProcessing(pack) && ModuleHelper.isPINPayoutOnly(pack)) {
        // In the PIN-only online case the pack's change is zeroed and a cashback card is built
        // from the generated PIN and the operation's change.
        if (pack.getSumResult() != null) {
          pack.getSumResult().setChange(new Sum(0));
        }
        if (operation.getPinCode() != null) {
          pack.setCbc(new CashBackCard(operation.getPinCode(), operation.getSumResult().getChange()));
        }       
      }

    } else {
      if (result == null) {
        // Only a missing result counts as unknown; a non-Ok result is cancelled without this flag.
        operation.setUnknownProcessResult(true);
        pack.setUnknownProcessResult(true);
      }

      /* Отмена операции */
      log.info("Cancel operation");
      if (pack.getCbc() == null && ModuleHelper.isOnlineProcessing(pack) && ModuleHelper.isPINPayoutOnly(pack)) {
        CbcUtil.cancelOnlineOperationWithPIN(operation, pack);
      } else if (ModuleHelper.toSavePayout(pack)) {
        CbcUtil.cancelOperationToSave(operation);
      } else {
        CbcUtil.cancelOperation(operation);
      }
      
      log.error("Save it to queue");
      try {
        // The last-process time is set 240000 ms, that is four minutes, before now. The queued
        // flag is set only when this send does not throw.
        operation.setLastProcess(System.currentTimeMillis() - 240000L);
        context.getServerConnector().process(operation);
        Session.getInstance().setPaymentAddedToQueue(true);
      } catch (Exception ex) {
        log.error("Error on save payment", ex);
      }
    }
    
    environment.setPrintOperation(operation);
    
    // Payment type 1 skips the change setup and leaves the session's last payment and last pack as
    // they were.
    if (pack.getPaymentType() != 1) {
      /**
       * Настройка параметров отображения результата сдачи.
       */
      Keeper change = operation.getChange();
      /* Скрыть сдачу в разделе наличными или картой */
      if (pack.getPaybackType() == 1 || pack.getPaybackType() == 2) {
        change = null;
      }
      /* Не показывать сдачу, если её нет */
      if (pack.getSumResult() == null || pack.getSumResult().getChange().isEmpty()) {
        change = null;
      }

      // The keeper gets the change minus any PIN nominal. For example, change 500 with nominal 300
      // leaves 200 in a new keeper and clears the queued flag. A nominal equal to the change
      // clears both the keeper and the change date instead.
      if (change != null && !change.getSum().isEmpty()) {
        Session.getInstance().setChangeDate(operation.getDate());
        Sum chs = change.getSum();
        if (operation.getPinCodeNominal() != null) {
          chs = chs.sub(operation.getPinCodeNominal());
        }
        if (!chs.isEmpty()) {
          Keeper k = new Keeper();
          k.addPayback(chs, change.isProtected());
          Session.getInstance().setCurrentKeeper(k);
          Session.getInstance().setPaymentAddedToQueue(false);
          log.info("Проставляю в кипер сумму сдачи. Снимаю флаг добавления в очередь платежей");
        } else {
          Session.getInstance().setChangeDate(null);
          Session.getInstance().setCurrentKeeper(null);
        }
      } else {
        Session.getInstance().setChangeDate(null);
        Session.getInstance().setCurrentKeeper(null);
      }
      Session.getInstance().setLastPayment(operation);
      Session.getInstance().setLastPack(pack);
    }
    endProcess();

  }

  /**
   * Printing is skipped for payment type 2 with payback 3, 6 or 8, or with payback 2 and no
   * cashback card. It is also skipped for a cancelled pack with payback other than 1 and no card
   * when the property processing.print.canceled is true. A skipped print goes to the reinit module
   * when the pack is online with outcome ignored, and for the first group only when payback is 3;
   * otherwise it goes to the ending module.
   */
  protected void endProcess() {
    Pack pack = Session.getInstance().getPack();
    int paybackType = pack.getPaybackType();
    int paymentType = pack.getPaymentType();

    // Пропускаем печать, если не было возврата и онлайн операция
    if (paymentType == 2 &&
      // Оплата пластиком
      (paybackType == 3 ||
      // Оплата пластик отдача кэш
      paybackType == 6 ||
      // Оплата пластик отдача ваучер
      paybackType == 8)) {

      log.info("Skip printing");

      if (ModuleHelper.isOnlineProcessingIgnoreOutcome(pack) && (paybackType == 3)) {
        environment.getReinitModule().process(environment);
      } else {
        environment.getEndingModule().end(environment);
      }

    } else if (paymentType == 2 &&
        paybackType == 2 && pack.getCbc() == null) {
      // Оплата пластиком не отдаем сдачу
      log.info("Skip printing");
      if (ModuleHelper.isOnlineProcessingIgnoreOutcome(pack)) {
        environment.getReinitModule().process(environment);
      } else {
        environment.getEndingModule().end(environment);
      }

    } else if (AppDefaults.getInstance().getBooleanProperty("processing.print.canceled", false) && pack.isCancel() &&
      paybackType != 1 && pack.getCbc() == null) {

      log.info("Skip printing");
      if (ModuleHelper.isOnlineProcessingIgnoreOutcome(pack)) {
        environment.getReinitModule().process(environment);
      } else {
        environment.getEndingModule().end(environment);
      }

    } else {
      environment.getPrintModule().print(environment);
    }
  }

  /**
   * Hook for ProcessTask.onResult: returning true stops it from asking the user or paying out.
   * Here it returns false, so that default handling runs.
   */
  protected boolean onOnlineError(ProcessingResult pr) {
    return false;
  }

  /**
   * Runs on the task executor: execute performs the request, and onResult handles whatever execute
   * returned.
   */
  private class ProcessTask implements Task {

    private static final int ATTEMPTS = 5;
    private static final int TIMEOUT = 5;
    private final Operation operation;
    private final Locale locale;

    public ProcessTask(Operation operation, Locale locale) {
      this.operation = operation;
      this.locale = locale;
    }

    /**
     * For Online services the server is pinged first, at most 5 times. A ConnectorException is
     * returned rather than thrown, so onResult sees a non-ProcessingResult and finishes with a
     * null result.
     */
    public Object execute() {
      try {
        long time = System.currentTimeMillis();
        if (operation.getService().getProcessingType() == ProcessingType.Online) {
          for (int i = 0; i < ATTEMPTS; i++) {
            try {
              log.info("Pre-process request. Attempt " + (i + 1));
              context.getServerConnector().ping();
              log.info("Ping successed");
              break;
            } catch (ConnectorException ex) {
              // TIMEOUT is in seconds: a failed ping is retried after a second until the last
              // attempt or until 5 s have passed.
              if (i != ATTEMPTS - 1 && (System.currentTimeMillis() - time) <= TIMEOUT * 1000L) {
                ThreadUtil.sleep(1000L);
              } else {
                return ex;
              }
            }
          }
        }
        log.info("Process request");
        return context.getServerConnector().process(operation);
      } catch (ConnectorException ex) {
        log.error(ex, ex);
        return ex;
      }
    }

    /**
     * An Ok result finishes normally. Any other result, unless onOnlineError handles it, pays
     * everything out for a card payment, or asks the user. Choosing Ok in that dialog restores the
     * input module, and any other choice pays out. A non-ProcessingResult object finishes with
     * null.
     */
    public void onResult(Object object) {
      log.info("Processing result: " + object);
      if (object instanceof ProcessingResult) {
        final ProcessingResult pr = (ProcessingResult) object;
        if (pr.getType() == ProcessingResultType.Ok) {
          processingFinished((ProcessingResult) object, operation);
        } else {
          if (!onOnlineError(pr)) {
            log.info("Ask about action");

            if (Session.getInstance().getPack().getCashlessData() != null) {
              log.info("It's card payment, cant to back");
              fullPayout(pr.getErrorText());
            } else {
              String errorText = pr.getErrorText();
              String msg;
              // A blank or missing error text uses the generic message; otherwise the text is
              // inserted into the formatted one.
              if (errorText == null || errorText.trim().isEmpty()) {
                msg = B.get("Module.processing.online.error.action", locale);
              } else {
                msg = MessageFormat.format(B.get("Module.processing.online.error.action.text", locale), errorText);
              }
              DialogScreen dialog = ComponentFactory.getInstance().
                  createDialog(DialogType.Question, msg, 20,
                               DC.cases(17, environment.getLocale()),
                               UserCase.Cancel);
              dialog.addListener(new DialogListener() {

                public void dialogClosed(UserCase userCase) {
                  log.info("User make choise " + userCase);
                  if (userCase == UserCase.Ok) {
                    log.info("Go to input module");
                    environment.getInputModule().restore();
                  } else {
                    fullPayout(pr.getErrorText());
                  }
                }
              });
              dialog.show(context.getShell());
            }
          }
        }
      } else {
        processingFinished((ProcessingResult) null, operation);
      }
    }

    /**
     * Marks the pack cancelled, zeroes commission and out sums, and makes the whole intake the
     * change. For example, cash 1000 and cashless 0 give change 1000. The first payment's out sum
     * is zeroed and any error text is stored on it before payout starts.
     */
    private void fullPayout(String errorText) {
      log.info("Make full payout");
      /* Весь прием в сдачу */
      SumResult sr = Session.getInstance().getPack().getSumResult();
      Session.getInstance().getPack().setCancel(true);
      sr.setCommission(new Sum());
      sr.setOut(new Sum());
      sr.setOutProv(new Sum());
      sr.setChange(sr.getCash().add(sr.getCashLess()));
      sr.setCommService(null);

      Payment firstPayment = Session.getInstance().getPack().getPayments().get(0);
      firstPayment.setSumOut(new Sum());

      if (errorText != null) {
        firstPayment.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
      }

      environment.getPayoutModule().startPayout(environment);
    }

    /**
     * Text shown while the task runs.
     */
    public String getMessage() {
      return B.get("Request.process.wait", locale);
    }
  }
}
