/*
 * Sends the application back to the main menu through the stored context when the dialog closes,
 * whatever the UserCase.
 */
package ru.torteza.module.utils;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

public class ExitDialogListenerCtx implements DialogListener {

  private ApplicationContext context;

  public ExitDialogListenerCtx(ApplicationContext context) {
    this.context = context;
  }

  public void dialogClosed(UserCase userCase) {
    context.toMainMenu();
  }

}
