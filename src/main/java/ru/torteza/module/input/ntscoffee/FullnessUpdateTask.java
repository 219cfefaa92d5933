/*
 * Fetches container fullness levels from the coffee machine. On success it opens the "letter"
 * common screen, built from them by CoffeeHelper, with an UpdateFullnessScreenListener handling
 * its actions. execute returns a not-ready StatusCM, the fullness Map or the caught exception, and
 * onResult dispatches on that type. Both a not-ready status and a failure end in an error dialog,
 * and the problem is reported through notifyProblemOnce.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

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

public class FullnessUpdateTask implements Task {

    private Restorable parent;
    private ApplicationContext context;
    private Environment env;
    private Locale locale;
    private Logger log;

    public FullnessUpdateTask(Restorable parent, ApplicationContext context, Environment env) {
        this.parent = parent;
        this.context = context;
        this.env = env;
        // env must be non-null because its locale is read here, and it is also reused for building
        // the screen.
        this.locale = env.getLocale();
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
                // On the ready path a Map is returned instead, so onResult can treat any StatusCM
                // as an error.
                return status;
            }

            Map<Integer, Double> fn = CoffeeMachine.getDefaultInstance().getFullnessContainers();
            return fn;

        } catch (Exception ex) {
            log.error(ex, ex);
            // The exception becomes the result object and reaches the final else branch of
            // onResult.
            return ex;
        }

    }

    @Override
    public void onResult(Object object) {
        log.info("Recived answer: " + object);
        // A Map only comes from getFullnessContainers, so the cast assumes Integer keys and Double
        // fullness values.
        if (object instanceof Map) {
            CommonScreen cs = CommonScreenStore.getScreen("letter");
            try {
                ScreenDescription sd = CoffeeHelper.getFullnessScreenDescription((Map<Integer, Double>) object, env.getLocale());
                // The description passes through ScreenHelper.processBack with both flags true. It
                // is initialised with screen-init data that InitModuleHelper builds from env and
                // an empty parameter map.
                cs.init(ScreenHelper.processBack(sd, true, true), InitModuleHelper.buildScreenInit(env, new HashMap<String, Object>()));
            } catch (Exception ex) {
                // After the error dialog, execution continues: the listener is still attached and
                // the screen is still shown.
                showError(ex.getMessage());
            }
            // The listener gets the same parent, context and env, so actions on the fullness
            // screen can return to the parent module.
            cs.setListener(new UpdateFullnessScreenListener(parent, context, env));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } else if (object instanceof StatusCM) {
            log.info("Status error ");
            showError(object);

        } else {
            showError(object);
        }


    }

    private void showError(Object object) {
        // The problem is reported through notifyProblemOnce, not notifyProblem. The dialog has
        // timeout 10 and a single Ok case.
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
