/*
 * Adapts a CommonScreen to ContentScreen by returning the wrapped screen's panel. The show and
 * hide hooks do nothing.
 */
package ru.torteza.application;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui2.screen.CommonScreen;

public class ContentScreenAdapter implements ContentScreen {
  private CommonScreen screen;

  public ContentScreenAdapter(CommonScreen screen) {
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
