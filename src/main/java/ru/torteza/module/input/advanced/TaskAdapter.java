/*
 * Wraps an AsyncTask as an application Task: execute and onResult go straight to the wrapped task,
 * and the waiting message is the "Dialog.wait" text for the locale given at construction.
 */
package ru.torteza.module.input.advanced;

import i18n.B;

import java.util.Locale;

import ru.torteza.app.task.Task;
import ru.torteza.input.model.advanced.AsyncTask;

public class TaskAdapter implements Task{

    private AsyncTask asyncTask;
    private Locale locale;

    public TaskAdapter(AsyncTask asyncTask, Locale locale) {
        this.asyncTask = asyncTask;
        this.locale = locale;
    }

    @Override
    public Object execute() {
        return asyncTask.execute();
    }

    @Override
    public void onResult(Object object) {
        asyncTask.onResult(object);
    }

    @Override
    public String toString() {
        return "TaskAdapter{" +
                "asyncTask=" + asyncTask +
                '}';
    }

    @Override
    public String getMessage() {
        return B.get("Dialog.wait", locale);
    }
}
