package ru.torteza.app.context;

import ru.torteza.app.task.TaskExecutor;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.fraud.FraudQueue;

/**
 * Контекст для модулей приема внесения и выдачи
 */
public interface InputModuleContext extends GuiContext {

    /**
     * Module-level context: modules reach the server, the printer and fraud queues, the shell, the
     * watchdog and the task executor only through these methods.
     */
    void setModule(Module module);

    ClientInterface getServerConnector();

    PrinterQueue getPrinterQueue();

    FraudQueue getFraudQueue();

    Shell getShell();

    WatchDog getWatchDog();

    TaskExecutor getTaskExecutor();
}
