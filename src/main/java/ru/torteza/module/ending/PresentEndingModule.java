/*
 * Ends a payment by showing a localized thank-you info dialog about a gift, then restarts the flow
 * through the environment's reinit module when the dialog closes. _end stores the environment in a
 * field and picks a message key from the pack's payback type and from whether the payment system
 * has a name. It then queues a DialogRunner on the AWT event thread, which reads the stored field
 * when it runs.
 */
package ru.torteza.module.ending;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.Environment;

public class PresentEndingModule extends BaseEndingModule
{
  private Logger log;
  /**
   * Read by DialogRunner and its close listener at the time they run, not at the time they are
   * queued.
   */
  private Environment environment;


  public PresentEndingModule(ApplicationContext context) {
    super(context);
    this.log = Logger.getLogger("pay");
  }

  @Override
  public void _end(Environment environment) {
    this.environment = environment;
    String name = environment.getPaymentSystem().getName();
    String dealerName = environment.getDealer().getName();
    Locale locale = environment.getLocale();
    String message = null;
    if (name != null && !name.isEmpty()) {
      // Payback type 1 selects the cbc text and any other value the service text; the named
      // variant formats the payment system and dealer names in as arguments 0 and 1.
      message = MessageFormat.format(B.get(Session.getInstance().getPack().getPaybackType() == 1 ?
              "Provider.payment.complete.gift.cbc" :
              "Provider.payment.complete.gift.service", locale), name, dealerName);
    } else {
      message = B.get(Session.getInstance().getPack().getPaybackType() == 1 ? "Provider.payment.complete.gift.cbc.general" :
              "Provider.payment.complete.gift.service.general", locale);
    }

    // Deferred to the AWT event thread, where the dialog is created and shown.
    EventQueue.invokeLater(new DialogRunner(message));
  }


  private class DialogRunner implements Runnable
  {
    private String message;


    public DialogRunner(String message) {
      this.message = message;
    }

    @Override
    public void run() {
      log.info("Show a grateful dialog");
      DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Info, message, 10, DC.cases(1, environment.getLocale()), UserCase.Ok);
      dialog.addListener(new DialogListener() {
        @Override
        public void dialogClosed(UserCase userCase) {
          log.info("Dialog closed");
          environment.getReinitModule().process(environment);
        }
      });
      context.showDialog(dialog);
    }
  }
}
