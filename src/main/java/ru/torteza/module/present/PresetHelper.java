/*
 * Shows and clears a localized wait popup through the application context. Both methods post their
 * context call to the AWT event queue, so the change happens on the event dispatch thread and in
 * the order the calls were made.
 */
package ru.torteza.module.present;

import i18n.B;

import java.awt.EventQueue;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;

class PresetHelper {

    static void showWait(final ApplicationContext context) {
        final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
        waitScreen.setText(B.get("Dialog.wait"));

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                context.showWait(waitScreen);
            }
        });
    }

    static void clearWait(final ApplicationContext context) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                context.showWait(null);
            }
        });
    }
}
