/*
 * Wraps every screen action so that a "next" action passes through three checks before the
 * subclass's _onAction runs. First comes a black-list check against the personal numbers, then a
 * check for the point's secret phone (which can open the admin provider), then a confirmation when
 * the data is marked invalid. Every other action goes straight to _onAction. setEnvironment must
 * run before onAction, because it is the only place the logger is assigned and the checks read the
 * environment's menu item, point and locale. showPopup is a separate helper that shows a described
 * screen as a popup dialog.
 */
package ru.torteza.module.input;

import i18n.B;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.screen.ScreenPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public abstract class ComplexScreenListener extends ScreenAdapter {

    /**
     * Used to show every dialog this listener builds and to reach the server connector for the
     * number-fault event.
     */
    private final ApplicationContext context;
    /**
     * Null until setEnvironment is called, so the first log call in onAction fails before that.
     */
    private Logger log;
    private Environment environment;
    /**
     * Handed unchanged, with the screen data and service ids, to ProviderHelper.isUnwantedClient.
     */
    private PersonalNumber[] personalNumbers;

    public ComplexScreenListener(ApplicationContext context) {
        this.context = context;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
        log = Logger.getLogger("pay");
    }

    public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
    }

    @Override
    public final void onAction(final String action, final Map<String, Object> data, final Runnable cancelListener) {
        log.info("User action: " + action);
        log.info("Data: " + data);

        if (ActionType.isNext(action)) {
            log.info("Check black list");
            final Service service = environment.getMenuItem().getService();
            // With no service on the menu item, the black-list check gets id -1 and a null type
            // id.
            int sid = service == null ? -1 : service.getId();
            Short stid = service == null ? null : service.getServiceTypeId();

            if (ProviderHelper.isUnwantedClient(personalNumbers, data, sid, stid)) {
                log.info("It is unwanted client, show error");
                // The "id1" element's value title fills the message placeholder; the message gets
                // an empty string when that element is absent.
                InputElement num = (InputElement) data.get("id1");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        MessageFormat.format(B.get("Provider.mobile.phone.black", environment.getLocale()), num != null ? num.getValueTitle() : ""),
                        20,
                        DC.cases(8, environment.getLocale()), UserCase.Ok);
                // Whatever the user picks, closing the dialog runs cancelListener through
                // ModuleHelper.invoke, so the "next" action is dropped.
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        ModuleHelper.invoke(cancelListener);
                    }
                });
                context.showDialog(dialog);
            } else {

                //Проверка на спец.номер авторизации пользователя
                if (environment != null && environment.getPoint() != null && environment.getPoint().getSecretPhone() != null && data != null) {
                    log.info("Check secret phone");
                    final String phone = environment.getPoint().getSecretPhone();
                    // Only InputElement values are compared, by exact string equality of getValue
                    // with the phone; the first match wins.
                    for (Object obj : data.values()) {
                        if (obj instanceof InputElement) {
                            InputElement ie = (InputElement) obj;
                            if (phone.equals(ie.getValue())) {
                                log.info("User input secret number, show dialog");
                                DialogScreen qDialog = ComponentFactory.getInstance().createDialog(
                                        DialogType.Info, B.get("ServiceMenu.open.question", environment.getLocale()),
                                        20,
                                        DC.cases(7, environment.getLocale()), UserCase.Ok);
                                qDialog.addListener(new DialogListener() {
                                    public void dialogClosed(UserCase userCase) {
                                        // Ok opens the admin provider and the screen action is not
                                        // continued; any other case resumes the normal path as if
                                        // no number had matched.
                                        if (userCase == UserCase.Ok) {
                                            log.info("Go to admin module");
                                            AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                                        } else {
                                            log.info("Skip admin module");
                                            _checkInvalide(action, data, cancelListener);
                                        }
                                    }
                                });
                                context.showDialog(qDialog);
                                // Stops the scan and skips the fall-through call below, since the
                                // dialog's listener now decides how to continue.
                                return;
                            }
                        }
                    }
                    // Reached only when no input element equals the secret phone.
                    _checkInvalide(action, data, cancelListener);
                } else {
                    log.info("Make standart action");
                    _checkInvalide(action, data, cancelListener);
                }

            }
        } else {
            _onAction(action, data, cancelListener);
        }
    }

    /**
     * Key "#invalid" in the data marks input as questionable; without it the action goes straight
     * to _onAction.
     */
    private void _checkInvalide(final String action, final Map<String, Object> data, final Runnable cancelListener) {
        if (data.containsKey("#invalid")) {
            // Removed before the dialog, so the marker reaches neither _onAction nor the text of
            // the fault event.
            data.remove("#invalid");
            log.info("Invalid input data. Ask about payment");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question,
                    B.get("Provider.universal.number.unknown", environment.getLocale()),
                    20,
                    DC.cases(6, environment.getLocale()), UserCase.Cancel);

            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    // On confirmation a NumberFault event carries the service name (or empty) plus
                    // all data values, for example "Name: [...]", and then the action proceeds.
                    if (userCase == UserCase.Ok) {
                        log.info("User confirm wrong data");
                        Service service = environment.getMenuItem().getService();
                        context.getServerConnector().sendEvent(new Event(
                                EventType.NumberFault, (service != null ? service.getName() : "") + ": " + data.values()));
                        _onAction(action, data, cancelListener);
                    } else {
                        log.info("Stayed here");
                        // Any case other than Ok keeps the user on the screen via the cancel
                        // listener.
                        ModuleHelper.invoke(cancelListener);
                    }
                }
            });
            context.showDialog(dialog);
        } else {
            _onAction(action, data, cancelListener);
        }
    }

    /**
     * Updates the locale that later dialogs use for message lookup; ignored while no environment
     * is set.
     */
    public void onLocale(Locale locale) {
        if (environment != null) {
            environment.setLocale(locale);
        }
    }

    /**
     * Receives the action after all checks pass, or at once for actions that are not "next";
     * cancelListener is what the branches above run to stay on the current screen.
     */
    public abstract void _onAction(String action, Map<String, Object> data, final Runnable cancelListener);

    /**
     * Builds the screen from the description's type and decor. If the factory returns null or init
     * throws InitException, the listener gets "Exit" with an empty map and a null cancel listener,
     * the same outcome as a user exit.
     */
    public void showPopup(ScreenDescription sd, final ScreenInit si, final ScreenListener listener) {
        CommonScreen sc = ComponentFactory.getInstance().create(sd.getType(), sd.getDecor());
        if (sc == null) {
            listener.onAction("Exit", Collections.EMPTY_MAP, null);
        } else {
            try {
                sc.init(sd, si);
                this.context.showDialog(new ScreenPopupDialog(sc, 30, "Exit", true, listener));
            } catch (InitException ex) {
                listener.onAction("Exit", Collections.EMPTY_MAP, null);
            }
        }
    }
}
