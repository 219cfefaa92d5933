/*
 * Keeps the given window in front of other windows from a background thread. After a 10-second
 * delay the loop wakes every 7 seconds and checks whether any frame of the application has focus.
 * If none does, the top flag is set and the minimized flag is clear, it hides the window, shows it
 * again always-on-top with a focus request, and then restores normal state and clears
 * always-on-top. Callers change the flags through the setters, and the focus listener clears the
 * minimized flag whenever the window regains focus.
 */
package ru.torteza.application;

import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

// класс для поддержки на экране окна
// если окно уходит на второй план то оно восстанавливается
public class FrameMaximizer implements Runnable {
    private JFrame frame;
    /**
     * When false, the loop never tries to bring the window back; it starts as true.
     */
    private boolean top;
    private Logger log;
    /**
     * While true, restoring is skipped; it is set only through setMinimized and is reset to false
     * by the focus listener.
     */
    private boolean minimized;

    // запоминаем окно
    public FrameMaximizer(JFrame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("Нуждаюсь в JFrame");
        }

        this.frame = frame;
        log = Logger.getLogger("app");
        log.setAdditivity(false);

        top = true;
        minimized = false;

        // добавляем прослушку фокуса
        frame.addFocusListener(new LocalFocusListener());
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
        log.info("На вершине=" + top);
    }

    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
        log.info("Минимизирован=" + minimized);
    }
    
    /**
     * Changes only the frame state; the minimized flag is left as it is.
     */
    public void setIconified(boolean iconified) {
        if (iconified) {
            frame.setState(JFrame.ICONIFIED);
        } else {
            frame.setState(JFrame.NORMAL);
        }
    }

    public void run() {
        log.info("Start FrameMaximizer thread");

        try {
            // начинаем жить через 10 сек
            Thread.sleep(10000);

            while (true) {
                // если интерапт
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                boolean inFocus = false;
                // проверяем в фокусе ли мы?
                for (Frame f : JFrame.getFrames()) {
                    if (f.isFocused()) {
                        inFocus = true;
                        break;
                    }
                }
                // если не в фокусе и мы на вершине и не минимизурован
                if (!inFocus && top && !minimized) {
                    log.info("Пытаюсь восстановить окно");

                    frame.setVisible(false);
                    System.gc();
                    Thread.sleep(4000);
                    frame.setAlwaysOnTop(true);
                    frame.setVisible(true);
                    frame.requestFocus();
                    System.gc();
                    Thread.sleep(4000);
                    // Runs 4 seconds after the window is shown again. It returns an iconified
                    // window to normal and unpins it so it does not stay above everything. One
                    // restore cycle plus the pause below takes about 15 seconds.
                    frame.setState(JFrame.NORMAL);
                    frame.setAlwaysOnTop(false);
                }

                // спим до следующей попытки
                Thread.sleep(7000);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the exception cleared before the thread ends.
            Thread.currentThread().interrupt();
            // поток убит - выходим в основную програму
        }

        log.info("Stop FrameMaximizer thread");
    }

    // слушатель фокуса
    private class LocalFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            log.info("Фокус получен");
            minimized = false;
        }

        public void focusLost(FocusEvent e) {
            log.info("Фокус потерян");
        }

    }
}
