/*
 * Before the inherited processing, asks the server for a cred-option value for the contract.
 * Depending on the answer, the user is asked up to two questions, and the answers are stored in
 * the first payment's data as cred-prep and use-acc. _process hands a GetUserCases task to the
 * context's task executor; execute sends the get-cred-option request, and onResult reads the reply
 * and continues through dialogs to realProcess. An error reply, a connector failure, or a missing
 * or unknown option ends in showError, which cancels the pack and starts the payout module once
 * its dialog closes. Cancelled packs and non-zero payment types go straight to processing.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;

public class ExbankProcessingModule extends ObsoleteProcessingModule {

    /**
     * Writes to the logger named "pay"; inside this class and its inner classes it hides any
     * inherited log.
     */
    private Logger log = Logger.getLogger("pay");

    public ExbankProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(final Environment env) {
        PackUtility.printPack("ExpressBank pack", Session.getInstance().getPack());
        try {
            // Only an active pack with payment type 0 is checked with the server; the others go
            // straight to the inherited processing.
            if (Session.getInstance().getPack().isCancel() || Session.getInstance().getPack().getPaymentType() != 0) {
                log.info("No need to process payment in bank");
                realProcess(env);
            } else {
                context.getTaskExecutor().execute(new GetUserCases(env));
            }
        } catch (Exception e) {
            log.error(e, e);
            cancelPack(Session.getInstance().getPack());
            ProblemNotifier.notifyProblem("Error in ExbankProcessingModule: " + e.getMessage());
            env.getPayoutModule().startPayout(env);
        }
    }

    /**
     * Turns the pack into a full payout: change becomes cash plus cashless, for example 300 + 100
     * = 400, and commission and both outputs are emptied.
     */
    private void cancelPack(Pack pack) {
        log.info("Cancel pack");
        SumResult sumResult = pack.getSumResult();
        sumResult.setChange(sumResult.getCash().add(sumResult.getCashLess()));
        sumResult.setCommission(new Sum());
        sumResult.setOut(new Sum());
        sumResult.setOutProv(new Sum());
        pack.setCbc(null);
        PackUtility.cancelPackage(pack);
        // Puts back the SumResult taken before cancelPackage, so the pack ends with these adjusted
        // sums whatever cancelPackage did to that field.
        pack.setSumResult(sumResult);
        pack.setCancel(true);
    }

    /**
     * Gives the inner task and dialog listeners a way to reach the inherited processing.
     */
    private void realProcess(Environment env) {
        super._process(env);
    }

    /**
     * Task for the context's task executor: execute makes the server request and onResult handles
     * its outcome.
     */
    private class GetUserCases implements Task {

        Environment env;

        public GetUserCases(Environment enviroment) {
            env = enviroment;
        }

        @Override
        public Object execute() {
            Map<String, InputElement> form = new HashMap<String, InputElement>();
            // The provider output sum is sent as text under sum, and the contract number from the
            // first payment's data under id1.
            String out = String.valueOf(Session.getInstance().getPack().getSumResult().getOutProv().getSum());
            form.put("id1", StoreHelper.getElement("contract-no", Session.getInstance().getPack().getPayments().get(0).getData()));
            form.put("sum", new InputElement("sum", "sum", out));
            RequestData rd = new RequestData();
            rd.setFunction("get-cred-option");
            // The service id is narrowed to short for the request; a provider id is added only
            // when the service has a provider.
            rd.setIdService((short) Session.getInstance().getPack().getService().getId());
            rd.setParamsIe(form);
            if (Session.getInstance().getPack().getService().getProvider() != null) {
                rd.setIdProvider(Session.getInstance().getPack().getService().getProvider().getId());
            }
            log.info("Выполняю advanced запрос, параметры: " + rd);
            try {
                return context.getServerConnector().request(rd);
            } catch (ConnectorException ex) {
                return ex;
            }

        }

        @Override
        public void onResult(Object object) {
            log.info("Получен ответ: " + object);
            if (object instanceof Exception) {
                showError((Exception) object, B.get("Module.processing.exbank.dialog.exception", env.getLocale()), env);
            } else {
                Response<Data> resp = (Response<Data>) object;
                // Both the server and the service error codes must be 0; anything else shows the
                // general error and ends in a payout.
                if (resp.getServerError() == 0 && resp.getServiceError() == 0) {
                    String credOption = null;
                    if (resp.getData() != null && resp.getData().getElements() != null) {
                        List<InputElement> ie = resp.getData().getElements();
                        credOption = getValue("cred-option", ie);
                    }
                    if (credOption != null) {
                        log.debug("cred-option value: " + credOption);
                        // The option is saved as received, before the switch parses it as a
                        // number.
                        Session.getInstance().getPack().getPayments().get(0).getData().put("cred-option", new InputElement("cred-option", "cred-option", credOption, credOption, credOption, 0));
                        switch (Integer.parseInt(credOption)) {
                            // Option 1 asks nothing: cred-prep and use-acc are both 0 and
                            // processing continues at once.
                            case 1: {
                                Session.getInstance().getPack().getPayments().get(0).getData().put("cred-prep", new InputElement("cred-prep", "cred-prep", "0", "0", "0", 0));
                                Session.getInstance().getPack().getPayments().get(0).getData().put("use-acc", new InputElement("use-acc", "use-acc", "0", "0", "0", 0));
                                realProcess(env);
                                break;
                            }
                            // Option 2 fixes use-acc at 0 and asks a single question for
                            // cred-prep.
                            case 2: {
                                Session.getInstance().getPack().getPayments().get(0).getData().put("use-acc", new InputElement("use-acc", "use-acc", "0", "0", "0", 0));
                                DialogScreen dialog = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.2", env.getLocale()), "cred-prep", null, null);
                                ExbankProcessingModule.this.context.showDialog(dialog);
                                break;
                            }
                            // Options 3 and 4 ask two questions in turn, the first setting
                            // cred-prep and the second use-acc; only the texts differ. For
                            // example, option 3 answered Cancel then Ok stores cred-prep 1 and
                            // use-acc 0.
                            case 3: {
                                DialogScreen dialog = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.3.1", env.getLocale()), "cred-prep", B.get("Module.processing.exbank.dialog.message.credoption.3.2"), "use-acc");
                                ExbankProcessingModule.this.context.showDialog(dialog);
                                break;
                            }
                            case 4: {
                                DialogScreen dialog = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.4.1", env.getLocale()), "cred-prep", B.get("Module.processing.exbank.dialog.message.credoption.4.2"), "use-acc");
                                ExbankProcessingModule.this.context.showDialog(dialog);
                                break;
                            }
                            // Any other number is treated like a missing option.
                            default: {
                                log.info("Wrong cred-option value");
                                showError(null, B.get("Module.processing.exbank.dialog.error.other", env.getLocale()), env);
                            }
                        }
                    } else {
                        log.debug("cred-option not find in response");
                        showError(null, B.get("Module.processing.exbank.dialog.error.other", env.getLocale()), env);
                    }
                } else {
                    showError(null, B.get("Module.processing.exbank.dialog.error", env.getLocale()), env);
                }
            }
        }

        @Override
        public String getMessage() {
            return B.get("Request.wait", env.getLocale());
        }

        /**
         * Linear search that returns the value of the first element with a matching key, or null
         * when none matches; every element must have a non-null key.
         */
        private String getValue(String key, List<InputElement> inputElements) {
            for (InputElement ie : inputElements) {
                if (ie.getKey().equals(key)) {
                    return ie.getValue();
                }
            }
            return null;
        }

        /**
         * Builds a question whose answer is stored in the first payment's data under option:
         * Cancel stores "1" and any other case "0". With message2 and option2 both set, the same
         * dialog asks a second question for option2, and processing starts only after that answer;
         * otherwise it starts after the first.
         */
        private DialogScreen createDialog(String message, final String option, final String message2, final String option2) {
            // The data map is taken once, so both answers go to the same first payment.
            final Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
            final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    message,
                    20, DC.cases(24), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    log.info("User make choise " + userCase);
                    if (userCase == UserCase.Cancel) {
                        data.put(option, new InputElement(option, option, "1", "1", "1", 0));
                    } else {
                        data.put(option, new InputElement(option, option, "0", "0", "0", 0));
                    }
                    if (message2 != null && option2 != null) {
                        // The closed dialog is re-initialised with the second text and shown again
                        // instead of a new one being created.
                        dialog.init(message2, 20, DC.cases(24), UserCase.Ok);
                        dialog.addListener(new DialogListener() {

                            @Override
                            public void dialogClosed(UserCase userCase) {
                                log.info("Dialog second, user make choise " + userCase);
                                if (userCase == UserCase.Cancel) {
                                    data.put(option2, new InputElement(option2, option2, "1", "1", "1", 0));
                                } else {
                                    data.put(option2, new InputElement(option2, option2, "0", "0", "0", 0));
                                }
                                realProcess(env);
                            }
                        });
                        log.info("Show second dialog");
                        context.showDialog(dialog);
                    } else {
                        realProcess(env);
                    }

                }
            });
            return dialog;
        }
    }

    private void showError(Exception ex, String message, final Environment env) {
        // A null exception logs only the message; otherwise the exception is logged with it.
        if (ex == null) {
            log.error("Ошибка при advanced запросе: " + message);
        } else {
            log.error("Исключение при advanced запросе: " + message, ex);
        }
        log.info("Show dialog with message: " + message);
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message,
                10, DC.cases(1), UserCase.Ok);
        // Whichever case closes the error dialog, the pack is cancelled and the payout module
        // started.
        dialog.addListener(new DialogListener() {

            @Override
            public void dialogClosed(UserCase userCase) {
                cancelPack(Session.getInstance().getPack());
                env.getPayoutModule().startPayout(env);
            }
        });
        ExbankProcessingModule.this.context.showDialog(dialog);
    }
}
