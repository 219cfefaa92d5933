/*
 * Dialog listener that, whatever choice closed the dialog, closes the current card session with
 * false and then asks the store to reverse the last operation.
 */
package ru.torteza.module.card;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

public class ExitRevertDialogListener implements DialogListener {

    private ApplicationContext context;
    
    public ExitRevertDialogListener(ApplicationContext context)
    {
        this.context = context;
    }
    
	public void dialogClosed(UserCase userCase) {
        CardModuleStore.getInstance().closeSessionSafe(false);
        CardModuleStore.getInstance().reverse();
	}

}
