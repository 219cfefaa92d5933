/*
 * Passes each missing localized message to ProblemNotifier's once variant, prefixed with "No
 * Message: ".
 */
package ru.torteza.system.util;

import i18n.NoMessageListener;

import ru.torteza.app.ProblemNotifier;

public class NoMessageListenerImpl implements NoMessageListener {
    @Override
    public void noMessage(String message) {
        ProblemNotifier.notifyProblemOnce("No Message: " + message);
    }
    
}
