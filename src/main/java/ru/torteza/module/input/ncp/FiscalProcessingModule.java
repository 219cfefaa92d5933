/*
 * When the current session pack has payment type 0, this stores on the pack's first payment a
 * "fiscalkz-check" input element whose value is one more than the current value of the
 * "fiscalkz-operation-id" sequence. It then hands over to the inherited processing. A failure
 * while setting the field is logged and reported, but processing still continues.
 */
package ru.torteza.module.input.ncp;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.sequence.SequenceManager;

/**
 * Этот модуль при платеже с типом оплаты 0 проставляет значение поля: fiscalkz-check,
 * равное следующему значению счетчика: fiscalkz-operation-id
 */
public class FiscalProcessingModule extends ObsoleteProcessingModule {
    public FiscalProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment env) {
        // Any exception here, such as an empty payment list at get(0), is caught so that
        // super._process is still reached.
        try {
            if (Session.getInstance().getPack().getPaymentType() == 0) {
                Payment payment = Session.getInstance().getPack().getPayments().get(0);
                int current = SequenceManager.getInstance().getSequence("fiscalkz-operation-id").current();
                // The stored check number is the current value plus one, kept only in this local
                // variable. For example, if current() returns 41, the field value is "41"+1, that
                // is "42".
                current += 1;
                InputElement ie = new InputElement("fiscalkz-check", "Номер фискального чека", "" + current);
                payment.getData().put("fiscalkz-check", ie);
            }
        } catch (Exception e) {
            log.error(e, e);
            ProblemNotifier.notifyProblem("Error in FiscalProcessingModule: " + e.getMessage());
        }
        // This runs whether or not the field was set, so the inherited processing always happens.
        super._process(env);
    }
}
