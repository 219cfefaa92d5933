/*
 * Maps function keys to DriverControl notifications. F1 to F4 report a note with id 1 to 4, and
 * the held modifier decides which kind of note event is sent. F9, F10 and F12 report stack out,
 * jam and recovery. Every pressed key is logged; other keys, and the typed and released events, do
 * nothing.
 */
package ru.torteza.app.timer;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.apache.log4j.Logger;

import ru.torteza.cash.acceptor.DriverControl;

public class GuiControl implements KeyListener{
    private final DriverControl control;
    private final Logger log = Logger.getLogger("cashin");

    public GuiControl(DriverControl control) {
        this.control = control;
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        log.info("Press: " +KeyEvent.getKeyText(e.getKeyCode()));
        switch(e.getKeyCode()){
            case KeyEvent.VK_F1:
                processKey(e, 1);
                break;
            case KeyEvent.VK_F2:
                processKey(e, 2);
                break;
            case KeyEvent.VK_F3:
                processKey(e, 3);
                break;
            case KeyEvent.VK_F4:
                processKey(e, 4);
                break;
            case KeyEvent.VK_F9:
                log.info("Notify stack out");
                control.onStackOut();
                break;
             case KeyEvent.VK_F10:
                 log.info("Notify jamm");
                control.onJamm();
                break;
            case KeyEvent.VK_F12:
                 log.info("Notify recover");
                control.onRecover();
                break;
        }
    }

    /**
     * Modifiers are checked in order: Alt skips the note entirely, then Ctrl, then Shift, and with
     * none held the protected-note call is made. For example, Ctrl+Shift+F2 calls onFroudNote(2)
     * because Ctrl is checked before Shift.
     */
    private void processKey(KeyEvent event, int noteId){
        log.info("Notify note " + noteId);
        if(event.isAltDown()){
            log.info("Alt is pressed, skip");
        } else if(event.isControlDown()){
            control.onFroudNote(noteId);
        } else if(event.isShiftDown()){
            control.onNote(noteId);
        } else {
            control.onProtectedNote(noteId);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

}
