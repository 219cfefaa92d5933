/*
 * Background loop that removes surplus coins from the cash box through the hopper. It builds a
 * target count per coin unit from per-nominal configuration limits. Every 120 seconds it compares
 * the box contents with the target plus a configured margin. When there is a surplus, it waits in
 * 10-second steps until the current module has type 1 and 20 seconds of user inactivity have
 * passed. It then shows a wait screen and starts the dispense, and the inner listener closes the
 * screen on result or error. No work is done when there are no coin units, no hopper, or a margin
 * of zero or less.
 */
package ru.torteza.application;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.module.Module;
import ru.torteza.system.util.ThreadUtil;

public class HopperThrowDownThread implements Runnable {
    private final ApplicationContext context;
    private final CashBox box;
    private final Logger log = Logger.getLogger("app");

    /**
     * Pause in milliseconds between checks. After a dispense has started it is applied twice, once
     * inside the try and once at the end of the loop, so about 240 seconds pass.
     */
    private final static long TIMEOUT = 120000;

    /**
     * Created once in the constructor and reused for every dispense; only its text is reset.
     */
    private final WaitScreen waitScreen;

    public HopperThrowDownThread(ApplicationContext context, CashBox box) {
        this.context = context;
        this.box = box;
        waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    }

    public void run() {
        // если нет монет то и не работаем
        // если нет хоппера или он 0 то тоже не работаем
        CashUnit[] coinUnits = CashFactory.getDefaultInstance().getCoinUnits();
        if (coinUnits == null || coinUnits.length == 0) return;

        // формируем желаемое наличие
        Keeper target = new Keeper();
        for (CashUnit cu : coinUnits) {
            // The key is the prefix followed by the nominal's basic sum. Units whose limit is
            // missing or not positive are left out of the target, so isNeedFlowDown never triggers
            // for them.
            int lim = AppDefaults.getInstance().getIntegerValue(
                    "hopper.flowdown.limit" + cu.getNominal().getBasicSum(), 0);
            if (lim > 0) {
                target.addCash(cu, AppDefaults.getInstance().getIntegerValue(
                        "hopper.flowdown.limit" + cu.getNominal().getBasicSum(), 0));
            }
        }

        // получаем хоппер и его лимит
        IHopper hopper = Hopper.getDefaultHopper();
        // Margin added on top of each target count before a surplus is declared; a value of zero
        // or less disables the loop.
        int flowCount =
                AppDefaults.getInstance().getIntegerValue("hopper.flowdown.count", 0);

        // если можно работать то начнем
        if (hopper != null && flowCount > 0) {
            // стартуем
            while (true) {
                // если интерапт
                if (Thread.currentThread().isInterrupted()) break;

                // если надо сбросить
                // то сбросим но если надо
                if (isNeedFlowDown(target, flowCount)) {
                    Module module = context.getModuleStore().getModule();
                    // сбрасываем только в главном меню и после 20 сек бездействия
                    if (module == null || module.getType() != 1
                            || !UserAction.getInstance().isElapsed(20)) {
                        log.info("Wait MainMenu and timeout 20 sec");

                        // The 10-second retry uses continue, so it skips the long sleep at the end
                        // of the loop.
                        ThreadUtil.sleep(10000);
                        continue;
                    } else {
                        try {
                            waitScreen.setText(B.get("Dialog.wait.hopper-service"));
                            context.showWait(waitScreen);

                            hopper.flowDownCoins(target, new LocalDispenseListner());
                            // Waits TIMEOUT for the dispense to finish before checking again; the
                            // wait screen is closed by the listener, or below if the dispense fails.
                            ThreadUtil.sleep(TIMEOUT);
                        } catch (Throwable ex) {
                            log.error(ex,ex);
                            // Clears the wait screen on failure; the error is logged and the loop
                            // goes on to its next sleep.
                            context.showWait(null);
                        }
                    }
                }

                // поспим
                ThreadUtil.sleep(TIMEOUT);
            }
        }
    }

    // нужно ли слить
    private boolean isNeedFlowDown(Keeper target, int limit) {
        // Returns true on the first coin unit whose count in the box reaches its target plus the
        // margin. With a target of 50 and a margin of 20, 70 coins trigger and 69 do not. Units
        // absent from the target, a null keeper or an empty sum give false.
        log.info("is need");

        Keeper keeper = box.getKeeper();
        if (keeper != null && !keeper.getSum().isEmpty()) {
            for (CashUnit cu : keeper.getCashUnits().keySet()) {
                Integer count = target.getCashUnits().get(cu);
                log.info("c " + count + " " + keeper.getCashUnits().get(cu));
                if (count != null
                        && keeper.getCashUnits().get(cu) >= count + limit) {
                    log.info("CoinBox contains " + keeper.getCashUnits().get(cu)
                            + " coins of " + cu.getNominal() + ". Need to flow down.");
                    return true;
                }
            }
        }

        return false;
    }

    private class LocalDispenseListner extends DispenseAdapter {
        public void onProcess(int sumDispensed) {
            // Marks user activity on each progress report of the dispense.
            UserAction.getInstance().update();
        }

        public void onResult(Keeper keeper) {
            // Closes the wait screen opened before the dispense.
            context.showWait(null);
        }

        public void onError() {
            context.showWait(null);
        }
    }
}
