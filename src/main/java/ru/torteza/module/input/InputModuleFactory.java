/*
 * Hands out the input module for a provider type, creating each one lazily on first request and
 * caching it so later requests for the same type get the same instance. init must run first to
 * supply the ApplicationContext that every constructor receives. A null type yields null, as do
 * types the switch does not handle and a failed reflective load of the keeper module; none of
 * these nulls is cached, so such requests are retried on every call.
 */
package ru.torteza.module.input;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.advanced.AdvancedInputModule;
import ru.torteza.module.input.cardbalance.CardBalanceInputModule;
import ru.torteza.module.input.cardbalance.CardReportInputModule;
import ru.torteza.module.input.cashtocard.CardTransferInputModule;
import ru.torteza.module.input.cashtocard.CashToCardInputModule;
import ru.torteza.module.input.cashtonocard.CashToNoCardInputModule;
import ru.torteza.module.input.chcopy.CheckCopyInputModule;
import ru.torteza.module.input.dynamic.DynamicFormInputModule;
import ru.torteza.module.input.ecards.ECardsInputModule;
import ru.torteza.module.input.exit.ExitInputModule;
import ru.torteza.module.input.hopper.CoinHopperInputModule;
import ru.torteza.module.input.mobile.MobileFiscalInputModule;
import ru.torteza.module.input.mobile.MobileInputModule;
import ru.torteza.module.input.ntscoffee.NtsCoffeeBonusInputModule;
import ru.torteza.module.input.ntscoffee.NtsCoffeeInputModule;
import ru.torteza.module.input.ntssnack.NtsSnackInputModule;
import ru.torteza.module.input.paystat.AdvPayStatusInputModule;
import ru.torteza.module.input.paystat.PayStatusInputModule;
import ru.torteza.module.input.promo.PromoInputModule;
import ru.torteza.module.input.repayment.LastPaymentRepeatModule;
import ru.torteza.module.input.runner.RunnerModule;
import ru.torteza.module.input.site.LocalSiteInputModule;
import ru.torteza.module.input.universal.UniversalInputModule;
import ru.torteza.module.search.SearchProviderInputModule;
import ru.torteza.provider.ProviderType;

/**
 * Covers the raw EnumMap creation and the raw Class and Constructor used for the reflective load.
 */
@SuppressWarnings("unchecked")
public class InputModuleFactory {
    /**
     * One shared instance per provider type; nothing in this class removes entries, so a module
     * lives for the rest of the run once built.
     */
    private final static Map<ProviderType, InputModule> modules = new EnumMap(ProviderType.class);
    /**
     * Set by init; a module keeps the context it was built with, so calling init again only
     * affects modules not created yet.
     */
    private static ApplicationContext context;

    public static void init(ApplicationContext ctx) {
        context = ctx;
    }

    public static InputModule getModule(ProviderType providerType) {
        // Calling before init is a programming error, reported as NullPointerException.
        if (context == null)
            throw new NullPointerException("Factory not init");

        if (providerType == null) return null;

        // Cache hit: the same object is returned to every caller, so any state a module keeps is
        // shared across uses.
        InputModule im = modules.get(providerType);
        if (im != null) return im;

        // Types with no case here leave im null, which is returned without being cached.
        switch (providerType) {
            case UniversalProvider:
                im = new UniversalInputModule(context);
                break;
            case AdminProvider:
                im = new AdminInputModule(context);
                break;
            case Mobile:
                im = new MobileInputModule(context);
                break;
            case MobileFiscal:
                im = new MobileFiscalInputModule(context);
                break;
            case AdvancedProvider:
                im = new AdvancedInputModule(context);
                break;
            case ChCopyProvider:
                im = new CheckCopyInputModule(context);
                break;
            case PaymentStatusProvider:
                im = new PayStatusInputModule(context);
                break;
            case AdvPaymentStatusProvider:
                im = new AdvPayStatusInputModule(context);
                break;
            case PromoProvider:
                im = new PromoInputModule(context);
                break;
            case SearchService:
                im = new SearchProviderInputModule(context);
                break;
            case SiteProvider:
                im = new LocalSiteInputModule(context);
                break;
            case CoinHopperProvider:
                im = new CoinHopperInputModule(context);
                break;
            case ExitInputModule:
                im = new ExitInputModule(context);
                break;
            case RunExternal:
                im = new RunnerModule(context);
                break;
            case CardBalance:
                im = new CardBalanceInputModule(context);
                break;
            case CardReport:
                im = new CardReportInputModule(context);
                break;
            case CashToCard:
                im = new CashToCardInputModule(context);
                break;
            case CardTransferProvider:
                im = new CardTransferInputModule(context);
                break;
            case CashToNoCard:
                im = new CashToNoCardInputModule(context);
                break;
            case Keeper:
                // loaded by reflection
                try {
                    // The class is found only by name at run time and must have a public
                    // constructor taking ApplicationContext.
                    Class clazz = Class.forName("ru.torteza.module.input.keeper.KeeperInputModule");
                    Constructor ctr = clazz.getConstructor(ApplicationContext.class);
                    im = (InputModule) ctr.newInstance(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    im = null;
                }
                break;
            case ECardsProvider:
                im = new ECardsInputModule(context);
                break;
            case NtsCoffeeProvider:
                im = new NtsCoffeeInputModule(context);
                break;
            case NtsCoffeeBonusProvider:
                im = new NtsCoffeeBonusInputModule(context);
                break;
            case NtsSnackProvider:
                im = new NtsSnackInputModule(context);
                break;
            case EmptyInputModule:
                im = new EmptyInputModule(context);
                break;
            case LastPaymentRepeatProvider:
                im = new LastPaymentRepeatModule(context);
                break;
            case DynamicForm:
                im = new DynamicFormInputModule(context);
                break;
        }
        // A freshly built module is stored before returning, so the next call takes the cache
        // branch above.
        if (im != null)
            modules.put(providerType, im);

        return im;
    }

}
