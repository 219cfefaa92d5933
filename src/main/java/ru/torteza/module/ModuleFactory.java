/*
 * Chooses the concrete implementation for each module step. Most create methods first resolve a
 * name, preferring the menu item's own service module setting when it is present and non-empty and
 * otherwise reading the matching Module.* property from AppDefaults. Known names are then mapped
 * to a new module built on the given context. An unknown or absent name returns the caller's
 * defaultModule unchanged, so callers must always pass a usable fallback;
 * getDefaultProcessingModule builds one such fallback for processing.
 */
package ru.torteza.module;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.ContentEndingModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.ending.SkipEndingModule;
import ru.torteza.module.input.ncp.FiscalProcessingModule;
import ru.torteza.module.input.ntscoffee.NtsCoffeeEndingModule;
import ru.torteza.module.input.ntscoffee.NtsCoffeePresentModule;
import ru.torteza.module.input.ntspay.NtspayCashPaymentModule;
import ru.torteza.module.input.ntspay.NtspayCurrencyPaymentModule;
import ru.torteza.module.input.ntssnack.NtspaySnackCashPaymentModule;
import ru.torteza.module.input.telepay.SequenceProcessingModule;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.CashAndCardPaymentModule;
import ru.torteza.module.payment.CashlessAutoPaymentModule;
import ru.torteza.module.payment.CreditCashPaymentModule;
import ru.torteza.module.payment.FPCashPaymentModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payment.lending.LendingPaymentModule;
import ru.torteza.module.payment.vimpelcom.VimpelcomPaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.payout.PayoutModuleDispatcherV2;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.BanneredPrintModule;
import ru.torteza.module.print.DelayBanneredPrintModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.AzerigasCardProcessingModule;
import ru.torteza.module.processing.AzersuCardProcessingModule;
import ru.torteza.module.processing.CardRevertProcessingModule;
import ru.torteza.module.processing.ExbankProcessingModule;
import ru.torteza.module.processing.NaxchevanCardProcessingModule;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.processing.VirtualProcessingModule;
import ru.torteza.module.processing.card.SmartCardProcessingModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.reference.menu.MenuItem;

