/*
 * Input module that loads coins into the default hopper. Start reads a one-screen form from the
 * application's utility resources and shows it on the shared "letter" screen, and the nested
 * listener handles the user's answer. On a next action, each entry whose key and value are both
 * digit strings is taken as nominal and count. The coins are added to the hopper, to the coin box
 * if setCoinBox supplied one, and to a Keeper, and a result dialog closes the module through
 * ExitDialogListener. The recorded coins then go out as a payout money collection, to the fraud
 * queue if one exists and otherwise to the server connector.
 */
package ru.torteza.module.input.hopper;

import i18n.B;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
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
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;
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
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.system.util.PathUtils;

public class CoinHopperInputModule extends BaseInputModule {

    public CoinHopperInputModule(ApplicationContext context) {
        super(context);
    }
    /**
     * Kept from start so the listener can look up localized dialog texts later.
     */
    private Environment environment;
    /**
     * Null until setCoinBox is called; coins are then still loaded into the hopper, but only an
     * error is logged for the box.
     */
    private CashBox cashBox;
    /**
     * Reset on every start, so a user from an earlier run never carries over into a later money
     * collection.
     */
    private ServerUser menuUser;

    @Override
    protected void _start(Environment environment, Restorable currentModule) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        // Only a ServerUser stored under "menu-user" counts; a missing map, a missing key or any
        // other type leaves the user null.
        if (environment.getInitData() != null 
                && environment.getInitData().get("menu-user") instanceof ServerUser) {
            menuUser = (ServerUser) environment.getInitData().get("menu-user");
        } else {
            menuUser = null;
        }
        // Without a default hopper no form is parsed; an error dialog is shown and its listener
        // ends the module.
        if (Hopper.getDefaultHopper() != null) {
            try {
                Form f = FormHelper.parseCustom(
                        new File(PathUtils.getAppHome() + "/resources/utility/coin-hopper.xml"),
                        environment.getLocale());
                // The screen from index 0 is the only one used, so a form with zero or several
                // screens is rejected as a description error.
                if (f.getScreenSequence().getScreens().size() != 1) {
                    throw new ParseException("Wrong number of screens");
                }
                CommonScreen cs = CommonScreenStore.getScreen("letter");
                // The third argument tells processBack whether a current module exists to go back
                // to.
                cs.init(
                        ScreenHelper.processBack(
                        ((ScreenDescription) f.getScreenSequence().
                        getScreens().get(0)), true,
                        currentModule != null),
                        InitModuleHelper.buildScreenInit(environment,
                        new HashMap<String, Object>()));
                // The listener is attached before the screen is shown, so no user action can
                // arrive without a handler.
                cs.setListener(new LocalScreenListener());
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                throw new ModuleInitException(ex);
            } catch (ParseException ex) {
                throw new DescriptionException(ex);
            }
        } else {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    B.get("Provider.coin-hopper.nohopper", environment.getLocale()),
                    10, DC.cases(8, environment.getLocale()),
                    UserCase.Ok);
            dialog.addListener(new ExitDialogListener(this));
            context.showDialog(dialog);
        }

    }

    /**
     * Must be called before the user confirms the form, or that load skips the coin box.
     */
    public void setCoinBox(CashBox cashBox) {
        this.cashBox = cashBox;
    }

    /**
     * Receives the form's actions; the data map is expected to hold InputElement values keyed by
     * coin nominal.
     */
    private class LocalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable successAction) {
            log.info("User make action: " + action + ", " + String.valueOf(data));
            // Any action other than next cancels the module with no loading and no money
            // collection.
            if (ActionType.isNext(action)) {
                // Collects only the coins actually found and added, and supplies the creation time
                // for the collection.
                Keeper keeper = new Keeper();
                try {
                    //Обрабатыем
                    for (String key : data.keySet()) {
                        // A value that is not an InputElement throws ClassCastException here, and
                        // none of the catches below handle it.
                        InputElement coin = (InputElement) data.get(key);
                        // Example: key "10" with value "5" is processed, while key "abc" or value
                        // "" or "5a" is skipped silently.
                        if (coin == null
                                || coin.getValue() == null
                                || !coin.getValue().matches("^\\d+$")
                                || !key.matches("^\\d+$")) {
                            continue;
                        }
                        log.info("Coin " + key + "->" + coin.getValue());
                        // A digit string beyond int range makes parseInt throw
                        // NumberFormatException, which none of the catches handle.
                        CashUnit cu = CashFactory.getDefaultInstance().getCoinUnitByNominal(new Sum(Integer.parseInt(key)));
                        if (cu != null) {
                            log.info("Process " + cu);
                            log.info("  Add it to hopper");
                            int count = Integer.parseInt(coin.getValue());
                            // If the hopper throws, the loop stops; coins from earlier entries
                            // stay added, and later entries are not processed.
                            Hopper.getDefaultHopper().add(cu,count);
                            log.info("  Success!");
                            if (cashBox != null) {
                                log.info("  Add it to coin box");
                                cashBox.addCash(cu,count);
                                log.info("  Success!");
                            } else {
                                log.error("Coin box is not set");
                            }
                            // Reached only after the hopper add succeeds, whether or not a coin
                            // box is set.
                            keeper.addCash(cu, count);
                        } else {
                            log.error("Coin is not found");
                        }
                    }
                    log.info("Complete");
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Info,
                            B.get("Provider.coin-hopper.load.success", environment.getLocale()),
                            10, DC.cases(8, environment.getLocale()),
                            UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(CoinHopperInputModule.this));
                    context.showDialog(dialog);
                } catch (HopperException ex) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            MessageFormat.format(B.get("Provider.coin-hopper.nohopper", environment.getLocale()), ex.getMessage()),
                            10, DC.cases(8, environment.getLocale()),
                            UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(CoinHopperInputModule.this));
                    context.showDialog(dialog);
                } catch (IOException ex) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            B.get("Provider.coin-hopper.load.io-error", environment.getLocale()),
                            10, DC.cases(8, environment.getLocale()),
                            UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(CoinHopperInputModule.this));
                    context.showDialog(dialog);
                }
                // Runs after any of the three dialogs, so a collection is built and sent even when
                // loading stopped early, holding only what the Keeper recorded.
                int id = SequenceManager.getValueQuietly("collection-id");
                MoneyCollection mc = new MoneyCollection(id, keeper, DeviceClass.CoinAcceptor, keeper.getCreated(), menuUser);
                // Marks the collection as a payout.
                mc.setPayout(true);
                // The fraud queue takes precedence; the server connector is used only when no
                // queue is present.
                if (context.getFraudQueue() != null) {
                    context.getFraudQueue().putMoneyCollection(mc);
                } else {
                    context.getServerConnector().sendMoneyCollection(mc);
                }
            } else {
                cancel(null);
            }
        }
    }

    /**
     * Nothing is kept to restore; all state is rebuilt on the next start.
     */
    @Override
    protected void _restore() {
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        // This module builds no sum screen description.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
