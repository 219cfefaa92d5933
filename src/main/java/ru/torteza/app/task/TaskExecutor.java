package ru.torteza.app.task;

import i18n.B;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;

/**
 * Класс для выполнения продолжительных задач в отдельном потоке с
 * соответствующим информированием пользователя пока эта задача выполняется.
 * После выполнения задачи, предоставит результат обратно в поток GUI с
 * возможностью использовать этот результат так как будто он вернулся обычным
 * способом.
 *
 */
public class TaskExecutor {

    /** Пулы потоков всех исполнителей (их создают и контексты модулей), для останова приложения */
    private static final List<ExecutorService> EXECUTORS = new CopyOnWriteArrayList<ExecutorService>();

    private WaitScreen waitScreen;
    private ApplicationContext applicationContext;
    private ExecutorService executorService;
    private Logger log;

    /**
     * Конструктор
     * @param applicationContext контекст приложения
     */
    public TaskExecutor(ApplicationContext applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Нуждаюсь в ApplicationContext");
        }
        this.applicationContext = applicationContext;
        this.waitScreen = ComponentFactory.getInstance().createWaitScreen("");
        // Three threads: each execute call takes two of them, one for the activity emulator and
        // one for the task, leaving one spare for submit.
        this.executorService = Executors.newFixedThreadPool(3);
        EXECUTORS.add(executorService);
        this.log = Logger.getLogger("pay");
    }

    /**
     * Конструктор
     * @param applicationContext контекст приложения
     * @param waitScreen информационная панель
     */
    public TaskExecutor(ApplicationContext applicationContext, WaitScreen waitScreen) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Нуждаюсь в ApplicationContext");
        }
        this.applicationContext = applicationContext;
        this.waitScreen = waitScreen;
        this.executorService = Executors.newFixedThreadPool(3);
        EXECUTORS.add(executorService);
        this.log = Logger.getLogger("pay");
    }

    /**
     * Метод выполняет переданную задачу
     * @param task задача
     */
    public void execute(final Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Нуждаюсь в Task");
        }
        // A null message falls back to the generic wait text.
        waitScreen.setText(task.getMessage() != null ? task.getMessage() : B.get("Dialog.wait"));
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                applicationContext.showWait(waitScreen);
            }
        });

        ActiveRunnable ar = new ActiveRunnable(log);
        // The emulator is submitted first so user activity is kept up while the task runs; if the
        // pool is busy, either may queue.
        executorService.submit(ar);
        executorService.submit(new ExecutorThread(task, ar));
    }

    public Future submit(Callable<?> callable) {
        return executorService.submit(callable);
    }

    /**
     * Останов потоков всех исполнителей
     */
    public static void shutdownAll() {
        for (ExecutorService service : EXECUTORS) {
            service.shutdownNow();
        }
    }

    /**
     * Поток для выполнения задачи
     */
    private class ExecutorThread implements Runnable {

        private final Task task;
        private final ActiveRunnable ar;

        public ExecutorThread(Task task, ActiveRunnable ar) {
            this.task = task;
            this.ar = ar;
        }

        @Override
        public void run() {
            UserAction.getInstance().update();
            Object obj;
            try {
                obj = task.execute();
            } catch (Throwable ex) {
                obj = ex;
            }
            // The wait screen is hidden on the GUI thread before the result is delivered, because
            // both are queued in this order on the same event queue.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    applicationContext.showWait(null);
                }
            });
            // Stopping the emulator here frees its pool thread for later tasks.
            ar.quit();
            EventQueue.invokeLater(new ResultRunnable(obj, task));
        }
    }

    /**
     * Запускаемый объект, который вернет результат в GUI поток
     */
    private class ResultRunnable implements Runnable {

        private final Object result;
        private final Task task;

        public ResultRunnable(Object result, Task task) {
            this.result = result;
            this.task = task;
        }

        @Override
        public void run() {
            task.onResult(result);
        }
    }
}
