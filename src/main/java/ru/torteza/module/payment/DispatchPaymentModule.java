/*
 * Routes a payment to a cash module, a foreign-currency cash module, a card module or a POS
 * terminal module. _startPayment reads the service's payment schema flags, the session keeper's
 * sum, the terminal warning mask and the cashless settings. From these it goes straight to cash,
 * shows an error, or asks the user through a variant dialog whose answer leads to toCash or
 * toCard. Each route stores its chosen module in pm, and cancel and canRedirect forward to pm, so
 * they rely on a route having been taken first. The two cash modules are rebuilt on every
 * _startPayment, while the card and POS modules are made once in the constructor.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.app.TermEnv;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.pos.PosPaymentModule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

public class DispatchPaymentModule extends BasePaymentModule {
    /**
     * Simple cash module, rebuilt by each _startPayment for the current menu item; toCash picks it
     * when the service currency is missing or equals the default cash currency.
     */
    private BasePaymentModule cspm;
    /**
     * Currency cash module, rebuilt alongside cspm; toCash picks it when the service names a
     * currency code that differs from the default cash currency.
     */
    private BasePaymentModule ccpm;

    /**
     * Created only if the card module store reported init during construction; otherwise it stays
     * null, and the card check in _startPayment treats the card module as missing.
     */
    BasePaymentModule cardPM;
    /**
     * The module chosen by the last route; cancel and canRedirect delegate to it.
     */
    private BasePaymentModule pm;
	private BasePaymentModule ppm;
    Logger log = Logger.getLogger("pay");
    /**
     * One wait screen is reused across payments; its text is reset to the localized wait message
     * each time the card check runs.
     */
    WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    /**
     * Panel for the custom payment-variant dialog, used only when Module.payment.variant.custom is
     * true and the panel is non-null.
     */
    final CompletePanel paymentVariant ;

    public DispatchPaymentModule(ApplicationContext context) {
		super(context);
        // Any throwable from the store check or from building the card module is swallowed, so
        // cardPM simply stays null.
        try {
            if(CardModuleStore.getInstance().isInit())
                cardPM = new CardPaymentModule(context);
        } catch (Throwable e) {
        }
		// A failure creating the POS module is logged and leaves ppm null; toPos then reports the
		// card route as unavailable and returns to the main menu.
		try {
            ppm = new PosPaymentModule(context);
        } catch(Throwable t){
            log.debug("Error on create POS payment module", t);
        }
        // Cast to CompletePanel so _startPayment can initialise it with ModuleHelper data and wrap
        // it in a CustomPopupDialog.
        paymentVariant = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("payment-variant");
	}


    @Override
    protected void _startPayment(final Environment environment, final CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        Service service = Session.getInstance().getPack().getService();

        // Both cash modules are rebuilt here, each wrapping a fresh default instance for this
        // environment's menu item, before any route is chosen.
        cspm = ModuleFactory.createCashPaymentModule(context, environment.getMenuItem(),new CashPaymentModule(context));
        ccpm = ModuleFactory.createCashCurrencyPaymentModule(context, environment.getMenuItem(), new CashCurrencyPaymentModule(context));
		log.info("Payment schema flags =  " + service.getPaymentSchemaFlags() + " for service id = " + service.getId());

        // Card payment is ruled out once the session keeper already holds a non-empty sum; canCard
        // false sends control to the final else branch, which goes to cash or shows an error.
        boolean canCard = true;

        if(Session.getInstance().getPack().getKeeper() != null &&  !Session.getInstance().getPack().getKeeper().getSum().isEmpty())
            canCard = false;

        TerminalState terminalStatus = StateFacade.getState();
        log.info("Terminal state: " + terminalStatus);
        if(TermEnv.getPos()!=null)
            log.info("Pos state: " + TermEnv.getPos().getLastState());

        // True when warning-mask bit 32 is set and bit 2 is clear; for example a mask of 32 gives
        // true, while 34 (32|2) gives false.
        final boolean cashinError = (terminalStatus.getWarningMask() & 32) > 0 && (terminalStatus.getWarningMask() & 2)  == 0;

        // With no point in the environment, the payment counts as not cashless.
        final boolean isCashless = environment.getPoint()!=null && environment.getPoint().isCashless();
        // A cashless point can still use the cash route only when the configured cash acceptor is
        // ValidatorCashless; the checks below combine these as !isCashless || isCashlessDriver.
        final boolean isCashlessDriver = DeviceType.ValidatorCashless.equals( Configuration.getInstance().getCashAcceptorConfiguration().getDeviceType());


        // Bit 4 of the schema flags opens the card path, and bits 1 and 2 say whether cash or cbc
        // is also allowed. For example, flags 5 (4|1) allow card and cash, while flags 4 allow
        // card only.
        if(canCard && (service.getPaymentSchemaFlags() & 4) > 0) {
            final boolean isCash = (service.getPaymentSchemaFlags() & 1) > 0;
            final boolean isCbc = (service.getPaymentSchemaFlags() & 2) > 0;
            // The readiness checks and the dialogs run on the task executor behind the wait
            // screen; both outer branches clear the wait screen before routing.
            context.getTaskExecutor().submit(new Callable() {
                public Object call() throws Exception {

                    waitScreen.setText(B.get("Dialog.wait", environment.getLocale()));
                    context.showWait(waitScreen);

                    // The card module is unusable when it is null, not ready, or in
                    // card-reader-only mode; this branch runs only if the POS is also not
                    // operable.
                    if ((cardPM == null || !CardModuleStore.getInstance().isReady() || CardModuleStore.getInstance().isCardReaderOnly()) && !isPosReady()){
                        context.showWait((WaitScreen) null);
                        // With no cash or cbc option, a cash-in error, or a cashless point without
                        // the cashless driver, there is no cash fallback, so the error is shown;
                        // otherwise the payment falls back to cash.
                        if (!isCash && !isCbc || cashinError || isCashless && !isCashlessDriver)	{
                            log.info("Card module is not present, show error");
                            showCardError(environment, "Provider.card.nocm");
                        } else {
                            toCash(environment, sumScreen);
                        }
                    } else {
                        context.showWait((WaitScreen) null);
                        // A card-only service with an operable POS goes straight to the POS module
                        // without asking.
                        if (!isCash && !isCbc && isPosReady()) {
                            toPos(environment, sumScreen);
                        } else {
                            // Without a POS terminal, the card module store receives the
                            // environment's point as its reference before any card route.
                            if (TermEnv.getPos() == null)
                                CardModuleStore.getInstance().setReference(environment.getPoint());

                            // Card-only services, and POS-less terminals whose card store already
                            // has a current session, skip the question and go to card.
                            if (!isCash && !isCbc || (TermEnv.getPos() == null && CardModuleStore.getInstance().getCurrentSession()!=null) ) {
                                toCard(environment, sumScreen);
                            } else {
                                // The cash-or-card question is offered only when cash is usable;
                                // otherwise the cash-in error dialog offers card or the main menu.
                                if (!cashinError && (!isCashless || isCashlessDriver)) {
                                    log.info("Card module is present, ask about payment method");
                                    // The Ok button reads cbc for a cashless point and cash
                                    // otherwise; in the standard dialog Ok leads to toCash and
                                    // Cancel to card.
                                    String cbcOrCash = isCashless ? B.get("Module.payment.variant.cbc", environment.getLocale()) :  B.get("Module.payment.variant.cash", environment.getLocale());
                                    final DisplayedUserCase[] variantCases = new DisplayedUserCase[]{
                                            new DisplayedUserCase(UserCase.Ok,  cbcOrCash     ),
                                            new DisplayedUserCase(UserCase.Cancel,  B.get("Module.payment.variant.card", environment.getLocale())) };

                                    // Buttons for the optional commission confirmation that
                                    // PaymentVariantListener shows before a card route.
                                    final DisplayedUserCase[] casesCommission = new DisplayedUserCase[]{
                                            new DisplayedUserCase(UserCase.Ok,
                                                    B.get("Module.payment.card.dialog.commission.ok", environment.getLocale())),
                                            new DisplayedUserCase(UserCase.Cancel,
                                                    B.get("Module.payment.card.dialog.commission.cancel", environment.getLocale())) };

                                    // The custom panel dialog needs both the property and a
                                    // created panel; otherwise a standard question dialog with
                                    // variantCases is shown.
                                    if (AppDefaults.getInstance().getBooleanProperty("Module.payment.variant.custom", false) && paymentVariant != null) {
                                        Map<String, Object> data = new HashMap<String, Object>();
                                        // The panel is initialised with an empty data map through
                                        // ModuleHelper.createCompleteInit for this environment.
                                        paymentVariant.init(ModuleHelper.createCompleteInit(environment, data));
                                        CustomPopupDialog cpd = new CustomPopupDialog(paymentVariant, 45, "CASH",true);
                                        cpd.addListener(new CustomDialogListener() {
                                            @Override
                                            public void onClose(Object type) {
                                                // The close value is matched as a string: CASH and
                                                // BANKCARD route, PREV restores the template module
                                                // if it is active and the input module otherwise,
                                                // and any other string goes to the main menu. A
                                                // non-string value does nothing.
                                                if(type instanceof String) {
                                                    String s = (String) type;
                                                    if("CASH".equals(s))
                                                        toCash(environment, sumScreen);
                                                    else if ("BANKCARD".equals(s))
                                                        toCard(environment, sumScreen);
                                                    else if("PREV".equals(type)) {
                                                        log.info( "Action: Prev");
                                                        if(environment.getTemplateModule()!=null && environment.getTemplateModule().isActive())
                                                            environment.getTemplateModule().restore();
                                                        else
                                                            environment.getInputModule().restore();
                                                    }
                                                    else
                                                        context.toMainMenu();
                                                }
                                            }
                                        });
                                        context.showDialog(cpd);
                                    } else {
                                        final DialogScreen variantDialog = ComponentFactory.getInstance().createDialog(
                                                DialogType.Question,
                                                B.get("Module.payment.variant", environment.getLocale()), 20,
                                                variantCases,
                                                UserCase.Ok);
                                        // PaymentVariantListener handles the answer and can show
                                        // this question again if the commission prompt is
                                        // declined.
                                        variantDialog.addListener(new PaymentVariantListener(DispatchPaymentModule.this, environment, sumScreen,
                                                casesCommission,
                                                variantCases));
                                        variantDialog.show(context.getShell());
                                    }
                                } else {
                                    log.info("Cashin in error. Ask about card-payment method");
                                    final DisplayedUserCase[] cases = new DisplayedUserCase[]{
                                            new DisplayedUserCase(UserCase.Ok,
                                                    B.get("Module.payment.cashinerror.ok", environment.getLocale())),
                                            new DisplayedUserCase(UserCase.Cancel,
                                                    B.get("Module.payment.cashinerror.cancel", environment.getLocale())) };
                                    // Cancel is passed as this dialog's default case; Cancel
                                    // returns to the main menu, while Ok goes to card.
                                    final DialogScreen cashinErrorDialog = ComponentFactory.getInstance().createDialog(
                                            DialogType.Question,
                                            B.get("Module.payment.cashinerror.title", environment.getLocale()), 20,
                                            cases,
                                            UserCase.Cancel);
                                    cashinErrorDialog.addListener(new DialogListener() {
                                        public void dialogClosed(UserCase paramUserCase) {

                                            if (paramUserCase == UserCase.Ok)
                                                toCard(environment, sumScreen);
                                            else {
                                                context.toMainMenu();
                                            }

                                        }
                                    });
                                    cashinErrorDialog.show(context.getShell());
                                }

                            }
                        }
                    }
                    return null;
                }
            });
        } else { 
            // Without the card path, cash is used only if it passes the same usability test as
            // above; otherwise the card error key is shown.
            if (!cashinError && (!isCashless || isCashlessDriver)){
                toCash(environment, sumScreen);
            } else  {
                log.info("Can not pay with card, show error");
                showCardError(environment, "Provider.payment.error.card");
            }	

        }
    }
	
	@Override
	public void startPaymentByCash(Environment environment,	CommonSumScreen sumScreen) {
		// Skips every card check and goes to cash with whichever cash modules the last
		// _startPayment built.
		toCash(environment, sumScreen);
	}

    final void toCard(Environment environment, CommonSumScreen sumScreen) {
        // When a POS terminal exists, the card route always means POS, even if cardPM is set.
        if(TermEnv.getPos()!=null)
            toPos(environment, sumScreen);
        else {
            log.info("Dispatcher: open card payment module");
            // pm is set before starting, so cancel and canRedirect reach the card module.
            pm = cardPM;
            cardPM._startPayment(environment, sumScreen, null);
        }
    }

    final void toPos(Environment environment, CommonSumScreen sumScreen){
        log.info("Dispatcher: open POS payment module");
        // ppm is null only when its construction failed; the wait screen is cleared so the error
        // dialog is visible.
        if (ppm == null) {
            log.info("POS payment module is not available, show error");
            context.showWait((WaitScreen) null);
            showCardError(environment, "Provider.card.nocm");
            return;
        }
        pm = ppm;
        ppm._startPayment(environment, sumScreen, null);
    }

    /**
     * An error dialog with the message of the key; closing it returns to the main menu.
     */
    private void showCardError(Environment environment, String key) {
        DialogScreen dialog = ComponentFactory
                .getInstance()
                .createDialog(DialogType.Error,
                        B.get(key, environment.getLocale()), 10,
                        DC.cases(8, environment.getLocale()),
                        UserCase.Ok);
        dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase paramUserCase) {
                context.toMainMenu();
            }
        });
        context.showDialog(dialog);
    }

    final void toCash(Environment environment, CommonSumScreen sumScreen) {
        MenuItem mi =  environment.getMenuItem();
        // The session service takes priority; the menu item's service is used only when the
        // session pack has none.
        Service service = Session.getInstance().getPack().getService() == null ? mi.getService() : Session.getInstance().getPack().getService();

        // A null or empty service currency, or one equal to the default cash currency, keeps the
        // simple cash module; any other code picks ccpm.
        if (service.getCurrencyCode() != null
                && !service.getCurrencyCode().isEmpty()
                && !CashFactory.getDefaultInstance().getCurrency().equals(service.getCurrencyCode())) {
            log.info("Dispatcher: open currency cash payment module");
            pm = ccpm;
        } else {
            log.info("Dispatcher: open simple cash payment module");
            pm = cspm;
        }

        // Every route in this class starts its module with no external observer.
        pm._startPayment(environment, sumScreen, null);
    }

    static boolean isPosReady(){
        // A POS counts as ready only when present and reporting operable; toCard itself checks
        // only for presence.
        return TermEnv.getPos()!=null && TermEnv.getPos().isOperable();
    }
    
    @Override
    public void cancel(Intent intent) {
        // Forwards to the module picked by the last route.
        pm.cancel(intent);
    }
    
    @Override
    public boolean canRedirect() {
        return pm.canRedirect();
    }
    
}
