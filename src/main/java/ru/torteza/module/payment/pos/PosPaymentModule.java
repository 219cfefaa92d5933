/*
 * Runs a bank-card payment for the session pack through the POS terminal. When the pack has
 * neither an operation sum nor pack sums, a numeric entry screen is shown first; its listener
 * previews commission while typing and, on Next, stores the sum in the pack and calls processPay,
 * which otherwise runs at once. processPay picks the sums to charge and the commission mode, and
 * toPay queues a CashlessOperation on the POS with a ResultListener and, if the terminal reports
 * events, an EventListener that switches between card, PIN and wait screens. Without events, one
 * control screen is shown and an ActiveRunnable runs on the context executor until cancel or
 * success stops it. On success the pack gets its keeper, sum results and cashless data, and
 * control passes to the processing module; every failure path ends in an error dialog whose
 * closing cancels with an exit intent.
 */
package ru.torteza.module.payment.pos;

import i18n.B;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LoggerId;
import ru.torteza.app.TermEnv;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.ActiveRunnable;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.screen.ActionType;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.operation.CashlessData;
import ru.torteza.pos.CardPaymentResult;
import ru.torteza.pos.CashlessOperation;
import ru.torteza.pos.PosEventListener;
import ru.torteza.pos.PosResultListener;
import ru.torteza.pos.TortezaPos;
import ru.torteza.pos.TortezaPosException;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.FinUtils;

public class PosPaymentModule extends BasePaymentModule {
  /**
   * Decor names used to pick screens from CommonScreenStore: the first picks the sum-entry screen,
   * the rest pick the card/info screen for each POS stage.
   */
  private static final String ST_INPUT_SUM_DECOR = "card";
  private static final String ST_POS_CONTROL_DECOR = "card/pos";
  private static final String ST_CARD_REQUIRED_DECOR = "card/insert";
  private static final String ST_PIN_REQUIRED_DECOR = "card/pin";
  private static final String ST_TAKE_CARD_DECOR = "card/take";

  /**
   * Keys into the screen data map: KEY_SUM holds the entered InputElement, the other two carry the
   * commission and total previews pushed by onRequest.
   */
  private static final String KEY_SUM = "sum";
  private static final String KEY_SUM_COMM = "sum_comm";
  private static final String KEY_SUM_WRITE_OFF = "sum_write_off";

  private static final Logger log = LoggerId.PAY;
  /**
   * Formats the card transaction date for CashlessData as date, time and zone offset.
   */
  private final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

  /**
   * Both are obtained once per module instance; the wait screen is reused for the PROCESS_ONLINE
   * event and gets its localized text on each start.
   */
  private final TortezaPos pos = TermEnv.getPos();
  private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
  /**
   * Reset at each start so stopSimulateUserActions quits only a runnable started by the current
   * payment; stays null when the POS reports events.
   */
  private ActiveRunnable activeRunnable;
  /**
   * Prefill for the sum screen, created only on the path that shows that screen.
   */
  private Map<String, Object> data;
  /**
   * Set only on the group-commission path of processPay and read back by ResultListener when
   * groupComm is true.
   */
  private List<Sum> paySums;

  public PosPaymentModule(ApplicationContext context) {
    super(context);
  }

  @Override
  public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
    this.environment = environment;
    this.context.setModule(this);

    activeRunnable = null;

    Pack pack = Session.getInstance().getPack();
    waitScreen.setText(B.get("Dialog.wait", environment.getLocale()));

