/*
 * Lets a promoter identify themselves at the terminal. _start loads a one-screen form from
 * promo.xml, shows it in the shared "letter" screen and attaches LocalScreenListener. On a next
 * action the listener checks the entered login and password against server users. A user with the
 * PROMOTER role triggers a PromoterControl event and a success dialog that exits the module;
 * anything else gets an error dialog. The environment saved by _start is later read by the
 * listener for its locale, so _start must run before any action arrives.
 */
package ru.torteza.module.input.promo;

import i18n.B;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.module.utils.CancelDialogListener;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.UsersUtil;

/**
 * Обработчик ввода промо данных
 */
public class PromoInputModule extends BaseInputModule {

    /**
     * Конструктор
     *
     * @param context - контекст приложения
     */
    public PromoInputModule(ApplicationContext context) {
        super(context);
    }
    /**
     * Set in _start and read by LocalScreenListener for the locale of dialog texts; null until
     * _start runs.
     */
    private Environment environment;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        try {
            Form form = FormHelper.parseCustom(new File(PathUtils.getAppHome() + "/resources/utility/promo.xml"), environment.getLocale());
            // Only the first screen is ever shown, so a form with zero or several screens is
            // rejected as a parse error, which the catch below turns into DescriptionException.
            if (form.getScreenSequence().getScreens().size() != 1) {
                throw new ParseException("Wrong number of screens");
            }
            CommonScreen cs = CommonScreenStore.getScreen("letter");
            // The third argument to processBack is true only when a parent module exists to go
            // back to.
            cs.init(ScreenHelper.processBack((ScreenDescription) form.getScreenSequence().getScreens().get(0), true, (parent != null)),
                    InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
            cs.setListener(new LocalScreenListener());
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException ex) {
            // Field initialisation failures surface as ModuleInitException and form description
            // problems as DescriptionException, matching the declared throws clause.
            throw new ModuleInitException(ex);
        } catch (ParseException ex) {
            throw new DescriptionException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _restore() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        // This module shows no sum screen.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private class LocalScreenListener extends ScreenAdapter {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                // Expects the form to define fields named "login" and "password"; their current
                // values are passed straight to authentication.
                InputElement login = (InputElement) data.get("login");
                InputElement password = (InputElement) data.get("password");
                ServerUser su = UsersUtil.authentication(login.getValue(), password.getValue());
                // A null result (failed authentication) and any role other than exactly "PROMOTER"
                // both take the error branch.
                if (su != null && "PROMOTER".equals(su.getRole())) {
                    // The event text has the form "login=<login>, fio=<fio>" built from the
                    // authenticated user, not from the typed input.
                    context.getServerConnector().sendEvent(new Event(EventType.PromoterControl,
                            "login=" + su.getLogin() + ", fio=" + su.getFio()));
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            B.get("Provider.promo.success", environment.getLocale()), 10, DC.cases(8, environment.getLocale()),
                            UserCase.Ok);
                    // After the success dialog the whole module exits rather than returning to the
                    // input screen.
                    dialog.addListener(new ExitDialogListener(PromoInputModule.this));
                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            B.get("Provider.promo.error", environment.getLocale()), 10, DC.cases(8, environment.getLocale()),
                            UserCase.Ok);
                    // The error dialog is given the screen's cancelListener instead of exiting the
                    // module.
                    dialog.addListener(new CancelDialogListener(cancelListener));
                    context.showDialog(dialog);
                }
            } else {
                // Any action other than next, including back, cancels the module.
                PromoInputModule.this.cancel(null);
            }
        }
    }
}
