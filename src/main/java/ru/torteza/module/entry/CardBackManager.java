/*
 * Closes any open card session when the active module type becomes 1, the value
 * BaseEntryModule.getType returns for entry modules. Before the close it hands the card events
 * proxy a UniversalGuiListener with an empty _onClosed, built with the default locale and the
 * "pay" logger.
 */
package ru.torteza.module.entry;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;

public class CardBackManager implements ModuleTypeListener {

    private final UniversalGuiListener guiListener;

    public CardBackManager(ApplicationContext context) {
        Environment env = new Environment();
        env.setLocale(Locale.getDefault());
        this.guiListener = new UniversalGuiListener(context, env, Logger.getLogger("pay")) {
            @Override
            public void _onClosed() {

            }
        };
    }

    @Override
    public void onChange(int moduleType) {
        if (moduleType == 1 && CardModuleStore.getInstance().getCurrentSession() != null) {
            // The listener is set before closeSessionSafe runs, so events raised while the session
            // closes reach guiListener and not the listener that was set before.
            CardModuleStore.getInstance().getEventsProxy().setListener(guiListener);
            CardModuleStore.getInstance().closeSessionSafe(false);
        }
    }
}
