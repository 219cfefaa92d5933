/*
 * Decides whether the receipt for the environment's print operation is printed and asks the user
 * where configuration requires it. On a KkmOnline printer it can collect a phone number or mail
 * address for an e-check before queueing. Control runs from _print(environment) through prePrint,
 * the dialogs of prePrint and selectCheckType, and the address screens. Every path ends in the
 * private _print(), which queues the operation and calls endPrint. Dialog callbacks, the address
 * listeners and cancel share printOperation, environment and the two flags.
 */
package ru.torteza.module.print;

import i18n.B;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.VariantDoc;
import ru.torteza.reference.service.Service;

public class ObsoletePrintModule extends BasePrintModule {

    protected final Logger log = LoggerId.PAY;

    private final boolean noPrintGiftPayment;
    private final boolean skipVoid;
    private final PrinterType printerType;
    private final UserCase defaultUserCase;

    /**
     * Read by subclasses: true once this run has opened a question dialog; it is reset only at the
     * start of _print(environment).
     */
    protected volatile boolean isShowingPrintDialog;
    /**
     * Set by the first _print() call so that a late dialog callback, screen listener or cancel
     * cannot print a second time.
     */
    protected volatile boolean isPrinted;

    private CommonScreen smsScreen;
    private CommonScreen mailScreen;
    private LocalScreenListener smsListener;
    private LocalScreenListener mailListener;

    /**
     * Holds what will be printed: PrintHelper.copyOperation's result when printing is allowed,
     * null when nothing is to print. The listeners write the e-check address onto this object, not
     * onto the environment's operation.
     */
    private Operation printOperation;
    protected Environment environment;

    public ObsoletePrintModule(ApplicationContext context) {
        super(context);

        AppDefaults appDefaults = AppDefaults.getInstance();
        String defUC = appDefaults.getStringValue("Module.print.dialog.default", "ok");
        // Any value other than "cancel", in any letter case, makes Ok the preselected answer of
        // the print question.
        this.defaultUserCase = defUC.equalsIgnoreCase("cancel") ? UserCase.Cancel : UserCase.Ok;
        this.skipVoid = AppDefaults.getInstance().getBooleanProperty("Module.print.skip-void", false);
        this.noPrintGiftPayment = appDefaults.getBooleanProperty("Module.present.gift-payment.no-print", false);
        // This cached type feeds only the fiscal check in _print(environment); prePrint reads the
        // queue's printer type again.
        this.printerType = context.getPrinterQueue().getPrinterType();

        this.smsListener = new LocalScreenListener();
        this.mailListener = new LocalScreenListener();

        // If "letter" fails after "digital" loaded, mailScreen stays null; prePrint needs both
        // screens, so the e-check path is then skipped.
        try {
            this.smsScreen = CommonScreenStore.getScreen("digital");
            this.mailScreen = CommonScreenStore.getScreen("letter");
        } catch (Exception ex) {
            log.warn("Print module screen create exception -> " + ex.getMessage());
        }
    }

