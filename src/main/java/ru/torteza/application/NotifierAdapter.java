/*
 * Forwards each message unchanged to ProblemNotifier.notifyProblem.
 */
package ru.torteza.application;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.hdw.Notifier;

/**
 * Адаптер уведомителя о проблемах
 */
public class NotifierAdapter implements Notifier{
    @Override
    public void notify(String message) {
        ProblemNotifier.notifyProblem(message);
    }
    
}
