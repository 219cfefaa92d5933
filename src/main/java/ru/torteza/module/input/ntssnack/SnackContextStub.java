/*
 * Wraps an ApplicationContext and forwards every method to it except getTaskExecutor, which
 * returns an executor owned by the wrapper. The constructor creates that executor once, around a
 * wait screen made from the given wait code and an empty second argument. Tasks sent through this
 * context use that executor and wait screen, while navigation, screens, dialogs and server access
 * still go to the wrapped context.
 */
package ru.torteza.module.input.ntssnack;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.intent.Intent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.fraud.FraudQueue;

/**
 * Заглушка контекста для снеков со своим исполнителем задач
 */
public class SnackContextStub implements ApplicationContext {

    private TaskExecutor taskExecutor;
    private ApplicationContext context;

    public SnackContextStub(ApplicationContext context) {
        // Uses "snack" as the default wait code; the processing module calls the two-argument form
        // with "snack-final".
        this(context, "snack");
    }

    public SnackContextStub(ApplicationContext context, String waitCode) {
        this.context = context;
        // The executor receives the wrapped context rather than this wrapper.
        this.taskExecutor = new TaskExecutor(context,
                ComponentFactory.getInstance().createWaitScreen(
                        waitCode, ""));
    }

    @Override
    public void toMainMenu() {
        context.toMainMenu();
    }

    @Override
    public void toMainMenu(Intent intent) {
        context.toMainMenu(intent);
    }

    @Override
    public void toMainMenu(int targetId) {
        context.toMainMenu(targetId);
    }

    @Override
    public void toMainMenuGroup(int label) {
        context.toMainMenuGroup(label);
    }

    @Override
    public ModuleStore getModuleStore() {
        return context.getModuleStore();
    }

    @Override
    public void setModule(Module module) {
        context.setModule(module);
    }

    @Override
    public ClientInterface getServerConnector() {
        return context.getServerConnector();
    }

    @Override
    public PrinterQueue getPrinterQueue() {
        return context.getPrinterQueue();
    }

    @Override
    public FraudQueue getFraudQueue() {
        return context.getFraudQueue();
    }

    @Override
    public Shell getShell() {
        return context.getShell();
    }

    @Override
    public WatchDog getWatchDog() {
        return context.getWatchDog();
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        // The only member that is not delegated; the same executor instance is returned for the
        // life of the wrapper.
        return taskExecutor;
    }

    @Override
    public void showScreen(ContentScreen screen) {
        context.showScreen(screen);
    }

    @Override
    public void showWait(WaitScreen waitScreen) {
        context.showWait(waitScreen);
    }

    @Override
    public void showDialog(DialogInterface dialogScreen) {
        context.showDialog(dialogScreen);
    }

    @Override
    public boolean isCanRedirect() {
        return context.isCanRedirect();
    }
}
