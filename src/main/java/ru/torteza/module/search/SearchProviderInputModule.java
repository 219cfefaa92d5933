/*
 * Input module that shows a search screen over the service menu. _start parses the srchprv form,
 * binds its single screen description to the shared search-provider screen and attaches
 * LocalScreenListener. It then fills the results once with an empty query before showing the
 * screen. After that, each Edit action re-runs the search and pushes the found items into the same
 * screen. A previous action goes back, and any other action cancels.
 */
package ru.torteza.module.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.utils.menu.MenuSearchProviderVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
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
import ru.torteza.parser.ParseException;
import ru.torteza.reference.menu.MenuItem;

public class SearchProviderInputModule extends BaseInputModule {

    private CommonDynamicScreen screen;
    private LocalScreenListener listener = new LocalScreenListener();

    public SearchProviderInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        try {
            Form f = FormHelper.parseUtility("srchprv", environment.getLocale());
            // Only a one-screen form is accepted, and the index 0 used below depends on this.
            if (f.getScreenSequence().getScreens().size() != 1) {
                throw new ParseException("Wrong number of screens");
            }
            // The screen is kept in a field because the listener writes search results into it, so
            // it must be set before the first onAction call.
            screen = (CommonDynamicScreen) CommonScreenStore.getScreen("search-provider");
            // The flag given to processBack is true only when there is a parent module.
            screen.init(ScreenHelper.processBack((ScreenDescription) f.getScreenSequence().getScreens().get(0), true, parent != null),
                    InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
            screen.setListener(listener);
            // fill the screen with the results for an empty search
            listener.onAction("Edit", Collections.singletonMap("input", ""), null);
            context.showScreen(new ContentScreenAdapterKbr(screen));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        } catch (ParseException ex) {
            throw new DescriptionException(ex);
        }
    }

    @Override
    protected void _restore() {

    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private class LocalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if ("Edit".equals(action)) {
                // A missing input is treated as an empty query, the same case used at start.
                String input = (String) data.get("input");
                if (input == null) {
                    input = "";
                }
                // The visitor gets the query, the autosearch setting, the set of blocked service
                // ids and the hidden-groups flag, which defaults to false. processMenu runs with
                // it, and the results are then read back from it.
                MenuSearchProviderVisitor mspv = new MenuSearchProviderVisitor(input,
                        AppDefaults.getInstance().getStringValue("services.autosearch"),
                        getBlockedSet(AppDefaults.getInstance().getStringValue("services.blocked")),
                        AppDefaults.getInstance().getBooleanProperty("services.search.allow-hidden-groups", false));
                MenuUtils.processMenu(mspv);
                // The services.maxsearch setting is passed to getItemsFull, or -1 when the setting
                // is absent.
                Map<String, MenuItem> items = mspv.getItemsFull(AppDefaults.getInstance().getIntegerValue("services.maxsearch", -1));
                // The whole result map replaces the screen's items entry on each Edit.
                screen.updateData(Collections.singletonMap("items", (Object) items));
            } else {
                // Any action other than Edit or previous ends the module through cancel with no
                // intent.
                if (ActionType.isPrev(action)) {
                    back();
                } else {
                    cancel(null);
                }
            }
        }

        /**
         * Logs the requested service id and hands it to _redirect.
         */
        public void onRedirect(int serviceId) {
            log.info("Request to open service: " + serviceId);
            _redirect(serviceId);
        }

        /**
         * Splits a comma-separated list and keeps only entries that are one to five digits after
         * trimming; other entries are skipped silently. Example: " 12, abc,123456,7" gives {12,
         * 7}. A null setting gives an empty set. On an exception, the error is logged and the ids
         * collected so far are returned.
         */
        private Set<Integer> getBlockedSet(String val) {
            Set<Integer> set = new HashSet<Integer>();
            if (val == null) {
                return set;
            }
            try {
                String[] split = val.split(",");
                for (String s : split) {
                    if (s.trim().matches("^\\d{1,5}$")) {
                        set.add(Integer.valueOf(s.trim()));
                    }
                }
            } catch (Exception e) {
                log.error(e, e);
            }
            return set;
        }
    }
}