/**
 * Механизм создания классов модулей на основе convention <br>
 * Выбирает класс модуля на основании свойств <br>
 * Module.xxxModuleName полученных от сервера или указанных в defaults.properties <br>
 * Если они не указанны то берется модуль указанный по умолчанию в метоже создания
 */public class ModuleFactory {
    /**
     * AppDefaults property keys; most serve as the fallback name source for one create method when
     * the menu item supplies no name.
     */
    private static final String ENDING_MODULE = "Module.ending.name";
    private static final String PROCESSING_MODULE = "Module.processing.name";
    private static final String REINIT_MODULE = "Module.reinit.name";
    private static final String CARD_PROCESSING_MODULE = "Module.cardprocessing.name";
    private static final String CARD_ENDING_MODULE = "Module.cardending.name";
    private static final String CASH_CURRENCY_PAYMENT_MODULE = "Module.cashcurrencymodule.name";
    private static final String CASH_PAYMEN_MODULE = "Module.cashmodule.name";
    private static final String PAYMENT_MODULE = "Module.paymentmodule.name";
    private static final String PAYOUT_MODULE = "Module.payout.name";
    private static final String PRESENT_MODULE = "Module.present.name";
    private static final String PRINT_MODULE = "Module.print.name";
    private static final String COMPLETIVE_MODULE = "Module.completive.name";

    /**
     * Unlike the other methods, it reads the property first and then overwrites it with the
     * service's ending setting. A non-empty per-service value therefore wins, and a service value
     * that is empty leaves the property name in place.
     */
    public static EndingModule createEndingModule(ApplicationContext context, MenuItem menuItem, EndingModule defaultModule) {
        String name = AppDefaults.getInstance().getProperty(ENDING_MODULE);

        // Every link from menuItem through service and modules to the ending value may be null;
        // any null link skips the override. Because the name is compared with the literal on the
        // left, a null name falls through to defaultModule.
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&&menuItem.getService().getModules().getEnding()!=null&&!menuItem.getService().getModules().getEnding().isEmpty()) {
            name = menuItem.getService().getModules().getEnding();
        }
        if ("content".equals(name)) {
            return new ContentEndingModule(context);
        }
        if ("nts-pay-coffee".equals(name)) {
            return new NtsCoffeeEndingModule(context);
        }
        if ("skip".equals(name)) {
            return new SkipEndingModule(context);
        }
        return defaultModule;
    }

    /**
     * The service value replaces the property lookup entirely. For example, a service process of
     * "virtual" yields a VirtualProcessingModule even when Module.processing.name is "exbank". A
     * name matching none of the branches returns defaultModule.
     */
    public static ProcessingModule createProcessingModule(ApplicationContext context, MenuItem menuItem, ProcessingModule defaultModule) {
        String name = null;

        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getProcess()!=null&&!menuItem.getService().getModules().getProcess().isEmpty()) {
            name = menuItem.getService().getModules().getProcess();
        } else {
            name = AppDefaults.getInstance().getProperty(PROCESSING_MODULE);
        }
        // Matching is exact and case-sensitive. Some accepted names are short tags and others are
        // class names, so "Virtual" or "smartcardprocessingmodule" would not match and would fall
        // through.
        if ("sequence".equals(name)) {
            return new SequenceProcessingModule(context);
        }
        if ("ncp-fiscal".equals(name)) {
            return new FiscalProcessingModule(context);
        }
        if ("exbank".equals(name)) {
            return new ExbankProcessingModule(context);
        }
        if("SmartCardProcessingModule".equals(name)) {
            return new SmartCardProcessingModule(context);
        }
        if("virtual".equals(name)) {
            return new VirtualProcessingModule(context);
        }
        if("AzersuCardProcessingModule".equals(name)) {
            return new AzersuCardProcessingModule(context);
        }
        if("AzerigasCardProcessingModule".equals(name)) {
            return new AzerigasCardProcessingModule(context);
        }
        if("NaxchevanCardProcessingModule".equals(name)) {
            return new NaxchevanCardProcessingModule(context);
        }
        return defaultModule;

    }

    public static ReinitModule createReinitModule(ApplicationContext context, MenuItem menuItem, ReinitModule defaultModule) {
        String name = AppDefaults.getInstance().getProperty(REINIT_MODULE);
        return defaultModule;
    }

    public static ProcessingModule createCardProcessingModule(ApplicationContext context, MenuItem menuItem, ProcessingModule defaultModule) {
        String name = null;
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getProcess()!=null&&!menuItem.getService().getModules().getProcess().isEmpty()) {
            name = menuItem.getService().getModules().getProcess();
        } else {
            name = AppDefaults.getInstance().getProperty(CARD_PROCESSING_MODULE);
        }
        return defaultModule;
    }

    public static EndingModule createCardEndingModule(ApplicationContext context, EndingModule defaultModule) {
        String name = AppDefaults.getInstance().getProperty(CARD_ENDING_MODULE);
        return defaultModule;
    }

    /**
     * Reads the same service payment setting as createCashPaymentModule and createPaymentModule.
     * So a service value of "ntspay" selects NtspayCurrencyPaymentModule here, and
     * NtspayCashPaymentModule in createCashPaymentModule.
     */
    public static BasePaymentModule createCashCurrencyPaymentModule(ApplicationContext context, MenuItem menuItem, BasePaymentModule defaultModule) {
        String name = null;
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getPayment()!=null&&!menuItem.getService().getModules().getPayment().isEmpty()) {
            name = menuItem.getService().getModules().getPayment();
        } else {
            name = AppDefaults.getInstance().getProperty(CASH_CURRENCY_PAYMENT_MODULE);
        }
        if ("ntspay".equals(name)) {
            return new NtspayCurrencyPaymentModule(context);
        }
        return defaultModule;
    }

    /**
     * Names are tested in order and the first exact match builds the module. A name such as
     * "lending", which is accepted only by createPaymentModule, returns defaultModule here.
     */
    public static BasePaymentModule createCashPaymentModule(ApplicationContext context, MenuItem menuItem, BasePaymentModule defaultModule) {
        String name = null;
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getPayment()!=null&&!menuItem.getService().getModules().getPayment().isEmpty()) {
            name = menuItem.getService().getModules().getPayment();
        } else {
            name = AppDefaults.getInstance().getProperty(CASH_PAYMEN_MODULE);
        }
        if ("ntspay".equals(name)) {
            return new NtspayCashPaymentModule(context);
        }
        if ("cashless-auto".equals(name)) {
            return new CashlessAutoPaymentModule(context);
        }
        if ("ntspay-snack".equals(name)) {
            return new NtspaySnackCashPaymentModule(context);
        }
        if ("make-credit".equals(name)) {
            return new CreditCashPaymentModule(context);
        }
        if("FPPaymentReg".equals(name)) {
            return new FPCashPaymentModule(context);            
        }
        if("VimpelcomPaymentModule".equals(name)) { 
        	return new VimpelcomPaymentModule(context);
        }
        return defaultModule;
    }

    /**
     * Only "cash-and-card" and "lending" are recognised here; any other resolved name returns
     * defaultModule.
     */
    public static PaymentModule createPaymentModule(ApplicationContext context, MenuItem menuItem, PaymentModule defaultModule) {
        String name = null;
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getPayment()!=null&&!menuItem.getService().getModules().getPayment().isEmpty()) {
            name = menuItem.getService().getModules().getPayment();
        } else {
            name = AppDefaults.getInstance().getProperty(PAYMENT_MODULE);
        }
        // Any Throwable raised while constructing CashAndCardPaymentModule, Errors included, is
        // swallowed without logging. Since name is then "cash-and-card", the lending check cannot
        // match and defaultModule is returned.
        try {
            if("cash-and-card".equals(name)) {
                return new CashAndCardPaymentModule(context);
            }
        } catch (Throwable t) {

        }
        if("lending".equals(name)) {
            return new LendingPaymentModule(context);
        }
        return defaultModule;
    }

    /**
     * Only "v2" is recognised here; it builds a PayoutModuleDispatcherV2, and every other name
     * returns defaultModule.
     */
    public static PayoutModule createPayoutModule(ApplicationContext context, MenuItem menuItem, PayoutModule defaultModule) {
        String name = null;
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getPayout()!=null&&!menuItem.getService().getModules().getPayout().isEmpty()) {
            name = menuItem.getService().getModules().getPayout();
        } else {
            name = AppDefaults.getInstance().getProperty(PAYOUT_MODULE);
        }
        if ("v2".equals(name)) {
            return new PayoutModuleDispatcherV2(context);
        }
        return defaultModule;
    }

    /**
     * Only "nts-pay-coffee" is recognised here, the same tag createEndingModule uses for its
     * coffee ending module.
     */
    public static PresentModule createPresentModule(ApplicationContext context, MenuItem menuItem, PresentModule defaultModule) {
        String name = null;
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getPresent()!=null&&!menuItem.getService().getModules().getPresent().isEmpty()) {
            name = menuItem.getService().getModules().getPresent();
        } else {
            name = AppDefaults.getInstance().getProperty(PRESENT_MODULE);
        }
        if ("nts-pay-coffee".equals(name)) {
            return new NtsCoffeePresentModule(context);
        }
        return defaultModule;
    }

    public static PrintModule createPrintModule(ApplicationContext context, MenuItem menuItem, PrintModule defaultModule) {
        String name = null;
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules()!=null&& menuItem.getService().getModules().getPrint()!=null&&!menuItem.getService().getModules().getPrint().isEmpty()) {
            name = menuItem.getService().getModules().getPrint();
        } else {
            name = AppDefaults.getInstance().getProperty(PRINT_MODULE);
        }
        // If either constructor throws, the Throwable is logged to the "pay" logger and execution
        // falls through to return defaultModule.
        try{
            if ("ShowcasePrintModule".equals(name)) {
                return new BanneredPrintModule(context);
            }
            if ("DelayBunneredPrintModule".equals(name)){
                return new DelayBanneredPrintModule(context);
            }
        }catch(Throwable e){
           Logger.getLogger("pay").error(e);
        }
        return defaultModule;
    }

    public static CompletiveModule createCompletiveModule(ApplicationContext context, MenuItem menuItem, CompletiveModule defaultModule) {
        return defaultModule;
    }

    /**
     * Builds the processing fallback. It returns CardRevertProcessingModule only when card revert
     * is on and the card module store is initialised, and ObsoleteProcessingModule otherwise.
     */
    public static ProcessingModule getDefaultProcessingModule(BaseApplicationContext context) {
		try {
			// The || short-circuits, so CardModuleStore is consulted only when
			// ModuleHelper.isCardRevert() returns true.
			if (!ModuleHelper.isCardRevert()
					|| !CardModuleStore.getInstance().isInit())
				return new ObsoleteProcessingModule(context);

			return new CardRevertProcessingModule(context);
		} catch (Throwable t) {
			// Any failure while checking or constructing, Errors included, is printed to standard
			// error and answered with ObsoleteProcessingModule.
			t.printStackTrace();
			return new ObsoleteProcessingModule(context);
		}
    }
}
