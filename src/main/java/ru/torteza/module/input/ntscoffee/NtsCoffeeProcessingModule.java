/*
 * Runs the drink-making step of a payment flow. When the session pack is not cancelled and its
 * payment type is 0, the Drink stored on the first payment goes to a background task. That task
 * asks the coffee machine to prepare the drink and then reads the machine's status. The result
 * reaches a StatusActionListener: success plays a sound and continues with the inherited
 * processing, and failure goes to cancelPay. cancelPay either shows an exit dialog for the
 * "cashless-auto" payment module or cancels the pack, reports the problem and processes again.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;

import i18n.B;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;

public class NtsCoffeeProcessingModule extends ObsoleteProcessingModule {
    private Drink drink;
    /**
     * Key under which a payment's data map holds the Drink to prepare; the value is read with a
     * cast, so it must be a Drink.
     */
    public static final String DRINK_KEY = "#coffee.drink";
    private Locale locale;
    private CoffeeContextStub coffeeContext;

    public NtsCoffeeProcessingModule(ApplicationContext context) {
        super(context);
        coffeeContext = new CoffeeContextStub(context, "coffee-final");
    }

    @Override
    protected void _process(final Environment env) {
        // Kept in a field because LocalWait4FinishAction and the exit dialog listener read it
        // after this method has returned.
        locale = env.getLocale();
        try {
            if (!Session.getInstance().getPack().isCancel()
                && Session.getInstance().getPack().getPaymentType() == 0) {
                // Only the first payment is used. An empty list or a value that is not a Drink
                // throws, and the catch below sends it to cancelPay.
                Payment payment = Session.getInstance().getPack().getPayments().get(0);
                drink = (Drink) payment.getData().get(DRINK_KEY);
                StatusActionListener actionListener = new StatusActionListener() {
                    public void onSuccess() {
                        MediaPlayer.getInstance().play("done_thanks.mp3");
                        // The qualified super call runs the inherited processing from inside the
                        // anonymous listener, so the flow continues only after the drink is
                        // reported ready.
                        NtsCoffeeProcessingModule.super._process(env);
                    }

                    public void onError(Object object) {
                        cancelPay(object, env);
                    }
                };
                coffeeContext.getTaskExecutor().execute(new LocalWait4FinishAction(actionListener, log,
                    B.get("Module.processing.coffee.making.wait", env.getLocale())));
            } else {
                log.info("No need to prepare drink ");
                super._process(env);
            }
        } catch (Exception e) {
            cancelPay(e, env);
        }
    }


    private void cancelPay(Object object, Environment env) {
        String paymentModuleName = null;
        // Each link of the chain is null-checked, so a missing menu item, service, module set or
        // payment name leaves the name null and leads to the else branch.
        if (env.getMenuItem() != null
            && env.getMenuItem().getService() != null
            && env.getMenuItem().getService().getModules() != null
            && env.getMenuItem().getService().getModules().getPayment() != null
            && !env.getMenuItem().getService().getModules().getPayment().isEmpty()) {
            paymentModuleName = env.getMenuItem().getService().getModules().getPayment();
        }
        if ("cashless-auto".equals(paymentModuleName)) {
            DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(
                DialogType.Custom,
                B.get("Module.present.coffee.take.error", env.getLocale()),
                15,
                DC.cases(1, env.getLocale()),
                UserCase.Ok);
            Session.getInstance().setCurrentKeeper(null);
            dialog.addListener(new LocalCustomExitDialogListener());
            context.showDialog(dialog);
        } else {
            ModuleHelper.cancelPack(Session.getInstance().getPack());
            ProblemNotifier.notifyProblem("Error in NtsCoffeeProcessingModule: " + object);
            // Re-entering _process takes the else branch once the pack reports isCancel, so the
            // inherited processing runs without another drink attempt.
            _process(env);
        }
    }

    private class LocalWait4FinishAction extends StatusTask {

        public LocalWait4FinishAction(StatusActionListener actionListener, Logger log, String message) {
            super(actionListener, message, null, locale);
        }


        /**
         * Replaces the plain status check: it plays a sound, prepares the drink and returns the
         * machine status, or the exception if any step throws, which StatusTask.onResult treats as
         * an error.
         */
        public Object execute() {
            Object object;
            try {
                MediaPlayer.getInstance().play("preparing_drink.mp3");
                CoffeeMachine.getDefaultInstance().prepareDrink(drink);
                object = CoffeeMachine.getDefaultInstance().getStatus();
            } catch (Exception ex) {
                object = ex;
            }
            return object;
        }
    }


    private class LocalCustomExitDialogListener implements DialogListener {
        public void dialogClosed(UserCase userCase) {
            log.info("Goto main menu");
            context.toMainMenu();
            Logger.getLogger("pay").info(B.get("Module.finish", locale));
        }
    }
}
