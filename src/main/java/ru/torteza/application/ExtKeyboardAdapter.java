/*
 * Bridges an external hardware keypad to an on-screen keyboard listener. Every press first
 * refreshes the user-activity marker on the calling thread. The matching listener call is then
 * queued onto the AWT event thread with invokeLater.
 */
package ru.torteza.application;

import java.awt.EventQueue;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.ExtKeyboardKeyListener;

public class ExtKeyboardAdapter implements ExtKeyboardKeyListener{

    private KeyboardListener listener;

    public ExtKeyboardAdapter(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void pressKey(final char key) {
        UserAction.getInstance().update();
        // With no listener, a press still counts as user activity but goes nowhere.
        if (listener != null) {
            EventQueue.invokeLater(new Runnable() {
            @Override
               public void run() {
                   listener.onKeyPress(key);
               }
          });
        }
    }

    @Override
    public void pressKey(final ControlKey controlKey) {
        UserAction.getInstance().update();
        if (listener != null) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                   public void run() {
                       // Control keys not listed in this chain are ignored after the activity
                       // update.
                       if (ControlKey.Dot.equals(controlKey)) {
                           listener.onKeyPress('.');
                       } else if (ControlKey.Key00.equals(controlKey)) {
                           // The double-zero key is delivered as two separate '0' presses.
                           listener.onKeyPress('0');
                           listener.onKeyPress('0');
                       } else if (ControlKey.Enter.equals(controlKey)) {
                           listener.onEnter();
                       } else if (ControlKey.Cancel.equals(controlKey)) {
                           listener.onCancel();
                       } else if (ControlKey.Correction.equals(controlKey)) {
                           listener.onClearLast();
                       }
                   }
              });
        }
    }
}
