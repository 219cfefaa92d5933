/*
 * Adapts a CommonScreen to ContentScreen like ContentScreenAdapter, and at construction also
 * points the external keyboard at the screen. If the screen has a keyboard listener, that listener
 * gets focus through an ExtKeyboardAdapter. If it has none, the keyboard is disabled. This happens
 * once, when the adapter is created, not when the screen is shown.
 */
package ru.torteza.application;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;

public class ContentScreenAdapterKbr implements ContentScreen {
  private CommonScreen screen;

  /**
   * A null screen fails on the first call, before the field is set.
   */
  public ContentScreenAdapterKbr(CommonScreen screen) {
    Logger log = Logger.getLogger("client");
    if(screen.getKeyboardListener() != null) {
      log.info("Set keyboard focus on: " + screen.getClass().getCanonicalName());
      log.info("Res=" + ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(screen.getKeyboardListener())));
    } else {
      log.info("Disable keyboard on: " + screen.getClass().getCanonicalName());
      log.info("Res=" + ExtKeyboard.getInstance().disable());
    }
    this.screen = screen;
  }

  public void afterShow() {
  }

  public void afterHide() {
  }

  public JPanel getPanel() {
    return screen.getPanel();
  }
}
