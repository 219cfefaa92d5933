/*
 * Background task that preloads the mobile input module, the forms and a fixed list of screens. It
 * then opens the main menu and, when the start module is ADMIN, the admin provider.
 */
package ru.torteza.system.util;

import i18n.B;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.provider.ProviderType;

public class PreloaderTask implements Task {

    private final ApplicationContext context;

    public PreloaderTask(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getMessage() {
        // Text for this task, looked up by key in the localized message bundle.
        return B.get("Reference.preloading.wait");
    }

    @Override
    public Object execute() {
        // The returned values are discarded; the calls only load things ahead of use. Any
        // exception is swallowed and also skips every load after the one that failed.
        try {
            InputModuleFactory.getModule(ProviderType.Mobile);
            FormHelper.tryPreloadForms();
            CommonScreenStore.getScreen("barcode");
            CommonScreenStore.getScreen("communal");
            CommonScreenStore.getScreen("communal-counter");
            CommonScreenStore.getScreen("confirm");
            CommonScreenStore.getScreen("confirm-communal");
            CommonScreenStore.getScreen("digital");
            CommonScreenStore.getScreen("digital-diff");
            CommonScreenStore.getScreen("info");
            CommonScreenStore.getScreen("info-context");
            CommonScreenStore.getScreen("letter");
            CommonScreenStore.getScreen("search-provider");
            CommonScreenStore.getScreen("selector");
            CommonScreenStore.getScreen("sum");
            CommonScreenStore.getScreen("table");            
        } catch (Exception e) {}
        return null;
    }

    @Override
    public void onResult(Object object) {
        context.toMainMenu();
        // Compared exactly and case-sensitively; the main menu is opened first in every case.
        if ("ADMIN".equals(SystemProp.getStartModule())) {
            AppEnvironment.getInstance().open(ProviderType.AdminProvider);
        }
    }
    
}
