/*
 * Input module that skips data entry and goes straight to money insertion. It builds a
 * "sum-credit" screen description, copies any redirect data into a fresh data map, sets "id1", and
 * starts the payment with that data.
 */
package ru.torteza.module.input;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;

public class EmptyInputModule extends BaseInputModule {

    public EmptyInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment env, Restorable parent) throws DescriptionException, ModuleInitException {
        log.info("Start empty input module");
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum-credit");
        ssd.setTitle("Внесите деньги");
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        // The three buttons are created with null init values.
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        ssd.setButtons(buttons);
        Map<String, Object> data = new HashMap<String, Object>();
        log.info("Reedirect data: " + env.getInitData());
        // Init data is optional; without it, the data holds only "id1".
        if (env.getInitData() != null) {
            ModuleHelper.fillStore(env.getInitData(), data);
        }
        // Put after the copy, so it replaces any "id1" coming from the redirect data; the value is
        // the current time in milliseconds as a decimal string.
        data.put("id1", String.valueOf(new Date().getTime()));
        _startPayment(env, ssd, data, null, null, null);
    }

    @Override
    protected void _restore() {
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
