/*
 * Runs the cash payment for a service with a snack dispenser. If the pack is cancelled or its
 * payment type is not 0, it skips dispensing and goes straight to the inherited processing.
 * Otherwise it reads the Snack from the first payment and sends a dispense task to the snack
 * context's own executor. An anonymous StatusActionListener receives the result: on success it
 * calls super._process, and on failure it shows an error dialog whose closing calls cancelPay. The
 * fields snack and locale are set in _process and read later by the listener, cancelPay and the
 * inner task, so _process must run before the task executes.
 */
package ru.torteza.module.input.ntssnack;

import i18n.B;

import java.util.Locale;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;

import snack.machine.api.SnackMachine;
import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Snack;

/**
 * Модуль процессинга наличного платежа для сервисов с автоматом для выдачи снеков
 */
public class NtsSnackProcessingModule extends ObsoleteProcessingModule {

    /**
     * Key for the chosen Snack in the payment data map; _process casts whatever is stored there to
     * Snack.
     */
    public static final String SNACK_KEY = "#snack.product";

    private Snack snack;
    private Locale locale;
    /**
     * Context wrapper with its own executor, built with the wait code "snack-final", so the
     * dispense task runs on that executor and not the application's.
     */
    private SnackContextStub snackContext;

    /**
     * Конструктор модуля
     *
     * @param context Контектс выполнения приложения
     */
    public NtsSnackProcessingModule(ApplicationContext context) {
        super(context);
        this.snackContext = new SnackContextStub(context, "snack-final");
    }

    /**
     * Метод процессинга
     *
     * @param environment Окружение
     */
    @Override
    protected void _process(final Environment environment) {

        // Kept in a field because the listener and cancelPay read it after this method has
        // returned.
        locale = environment.getLocale();

        try {
            // попали ли мы сюда из-за ошибки его процессинга?
            if (Session.getInstance().getPack().isCancel() || Session.getInstance().getPack().getPaymentType() != 0) {
                log.info("No need to dispense snack");
                super._process(environment);
                return;
            }

            Payment payment = Session.getInstance().getPack().getPayments().get(0);
            // If the entry is missing, snack stays null; the task's snack.getId() then throws
            // inside its own try, and the exception becomes the task result.
            snack = (Snack) payment.getData().get(SNACK_KEY);

            StatusActionListener actionListener = new StatusActionListener() {
                public void onError(Object object) {

                    // Generic text, used when the failed result is a status, a single answer, an
                    // exception or null.
                    String msg = B.get("Module.processing.snack.error", locale);

                    if (object instanceof ResNumCntAnswer[]) {
                        ResNumCntAnswer[] answers = (ResNumCntAnswer[]) object;
                        // For a two-part dispense answer, the key is suffixed with the confirm
                        // part's result code (result 3 gives
                        // "Module.processing.snack.dispense.error.3"), and the general dispense
                        // error text is passed as the third argument.
                        msg = B.get("Module.processing.snack.dispense.error." + answers[1].getResult(),
                                locale,
                                B.get("Module.processing.snack.dispense.error", locale));
                    }

                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            msg,
                            10,
                            DC.cases(8),
                            UserCase.Ok
                    );

                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            // The payment is rolled back only after the customer closes the
                            // dialog, and the failed result is passed as the reason.
                            cancelPay(object, environment);
                        }
                    });

                    context.showDialog(dialog);
                }

                public void onSuccess() {
                    // A qualified super call is needed here, because inside the anonymous class a
                    // plain super would mean the listener's own supertype.
                    NtsSnackProcessingModule.super._process(environment);
                }
            };

            // The task gets the localized waiting message as its dialog text.
            snackContext.getTaskExecutor().execute(new LocalWait4FinishAction(
                            actionListener,
                            B.get("Module.processing.snack.dispense.wait", locale),
                            locale
                    )
            );

        } catch (Exception ex) {
            // Any exception while reading the payment or scheduling the task goes straight to the
            // rollback.
            cancelPay(ex, environment);
        }

    }

    /**
     * Откат платежа
     * @param obj Причина отката платежа
     * @param environment Контекст выполнения
     */
    private void cancelPay(Object obj, Environment environment) {
        String paymentModuleName = null;
        // Every link in the chain is null-checked; a missing link or an empty name leaves the name
        // null, which selects the rollback branch.
        if (environment.getMenuItem() != null &&
                environment.getMenuItem().getService() != null &&
                environment.getMenuItem().getService().getModules() != null &&
                environment.getMenuItem().getService().getModules().getPayment() != null &&
                !environment.getMenuItem().getService().getModules().getPayment().isEmpty())
            paymentModuleName = environment.getMenuItem().getService().getModules().getPayment();
        // For "cashless-auto" the pack is not cancelled and no problem is reported; the kiosk only
        // returns to the main menu.
        if ("cashless-auto".equals(paymentModuleName)) {
            log.info("Cancel pay: paymentModuleName = cashless-auto");
            log.info("Go to main menu");
            context.toMainMenu();
            log.info(B.get("Module.finish", locale));
        } else {
            ModuleHelper.cancelPack(Session.getInstance().getPack());
            // The reason object appears in the report through string concatenation.
            ProblemNotifier.notifyProblem("Error in NtsSnackProcessingModule: " + obj);
            // пакет уже отменён, повторный вызов уходит в обычный процессинг
            _process(environment);
        }
    }

    /**
     * Класс выполнения работы с апаратом выдачи снеков
     */
    private class LocalWait4FinishAction extends StatusTask {

        /**
         * Конструктор
         *
         * @param actionListener Слушатель результата выдачи
         * @param message        Сообщение в диалоге
         */
        public LocalWait4FinishAction(StatusActionListener actionListener, String message, Locale loc) {
            super(actionListener, message, loc);
        }

        /**
         * Действие над апаратом
         *
         * @return Результат действия
         */
        public Object execute() {
            Object object;
            try {
                // Replaces StatusTask's status query with a dispense request for the stored
                // snack's id and count.
                object = SnackMachine.getDefaultInstance().dispenseSnack(snack.getId(), snack.getCountToDispense());
            } catch (Exception ex) {
                // Returning the exception instead of throwing it lets onResult send it to onError
                // through its final branch.
                object = ex;
            }

            return object;
        }
    }
}
