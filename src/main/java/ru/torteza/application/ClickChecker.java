/*
 * Runs as a background task that watches mouse activity and, when there is none, moves the pointer
 * inside the application frame and clicks. A global AWT listener resets lastAction and interval on
 * each mouse event. After a 5-minute startup pause, the loop wakes every 3 minutes. It makes the
 * synthetic click when idle time exceeds 180 seconds, and it reports a problem when idle time
 * exceeds 1800 seconds times interval. The frame bounds are read once at the start, so FrameStore
 * must already hold a frame.
 */
package ru.torteza.application;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.FrameStore;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.useraction.UserAction;

public class ClickChecker implements Runnable {

  private long lastAction;
  private Logger log;
  /**
   * Multiplier for the problem threshold. It grows by one per report and returns to 1 on mouse
   * activity, so reports come at 30, 60, 90 and more minutes of idleness.
   */
  private long interval = 1;

  public ClickChecker() {
    lastAction = System.currentTimeMillis();
    log = Logger.getLogger("gui");
  }

  public void run() {
    log.info("Start thread");
    final Rectangle r = FrameStore.getFrame().getBounds();
    log.info("Frame bounds: " + r);
    log.info("Add global listener to mouse events");
    Toolkit.getDefaultToolkit().addAWTEventListener(
      new AWTEventListener() {
        @Override
        public void eventDispatched(AWTEvent event) {
          // MOUSE_EVENT_MASK covers press, release, click, enter and exit events but not motion,
          // so pure movement does not reset the timer.
          if((event instanceof MouseEvent)) {
            lastAction = System.currentTimeMillis();
            interval = 1;
          }
        }
      },
      AWTEvent.MOUSE_EVENT_MASK
    );
    try {
      log.info("Sleep 5 minutes");
      Thread.sleep(300000L);
      log.info("Try to create robot");
      Robot robot = new Robot();
      Random rnd = new Random();
      log.info("Run thread");
      while(!Thread.currentThread().isInterrupted()) {
        // Idle time in whole seconds. Integer division drops the remainder.
        long to = (System.currentTimeMillis() - lastAction)/1000;
        if(to > 180) {
          log.info("Do click");
          // Makes five random moves within the frame bounds, 200 ms apart, then a left click at
          // the frame's top-left corner.
          for(int i=0; i<5; i++) {
            robot.mouseMove(r.x + rnd.nextInt(r.width), r.y + rnd.nextInt(r.height));
            Thread.sleep(200);
          }
          robot.mouseMove(r.x, r.y);
          robot.mousePress(InputEvent.BUTTON1_MASK);
          robot.mouseRelease(InputEvent.BUTTON1_MASK);
        }
        // Recomputed after the possible click so the log and the problem check use the current
        // idle time.
        to = (System.currentTimeMillis() - lastAction)/1000;
        log.info("Click timeout: " + to + "s");
        // Example: with interval 1, a report goes out once idle time passes 1800 s. Interval then
        // becomes 2, so the next report needs more than 3600 s.
        if(to > 1800*interval) {
          ProblemNotifier.notifyProblem("No clicks. Last user action: " + UserAction.getInstance().getTimeout() +
              "s, last mouse action: " + to + "s");
          interval ++;
        }
        Thread.sleep(180000);
      }
    } catch(InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch(AWTException ex) {
      log.error(ex, ex);
      Thread.currentThread().interrupt();
    }
    log.info("Stop thread");
  }
}