    Sum opr = pack.getOperationSum();
    List<Sum> packSums = PackUtility.getPackSums(pack);
    // Sum entry is needed only when both are missing; any operation sum or pack sum skips the
    // screen.
    if(FinUtils.isEmpty(opr) && packSums == null){
      data = new HashMap<String, Object>();
      log.info("Purchase sum is not set, open numeric screen");
      Sum recommendedSum = Session.getInstance().getPack().getRecommendedSum();
      log.info("Recommended sum: " + recommendedSum);
      if(recommendedSum != null)
        data.put(KEY_SUM,  new InputElement(KEY_SUM, KEY_SUM, Integer.toString(recommendedSum.getBasicSum() / 100)));
      showSumScreen();
    } else
      processPay(opr);
  }

  @Override
  public void cancel(Intent intent) {
    // The runnable is stopped first so it does not outlive the module; a null intent falls back to
    // exiting.
    stopSimulateUserActions();
    if(intent != null)
      intent.process();
    else
      new ExitIntent(context).process();
  }

  private void showSumScreen() {
    try {
      CommonScreen cs = CommonScreenStore.getScreen("digital", PosPaymentModule.ST_INPUT_SUM_DECOR);
      cs.setListener(new LocalSumScreenListener(cs));
      Pack pack = Session.getInstance().getPack();
      // The screen is initialised with the prefill map, so a recommended sum appears already
      // entered.
      cs.init(createSumScreenDescription(environment.getLocale(), pack.getService()), InitModuleHelper.buildScreenInit(environment, data));
      context.showScreen(new ContentScreenAdapterKbr(cs));
    } catch (InitException ex) {
      // If the screen cannot be built, the payment is abandoned with an exit rather than left
      // without a screen.
      cancel((Intent) null);
      log.info("Error creating sum screen", ex);
    }
  }

  private ScreenDescription createSumScreenDescription(Locale locale, Service s) {
    ScreenDescription sd = new ScreenDescription("digital");
    sd.setTitle(B.get("Module.payment.card.set-sum.title", locale));
    // Decor comes from application defaults, falling back to "commission".
    sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.sum-set.screen.decor", "commission"));
    sd.setButtons(null);

    NumericField nf = new NumericField();
    nf.setId(KEY_SUM);
    // The field accepts up to five integer digits and two decimals with a digital keyboard using
    // '.' as separator.
    nf.setUnitCount(5);
    nf.setDecimalCount(2);
    nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
    nf.setFlags(2);
    // Both bounds start at 1, so without a service the only valid sum is 1; each available service
    // bound replaces its default.
    double min = 1;
    double max = 1;
    if (s != null) {
      if (s.getMaxSum() != null) {
        max = s.getMaxSum().getSum();
      }
      if (s.getMinSum() != null) {
        min = s.getMinSum().getSum();
      }
      if (s.getLimits() != null) {
        // limits of payment schema 2 override the service-wide range
        for (ServiceLimit limit : s.getLimits()) {
          // When several limits have schema 2, the last one in the list sets the range.
          if (limit.getPaymentSchema() == 2) {
            max = limit.getMaxSum().getSum();
            min = limit.getMinSum().getSum();
          }
        }
      }
    }
    // The range is checked as floats; the help text receives min and max as format arguments 0 and
    // 1.
    nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range((float) min, (float) max))));
    nf.setTitle(B.get("Module.payment.card.set-sum.message", locale));
    nf.setHelp(MessageFormat.format(B.get("Module.payment.card.set-sum.help", locale), min, max));
    sd.setSequence(new FieldSequence(Collections.singletonList(nf)));
    return sd;
  }

  /**
   * Routes the sum screen's buttons and recomputes the commission preview on each request from the
   * screen.
   */
  private class LocalSumScreenListener extends ScreenAdapter {
    private final CommonDynamicScreen cds;

    /**
     * Previews can only be pushed to a dynamic screen; for any other screen cds is null and
     * onRequest computes nothing visible.
     */
    LocalSumScreenListener(CommonScreen cs) {
      if (cs instanceof CommonDynamicScreen) {
        cds = (CommonDynamicScreen) cs;
      } else {
        cds = null;
      }
    }

    @Override
    public void onAction(final String action, Map<String, Object> data, Runnable cancelListener) {
      log.info("Action on sum screen: " + action);
      if (ActionType.isNext(action)) {
        // The entered text is parsed as a double, and the sum is stored in the pack before paying
        // so later steps read the same value.
        Sum opr = new Sum(Double.parseDouble(((InputElement) data.get(KEY_SUM)).getValue()));
        Session.getInstance().getPack().setOperationSum(opr);
        processPay(opr);
      } else if (ActionType.isExit(action)) {
        log.info("User select cancel");
        cancel(new ExitIntent(context));
      } else if (ActionType.isPrev(action)) {
        log.info("User select back");
        // Back returns to the input module of the environment.
        cancel(new BackIntent(environment.getInputModule()));
      }
    }

    /**
     * A null, empty or "0" argument yields zero previews; otherwise the total with commission is
     * computed as in toPay, and commission is that total minus the purchase, e.g. purchase 100 and
     * total 103 give commission 3 and write-off 103.
     */
    public void onRequest(String arg) {
      HashMap<String, Object> result = new HashMap<String, Object>();
      if (arg != null && !arg.isEmpty() && !"0".equals(arg)) {
        final Sum opr = new Sum(Double.parseDouble(arg));

        log.info("Sum purchase: " + opr);
        Pack pack = Session.getInstance().getPack();
        Sum in = CommissionCalculator.calculate(opr, 1.0, pack.getCommission(), pack.getService().getMinComm(),
                pack.getService().getCommission(), environment.getDateOfStartPayment(), "BANKCARD",
                environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
        log.info("Sum in: " + in);

        result.put(KEY_SUM_COMM, in.sub(opr));
        result.put(KEY_SUM_WRITE_OFF, in);
      } else {
        result.put(KEY_SUM_COMM, new Sum());
        result.put(KEY_SUM_WRITE_OFF, new Sum());
      }

      if(cds != null){
        cds.updateData(result);
      }
    }
  }

  /**
   * Single-sum path: adds commission to the purchase sum and charges the result without group
   * commission.
   */
  private void toPay(final Sum opr) {
    Pack pack = Session.getInstance().getPack();
    final Sum in = CommissionCalculator.calculate(opr, 1.0, pack.getCommission(), pack.getService().getMinComm(),
            pack.getService().getCommission(), environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
    toPay(opr, in, false);
  }

  /**
   * Charges in.getBasicSum() in the default cash currency; opr and groupComm are only passed on to
   * the ResultListener for the success step.
   */
  private void toPay(final Sum opr, final Sum in, boolean groupComm) {
    try {
      log.info("Sum in: " + in);
      log.info("Sum purchase: " + opr);

      String currency = CashFactory.getDefaultInstance().getCurrency();

      log.info("Event supported: " + pos.isEventsSupported());
      log.info("Start cashless operation");

      // With events, screens are driven by EventListener; without them the control screen is shown
      // before the job is queued and no event listener is passed.
      if (pos.isEventsSupported()) {
        pos.addPaymentJob(new CashlessOperation(in.getBasicSum(), currency, new ResultListener(in, opr, groupComm), new EventListener()));
      } else {
        startSimulateUserActions();
        onShow(PosPaymentModule.ST_POS_CONTROL_DECOR, "Screen.pos.control");
        pos.addPaymentJob(new CashlessOperation(in.getBasicSum(), currency, new ResultListener(in, opr, groupComm), null));
      }
    } catch (TortezaPosException e) {
      log.error("Error on add payment job", e);
      showDialog(DialogType.Error, "Provider.card.error2", new DialogListener() {
        @Override
        public void dialogClosed(UserCase actionId) {
          cancel((Intent) null);
        }
      });
    }
  }

  private void startSimulateUserActions() {
    // Only a BaseApplicationContext has an executor; for any other context no runnable starts and
    // activeRunnable stays null.
    if (context instanceof BaseApplicationContext) {
      activeRunnable = new ActiveRunnable(log);
      ((BaseApplicationContext) context).getContextExecutor().submit(activeRunnable);
    }
  }

  private void stopSimulateUserActions() {
    if(activeRunnable != null)
      activeRunnable.quit();
  }

  /**
   * Builds a localized dialog of the given type; the listener runs when the user closes it.
   */
  private void showDialog(DialogType dialogType, String messageId, DialogListener listener) {
    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
            dialogType, B.get(messageId, environment.getLocale()),
            20, DC.cases(8), UserCase.Ok);
    dialog.addListener(listener);
    context.showDialog(dialog);
  }

  /**
   * Shows a card/info screen with the given decor and message; any button on it only asks the POS
   * to break the operation and does not cancel the module itself.
   */
  private void onShow(String decor, String messageId) {
    try {
      CommonScreen cs = CommonScreenStore.getScreen("card/info", decor);
      cs.setListener(new ScreenAdapter() {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
          log.info("User cancel operation");
          if (pos.getBreakOperationModule() == null) {
            log.warn("POS terminal not supported break operation, nothing to do");
          } else {
            log.info("Do break operation");
            pos.getBreakOperationModule().breakOperation();
          }
        }
      });

      InfoScreenDescription isd = new InfoScreenDescription("card/info");

      Map<String, ButtonInit> map = new HashMap<String, ButtonInit>();

      // One ButtonInit is shared by Prev and Exit, so both are enabled only when the POS offers a
      // break module.
      ButtonInit bi = new ButtonInit(null);
      bi.setEnable(pos.getBreakOperationModule() != null);
      map.put("Prev", bi);
      map.put("Exit", bi);

      isd.setButtons(map);
      isd.setInfo(B.get(messageId, environment.getLocale()));
      cs.init(isd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
      context.showScreen(new ContentScreenAdapterKbr(cs));
    } catch (InitException e) {
      log.error("Error on create screen", e);
      // Without a break module the error is only logged and the queued operation goes on with the
      // previous screen; with one, the operation is broken and the user gets an error dialog that
      // exits.
      if (pos.getBreakOperationModule() == null) {
        log.warn("POS terminal not supported break operation, nothing to do");
      } else {
        pos.getBreakOperationModule().breakOperation();
        showDialog(DialogType.Error, "Provider.card.error2", new DialogListener() {
          @Override
          public void dialogClosed(UserCase actionId) {
            cancel((Intent) null);
          }
        });
      }
    }
  }

  /**
   * Chooses what to charge: pack sums total with per-pack commission, pack sums with group
   * commission over the list, or the single purchase sum.
   */
  private void processPay(Sum opr) {
    Pack pack = Session.getInstance().getPack();
    List<Sum> packSums = PackUtility.getPackSums(pack);
    Sum divSum = pack.getService().getDivideSum();
    // The purchase is divided only when the service has a divide sum, the pack has no sums yet and
    // there is no provider fee; the divided sums then replace the missing pack sums.
    if (FinUtils.isNotEmpty(divSum) && packSums == null && pack.getProviderFee() == null) {
      PackUtility.distributePack(divSum, opr);
      packSums = PackUtility.getPackDivSums(pack);
    }
    // If the service does not divide commission per group payment, the total of the sums is
    // charged like a single sum.
    if (packSums != null && !pack.getService().isGroupPaymentDividedCommission()) {
      toPay(FinUtils.calcTotal(packSums));
    } else if (packSums != null) {
      final Sum in = CommissionCalculator.calculate(packSums, pack.getCommission(), pack.getService().getCommission(),
              pack.getService().getMinComm(),
              environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
      // Kept so the success step splits commission over the same list that was charged.
      paySums = packSums;
      toPay(FinUtils.calcTotal(packSums), in, true);
    } else {
      toPay(opr);
    }
  }

  /**
   * Holds the charged total, the purchase sum and the commission mode of one queued job.
   */
  private class ResultListener implements PosResultListener {
    private final Sum in;
    private final Sum opr;
    private final boolean groupComm;

    ResultListener(Sum in, Sum opr, boolean groupComm) {
      this.in = in;
      this.opr = opr;
      this.groupComm = groupComm;
    }

    @Override
    public void onSuccess(CardPaymentResult cardPaymentResult) {
      Pack pack = Session.getInstance().getPack();
      log.info("Card operation successfully completed: " + cardPaymentResult);
      // Cash-in is registered only when a fiscal controller is present.
      if (TermEnv.getFiscalController() != null)
        TermEnv.getFiscalController().registerCashIn(in.getBasicSum() * 100);

      UserAction.getInstance().update();
      // The pack's keeper is reused when present, so the payback is added to what it already
      // holds.
      Keeper keeper = new Keeper();
      if (pack.getKeeper() != null)
        keeper = pack.getKeeper();
      keeper.addPayback(in, false);

      Sum zeroSum = new Sum();
      // The commission passed here is in minus opr, with the provider fee taken from the pack.
      pack.setSumResult(new SumResult(zeroSum, in, opr, opr, in.sub(opr), zeroSum, pack.getProviderFee(),
              zeroSum));
      pack.setPaymentTool(2);
      // Packs with several payments get their sums distributed; a single payment just gets the
      // purchase sum as its sum out.
      if (pack.getPayments().size() > 1) {
        log.info("Processing multi operation pack (card)");
        if (groupComm) {
          Service service = pack.getService();
          // Use the same sum list that processPay used: divided sums when it divided the pack,
          // otherwise the pack sums.
          List<SumResult> calculateList = CommissionCalculator.calculatePackForList(in, keeper,
                  pack.getCommission(), service.getCommission(), service.getMinComm(), paySums, in, in, null,
                  environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), null);
          PackUtility.distributeSums(pack, calculateList);
        } else {
          // Without group commission the pack-wide SumResult just set above is distributed.
          PackUtility.distributeSum(pack, pack.getSumResult());
        }
      } else {
        log.info("Processing single operation pack (card)");
        Payment payment = pack.getPayments().get(0);
        payment.setSumOut(opr);
      }

      // Stored after distribution so the pack holds the keeper with the new payback.
      pack.setKeeper(keeper);

      // Dashes and empty strings fill fields the card result does not supply; the transaction date
      // is formatted with sdf.
      CashlessData cashlessData = new CashlessData(cardPaymentResult.getPan(), "-",
              cardPaymentResult.getTerminal(), sdf.format(cardPaymentResult.getTxnDate()),
              "", "", cardPaymentResult.getRefNum(),
              cardPaymentResult.getAuthCode(), CashFactory.getDefaultInstance().getCurrency(),
              cardPaymentResult.getCardName(), cardPaymentResult.getCardType(), cardPaymentResult.getMerchant(), cardPaymentResult.getDuration());
      cashlessData.setRawCheque(cardPaymentResult.getReceipt());
      pack.setCashlessData(cashlessData);

      // The wait screen is hidden and the runnable stopped before control passes to processing.
      context.showWait(null);

      stopSimulateUserActions();
      environment.getProcessingModule().process(environment);
    }

    @Override
    public void onError(PosResultListener.ErrorCause cause) {
      log.info("Error occurred while process payment job, cause: " + cause);
      // The message key comes from the lowercased cause name, so a cause printing as TIMEOUT
      // selects "Provider.card.error.timeout".
      String messageId = "Provider.card.error." + cause.toString().toLowerCase();

      // Hides any online wait screen so the error dialog is visible.
      context.showWait(null);
      showDialog(DialogType.Error, messageId, new DialogListener() {
        @Override
        public void dialogClosed(UserCase actionId) {
          cancel((Intent) null);
        }
      });
    }
  }

  /**
   * Maps POS events to screens: card and PIN events hide the wait screen and show an info screen,
   * the online event shows the wait screen.
   */
  private class EventListener implements PosEventListener {
    @Override
    public void onEvent(int event) {
      // Every event counts as user activity, whether or not the event is known.
      UserAction.getInstance().update();
      switch (event) {
        case 1:
          log.info("Event: WAIT_CARD");
          context.showWait(null);
          onShow(PosPaymentModule.ST_CARD_REQUIRED_DECOR, "Screen.pos.card.enter");
          break;
        case 2:
          log.info("Event: ENTER_PIN");
          context.showWait(null);
          onShow(PosPaymentModule.ST_PIN_REQUIRED_DECOR, "Screen.pos.pin.enter");
          break;
        case 3:
          log.info("Event: PROCESS_ONLINE");
          context.showWait(waitScreen);
          break;
        default:
          log.info("Unknown event: " + event);
      }
    }
  }
}
