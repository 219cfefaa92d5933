/*
 * Requests a receipt copy from the server and prints it. execute, run by the task executor, calls
 * the server connector with the operation number parsed as a long and the PIN; any exception is
 * returned as the result instead of being thrown. onResult then branches on that object: null or
 * an Exception shows an error dialog and runs the cancel action, while an Operation is completed
 * by fixOperation, queued for printing and confirmed by an info dialog that exits the module. A
 * result of any other type shows nothing.
 */
package ru.torteza.module.input.chcopy;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;

public class RequestAccountTask implements Task {

    /**
     * Shares the "pay" log; the PIN is masked in every message written here.
     */
    private static final Logger log = Logger.getLogger("pay");

    private final Environment environment;
    private final String number;
    private final String pin;
    private final InputModuleContext context;
    /**
     * Run after either error dialog, so the user returns to the entry form.
     */
    private final Runnable cancelAction;

    public RequestAccountTask(Environment environment, InputModuleContext context, String number, String pin, Runnable cancelAction) {
        this.environment = environment;
        this.number = number;
        this.pin = pin;
        this.context = context;
        this.cancelAction = cancelAction;
    }

    @Override
    public Object execute() {
        log.info("Запрос копии чека: oper=" + number + ",pin=***");
        try {
            // A number that is not a valid long, such as "12a" or "", throws NumberFormatException
            // here; it is caught below and reported as a request failure.
            return context.getServerConnector().checkCopy(Long.parseLong(number), pin);

        } catch (Exception ex) {
            // Returning the exception rather than throwing it lets onResult show the failure
            // dialog in the same place as the other outcomes.
            return ex;
        }
    }

    @Override
    public void onResult(Object object) {
        log.info("Получен результат: " + object);
        // Null means the server returned no operation for the number and PIN.
        if (object == null) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.chcopy.request.error"), 10, DC.cases(1), UserCase.Ok);
            context.showDialog(dialog);
            ModuleHelper.invoke(cancelAction);
        } else if (object instanceof Exception) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.chcopy.request.failure"), 10, DC.cases(1), UserCase.Ok);
            context.showDialog(dialog);
            ModuleHelper.invoke(cancelAction);
        } else if (object instanceof Operation) {
            Operation op = (Operation) object;
            fixOperation(op);
            log.info("Views=" + op.getViews() + ", titles=" + op.getTitles() + ", form=" + op.getForm() + ", point=" + op.getPoint() + ", dealer=" + op.getDealer());
            context.getPrinterQueue().print(op);
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.chcopy.request.succees"), 20, DC.cases(1), UserCase.Ok);
            // Unlike the error branches, success exits the input module when the dialog is closed,
            // instead of returning to the form.
            dialog.addListener(new ExitDialogListener(environment.getInputModule()));
            context.showDialog(dialog);
        }
    }

    @Override
    public String getMessage() {
        // Shown while execute is running.
        return B.get("Request.wait");
    }

    // Fills in service type, point and printable titles/views of the received operation before printing the copy
    private void fixOperation(Operation op) {
        // The menu lookup is skipped when the operation has no service; the service type then
        // stays unset.
        if (op == null) {
            // A null operation is left untouched.
            return;
        }
        // Resolving the service type takes two menu walks: the first finds the menu item for the
        // service id, the second finds the group that contains that item and reads its service
        // type.
        if (op.getService() != null) {
            MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(op.getService().getId());
            MenuUtils.processMenu(mbsiv);
            if (mbsiv.getMenuItem() != null) {
                log.info(mbsiv.getMenuItem());
                GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(mbsiv.getMenuItem());
                MenuUtils.processMenu(gbmiv);
                op.setServiceType(gbmiv.getServiceType());
            } else {
                // When no item matches, the service type keeps whatever the server sent and only
                // an error is logged.
                log.error("Menu item by service id " + op.getService().getId() + " not found");
            }
        }
        // A point sent by the server is kept; only a missing one is taken from the current
        // environment.
        if (op.getPoint() == null) {
            op.setPoint(environment.getPoint());
        }
        op.setCopy(true);
        if (op.getService() != null) {
            // Mobile services always get id1 relabelled with the phone-number title and formatted
            // with the mask 8(***)***-****, both in the title/view maps and on the matching input
            // element when one exists.
            if (op.getService().getProviderType() == ProviderType.Mobile) {
                SimpleFormatter simpleFormatter = new SimpleFormatter("8(***)***-****");
                op.getTitles().put("id1", B.get("Provider.mobile.phone.number"));
                op.getViews().put("id1", simpleFormatter.format(op.getForm().get("id1")));
                InputElement id1 = op.getInputElements().get("id1");
                // Not every operation carries an input element for id1, so the element update is
                // optional.
                if (id1 != null) {
                    id1.setKeyTitle(B.get("Provider.mobile.phone.number"));
                    id1.setValueTitle(simpleFormatter.format(op.getForm().get("id1")));
                }
            } else {
                // Other providers keep any server-supplied views and titles; only missing entries
                // are filled: the id1 view from the raw form value, the id1 and id2 titles with
                // empty strings, and the id2 view only when the form has an id2 value.
                if (op.getViews().get("id1") == null) {
                    op.getViews().put("id1", op.getForm().get("id1"));
                }
                if (op.getTitles().get("id1") == null) {
                    op.getTitles().put("id1", "");
                }
                if (op.getTitles().get("id2") == null) {
                    op.getTitles().put("id2", "");
                }
                if (op.getViews().get("id2") == null && op.getForm().get("id2") != null) {
                    op.getViews().put("id2", op.getForm().get("id2"));
                }
            }
        }
        // Runs last, after every map has been filled, over all four maps of the operation.
        ModuleHelper.clearNotPrinted(op.getInputElements(), op.getForm(), op.getViews(), op.getTitles());
    }
}
