/*
 * Copies a sequence position held in the current payment's input data into the shared sequence
 * manager, then runs the inherited processing step. Errors in that copy are logged and reported,
 * and the inherited step still runs.
 */
package ru.torteza.module.input.telepay;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.validator.sequence.util.SequenceManager;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;

public class SequenceProcessingModule extends ObsoleteProcessingModule {
    public static final String SEQ_NAME_KEY = "#sequence.name";
    public static final String SEQ_VALUE = "#sequence.value";

    public SequenceProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment env) {
        try {
             // The update happens only for a pack that is not cancelled and has payment type 0,
             // and it reads just the first payment.
             if (!Session.getInstance().getPack().isCancel()
                    && Session.getInstance().getPack().getPaymentType() == 0) {
                Payment payment = Session.getInstance().getPack().getPayments().get(0);

                String name = ((InputElement) payment.getData().get(SEQ_NAME_KEY)).getValue();
                String value = ((InputElement) payment.getData().get(SEQ_VALUE)).getValue();
                // A value of "42" sets the named sequence's current position to 42. A missing
                // entry or non-numeric text throws, and the catch below handles it.
                SequenceManager.getInstance().getSequence(name).setCurrent(Long.parseLong(value));
            }
        } catch (Exception e) {
            log.error(e, e);
            ProblemNotifier.notifyProblem("Error in SequenceProcessingModule: " + e.getMessage());
        }
        // Runs whether or not the sequence update succeeded.
        super._process(env);
    }	
	
}
