/*
 * Handles actions from the drink selection screen. On a next action it takes the chosen Drink and
 * the sugar input. An unavailable drink gets a short dialog, after which the caller's cancel
 * listener runs. Otherwise a LocalWait4FinishAction on the coffee context's task executor plays a
 * sound, prepares the drink and returns the machine status. The StatusActionListener callbacks
 * record the served drink and show a success or error dialog, and closing that dialog restores the
 * parent module. Prev and exit restore the parent directly, and any other action runs the cancel
 * listener.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;

import i18n.B;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;

public class MakeFastDrinkScreenListener extends ScreenAdapter {

    private Restorable parent;
    private ApplicationContext context;
    private Locale locale;
    private String userName;
    private String userLogin;
    private Logger log;
    private CoffeeContextStub coffeeContext;

    public MakeFastDrinkScreenListener(Restorable parent, ApplicationContext context, Locale locale, String userName, String userLogin) {
        this.parent = parent;
        this.context = context;
        this.locale = locale;
        this.userName = userName;
        this.userLogin = userLogin;
        // The stub is built with the "coffee-final" code, and its task executor runs the
        // preparation task.
        coffeeContext = new CoffeeContextStub(context, "coffee-final");
        this.log = Logger.getLogger("pay");

    }

    @Override
    public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
        log.info("Data: " + data);
        if (ActionType.isNext(action)) {
            // The action data must carry the selected Drink under "#coffee.drink" and a sugar
            // InputElement under "sugar". The drink is dereferenced right away.
            final Drink d = (Drink) data.get("#coffee.drink");

            if (!d.isAvailable()) {
                log.info("Show warning screen.");
                log.info("" + d.getNameDrink() + " is not available for prepare");

                // The timeout argument is 3 here, shorter than the 10 used for the result dialogs.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Custom,
                        B.get("Module.input.coffee.drink.available.false", locale),
                        3,
                        DC.cases(8, locale),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        // Closing the warning runs the caller-supplied cancel path instead of
                        // parent.restore.
                        ModuleHelper.invoke(cancelListener);
                    }
                });
                context.showDialog(dialog);

            } else {
                // The sugar value is parsed with Integer.parseInt, so a non-numeric value throws
                // NumberFormatException before anything reaches the machine.
                final int sugar = Integer.parseInt(((InputElement) data.get("sugar")).getValue());
                // The sugar is set on the same Drink object that LocalWait4FinishAction later
                // passes to prepareDrink.
                d.setSugar(sugar);

                StatusActionListener actionListener = new StatusActionListener() {
                    @Override
                    public void onSuccess() {
                        // The served drink is recorded with the user name, login, drink name and
                        // sugar before the sound and the success dialog.
                        CoffeeHelper.onServiceDrink(context, userName, userLogin, d.getNameDrink(), sugar);
                        MediaPlayer.getInstance().play("done_thanks.mp3");
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Custom,
                                B.get("Module.input.coffee.message.make-drink-success", locale),
                                10,
                                DC.cases(8),
                                UserCase.Ok);
                        dialog.addListener(new LocalDialogListener());
                        context.showDialog(dialog);
                    }

                    @Override
                    public void onError(Object object) {
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Custom,
                                B.get("Module.input.coffee.message.make-drink-error", locale),
                                10,
                                DC.cases(8),
                                UserCase.Ok);
                        dialog.addListener(new LocalDialogListener());
                        context.showDialog(dialog);

                    }
                };

                // Preparation runs on the executor with the localized making-wait message and the
                // drink captured above.
                coffeeContext.getTaskExecutor().execute(new LocalWait4FinishAction(actionListener, Logger.getLogger("pay"),
                        B.get("Module.processing.coffee.making.wait", locale), d));


            }

        } else if (ActionType.isPrev(action) || ActionType.isExit(action)) {
            // Prev or exit restores the parent without preparing anything.
            parent.restore();
        } else {
            ModuleHelper.invoke(cancelListener);
        }
    }

    private class LocalWait4FinishAction extends StatusTask {

        private Drink drink;

        public LocalWait4FinishAction(StatusActionListener actionListener, Logger log, String message, Drink drink) {
            // The outer class's locale is forwarded, and null is passed as the third argument of
            // the StatusTask constructor.
            super(actionListener, message, null, locale);
            this.drink = drink;
        }

        @Override
        public Object execute() {
            Object object;
            try {
                // The sound starts before prepareDrink, and the status is read only after
                // prepareDrink returns. An exception from any step becomes the returned object
                // instead of propagating.
                MediaPlayer.getInstance().play("preparing_drink.mp3");
                CoffeeMachine.getDefaultInstance().prepareDrink(drink);
                object = CoffeeMachine.getDefaultInstance().getStatus();
            } catch (Exception ex) {
                object = ex;
            }
            return object;
        }
    }

    private class LocalDialogListener implements DialogListener {

        @Override
        public void dialogClosed(UserCase userCase) {
            // Shared by the success and error dialogs, so both outcomes end with the parent module
            // restored.
            parent.restore();
        }
    }
}
