/*
 * Reacts to a dialog close by cancelling the given module with a null argument and then running
 * the optional callback, whichever UserCase closed the dialog.
 */
package ru.torteza.module.utils;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.Module;

public class ExitDialogListener implements DialogListener {

  private Module module;
  private Runnable beforeClose;

  public ExitDialogListener(Module module) {
    // A null module is rejected here, so dialogClosed can call it without a check.
    if (module == null) {
      throw new NullPointerException("Module");
    }
    this.module = module;
  }

  public ExitDialogListener(Module module, Runnable beforeClose) {
    this(module);
    this.beforeClose = beforeClose;
  }

  public void dialogClosed(UserCase userCase) {
    module.cancel(null);
    if (beforeClose != null) beforeClose.run();
  }

}
