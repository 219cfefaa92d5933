/*
 * Processes the session's payment pack and routes the result to printing or to ending the session.
 * When the pack does not hold exactly one payment and its out sum is not empty, the payments
 * become one GroupOperation. Otherwise the first payment becomes a single Operation that goes to
 * the fraud queue, to the server connector, or to a background ProcessTask for online processing.
 * Results from all three routes reach processingFinished, which either calls the ending module or
 * hands the operation to the print module. _process stores its Environment in a field that
 * processingFinished and the task's callbacks read later, so it must run before them.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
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
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * Virtual processing module: it decides where an operation goes and reacts to the server's answer.
 */
public class VirtualProcessingModule extends BaseProcessingModule {

    /**
     * Source of random check numbers in the range 0..31999, shared by the single and group paths.
     */
    private Random random = new Random();

    protected Logger log = Logger.getLogger("pay");
    /**
     * Set at the start of each _process call and read afterwards by processingFinished and the
     * ProcessTask callbacks, which can run after _process has returned.
     */
    private Environment environment;

    public VirtualProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment environment) {
        this.environment = environment;
        // реклама
        if (environment.getInitData() != null) {
            // A banner id in the init data records a show-and-payment event. The key is then
            // removed, so processing the same init data again does not record the event twice.
            Object bannerId = environment.getInitData().get("#bannerId");
            if (bannerId != null && bannerId instanceof Integer) {
                AppEnvironment.getInstance().addAdvEvent((Integer) bannerId, AdvStatisticType.BannerShowAndPayment);
                environment.getInitData().remove("#bannerId");
            }
        }

        // виртуалка всегда корректно завершает операцию
        Pack pack = Session.getInstance().getPack();
        // Cleared first so that a flag left over from an earlier run does not carry over. Only
        // processingFinished sets it again, on a null result.
        pack.setUnknownProcessResult(false);

        // Example: three payments with a non-empty out sum take the group path. One payment, or an
        // empty out sum, takes the single path, which uses only payment 0.
        if(pack.getPayments().size() != 1 && !pack.getSumResult().getOut().isEmpty()) {
            // группа операций
            // при отсутствии пополнения не группируем
            Date date = new Date();
            // для всех операций одна дата
            for(Payment p: Session.getInstance().getPack().getPayments()) {
                p.setDate(date);
            }
            // convert draws the operation id and check number. The dealer, locale and service type
            // come from the environment.
            GroupOperation go = convert(Session.getInstance().getPack());
            go.setDealer(environment.getDealer());
            go.setLocale(environment.getLocale());
            go.setServiceType(environment.getServiceType());

            log.info("Multi operation pack " + go);

            // отправка группы операций на сервер/фрод очередь
            if (context.getFraudQueue() != null &&
                    (pack.getService().getProcessingType() == null ||
                    pack.getService().getProcessingType() == ProcessingType.Offline ||
                    go.getSumResult().getOut().isEmpty())) {
                // The fraud queue is used only when it exists and the service processing type is
                // null or Offline, or the group's out sum is empty. Any other case is sent
                // straight to the server connector.
                context.getFraudQueue().putGroupOperation(go);
            } else {
                context.getServerConnector().sendGroupOperation(go);
            }
            // пошли дальше
            processingFinished(new ProcessingResult(ProcessingResultType.Ok), go);

        } else {
            // одиночная операция

            log.info("Process single virtual pack operation");

            Payment payment = pack.getPayments().get(0);

            // id 0..31999
            int id = SequenceManager.getValueQuietly("operation-id");
            // The sequence value is reduced modulo 32000, e.g. 70123 becomes 6123, keeping ids in
            // 0..31999.
            payment.setId(id % 32000);
            // doc 0..31999
            payment.setDoc(random.nextInt(32000));
            payment.setDate(new Date());

            // The operation is built from payment 0, with identity, dealer and point data from the
            // payment and the environment.
            PackUtility.printPack("Processing pack", pack);
            // создаем операцию по первой заполненной продукции
            Operation operation = new Operation();
            operation.setFeHash(PaymentHelper.getFeHash());
            operation.setService(pack.getService());
            operation.setCommission(pack.getCommission());
            operation.setIdOperation(payment.getId());
            operation.setCheckNumber(payment.getDoc());
            operation.setDate(payment.getDate());
            operation.setDealer(environment.getDealer());
            operation.setPoint(environment.getPoint());
            operation.setPaymentSystem(environment.getPaymentSystem());
            operation.setServiceType(environment.getServiceType());

            operation.setPaymentTool(pack.getPaymentTool());
            operation.setCashlessData(pack.getCashlessData());

            operation.setPaybackType(pack.getPaybackType());
			// ошибка выдачи сдачи
			operation.setChangeDispenseError(pack.isChangeDispenseError());

            SumResult sr = pack.getSumResult();
            // The pack's sum result is copied field by field, except that the out sum is replaced
            // by this payment's own sumOut.
            operation.setSumResult(new SumResult(
                    sr.getCash(),
                    sr.getCashLess(),
                    payment.getSumOut(),
                    sr.getOutProv(),
                    sr.getCommission(),
                    sr.getChange(),
                    sr.getProviderFee(),
                    sr.getCommService()
            ));
            operation.setLocale(environment.getLocale());
            operation.setKeeper(pack.getKeeper());

            // Each cleared input element fills four maps under the same key: raw value, display
            // value, field title and the element itself.
            for (InputElement ie: StoreHelper.clear(payment.getData()).values()) {
                operation.getForm().put(ie.getKey(), ie.getValue());
                operation.getViews().put(ie.getKey(), ie.getValueTitle());
                operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
                operation.getInputElements().put(ie.getKey(), ie);
            }


            // Bit mask built from printer, service and pack state. Example: printer error,
            // paperRequire 4 and a fiscal service give 0x1|0x200|0x20 = 0x221. paperRequire 3 sets
            // 0x200 even without a printer error.
            int flags = 0;
            if (environment.isPrinterError()) {
                flags |= 0x1;
                if (pack.getService().getPaperRequire().shortValue() == 4) {
                    flags |= 0x200;
                }
            }
            if (pack.getService().getPaperRequire().shortValue() == 3) {
                flags |= 0x200;
            }
            if (pack.getService().isFiscalService()) {
                flags |= 0x20;
            }
            if (pack.getService().getProcessingType() == ProcessingType.Online ||
                    pack.getService().getProcessingType() == ProcessingType.HalfOnline) {
                flags |= 0x10;
            }
            if (pack.isFraud()) {
                flags |= 0x40;
            }
            if (pack.isFixedSum()) {
                flags |= 0x800;
            }

            if (pack.isPersonalComm()) {
                flags |= 0x4000;
            }

            // The sms-agree entry sets 0x80 only when it is an InputElement whose value is exactly
            // "1".
            if (payment.getData().get("sms-agree") != null && payment.getData().get("sms-agree") instanceof InputElement) {
                InputElement ie = (InputElement) payment.getData().get("sms-agree");
                if ("1".equals(ie.getValue())) {
                    flags |= 0x80;
                }
            }

            operation.setFlags(flags);

            // The offline route is taken when the pack is not online-processed, or is marked as
            // fraud, or has 0x100 in the flags. All other packs go to the background task.
            if (!ModuleHelper.isOnlineProcessing(pack)
                    || pack.isFraud()
                    || (flags & 0x100) != 0) {

                log.info("Run offline processing: " + operation.getSumResult());
                // пробуем отправить на сервер или в фрод очередь
                if (context.getFraudQueue() != null &&
                        (pack.getService().getProcessingType() == null ||

                        pack.getService().getProcessingType() == ProcessingType.Offline ||
                        operation.getSumResult().getOut().isEmpty())) {
                    // The queue's result is fed straight to processingFinished, so an Error from
                    // the queue skips printing.
                    processingFinished(context.getFraudQueue().putOperation(operation), operation);
                } else {
                    try {
                        processingFinished(context.getServerConnector().process(operation), operation);
                    } catch (ConnectorException ex) {
                        log.error("Error on processing payment", ex);
                        // A connector failure is passed on as null, so the operation is marked as
                        // having an unknown result and is not printed.
                        processingFinished(null, operation);
                    }
                }
            } else {
                log.info("Run online payment processing");
                // A PIN is generated only when the pack has no cbc, the payout is PIN-only and
                // there is change. The PIN's nominal equals the change amount.
                if (pack.getCbc() == null &&
                        ModuleHelper.isPINPayoutOnly(pack)
                        && !operation.getSumResult().getChange().isEmpty()) {
                    operation.setPinCode(PinCodeGenerator.generate());
                    operation.setPinCodeNominal(operation.getSumResult().getChange());
                }

                // Online processing runs on the task executor. Its outcome arrives later in
                // ProcessTask.onResult, not here.
                context.getTaskExecutor().execute(new ProcessTask(operation, environment.getLocale()));
            }
        }
    }

    /**
     * Null marks the operation's result as unknown and then ends like Error: the ending module
     * runs and nothing is printed. Ok marks the payment as queued and prints. Any other result
     * type does nothing here.
     */
    private void processingFinished(ProcessingResult result, Operation operation) {

        log.info("Processing result: " + result);
        if (result == null || result.getType() == ProcessingResultType.Error) {
            if (result == null) {
                operation.setUnknownProcessResult(true);
            }
            // операция не прошла, чек не печатаем
            log.info("Skip printing");
            environment.getEndingModule().end(environment);
        } else if (result.getType() == ProcessingResultType.Ok) {
            // операция прошла
            Session.getInstance().setPaymentAddedToQueue(true);

            environment.setPrintOperation(operation);
            environment.getPrintModule().print(environment);
        }
    }

    /**
     * The id and check number drawn here belong to the group and are reused for the first child.
     */
    private GroupOperation convert(Pack pack) {
        int id = SequenceManager.getValueQuietly("operation-id") % 32000;
        // doc 0..31999
        int doc = random.nextInt(32000);

        Date date = new Date();

        GroupOperation go = new GroupOperation();
        go.setFeHash(PaymentHelper.getFeHash());
        List<ChildOperation> opers = new LinkedList<ChildOperation>();

        boolean commInChild = false;
        boolean isFirst = true;

        for (Payment p: pack.getPayments()) {
            // Each child gets its own copy of the pack's service. Its print name is replaced by
            // the "name" element's display value when that value is not blank.
            Service service = new Service(pack.getService());
            if (p.getData().get("name") != null && p.getData().get("name") instanceof InputElement) {
                InputElement ie = (InputElement) p.getData().get("name");
                if (ie.getValueTitle() != null && !ie.getValueTitle().trim().isEmpty()) {
                    service.setPrintName(ie.getValueTitle());
                }
            }

            ChildOperation cho;
            // With printByOne off, each later child draws a fresh id and check number. Three
            // payments draw three ids in total, the first shared with the group. With printByOne
            // on, children get null id and check number and the group is a single check.
            if (!pack.isPrintByOne()) {
                if (isFirst) {
                    cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), id, doc);
                    isFirst = false;
                } else {
                    cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), SequenceManager.getValueQuietly("operation-id") % 32000, random.nextInt(32000));
                }
            } else {
                cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), null, null);
            }

            for (InputElement ie: StoreHelper.clear(p.getData()).values()) {
                cho.getForm().put(ie.getKey(), ie.getValue());
                cho.getViews().put(ie.getKey(), ie.getValueTitle());
                cho.getTitles().put(ie.getKey(), ie.getKeyTitle());
                cho.getInputElements().put(ie.getKey(), ie);
            }
            opers.add(cho);
            // Remembers whether any payment carries its own commission, for the adjustment after
            // the loop.
            if (p.getSumСomm() != null && !p.getSumСomm().isEmpty()) {
                commInChild = true;
            }
        }

        // параметры группы
        go.setChildOperations(opers);
        go.setService(pack.getService());
        go.setCommission(pack.getCommission());
        go.setIdOperation(id);
        go.setCheckNumber(doc);
        go.setSingleCheck(pack.isPrintByOne());
        go.setKeeper(pack.getKeeper());
        // параметры первой операции
        go.getForm().putAll(opers.get(0).getForm());
        go.getViews().putAll(opers.get(0).getViews());
        go.getTitles().putAll(opers.get(0).getTitles());
        go.getInputElements().putAll(opers.get(0).getInputElements());
        // параметры пака
        go.setDate(date);
        go.setChange(pack.getChange());
        // The group takes the pack's whole SumResult, not a per-payment split.
        go.setSumResult(pack.getSumResult());
        // параметры для cbc
        if (pack.getCbc() != null) {
            // With a cbc present, the group carries its PIN code and nominal. The single path
            // generates a PIN instead.
            go.setPinCode(pack.getCbc().getPincode());
            go.setPinCodeNominal(pack.getCbc().getNominal());
        }

        // When commission is recorded on the children, the group-level commission is set to an
        // empty sum.
        if (commInChild) {
            go.getSumResult().setCommission(new Sum());
        }

        return go;
    }

    /**
     * Background job for online processing. execute runs the server call, and onResult handles its
     * return value, either a ProcessingResult or a ConnectorException.
     */
    private class ProcessTask implements Task {
        private static final int ATTEMPTS = 5;
        private static final int TIMEOUT = 5;
        private Operation operation;
        private Locale locale;
        public ProcessTask(Operation operation, Locale locale) {
            this.operation = operation;
            this.locale = locale;
        }
        @Override
        public Object execute() {
            try {
                long time = System.currentTimeMillis();
                // Only the Online type pings first. HalfOnline goes straight to process.
                if (operation.getService().getProcessingType() == ProcessingType.Online) {
                    for (int i = 0; i < ATTEMPTS; i++) {
                        try {
                            log.info("Pre-process request. Attempt " + (i + 1));
                            context.getServerConnector().ping();
                            log.info("Ping successed");
                            // The first successful ping leaves the retry loop and goes on to
                            // process.
                            break;
                        } catch (ConnectorException ex) {
                            // TIMEOUT is 5 and is compared against elapsed seconds, so a failed
                            // ping returns the exception once the last attempt has failed or more
                            // than 5 s have passed. Otherwise the loop sleeps one second and
                            // retries.
                            if (i == (ATTEMPTS - 1) || System.currentTimeMillis() - time > TIMEOUT * 1000L) {
                                return ex;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ie) {
                                    // The interrupt flag is restored, and the loop moves on to its
                                    // next attempt.
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }
                    }
                }
                log.info("Process request");
                // A ConnectorException from this call is caught below and returned as the result
                // object, so onResult sees a non-ProcessingResult.
                return context.getServerConnector().process(operation);
            } catch (ConnectorException ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            log.info("Processing result: " + object);
            // Anything that is not a ProcessingResult, such as a returned exception, goes to
            // processingFinished as null, so the result is unknown and nothing prints.
            if (object instanceof ProcessingResult) {
                ProcessingResult pr = (ProcessingResult) object;
                if (pr.getType() == ProcessingResultType.Ok) {
                    processingFinished((ProcessingResult)object, operation);
                } else {
                    // спросить что делать
                    log.info("Ask about action");
                    DialogScreen dialog;
                    // A non-blank server error text is shown inside the formatted message. Without
                    // it, the message key ends with the service id, e.g. service 42 uses
                    // "...error.action.srv42".
                    if(pr.getErrorText() != null && !pr.getErrorText().trim().isEmpty()) {
                        dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
                                MessageFormat.format(B.get("Module.processing.virtual.online.error.action.text", environment.getLocale()), pr.getErrorText()),
                                20,
                                DC.cases(17, environment.getLocale()),
                                UserCase.Cancel);
                    } else {
                        String mess = B.get("Module.processing.virtual.online.error.action.srv" + operation.getService().getId(), environment.getLocale(),
                                B.get("Module.processing.virtual.online.error.action", environment.getLocale()));
                        dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
                                mess,
                                20,
                                DC.cases(17, environment.getLocale()),
                                UserCase.Cancel);
                    }
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            log.info("User make choise " + userCase);
                            // Ok goes back to the input module to retry. Any other choice,
                            // including the Cancel default, makes a full payout.
                            if (userCase == UserCase.Ok) {
                                log.info("Go to input module");
                                environment.getInputModule().restore();
                            } else {
                                fullPayout(pr.getErrorText());
                            }
                        }
                    });
                    dialog.show(context.getShell());
                }


            } else {
                processingFinished(null, operation);
            }
        }

        /**
         * Cancels the pack and empties its commission, out, outProv and change, plus payment 0's
         * sumOut, so nothing is credited. The reinit module then takes over.
         */
        private void fullPayout(String errorText) {
            log.info("Make full payout");
            // мы должны все выплатить в нал
            // ничего не зачисляется на пополнение
            SumResult sr = Session.getInstance().getPack().getSumResult();
            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(new Sum());

            Session.getInstance().getPack().getPayments().get(0).setSumOut(new Sum());
            // The server's error text is kept in payment 0's data under "online-error-text" so
            // later steps can read it.
            if(errorText != null) {
                // сохраняем текст ошибки
                Session.getInstance().getPack().getPayments().get(0).getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
            }

            environment.getReinitModule().process(environment);
        }

        @Override
        public String getMessage() {
            // Waiting message shown while the task runs, in the locale given at construction.
            return B.get("Request.process.wait", locale);
        }
    }
}
