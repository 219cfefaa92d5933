/*
 * Ends a coffee-terminal payment by picking a localized result message, showing it in a dialog and
 * then handing control to the environment's reinit module. _end reads the first payment's data
 * from the session pack; a bonus drink, or a completed payment that a promo marks as a gift, skips
 * the dialog and reinitializes at once. Otherwise the message key depends on cancel, unknown
 * result or completion, on whether change is left, and on payback type, with a ".coffee" suffix
 * for drink payments. DialogRunner builds the dialog on the AWT event thread, and closing it
 * triggers reinit.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.model.Drink;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.ending.BaseEndingModule;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.adv.Promo;

public class NtsCoffeeEndingModule extends BaseEndingModule {

	private Logger log = Logger.getLogger("pay");
	/**
	 * Set at the start of _end and read later by DialogRunner and isGift, so both rely on _end
	 * having run first.
	 */
	private Environment env;
	
	public NtsCoffeeEndingModule(ApplicationContext context) {
		super(context);
	}

	@Override
	public void _end(Environment env) {
		this.env = env;
		// Assumes the pack holds at least one payment; get(0) throws on an empty payment list.
		Map<String, Object> data = Session.getInstance()
				.getPack().getPayments().get(0).getData();

		if (data.get("#coffee.bonus.drink") instanceof Drink) {
			log.info("Skip ending module for bonus");
			env.getReinitModule().process(env);
		} else {
			Pack pack = Session.getInstance().getPack();
			String support = env.getDealer().getSupport();
			String method = env.getPaymentSystem().getName();
			Locale l = env.getLocale();

			String msg = null;
			// coffee payments use their own message keys
			String post = "";
			// Example: a cancelled drink payment with payback type 1 and a support contact
			// resolves to "Provider.payment.cancel.coffee", with support filled in as {0}.
			if  (Session.getInstance().getPack().getPayments().get(0).getData().get("#coffee.drink") instanceof Drink)
				post = ".coffee";

			if (pack.isCancel()) {
				log.info("Платеж отменен пользователем");
				// Payback type 1 selects the plain key; any other value selects the ".service"
				// variant.
				String key = (Session.getInstance().getPack().getPaybackType() == 1) ?
											"Provider.payment.cancel" + post :
											"Provider.payment.cancel.service" + post;

				// With a support contact the key takes it as {0}; with none, a ".general" key
				// without that argument is used instead.
				if (support != null && !support.isEmpty())
					msg = MessageFormat.format(B.get(key, l), support);
				else {
					key = (Session.getInstance().getPack().getPaybackType() == 1) ?
										"Provider.payment.cancel.general" + post :
										"Provider.payment.cancel.service.general" + post;
					msg = B.get(key, l);
				}
			} else if (pack.isUnknownProcessResult()) {
				// Change left over after an unknown result gets its own key so the message can
				// mention the remaining money.
				if (!pack.getSumResult().getChange().isEmpty()) {

					if (support != null && !support.isEmpty())
						msg = MessageFormat.format(
								B.get("Provider.payment.unknown.change" + post, l), support);
					else
						msg = B.get("Provider.payment.unknown.change.general" + post, l);
				} else {

					if (support != null && !support.isEmpty())
						msg = MessageFormat.format(B.get("Provider.payment.unknown" + post, l), support);
					else
						msg = B.get("Provider.payment.unknown.general" + post, l);
				}
			} else {
            	// The gift check runs only for a completed payment; like the bonus branch it
            	// reinitializes without a dialog and returns before invokeLater.
            	if (isGift()) {
            		log.info("Skip ending module for bonus");
					env.getReinitModule().process(env);
            		return;
            	}

				if (!pack.getSumResult().getChange().isEmpty()) {

					// Here the payment system name, not the support contact, fills {0}.
					if (method != null && !method.isEmpty()) {
						String key = (Session.getInstance().getPack().getPaybackType() == 1) ?
											"Provider.payment.complete.cbc" + post :
											"Provider.payment.complete.service" + post;

						msg = MessageFormat.format(B.get(key, l), method);
					} else {
						String key = (Session.getInstance().getPack().getPaybackType() == 1) ?
											"Provider.payment.complete.cbc.general" + post :
											"Provider.payment.complete.service.general" + post;
						msg = B.get(key, l);
					}
				} else {

					if (method != null && !method.isEmpty())
						msg = MessageFormat.format(B.get("Provider.payment.complete" + post, l), method, env.getDealer().getName(), support);
					else
						msg = B.get("Provider.payment.complete.general" + post, l);
				}
			}

			// Every branch that reaches this line has set msg, so the dialog always gets a
			// message.
			EventQueue.invokeLater(new DialogRunner(msg));
		}
	}

	/**
	 * Carries the chosen message onto the event thread, where the dialog is created and shown.
	 */
	private class DialogRunner implements Runnable {
		private String m;
		public DialogRunner(String m) {
			this.m = m;
		}

		@Override
		public void run() {
            log.info("Show a grateful dialog");
            Map<String, Object> data = Session.getInstance().getPack()
                    .getPayments().get(0).getData();
            // Drink payments get a Custom dialog and others an Info dialog; both use the same
            // message, the value 10 and a single OK case.
            if  (data.get("#coffee.drink") instanceof Drink) {
                DialogScreen dlg = ComponentFactory.getInstance()
                        .createCompleteDialog(
                                DialogType.Custom,
                                m,
                                10,
                                DC.cases(1, env.getLocale()),
                                UserCase.Ok);
                // Reinit is deferred until the dialog closes, so the session pack stays in place
                // while the message is on screen.
                dlg.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Dialog closed");
                        env.getReinitModule().process(env);
                    }
                });
                context.showDialog(dlg);
            } else {
                DialogScreen dlg = ComponentFactory.getInstance()
                        .createCompleteDialog(
                                DialogType.Info,
                                m,
                                10,
                                DC.cases(1, env.getLocale()),
                                UserCase.Ok);
                dlg.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Dialog closed");
                        env.getReinitModule().process(env);
                    }
                });
                context.showDialog(dlg);
            }
        }
    }

	/**
	 * Uses the provider-side out sum when it is present and non-empty, else the plain out sum, and
	 * returns true at the first promo that NtsCoffeePresentModule.isUsed reports for this sum, the
	 * current time and the service id and code; no promos means false.
	 */
	private boolean isGift() {
        Sum sum =
                (Session.getInstance().getPack().getSumResult().getOutProv() != null
                        && !Session.getInstance().getPack().getSumResult().getOutProv().isEmpty()) ?
                        Session.getInstance().getPack().getSumResult().getOutProv() :
                        Session.getInstance().getPack().getSumResult().getOut();
        Date now = new Date();
        for (Promo promo : env.getPromos()) {
            if (NtsCoffeePresentModule.isUsed(promo, sum, now, Session.getInstance()
                    .getPack().getService().getId(), Session.getInstance().getPack()
                    .getService().getCode(), log))
                return true;
        }
		return false;
	}
}
