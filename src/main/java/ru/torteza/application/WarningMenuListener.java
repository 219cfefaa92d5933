/*
 * Wraps another MenuListener and, before passing a menu selection on, shows the selected service's
 * warning in a dialog when one exists for the current language. onLangSelection has to run first,
 * because the locale it stores is what enables the warning lookup; with no locale, every selection
 * goes straight through. The chosen item and its data wait in fields until the dialog closes. Ok
 * forwards them to the wrapped listener, and any other choice returns to the main menu. The
 * remaining callbacks are delegated unchanged.
 */
package ru.torteza.application;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;

public class WarningMenuListener implements MenuListener {

    private ApplicationContext context;
    private MenuListener listener;
    private MenuItem mi;
    private Logger log;
    private Locale locale;
    private Map<String, Object> initData;

    public WarningMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в контексте");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в листенере");
        }
        this.context = context;
        this.listener = listener;
        this.log = Logger.getLogger("pay");
    }

    @Override
    public void onUserAction(MenuItem menuItem, Map<String, Object> data) {
        // Kept in fields because the dialog callback runs later on the event thread; a second
        // selection before the dialog closes overwrites them.
        this.mi = menuItem;
        this.initData = data;
        ServiceLang sl = null;
        if (this.locale != null && this.mi != null && this.mi.getService() != null && this.mi.getService().getLangs() != null) {
            Service srv = this.mi.getService();
            // The language map is keyed by the locale's language code, for example "ru".
            sl = srv.getLangs().get(this.locale.getLanguage());
            if (sl == null) {
                // With no entry for the language, the fallback is built from the service's own
                // fields, so its default warning is still shown.
                sl = new ServiceLang(this.locale.getLanguage(), srv.getName(), srv.getPrintName(), srv.getPrintText(), srv.getWarning());
            }
        }

        // A warning that is null, empty or only whitespace counts as none, and the selection is
        // forwarded at once.
        if (sl != null && sl.getWarning() != null && !sl.getWarning().trim().isEmpty()) {

            // This logs the service's default warning, which can differ from the localized text
            // actually shown.
            log.info("Показываю предупреждение: " + mi.getService().getWarning());
            final String warning = sl.getWarning().trim();
            // The dialog is built and shown on the AWT event thread, and this method returns
            // before the user answers.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The preselected case comes from a system property: "ok" in any letter case
                    // gives Ok, and any other value gives Cancel.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Warning,
                            warning,
                            10,
                            DC.cases(12, locale), "ok".equalsIgnoreCase(SystemProp.getServiceWarningDefaultCase()) ? UserCase.Ok : UserCase.Cancel);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            log.info("Пользователь выбрал " + userCase);
                            if (userCase == UserCase.Ok) {
                                toNextListener();
                            } else {
                                // The stored selection is dropped and the wrapped listener never
                                // sees it.
                                context.toMainMenu();
                            }
                        }
                    });
                    context.showDialog(dialog);
                }
            });
        } else {
            toNextListener();
        }
    }

    /**
     * Forwards whatever item and data the last onUserAction stored.
     */
    void toNextListener() {
        this.listener.onUserAction(mi, initData);
    }

    @Override
    public Locale onLangSelection(String lang) {
        // The locale returned by the wrapped listener is cached here for later warning lookups.
        this.locale = this.listener.onLangSelection(lang);
        return this.locale;
    }

    @Override
    public void onRedirect(int serviceId) {
        this.listener.onRedirect(serviceId);
    }

    @Override
    public void onProvider(ProviderType type) {
        this.listener.onProvider(type);
    }

    @Override
    public void onUserAction(String action) {
        this.listener.onUserAction(action);
    }
}
