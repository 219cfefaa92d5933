package ru.torteza.app.task;

/**
 * A long-running job with a message for the wait screen, a body run off the GUI thread and a
 * handler run back on it.
 */
public interface Task {

    /**
     * Возращает сообщение, которое будет использовано в информировании
     * пользователя пока идет выполнение основной задачи
     * @return сообщение для информирования
     */
    public String getMessage();

    /**
     * Выполнение основной задачи. При этом вызов этого метода производиться в
     * отдельном потоке, не в потоке GUI
     */
    public Object execute();

    /**
     * Выполняет необходимые действия по результатам выполнения основной задачи
     * @param result результат выполнения основной задачи или возникшее при
     * этом исключение
     */
    public void onResult(Object result);
}
