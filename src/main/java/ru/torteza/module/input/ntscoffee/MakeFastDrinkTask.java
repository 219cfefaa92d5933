/*
 * Prepares the coffee machine for fast drink making and opens the drink selection screen. execute
 * checks the status, switches the machine to mode 4 (master mode) when needed, and returns the
 * drinks map. If the machine is not ready it returns the StatusCM, if the switch fails a localized
 * message String, and on failure the caught exception. onResult builds the "letter" screen from
 * the drinks, with a MakeFastDrinkScreenListener carrying the user's name and login, and shows an
 * error dialog for every other result.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;

import i18n.B;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.system.util.ErrorStringUtil;

public class MakeFastDrinkTask implements Task {

    private Restorable parent;
    private ApplicationContext context;
    private Environment env;
    private String userName;
    private String userLogin;
    private Locale locale;
    private Logger log;

    public MakeFastDrinkTask(Restorable parent, ApplicationContext context, Environment env, String userName, String userLogin) {
        this.parent = parent;
        this.context = context;
        this.env = env;
        this.userName = userName;
        this.userLogin = userLogin;
        // The locale is null when env is null. The Map branch of onResult still calls
        // env.getLocale(), so that path needs a non-null env.
        this.locale = env != null ? env.getLocale() : null;
        this.log = Logger.getLogger("pay");

    }

    @Override
    public String getMessage() {
        return B.get("Module.input.coffee.request.wait", locale);

    }

    @Override
    public Object execute() {
        log.info("Start coffemat status task");
        try {
            StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
            // mode 0 or -1, or status 1001: machine is not ready
            if (status.getMode() == 0
                    || status.getMode() == -1
                    || status.getStatus() == 1001) {
                // A not-ready StatusCM is returned early, and onResult turns it into an error
                // dialog.
                return status;
            }

            // drinks are made in master mode (4)
            if (status.getMode() != 4) {
                log.info("Set master mode");
                StatusChangeMode sm = CoffeeMachine.getDefaultInstance().setMode(4);
                // The switch counts only when it reports success and the reported mode is 4.
                // Otherwise a localized message String is returned, and onResult's final else
                // branch shows it.
                if (!sm.isSuccess() || sm.getMode() != 4) {
                    return B.get("Module.input.coffee.message.error.master-mode", locale);
                }
            }

            // The drinks map is returned keyed by String to Drink, matching the cast in onResult.
            return CoffeeMachine.getDefaultInstance().getDrinks();

        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }

    }

    @Override
    public void onResult(Object object) {
        log.info("Recived answer: " + object);
        if (object instanceof Map) {
            CommonScreen cs = CommonScreenStore.getScreen("letter");
            try {
                // The description passes through ScreenHelper.processBack with both flags true. It
                // is initialised from env with an empty parameter map.
                ScreenDescription sd = CoffeeHelper.getCoffeeMakeScreenDescription((Map<String, Drink>) object, env.getLocale());
                cs.init(ScreenHelper.processBack(sd, true, true), InitModuleHelper.buildScreenInit(env, new HashMap<String, Object>()));
            } catch (Exception ex) {
                showError(ex.getMessage());
            }
            // The user name and login reach the listener, which records each served drink against
            // them.
            cs.setListener(new MakeFastDrinkScreenListener(parent, context, env.getLocale(), userName, userLogin));
            context.showScreen(new ContentScreenAdapterKbr(cs));

        } else if (object instanceof StatusCM) {
            log.info("Status error ");
            showError(object);

        } else {
            // This branch handles the mode-switch message String, a caught exception and any other
            // unexpected result.
            showError(object);
        }


    }

    private void showError(Object object) {
        // The problem is reported through notifyProblemOnce. The dialog has timeout 10 and a
        // single Ok case.
        ProblemNotifier.notifyProblemOnce(ErrorStringUtil.getErrorEventMessageByObject(object));
        log.info("Show  error screen");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Custom,
                ErrorStringUtil.getErrorDialogMessageByObject(locale, object),
                10,
                DC.cases(1),
                UserCase.Ok);
        context.showDialog(dialog);
    }
}
