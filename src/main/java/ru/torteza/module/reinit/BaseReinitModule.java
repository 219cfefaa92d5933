/*
 * Decides what becomes of the change left after a payment, by the session pack's payback type, and
 * passes control to the present, payout or processing module. For the mobile payback types it
 * builds an offline operation crediting the change to a stored phone number and sends it through
 * the server connector. The deferred and save-service paybacks replace the session pack with a
 * payout pack (payment type 2) whose fresh keeper holds the change, and so does a confirmed
 * cancel. The inner screen listener restarts input for a chosen menu item on a pack holding the
 * change. The cancel paths and the listener read the environment that process stores, so process
 * must run first.
 */
package ru.torteza.module.reinit;

import i18n.B;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.ChequeGenerator;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.ending.SimpleEndingModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.PinCodeGenerator;

public class BaseReinitModule implements ReinitModule {

    /**
     * Supplies the server connector, the shell for dialogs and the printer queue, and receives
     * this module as the current one.
     */
    private ApplicationContext context;

    private Environment environment;

    private LocalScreenListener listener;

    private Logger log;

    /**
     * Processing module put into the environment whenever the user picks a menu item.
     */
    private ProcessingModule pm;

    /**
     * Replaced on each menu selection by the ending module built for that item, with a
     * SimpleEndingModule as fallback.
     */
    private EndingModule em;

    /**
     * Last cancel callback handed to the screen listener; it runs when the user declines the
     * cancel dialog or an input module fails to start, and stays null until onAction has run.
     */
    private Runnable cancelListener;

    /**
     * Keeps the session pack from being rebuilt more than once per process call.
     */
    private boolean packChanged;

    public BaseReinitModule(ApplicationContext context) {
        this.context = context;
        pm = new ObsoleteProcessingModule(context);
        em = new SimpleEndingModule(context);
        listener = new LocalScreenListener();
        log = Logger.getLogger("pay");
    }

    @Override
    public void process(Environment environment) {

        // Reset on each run so the first menu selection of this run moves the change into a fresh
        // pack.
        packChanged = false;

        Logger.getLogger("pay").info(B.get("Module.reinit", environment.getLocale()));

        context.setModule(this);

        this.environment = environment;

        // The pack must carry a sum result and, for most branches, at least one payment.
        Pack pack = Session.getInstance().getPack();
        PackUtility.printPack("Reinit module payout pack", pack);

        // Order matters: this first check catches a null or empty change, so later branches see
        // only a non-empty change. Type 6 whose payback data is not an InputElement falls through
        // to the final branch, as do types other than 3, 4, 5, 6 and 8. The final condition is
        // therefore always true when reached.
        if (pack.getSumResult().getChange() == null || pack.getSumResult().getChange().isEmpty()) {
            // no change at all
            log.info("Payment has no payback");
            environment.getPresentModule().takePresent(environment);
        } else if (pack.getPaybackType() == 3) {
            // change toward service
            log.info("Do payout to service");
            environment.getPresentModule().takePresent(environment);
        } else if (pack.getPaybackType() == 6 &&
                       pack.getPaybackData() instanceof InputElement) {
            // change on mobile number
            // offline report
            toReinitMobile(pack);
            // next module
            environment.getPresentModule().takePresent(environment);
        } else if(pack.getPaybackType() == 8){
            //make payment on mobile phone
            toReinitMobile(pack);
            // Type 8 has no instanceof check, so toReinitMobile's cast relies on the payback data
            // being an InputElement.
            environment.getPresentModule().takePresent(environment);
        } else if (pack.getPaybackType() == 4) {
            // deferred payback
            log.info("Do deferred payback");
            // The payout pack holds one payment with an empty outgoing sum and the first original
            // payment's data, plus a keeper containing only the change. Its sum result keeps the
            // keeper's cash and cashless parts and puts the keeper total in the sixth argument.
            Pack pb = new Pack();
            pb.setPaymentType(2);
            Payment parent = pack.getPayments().get(0);
            Payment payment = new Payment();
            payment.setSumOut(new Sum());
            payment.setData(parent.getData());
            pb.getPayments().add(payment);
            pb.setService(pack.getService());
            pb.setCommission(pack.getCommission());
            pb.setFraud(pack.isFraud());
            pb.setChangeNumber(pack.getChangeNumber());
            Keeper keeper = new Keeper();
            // The protected flag of the original keeper carries over to the change.
            keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
            pb.setKeeper(keeper);
            pb.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(),
                                             new Sum(), new Sum(), keeper.getSum(), null, null));
            Session.getInstance().setPack(pb);
            PackUtility.printPack("Deferred payout pack", pb);

