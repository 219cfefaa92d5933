/*
 * Runs the stored Runnable through ModuleHelper.invoke when the dialog closes, whichever UserCase
 * the dialog reports.
 */
package ru.torteza.module.utils;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.ModuleHelper;

public class CancelDialogListener implements DialogListener {

  private Runnable cancelListener;

  public CancelDialogListener(Runnable cancelListener) {
    this.cancelListener = cancelListener;
  }


  public void dialogClosed(UserCase userCase) {
    ModuleHelper.invoke(cancelListener);
  }
}
