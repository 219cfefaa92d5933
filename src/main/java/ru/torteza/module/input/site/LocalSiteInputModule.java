/*
 * Runs the local site screen. _start shows the shared "site-provider" screen with an empty
 * description and attaches LocalScreenListener. On a next action the listener either prints a
 * template through the printer adapter or redirects. A redirect goes to a provider by number via
 * the inherited _redirect, or to a provider type opened by the application environment. "Prev"
 * goes back and any other action cancels the module.
 */
package ru.torteza.module.input.site;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.advanced.PrinterAdapter;
import ru.torteza.provider.ProviderType;

/**
 * Модуль локального сайта: печать шаблонов и переходы к провайдерам
 */
public class LocalSiteInputModule extends BaseInputModule {

    private PrinterAdapter printer;

    /**
     * Конструктор
     *
     * @param context - контекст приложения
     */
    public LocalSiteInputModule(ApplicationContext context) {
        super(context);
        // The adapter wraps the context's printer queue and is created once per module instance.
        this.printer = new PrinterAdapter(context.getPrinterQueue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        try {
            CommonScreen cs = CommonScreenStore.getScreen("site-provider");
            cs.init(new ScreenDescription(), InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
            cs.setListener(new LocalScreenListener());
            context.showScreen(new ContentScreenAdapter(cs));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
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
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private class LocalScreenListener extends ScreenAdapter {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                // A "template" value takes precedence; "redirect" is read only when no template is
                // given, and with neither the next action does nothing.
                if (data.get("template") != null) {
                    String template = (String) data.get("template");
                    // Printed with an empty parameter map.
                    printer.printCustom(template, new HashMap<>());
                } else if (data.get("redirect") != null) {
                    String redirect = (String) data.get("redirect");
                    // Digits-only values are accepted after trimming, so " 42 " leads to
                    // _redirect(42); anything else is treated as a provider type name.
                    if (redirect.trim().matches("^\\d+$")) {
                        try {
                            _redirect(Integer.parseInt(redirect.trim()));
                        } catch (Exception ex) {
                            // Failures such as a number too large for int are logged instead of
                            // propagated.
                            log.error(ex);
                        }
                    } else {
                        try {
                            // The untrimmed value must match a ProviderType constant name exactly;
                            // an unknown name throws IllegalArgumentException, which is logged.
                            AppEnvironment.getInstance().open(ProviderType.valueOf(redirect));
                        } catch (Exception ex) {
                            log.error(ex);
                        }
                    }
                }
            } else if ("Prev".equals(action)) {
                // Only the exact action "Prev" goes back; every other non-next action cancels.
                back();
            } else {
                cancel(null);
            }
        }
    }
}
