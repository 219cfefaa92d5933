/*
 * Builds and shows the screen that asks for an SMS phone number. isNeedSmsPhone decides whether it
 * is needed: the service has an SMS phone id, the printer has failed, flag 524288 is set, and the
 * first payment's cleaned data lacks that id. The two create methods load a one-screen utility
 * form and re-key its first field. The keeper variant falls back to a fixed key and another form.
 * The showScreen overloads initialise a screen from the environment and display it; the second one
 * prefills the stored number.
 */
package ru.torteza.module.processing;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.parser.ParseException;

public class PU {
  private static final String FORM_NAME = "smschecknumber";
  private static final String KEEPER_FORM_NAME = "smscheck-or-keeper-number";

  /**
   * Field key used by the keeper variant when the service has no SMS phone id.
   */
  public static final String EMPTY_SUCCES_SMS_PHONE_NAME = "keeper_cb_account";

  private static final Logger log = LoggerId.PAY;

  public static boolean isNeedSmsPhone(Environment env) {
     String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
     if (ssp!= null && !ssp.isEmpty() && env.isPrinterError() && env.getMenuItem().getService().isFlagExist(524288L)) {
       Pack pack = Session.getInstance().getPack();
       if (pack !=null && pack.getPayments() != null && !pack.getPayments().isEmpty()) {
         // Only the first payment's data is checked, after StoreHelper.clear.
         Map<String, InputElement> clear = StoreHelper.clear(pack.getPayments().get(0).getData());
         return !clear.containsKey(ssp);
       }
     }
     return false;
  } 

  /**
   * The form must hold exactly one screen. Its first field is re-keyed to the service's SMS phone
   * id; the form's buttons stay, for the customer to go on.
   */
  public static ScreenDescription createSmsSD(Environment env) throws ParseException {
    Form f = FormHelper.parseUtility(FORM_NAME, env.getLocale());
    if (f.getScreenSequence().getScreens().size() != 1) throw new ParseException("Wrong number of screens");
    // No fallback key is applied here, so the field id becomes whatever the service returns.
    String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
    ((IdentityField)f.getScreenSequence().getScreens().get(0).getSequence().getFields().get(0)).setId(ssp);
    return f.getScreenSequence().getScreens().get(0);
  }

  /**
   * The screen is built with empty init data. An InitException is only logged, and then nothing is
   * shown.
   */
  public static void showScreen(CommonScreen screen, ScreenDescription sd, Environment env, ApplicationContext c) {
      log.info("------ Show screen: " + sd.getType());
      try {
          screen.init(sd, InitModuleHelper.buildScreenInit(env, new HashMap<String, Object>()));
          c.showScreen(new ContentScreenAdapterKbr(screen));
      } catch (InitException ex) {
          log.error(ex, ex);
      }
  }

  public static ScreenDescription createSmsSDInKeeper(Environment env, Pack pack) throws ParseException {
    Form f;
    try {
      // Any failure loading the keeper form is reported once and the plain SMS form is used
      // instead.
      f = FormHelper.parseUtility(KEEPER_FORM_NAME, env.getLocale());
    } catch (Exception e) {
      ProblemNotifier.notifyProblemOnce("\""+KEEPER_FORM_NAME+"\" form is not found");
      f = FormHelper.parseUtility(FORM_NAME, env.getLocale());
    }
    if (f.getScreenSequence().getScreens().size() != 1) throw new ParseException("Wrong number of screens");
    String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
    String key = ssp != null && !ssp.isEmpty() ? ssp : EMPTY_SUCCES_SMS_PHONE_NAME;

    ((IdentityField)f.getScreenSequence().getScreens().get(0).getSequence().getFields().get(0)).setId(key);
    ((ButtonInit)f.getScreenSequence().getScreens().get(0).getButtons().get("prev")).setEnable(false);
    f.getScreenSequence().getScreens().get(0).setDecor("info");
    return f.getScreenSequence().getScreens().get(0);
  }

  public static void showScreen(CommonScreen screen, ScreenDescription sd, Environment env, ApplicationContext c, Pack pack) {
      log.info("------ Show number screen again: " + sd.getType());
      String ssp = pack.getService().getSuccessSmsPhone();
      String key = ssp != null && !ssp.isEmpty() ? ssp : EMPTY_SUCCES_SMS_PHONE_NAME;
      Map<String, Object> data = new HashMap<String, Object>();
      // Prefills only when the first payment already holds a value under the same key chosen by
      // createSmsSDInKeeper.
      if (pack.getPayments().get(0).getData().get(key) != null) {
        data.put(key, pack.getPayments().get(0).getData().get(key));
      }

      try {
          screen.init(sd, InitModuleHelper.buildScreenInit(env, data));
          c.showScreen(new ContentScreenAdapterKbr(screen));
      } catch (InitException ex) {
          log.error(ex, ex);
      }
  }

}
