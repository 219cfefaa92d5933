/*
 * Repeats the session's last payment. _start takes the last stored pack and hands its payments,
 * sum, service and commission to the inherited _repeatPayment together with a sum screen
 * description. _createSSD picks that description by the last payment's provider type: a configured
 * type for mobile providers, the form's sum description for universal providers, or the first sum
 * screen in an advanced provider's scenario. Any other case falls back to a plain "sum"
 * description. _restore returns to the parent module when there is one and otherwise cancels.
 */
package ru.torteza.module.input.repayment;

import java.util.Collections;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Paths;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.operation.Operation;
import ru.torteza.parser.adv.ScenarioStore;
import ru.torteza.parser.uni.FormNotFoundException;

/**
 * Модуль повтора последнего платежа
 */
public class LastPaymentRepeatModule extends BaseInputModule {

    /**
     * Kept from _start so _restore can go back to the module that launched this one; may be null.
     */
    private Restorable parent;
    /**
     * Built once per module instance from the configured scenario and autocomplete paths; used
     * only for advanced providers.
     */
    private ScenarioStore scenarioStore = new ScenarioStore(Paths.getScenarioPath(), Paths.getAutoCompletePath());

    /**
     * Конструктор
     *
     * @param context - контекст приложения
     */
    public LastPaymentRepeatModule(ApplicationContext context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.parent = parent;

        Pack lastPack = Session.getInstance().getLastPack();

        SumScreenDescription ssd;
        try {
            // Runtime failures while building the description are rethrown as ModuleInitException,
            // the start method's declared error type.
            ssd = createSSD(environment);
        } catch (RuntimeException ex) {
            throw new ModuleInitException(ex);
        }
        _repeatPayment(environment, ssd, (lastPack.getPayments()), lastPack.getOperationSum(), lastPack.getService(),
                lastPack.getCommission());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        Operation lp = Session.getInstance().getLastPayment();
        Pack lastPack = Session.getInstance().getLastPack();
        // Both the last operation and the last pack must be present; if either is null the method
        // aborts with a RuntimeException carrying a fixed message.
        if (lp == null || lastPack == null) {
            throw new RuntimeException("\u041f\u0440\u043e\u0438\u0437\u043e\u0449\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0447\u0442\u0435\u043d\u0438\u0438 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u043e\u0432 \u043f\u043b\u0430\u0442\u0435\u0436\u0430");
        }
        SumScreenDescription ssd = null;

        // The provider type comes from the last operation's service, while the form and scenario
        // code used below come from the last pack's service.
        switch (lp.getService().getProviderType()) {
            case Mobile:
                ssd = InitModuleHelper.createSumScreenDescription();
                // Read from the "Provider.mobile.screen.sum" setting, defaulting to "sum".
                String sumType = AppDefaults.getInstance().getStringValue("Provider.mobile.screen.sum", "sum");
                ssd.setType(sumType);
                break;
            case UniversalProvider:
                try {
                    Form form = FormHelper.parseForm(lastPack.getService().getCode(), environment.getLocale());
                    if (form == null) {
                        throw new DescriptionException("Can't get form");
                    }
                    ssd = (SumScreenDescription) form.getSumDescription();
                    log.info("Screen show");
                } catch (FormNotFoundException | DescriptionException ex) {
                    // Checked lookup failures are wrapped in RuntimeException because this method
                    // declares no checked exceptions.
                    throw new RuntimeException(ex);
                }
                break;
            case AdvancedProvider:
                try {
                    Scenario scenario = scenarioStore.getScenario(lastPack.getService().getCode(), environment.getLocale());
                    // Scenario screens are scanned in the key set's iteration order, and the first
                    // whose description is a SumScreenDescription wins; if none matches, ssd stays
                    // null.
                    for (String key : scenario.getScreens().keySet()) {
                        if (scenario.getScreens().get(key).getDescription() instanceof SumScreenDescription) {
                            ssd = (SumScreenDescription) scenario.getScreens().get(key).getDescription();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                break;
        }

        // Covers provider types without a case above and advanced scenarios that have no sum
        // screen.
        if (ssd == null) {
            ssd = new SumScreenDescription();
            ssd.setType("sum");
        }
        return ssd;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _restore() {
        if (parent != null) {
            parent.restore();
        } else {
            cancel(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getDataContext() {
        // No data is exposed to other modules; the returned map is immutable.
        return Collections.EMPTY_MAP;
    }
}