            // From here the payout module handles dispensing.
            environment.getPayoutModule().startPayout(environment);
        } else if (pack.getPaybackType() == 5) {
            // save service to backpay
            log.info("Do to save service payback");
            // Built like the deferred pack, but it also sets payback type 5 and goes to the
            // processing module rather than the payout module.
            Pack pb = new Pack();
            pb.setPaymentType(2);
            Payment parent = pack.getPayments().get(0);
            Payment payment = new Payment();
            payment.setSumOut(new Sum());
            payment.setData(parent.getData());
            pb.getPayments().add(payment);
            pb.setService(pack.getService());
            pb.setCommission(pack.getCommission());
            pb.setFraud(pack.isFraud());
            Keeper keeper = new Keeper();
            keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
            pb.setKeeper(keeper);
            pb.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(),
                                             new Sum(), new Sum(), keeper.getSum(), null, null));
            pb.setPaybackType(5);
            pb.setChangeNumber(pack.getChangeNumber());
            Session.getInstance().setPack(pb);
            PackUtility.printPack("Do to save service pack", pb);
            environment.getProcessingModule().process(environment);
        } else if (pack.getSumResult().getChange() != null &&
                       !pack.getSumResult().getChange().isEmpty() &&
                       pack.getPaybackType() != 3) {

            log.info("Payment has payback, but payback already make. ");
            environment.getPresentModule().takePresent(environment);

        }

    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public int getInactivityTimeout() {
        return 120;
    }

    @Override
    public void cancel(Intent intent) {

        // The intent is ignored; an external cancel opens the same confirmation dialog as the Exit
        // action.
        onCancel(true);
    }

    private void onCancel(boolean timeout) {
        log.info("Request to cancel payback");
        // The question dialog comes from the shared component factory, with Ok as the preselected
        // case.
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                B.get("Module.reinit.cancel", environment.getLocale()), 20, DC.cases(
                        9, environment.getLocale()), UserCase.Ok);
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("User make choise " + userCase);
                // On Ok the session pack becomes a payout pack holding only the change. When
                // ModuleHelper.toSavePayout accepts the old pack it is marked payback type 5.
                // Otherwise it is marked type 1 and carries a CashBackCard with a generated pin
                // code and the change amount. The processing module then takes over.
                if (userCase == UserCase.Ok) {
                    log.info("Exit to main menu, generate payout operation");
                    Pack pack = Session.getInstance().getPack();
                    Pack pkg = new Pack();
                    pkg.setPaymentType(2);
                    Payment parent = pack.getPayments().get(0);
                    Payment payment = new Payment();
                    payment.setSumOut(new Sum());
                    payment.setData(parent.getData());
                    if(ModuleHelper.toSavePayout(pack)){
                        pkg.setPaybackType(5);
                    }else{
                      pkg.setPaybackType(1);
                      pkg.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));
                    }
                    pkg.getPayments().add(payment);
                    pkg.setService(pack.getService());
                    pkg.setCommission(pack.getCommission());
                    pkg.setChangeNumber(pack.getChangeNumber());
                    Keeper keeper = new Keeper();
                    keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
                    pkg.setKeeper(keeper);
                    pkg.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(),
                                                      new Sum(), new Sum(), keeper.getSum(), null, null));
                    Session.getInstance().setPack(pkg);

                    environment.getProcessingModule().process(environment);
                } else {
                    log.info("Cancel action");
                    // Any other answer hands control back through the callback stored by the last
                    // screen action.
                    ModuleHelper.invoke(cancelListener);
                }

            }
        });

        // Shown on the context's shell.
        dialog.show(context.getShell());

    }

    private void toReinitMobile(Pack pack){
        // Payback data must be an InputElement holding the phone number; any other type throws
        // here.
        InputElement phone = (InputElement) pack.getPaybackData();
        Random random = new Random();
        // The sequence value is reduced modulo 32000, so 65001 becomes 1001. The check number is a
        // random value from 0 to 31999 and is not checked for uniqueness.
        int id = SequenceManager.getValueQuietly("operation-id");
        Operation operation = new Operation();
        operation.setFeHash(PaymentHelper.getFeHash());
        operation.setIdOperation(id % 32000);
        operation.setCheckNumber(random.nextInt(32000));
        // Only the complex cheque format adds a cheque_number element, taken from the cheque
        // generator.
        if(AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat",false)){
            operation.getInputElements().put("cheque_number",
             new InputElement("cheque_number", "cheque_number", ChequeGenerator.getInstance().getChequeNumber()));
        }
        operation.setDate(new Date());
        operation.setService(pack.getPaybackService());
        operation.setCommission(new Commission(1));
        operation.setDealer(environment.getDealer());
        operation.setPoint(environment.getPoint());
        operation.setPaymentSystem(environment.getPaymentSystem());
        // The phone number goes under key "id1" in form, views, titles and input elements, just as
        // an entered field would.
        operation.getForm().put("id1", phone.getValue());
        operation.getViews().put("id1", phone.getValueTitle());
        operation.getTitles().put("id1", phone.getKeyTitle());

        operation.getInputElements().put("id1",
          new InputElement(
                     "id1",
                     phone.getKeyTitle(),
                     phone.getValue(), phone.getValueTitle(),
                     0
          ));

        // By default the whole current keeper sum is paid to the payback service, in the third and
        // fourth positions, with nothing in the last two.
        Keeper keeper = Session.getInstance().getCurrentKeeper();
        operation.setSumResult(
              new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), keeper.getSum(),
                               keeper.getSum(), new Sum(), new Sum(), null, null));

        // Commission recalculation runs only for type 6 with this property on; type 8 always pays
        // the full keeper sum.
        if(AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm",false) &&
               pack.getPaybackType() == 6){
            // Looks up the menu item for the payback service; if none is found the full-sum
            // default stays.
            MenuByServiceIdVisitor v = new MenuByServiceIdVisitor(pack.getPaybackService().getId());
            MenuUtils.processMenu(v);
            if(v.getMenuItem() != null){

                // A copy of the input elements is passed to the personal commission lookup. A
                // personal commission overrides the menu item's commission.
                Map<String,Object> tmp = new HashMap<String, Object>(operation.getInputElements());
                Commission personal = ProviderHelper.getPersonalCommission(
                    tmp,
                    pack.getPaybackService().getId(),
                    pack.getPaybackService().getServiceTypeId()
                );
                Commission comm = personal != null ? personal : v.getMenuItem().getCommission();

                SumResult sr = CommissionCalculator.calculate(
                    keeper.getSum(),
                    keeper,
                    comm ,
                    pack.getPaybackService().getMinComm(),
                    pack.getPaybackService().getCommission(),
                    null,
                    pack.getPaybackService().getMaxSum(),
                    null,new Date(), "CASH", v.getMenuItem().isIgnoreMinMaxCommission(),
                    pack.getProviderFee(),
                    null
                );

                // with BDPN off, pay the whole sum when the commission leaves no payment or a change
                if (FederalNumberValidator.getInstance().isBdpnOff() &&
                        (sr.getOut().isEmpty() || !sr.getChange().isEmpty())) {
                    // Resetting comm and clearing personal keeps the personal-commission flag from
                    // being set on this fallback.
                    sr = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), keeper.getSum(),
                        keeper.getSum(), new Sum(), new Sum(), null, null);
                    comm = new Commission(1);
                    personal = null;

                    log.info("Corrected sum result: " + sr);
                }


                //dont send null cheques in operation
                if(!sr.getOut().isEmpty()){
                    //if no have changes - all ok, dont restart as payment
                    if(sr.getChange().isEmpty()){
                        // The calculated result and commission apply only when there is an
                        // outgoing sum and no change. A personal commission also sets the 0x4000
                        // flag bit. If the outgoing sum is empty, the full-sum default from above
                        // stays.
                        operation.setSumResult(sr);
                        operation.setCommission(comm);
                        if(personal != null){
                            log.info("Set personal mobile commission: " + personal);
                            operation.setFlags(operation.getFlags() | 0x4000);
                        }
                    }else{
                        //restart as payment

                        operation.setService(pack.getService());
                        // When the calculation leaves change, the operation is redirected to the
                        // original service with its commission, payment tool and cashless data. It
                        // is marked payback type 1, with the whole keeper sum in the sixth
                        // position.
                        operation.setCommission(pack.getCommission());
                        operation.setPaymentTool(pack.getPaymentTool());
                        operation.setCashlessData(pack.getCashlessData());
                        operation.setPaybackType(1);
                        operation.setSumResult(
                                new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(),
                                                 new Sum(), new Sum(), keeper.getSum(), null, null));

                        //clear form with sum field
                        for (InputElement ie : StoreHelper.clear(
                                pack.getPayments().get(0).getData()).values()) {
                            // Fields from the first original payment, after StoreHelper.clear,
                            // overwrite any same-key entries, including "id1" if present.
                            operation.getForm().put(ie.getKey(), ie.getValue());
                            operation.getViews().put(ie.getKey(), ie.getValueTitle());
                            operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
                            operation.getInputElements().put(ie.getKey(),ie);
                        }

                    }
                }
            }

        }


        Operation lastPayment = Session.getInstance().getLastPayment();
        if(lastPayment!=null){
            operation.setChangeDate(Session.getInstance().getChangeDate());
        }

        // Uses the JVM default locale, not the environment's locale.
        operation.setLocale(Locale.getDefault());

        // The operation owns the session's current keeper and gets an empty keeper as change.
        operation.setKeeper(keeper);
        operation.setChange(new Keeper());

        // Runs whether or not there is a last payment, so the change date is always taken from the
        // session.
        operation.setChangeDate(Session.getInstance().getChangeDate());
        // Marked offline, as the branch comments in process call this the offline report.
        operation.setOfflinePayment(true);

        try {
            // Sent synchronously. Only an Ok result clears the session keeper, so that money is
            // not counted again. A null or non-Ok result leaves the keeper in place.
            ProcessingResult process = context.getServerConnector().process(operation);
            log.info("Process mobile change " +
                         operation
                         + " with result: " + process);
            if(process != null && process.getType() == ProcessingResultType.Ok){
                Session.getInstance().setCurrentKeeper(null);
                // A single cheque prints only for type 6 and only when the original service asks
                // for it.
                if(pack.getService().isPrintSingleCheckOnMobileChange() &&
                        pack.getPaybackType() == 6){
                  context.getPrinterQueue().print(operation);
                }

            }
        } catch (ConnectorException ex) {
            // A connector failure is only logged; process still moves on to the present module.
            log.error(ex);
        }
    }

    /**
     * Reacts to menu screen actions: Next starts the input module for the chosen service, and Exit
     * opens the cancel confirmation.
     */
    private class LocalScreenListener extends ScreenAdapter {

        /**
         * Source of the redirect parameters for the next input module; null until setPack is
         * called.
         */
        private Pack prevPack;

        public void setPack(Pack pack) {
            prevPack = pack;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {

            // Stored on the outer module so the cancel dialog and the startup error paths can
            // invoke it.
            BaseReinitModule.this.cancelListener = cancelListener;

            if (ActionType.isNext(action)) {

                // The action data must hold a MenuItem under "item".
                MenuItem mi = (MenuItem) data.get("item");
                log.info("Select: " + mi.getService().getName() + ", id=" + mi.getService().getId());
                InputModule im = InputModuleFactory.getModule(mi.getService().getProviderType());
                // Service name and id, used to tag fault events.
                String srvId = mi.getService().getName() + "," + mi.getService().getId();
                String messageId = null;
                try {

                    // On the first selection of a run the change moves into a new pack that keeps
                    // the protected flag and change number. Later selections reuse that pack.
                    if (!packChanged) {
                        Pack currentPack = Session.getInstance().getPack();
                        Pack pack = new Pack();
                        Keeper keeper = new Keeper();
                        keeper.addPayback(
                            currentPack.getSumResult().getChange(),
                            currentPack.getKeeper().isProtected()
                        );

                        pack.setKeeper(keeper);
                        pack.setChangeNumber(currentPack.getChangeNumber());
                        Session.getInstance().setPack(pack);
                        packChanged = true;
                    }

                    // Each selection rebuilds the ending module and installs it, the item and the
                    // processing module into the shared environment before input starts.
                    em = ModuleFactory.createEndingModule(context, mi,new SimpleEndingModule(context));
                    environment.setMenuItem(mi);
                    environment.setProcessingModule(pm);
                    environment.setEndingModule(em);

                    Date now = new Date();

                    // Allowed coins and notes are both computed for the same instant.
                    environment.setAllowedCoins(
                            PaymentHelper.getAllowedUnits(mi, 4, now));

                    environment.setAllowedNotes(
                            PaymentHelper.getAllowedUnits(mi, 3, now));

                    // Redirect params come from prevPack for this service id, as a string.
                    environment.setInitData(ModuleHelper.getPaymentParams(prevPack, Integer.toString(mi.getService().getId())));

					log.info("Redirect params: " + environment.getInitData());

					im.start(environment,null);

                } catch (DescriptionException ex) {
                    // Each failure is logged and reported to the server as a SoftwareFault event
                    // tagged with the service. The cancel callback runs, and then an error dialog
                    // appears. Unknown throwables use the same message key as init failures.
                    log.error("Can't run module", ex);
                    context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault,
                                                                        srvId + "->DescriptionError: " + ex.getMessage()));
                    messageId = "Module.entry.create.desc";
                    ModuleHelper.invoke(cancelListener);
                } catch (ModuleInitException ex) {
                    log.error("Can't run module", ex);
                    context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault,
                                                                        srvId + "->InitError: " + ex.getMessage()));
                    messageId = "Module.entry.create.init";
                    ModuleHelper.invoke(cancelListener);
                } catch (Throwable ex) {
                    log.error("Unknown error", ex);
                    context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault,
                                                                        srvId + "->Unknown: " + ex.getMessage()));
                    messageId = "Module.entry.create.init";
                    ModuleHelper.invoke(cancelListener);
                }

                if (messageId != null) {
                    DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            B.get(messageId, environment.getLocale()),
                            10, DC.cases(1, environment.getLocale()), UserCase.Ok);
                    context.showDialog(dlg);
                }

            } else if (ActionType.isExit(action)) {
                log.info("User press Exit");
                // Exit passes false where cancel passes true; both open the same dialog.
                onCancel(false);
            }
        }
    }
}
