/*
 * Handles the answer to the standard cash-or-card question shown by DispatchPaymentModule. Ok goes
 * to cash; any other answer goes to card, optionally after a commission confirmation controlled by
 * a property. Declining the commission shows the original question again with a new listener of
 * this class, so the user can move between the two dialogs until choosing.
 */
package ru.torteza.module.payment;

import i18n.B;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.input.Environment;

class PaymentVariantListener implements DialogListener{
	/**
	 * These fields hold everything needed to rebuild the question dialog, since declining the
	 * commission shows it again.
	 */
	final DispatchPaymentModule module;
	final Environment environment;
	final CommonSumScreen sumScreen;
	final DisplayedUserCase[] casesCommission;
	final DisplayedUserCase[] cases;

	PaymentVariantListener(DispatchPaymentModule module, Environment environment, CommonSumScreen sumScreen,  final DisplayedUserCase[] casesCommission, final DisplayedUserCase[] cases){
		this.module=module;
		this.environment=environment;
		this.sumScreen=sumScreen;
		this.casesCommission = casesCommission;
		this.cases = cases;
	}

    public void dialogClosed(UserCase userCase) {

        if (userCase == UserCase.Ok) {
            module.toCash(environment, sumScreen);
        } else {
            // The commission prompt is off unless the property is set to true.
            if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-commission-confirm", false)) {
                // Cancel is this dialog's default case, and Cancel leads back to the question
                // rather than to card.
                final DialogScreen dialogCommission = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        B.get("Module.payment.card.dialog.commission", environment.getLocale()),
                        20,
                        casesCommission,
                        UserCase.Cancel);
                dialogCommission.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        if (userCase == UserCase.Ok) {
                            module.toCard(environment, sumScreen);
                        } else {
                            // Rebuilds the question with the same title, button set and Ok default
                            // as the first one.
                            final DialogScreen variantDialog = ComponentFactory.getInstance().createDialog(
                                    DialogType.Question,
                                    B.get("Module.payment.variant", environment.getLocale()), 20,
                                    cases,
                                    UserCase.Ok);
                            variantDialog.addListener(new PaymentVariantListener(module, environment, sumScreen, casesCommission, cases));
                            variantDialog.show(module.context.getShell());
                        }
                    }
                });
                dialogCommission.show(module.context.getShell());
            } else {
                module.toCard(environment, sumScreen);
            }
        }
    }
}