    @Override
    protected void _print(Environment environment) {
        this.environment = environment;
        // Resets per-run state so no dialog flag, print flag or operation carries over from an
        // earlier environment.
        isShowingPrintDialog = false;
        isPrinted = false;
        printOperation = null;

        Pack pack = Session.getInstance().getPack();

        Operation environmentPrintOperation = environment.getPrintOperation();
        if (environmentPrintOperation == null) {
            log.warn("Skip printing, reason: print operation is null");
            // This exit skips afterPassedAllDialogs and the print queue and goes straight to
            // endPrint.
            endPrint();
            return;
        }

        Service srv = pack.getService();

        boolean isPaperEnd = false;
        PrinterStatus lastStatus = context.getPrinterQueue().getLastStatus();
        // A null last status counts as paper present.
        if (lastStatus != null && lastStatus.isPaperEnd()) {
            isPaperEnd = true;
        }

        Sum out = environmentPrintOperation.getSumResult() != null
                ? environmentPrintOperation.getSumResult().getOut() : null;
        // Branches are tried in order and the first match decides. For example, with skip-void on,
        // paper out, and a sum result whose out sum is missing or empty, the second branch applies
        // and nothing is printed.
        if (PaymentHelper.isFiscalPrint(pack, printerType, noPrintGiftPayment)) {
            log.info("Print invoice without ask");
            prePrint(true);
        } else if(skipVoid && isPaperEnd && environmentPrintOperation.getSumResult()!=null &&
                (out==null || out.isEmpty())){
            prePrint(false);
        } else if (srv.getPrintCheckDialog() == null) { // сервис не задает параметр печати
            // если не нала, то идем на печать
            if (pack.getCbc() != null || environmentPrintOperation.getPinCodeNominal() != null) {
                log.info("Print without ask");
                prePrint(true);
            } else {
                prePrint(false);
            }
        } else {
            // Flag bit 0x200 on the operation turns printing off before any other check.
            if ((environmentPrintOperation.getFlags() & 0x200) > 0) {
                prePrint(false);
                return;
            }

            if(noPrintGiftPayment && pack.getPaymentType() == 1){
                log.info("Gift payment print disabled");
                prePrint(false);
                return;
            }

            // A cancelled pack with payback type 3 also prints nothing.
            if(pack.isCancel() && pack.getPaybackType() == 3) {
                prePrint(false);
                return;
            }

            // The question appears only when the service asks for it, there is no Cbc or pin-code
            // nominal, the payment type is 0 and paper is present. Otherwise, including when the
            // service's setting is false, the receipt prints without asking.
            if (srv.getPrintCheckDialog() && (pack.getCbc() == null && environmentPrintOperation.getPinCodeNominal()==null) && pack.getPaymentType() == 0
                    && !isPaperEnd) {
                log.info("Ask about printing, default case: " + defaultUserCase);

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        B.get("Module.print.confirm", environment.getLocale()), 20,
                        DC.cases(13, environment.getLocale()), defaultUserCase);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        // Any answer other than Ok means no print.
                        prePrint(UserCase.Ok == userCase);
                    }
                });

                isShowingPrintDialog = true;
                dialog.show(context.getShell());
            } else {
                log.info("Print invoice without ask");
                prePrint(true);
            }
        }
    }

    private void prePrint(final boolean canPrint) {
        printOperation = null;

        if (canPrint) {
            printOperation = PrintHelper.copyOperation(environment.getPrintOperation());

            VariantDoc receiptType = VariantDoc.NotUse;
            try {
                // A missing point setting or a ReferenceException leaves NotUse, which turns the
                // e-check path off.
                if (ReferenceManager.getInstance().getPoint().getVariantFiscalDoc() != null) {
                    receiptType = ReferenceManager.getInstance().getPoint().getVariantFiscalDoc();
                }
            } catch (ReferenceException ex) {
                log.error(ex, ex);
            }

            final VariantDoc printType = receiptType;

            boolean isPaperEnd = false;
            // Paper state is read again here, because a dialog may have run since the check in
            // _print(environment).
            PrinterStatus lastStatus = context.getPrinterQueue().getLastStatus();
            if (lastStatus != null && lastStatus.isPaperEnd()) {
                isPaperEnd = true;
            }

            // The e-check path needs a KkmOnline printer, both address screens loaded and a point
            // variant other than NotUse; otherwise the paper receipt is printed directly.
            if (PrinterType.KkmOnline.equals(context.getPrinterQueue().getPrinterType())
                    && null != smsScreen
                    && null != mailScreen
                    && VariantDoc.NotUse != printType) {

                String message;
                // With paper out, every variant first gets a yes/no question. With paper present,
                // any variant other than EmailOrSMS goes straight to the type question, and only
                // EmailOrSMS is first asked whether to send an extra e-check.
                if (isPaperEnd) {
                    log.info("Paper is end, ask about send e-check, default case: " + UserCase.Cancel);
                    message = B.get("Module.print.additional.check.paperend", environment.getLocale());
                } else if(VariantDoc.EmailOrSMS != printType) {
                    selectCheckType(printType);
                    return;
                } else {
                    log.info("Ask about send additional check, default case: " + UserCase.Cancel);
                    message = B.get("Module.print.additional.check", environment.getLocale());
                }

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, message, 20,
                        DC.cases(24, environment.getLocale()), UserCase.Cancel);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (UserCase.Ok.equals(userCase)) {
                            selectCheckType(printType);
                        } else {
                            // Declining still prints printOperation, without an address.
                            _print();
                        }
                    }
                });
                isShowingPrintDialog = true;
                dialog.show(context.getShell());
            } else {
                _print();
            }
        } else {
            // When printing is not allowed, _print() still runs with a null printOperation, so
            // afterPassedAllDialogs and endPrint still happen.
            _print();
        }
    }

    private void selectCheckType(final VariantDoc printType) {
        log.info("Ask about e-check type, default case: " + UserCase.Timeout);

        // EmailOrSMS, or any variant other than SMS and Email, uses answer set 35 with the generic
        // message; SMS and Email use set 24 with their own message.
        DisplayedUserCase[] userCases = DC.cases(35, environment.getLocale());
        String message = B.get("Module.print.additional.check.type", environment.getLocale());
        if (VariantDoc.SMS == printType) {
            userCases = DC.cases(24, environment.getLocale());
            message = B.get("Module.print.additional.check.type.sms", environment.getLocale());
        } else if (VariantDoc.Email == printType) {
            userCases = DC.cases(24, environment.getLocale());
            message = B.get("Module.print.additional.check.type.email", environment.getLocale());
        }
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, message, 20, userCases, UserCase.Timeout);
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("printType: " + printType);
                // For EmailOrSMS, Ok opens the SMS screen, Cancel the mail screen, and any other
                // answer, such as the preselected Timeout, prints without an address. For SMS or
                // Email, only Ok opens the screen.
                if (VariantDoc.EmailOrSMS == printType) {
                    log.info("User make choise " + (UserCase.Ok.equals(userCase) ? "sms" : "mail"));
                    if (UserCase.Ok.equals(userCase)) {
                        smsScreen.setListener(smsListener);
                        showScreen(smsScreen, PrintHelper.createSmsSD(environment.getLocale(), "echeckaddress", "Provider.mobile.phone.number", "Provider.mobile.phone.screen.title", ""));
                    } else if (UserCase.Cancel.equals(userCase)) {
                        mailScreen.setListener(mailListener);
                        showScreen(mailScreen, PrintHelper.createMailSD(environment.getLocale(), "echeckaddress"));
                    } else {
                        _print();
                    }
                } else if (VariantDoc.SMS == printType && UserCase.Ok.equals(userCase)) {
                    smsScreen.setListener(smsListener);
                    showScreen(smsScreen, PrintHelper.createSmsSD(environment.getLocale(), "echeckaddress", "Provider.mobile.phone.number", "Provider.mobile.phone.screen.title", ""));
                } else if (VariantDoc.Email == printType && UserCase.Ok.equals(userCase)) {
                    mailScreen.setListener(mailListener);
                    showScreen(mailScreen, PrintHelper.createMailSD(environment.getLocale(), "echeckaddress"));
                } else {
                    _print();
                }
            }
        });
        isShowingPrintDialog = true;
        dialog.show(context.getShell());
    }


    private void showScreen(CommonScreen screen, ScreenDescription sd) {
        log.info("------ Show screen: " + sd.getType());
        try {
            // The field name "echeckaddress" in the description is the key that
            // LocalScreenListener reads from inputData.
            screen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
            context.showScreen(new ContentScreenAdapterKbr(screen));
        } catch (InitException ex) {
            log.error(ex, ex);
            _print();
        }
    }

    private void _print() {
        // The first caller wins: the flag is set before anything is queued, so a path arriving
        // later returns here.
        if (isPrinted) {
            return;
        }
        isPrinted = true;
        afterPassedAllDialogs();

        if (printOperation != null) {
            log.info("Print operation: " + printOperation + ", " + printOperation.getSumResult());
            if (printOperation instanceof GroupOperation) {
                Operation operation = PrintHelper.localize(new GroupOperation(printOperation), environment.getLocale());
                // When the pack is not print-by-one, the localized group is split and each single
                // operation is queued on its own; otherwise the prepared group is queued as one
                // job.
                if (!Session.getInstance().getPack().isPrintByOne()) {
                    List<Operation> ops = PrintHelper.convertGroupToSingleList((GroupOperation) operation);
                    for(Operation op : ops){
                        context.getPrinterQueue().print(op);
                    }
                } else {
                    context.getPrinterQueue().printGroup(PrintHelper.prepareGO((GroupOperation) operation));
                }
            } else {
                Operation operation = PrintHelper.localize(new Operation(printOperation), environment.getLocale());
                context.getPrinterQueue().print(operation);
            }
        } else {
            log.info("Skip printing");
        }

        endPrint();
    }

    /**
     * Subclasses replace this to show a banner or redirect before ending.
     */
    protected void endPrint() {
        environment.getEndingModule().end(environment);
    }

    /**
     * Hook that runs once all dialogs are done and before anything is queued; it is empty here.
     */
    protected void afterPassedAllDialogs() {

    }

    @Override
    public void cancel(Intent intent) {
        // Cancelling prints what has been prepared so far. During the print question
        // printOperation is still null, so nothing prints; during an e-check dialog the paper
        // receipt prints without an address.
        _print();
    }

    private class LocalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String actionType, Map<String, Object> inputData, Runnable cancel) {
            // Only a next action stores the address, and only a non-empty one; any other action,
            // such as going back, still prints, without the address.
            if (ActionType.isNext(actionType)) {
                InputElement ie = (InputElement) inputData.get("echeckaddress");
                log.info(ie);
                if (ie.getOriginalValue() != null && !ie.getOriginalValue().isEmpty()) {
                    printOperation.seteCheckAddress(ie.getOriginalValue());
                }
            }
            _print();
        }
    }
}
