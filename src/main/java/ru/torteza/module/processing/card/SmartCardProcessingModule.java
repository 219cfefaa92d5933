/*
 * Charges the pack's output sum through a smart-card processor before the inherited processing
 * runs. _process checks whether a card charge is needed and, if so, starts a ProcessTask on the
 * task executor using the card reader from CardProcessorStore. The task's execute calls the
 * processor and returns either its result or the exception. onResult copies returned Data into the
 * first payment and continues, retries after a dialog on IllegalArgumentException, and cancels the
 * pack on any other outcome. The card reader is ejected and released after each outcome except the
 * retry.
 */
package ru.torteza.module.processing.card;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdwbridge.sc.CardOperation;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.service.comission.SumResult;

public class SmartCardProcessingModule extends ObsoleteProcessingModule {


    private Environment env;

    /**
     * Card reader taken in _process and shared by every ProcessTask and by cardReaderRelease; it
     * is set before the first task starts.
     */
    private CardReader crd;

    public SmartCardProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment env) {
        this.env = env;


        try {
            Pack pack = Session.getInstance().getPack();

            SumResult sumResult = pack.getSumResult();
            // No output sum, an empty one, a cancelled pack or a non-zero payment type skips the
            // card and goes straight to the inherited processing.
            if (sumResult == null || sumResult.getOut() == null || sumResult.getOut().isEmpty() || pack.isCancel() || pack.getPaymentType() != 0) {
                log.info("Run no smartcard payment processing");
                super._process(env);
                return;
            }

            //запустить цикл процессинга

            log.info("Run smartcard payment processing");

            crd = CardProcessorStore.getInstance().getCardReader();

            // The optional terminal-id of the first payment is passed on to the processor; it may
            // be absent.
            InputElement tid = (InputElement) pack.getPayments().get(0).getData().get("terminal-id");

            context.getTaskExecutor().execute(new SmartCardProcessingModule.ProcessTask(sumResult.getOut(), tid));
        } catch (Exception e) {
            // A failure before the task starts cancels the pack but still runs the inherited
            // processing.
            log.error(e, e);
            ProblemNotifier.notifyProblem("Error in smartcard payment processing: " + e.getMessage());
            ModuleHelper.cancelPack(Session.getInstance().getPack());
            super._process(env);
        }
    }

    // запускает обработку предка
    private void realProcess(Environment env) {
        super._process(env);
    }

    private class ProcessTask implements Task {

        private final Sum out;
        private final InputElement tid;

        private ProcessTask(Sum out, InputElement tid) {
            this.out = out;
            this.tid = tid;
        }

        @Override
        public Object execute() {

            HashMap<String, String> params = new HashMap<String, String>();

            try {
                log.info("Process request");

                int sum = out.getBasicSum();

                if (tid != null) {
                    params.put("terminal-id", tid.getValue());
                }

                return CardProcessorStore.getInstance().getProcessor().process(crd, new CardOperation(sum, params));
            } catch (Exception ex) {
                return ex;
            }

        }

        @Override
        public void onResult(Object object) {

            log.info("Processing result: " + object);

            // Only a Data result counts as success; each element is put into the first payment
            // under its own key, replacing any entry with that key.
            if (object instanceof Data) {

                // наполняем значения в пакете
                Data data = (Data) object;
                if (data.getElements() != null) {
                    for (InputElement ie : data.getElements()) {
                        Payment payment = Session.getInstance().getPack().getPayments().get(0);
                        payment.getData().put(ie.getKey(), ie);
                    }
                }

                realProcess(env); // реальный процессинг
            }
            // обработаем ошибку процессинга
            else {
                // An IllegalArgumentException is shown with its message, and the charge is retried
                // when the dialog closes, reading the output sum from the pack again; the return
                // skips the card reader release, so the card stays in place for the retry.
                if (object instanceof IllegalArgumentException) {

                    // покажем ошибку и повторим операцию после закрытия диалога


                    String m = MessageFormat.format(
                            B.get("Module.processing.smartcard.wrongcard", env.getLocale()),
                            ((IllegalArgumentException) object).getMessage()
                    );
                    DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(
                            DialogType.Error,
                            m,
                            10,
                            DC.cases(8, env.getLocale(), new Object[]{new Object()}),
                            UserCase.Ok
                    );
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            context.getTaskExecutor().execute(new SmartCardProcessingModule.ProcessTask(Session.getInstance().getPack().getSumResult().getOut(), tid));
                        }
                    });
                    context.showDialog(dialog);

                    return; // дальше не идем
                }

                // Any other object, such as a different exception, cancels the pack before the
                // inherited processing runs.
                ModuleHelper.cancelPack(Session.getInstance().getPack());

                realProcess(env);

            }


            // высаживаем карточку и освобождаем картридер
            cardReaderRelease();

        }

        @Override
        public String getMessage() {
            // Wait text specific to the service id, falling back to the generic text.
            return B.get("Request.process.wait." + Session.getInstance().getPack().getService().getId(), env.getLocale(), B.get("Request.process.wait", env.getLocale()));
        }
    }

    /**
     * Вытолкнет карту и отключит картридер.
     */
    private void cardReaderRelease() {
        // If ejecting throws, disabling and releasing are skipped; only CardReaderException is
        // caught.
        try {
            crd.ejectCard();

            if (crd.isEnabled()) crd.disableDevice();

            crd.release();
        } catch (CardReaderException ex) {
            log.error("Card was not eject. Reason: " + ex.getMessage());
        }
    }

}
