/*
 * Turns the default CashManager on or off as the module type changes, but only while the current
 * menu resolves to one of three coffee-machine screen layer codes. The class also acts as the
 * KeeperObserver passed to enable, so cash-manager callbacks come back to update and
 * notifyNoMoreNeed. update logs any non-empty sum at error level and reports it through
 * ProblemNotifier. notifyNoMoreNeed shows a timed dialog through a CoffeeContextStub and plays a
 * reject sound. lastModule keeps the previous module type between onChange calls, which is how a
 * move from type 1 to type 2 is detected.
 */
package ru.torteza.module.input.ntscoffee;

import i18n.B;

import java.util.Collections;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;

public class EntryCashManagerSwitcher implements KeeperObserver, ModuleTypeListener {

    private Logger log;
    /**
     * Module type seen by the last onChange that passed the layer check. It starts at 0, so a
     * first change straight to type 2 disables nothing.
     */
    private int lastModule;
    private CoffeeContextStub coffeeContext;

    public EntryCashManagerSwitcher(ApplicationContext context) {
        this.log = Logger.getLogger("pay");
        coffeeContext = new CoffeeContextStub(context);
    }

    @Override
    public void update(Keeper keeper, Sum sum) {
        // A null or empty sum is ignored. Any other sum is logged at error level and reported as a
        // problem.
        if (sum != null && !sum.isEmpty()) {
            log.error("Entry accept bill " + sum);
            ProblemNotifier.notifyProblem("Entry accept bill " + sum);
        }
    }

    @Override
    public void notifyNoMoreNeed() {
        log.info("Show no need money dialog.");
        // The dialog timeout comes from the AppDefaults key and falls back to 10 when the key is
        // unset.
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Custom,
                B.get("Module.entry.cashmanager.no-need-more"),
                AppDefaults.getInstance().getIntegerValue(
                "Entry.cashmanager.no-need-more.timeout", 10),
                DC.cases(1),
                UserCase.Ok);
        coffeeContext.showDialog(dialog);
        log.info("Play money_reject.mp3");
        MediaPlayer.getInstance().play("money_reject.mp3");
    }

    @Override
    public void onChange(int moduleType) {
        // layer stays null when there is no menu or the lookup throws. Null matches none of the
        // layer codes below, so nothing changes and lastModule keeps its old value.
        String layer = null;
        try {
            Menu menu = ReferenceManager.getInstance().getMenu();
            if (menu != null) {
                log.debug("root.size=" + (menu.getTypes() != null ? menu.getTypes().length : 0));
                // With exactly one root type, that type's screen type decides the layer; otherwise
                // the menu's own screen type does.
                if (menu.getTypes() != null && menu.getTypes().length == 1) {
                    layer = menu.getTypes()[0].getScreenType().getCode();
                } else {
                    layer = menu.getScreenType().getCode();
                }
            }
        } catch (Exception ex) {
        }

        if ("coffeemat".equals(layer) || "coffeemat2".equals(layer) || "coffeemat-l2r6".equals(layer)) {
            log.info("Module type " + moduleType);
            // leaving module type 1 for type 2 disables the cash manager, entering type 1 enables it
            if (moduleType == 2 && lastModule == 1) {
                log.info("Disable CM");
                CashManager.getDefaultInstance().disable();
            } else if (moduleType == 1) {
                log.info("Enable CM");
                // Passing this as the observer routes bill and no-more-need callbacks to update
                // and notifyNoMoreNeed above.
                CashManager.getDefaultInstance().enable(null, new Sum(15000), Collections.EMPTY_SET, Collections.EMPTY_SET, this, 65535, true);

            }
            // lastModule is updated for every module type inside a matching layer, including types
            // that trigger neither branch.
            lastModule = moduleType;

        }
    }
}
