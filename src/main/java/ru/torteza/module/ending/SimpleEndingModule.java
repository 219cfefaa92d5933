/*
 * Ends a payment session by showing a closing screen, then hands control back through the
 * environment's reinit module. _end first looks up a "CLOSE" image banner for the current service
 * and, for a payment that was not cancelled, shows only that banner and stops. Otherwise it builds
 * a localized message from the pack state (cancelled, unknown result or completed), the payback
 * type, the change sum and whether the dealer's support contact or the payment system name is
 * present. It then looks up an "ENDING" banner and queues one of three Runnable dialogs on the
 * Swing event thread. Each dialog, when closed, calls the reinit module or redirects. The runners
 * read the environment field, which _end sets first.
 */
package ru.torteza.module.ending;

import i18n.B;

import java.awt.EventQueue;
import java.awt.Image;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.BaseAdvtCustomPanel;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.print.BanneredPrintModule;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.service.comission.SumResult;

public class SimpleEndingModule extends BaseEndingModule {

	private final Logger log = LoggerId.PAY;

	/**
	 * Set at the start of each _end call and read later by the inner runners on the event thread,
	 * so a runner sees whatever environment the most recent _end stored.
	 */
	private Environment environment;

	public SimpleEndingModule(ApplicationContext context) {
		super(context);
	}

	/**
	 * Never shows Swing components itself: it queues at most one dialog runner with
	 * EventQueue.invokeLater, or calls the reinit module directly when no dialog is needed.
	 */
	@Override
	public void _end(Environment environment) {
		this.environment = environment;
		final Pack pack = Session.getInstance().getPack();
		final String dealerName = environment.getDealer().getName();
		final String support = environment.getDealer().getSupport();
		final String name = environment.getPaymentSystem().getName();
		final Locale locale = environment.getLocale();
		boolean isPayToProcessDialog = false;
		String message = "";
		Image image = null;
		ImageIcon gifImage = null;
		String skinCode = ComponentFactory.getInstance().getSkinCode();
		ImageStore imageStore = ComponentFactory.getInstance().getImageStore();
		// With no service in the pack, the banner lookups use id 0.
		int srvId = pack.getService() == null ? 0 : pack.getService().getId();
		AdvDescription desc = AdvExtractor.getInstance().extract(skinCode, "CLOSE", srvId);
		if (desc != null && desc.getContentType() == ContentType.Image) {
			String url = desc.getBanner().getUrl();
			// GIF URLs are loaded as an ImageIcon, which Swing can animate, and any other URL,
			// null included, as a plain Image, so at most one of the two is non-null.
			if (url != null && url.endsWith(".gif")) {
				gifImage = imageStore.getGIFBannerBySize(url, null, null);
			} else {
				image = imageStore.getBannerBySize(url, null, null);
			}
		}

		// The text message is never built on this path. desc is non-null here because an image can
		// only be loaded when desc was found.
		if (!pack.isCancel() && (image != null || gifImage != null)) {
			EventQueue.invokeLater(new BannerDialogRunner(image, gifImage, desc.getBanner().getIdReferService()));
			// Records a BannerShow statistic for the banner's id as soon as the dialog is queued,
			// before it is actually displayed.
			AppEnvironment.getInstance().addAdvEvent(desc.getBanner().getId(), AdvStatisticType.BannerShow);
			return;
		}
		SumResult sumResult = pack.getSumResult();

		// Empty when the change is null or empty; otherwise it is formatted with the
		// Module.ending.sumformat pattern, whose fallback "%s" turns a change of "50" into "50".
		String changeSum = sumResult.getChange() != null && !sumResult.getChange().isEmpty() ? String.format(B.get("Module.ending.sumformat", locale, "%s"), sumResult.getChange()) : "";

		if (pack.isCancel()) {
			log.info("Платеж отменен пользователем");
			// With a support contact the templates take {0}=support, {1}=changeSum and
			// {2}=dealerName; without one, the ".general" keys are used.
			if (support != null && !support.isEmpty()) {
				// Payback types 2 to 8 each have their own key. Any other value goes to default,
				// where ModuleHelper.isIgnoreChangeTypes chooses between the ignore key and the
				// plain cancel key.
				switch (pack.getPaybackType()) {
				case 2:
					message = MessageFormat.format(B.get("Provider.payment.cancel.cash", locale), support, changeSum, dealerName);
					break;
				case 3:
					message = MessageFormat.format(B.get("Provider.payment.cancel.service", locale), support, changeSum, dealerName);
					break;
				case 4:
					message = MessageFormat.format(B.get("Provider.payment.cancel.deferred", locale), support, changeSum, dealerName);
					break;
				case 5:
					message = MessageFormat.format(B.get("Provider.payment.cancel.to-save-service", locale), support, changeSum, dealerName);
					break;
				case 6:
					message = MessageFormat.format(B.get("Provider.payment.cancel.mobile", locale), support, changeSum, dealerName);
					break;
				case 7:
					message = MessageFormat.format(B.get("Provider.payment.cancel.cardRevers", locale), support, changeSum, dealerName);
					break;
				case 8:
					message = MessageFormat.format(B.get("Provider.payment.cancel.keeper", locale), support, changeSum, dealerName);
					break;
				default:
					if (ModuleHelper.isIgnoreChangeTypes(pack)) {
						message = MessageFormat.format(B.get("Provider.payment.cancel.ignore", locale), support, changeSum, dealerName);
					} else {
						message = MessageFormat.format(B.get("Provider.payment.cancel", locale), support, changeSum, dealerName);
					}
					break;

				}
			} else {
				// Type 7 has no key here and falls to default. Most cases pass the already
				// formatted changeSum through the sumformat pattern again as the only argument
				// {0}, while case 2 and the ignore key keep the three-argument order.
				switch (pack.getPaybackType()) {
				case 2:
					message = MessageFormat.format(B.get("Provider.payment.cancel.cash.general", locale), support, changeSum, dealerName);
					break;
				case 3:
					message = MessageFormat.format(B.get("Provider.payment.cancel.service.general", locale), String.format(B.get("Module.ending.sumformat", locale, "%s"), changeSum));
					break;
				case 4:
					message = MessageFormat.format(B.get("Provider.payment.cancel.deferred.general", locale), String.format(B.get("Module.ending.sumformat", locale, "%s"), changeSum));
					break;
				case 5:
					message = MessageFormat.format(B.get("Provider.payment.cancel.to-save-service.general", locale), String.format(B.get("Module.ending.sumformat", locale, "%s"), changeSum));
					break;
				case 6:
					message = MessageFormat.format(B.get("Provider.payment.cancel.mobile.general", locale), String.format(B.get("Module.ending.sumformat", locale, "%s"), changeSum));
					break;
				case 8:
					message = MessageFormat.format(B.get("Provider.payment.cancel.keeper.general", locale), String.format(B.get("Module.ending.sumformat", locale, "%s"), changeSum));
					break;
				default:
					if (ModuleHelper.isIgnoreChangeTypes(pack)) {
						message = MessageFormat.format(B.get("Provider.payment.cancel.ignore.general", locale), support, changeSum, dealerName);
					} else {
						message = MessageFormat.format(B.get("Provider.payment.cancel.general", locale), String.format(B.get("Module.ending.sumformat", locale, "%s"), changeSum));
					}
					break;

				}
			}
		} else {
			// An unknown processing result leaves isPayToProcessDialog false, so the bannered
			// print shortcut at the end never applies to it.
			if (pack.isUnknownProcessResult()) {
				if (!pack.getSumResult().getChange().isEmpty()) {
					if (support != null && !support.isEmpty()) {
						message = MessageFormat.format(B.get("Provider.payment.unknown.change", locale), support, changeSum, dealerName);
					} else {
						message = MessageFormat.format(B.get("Provider.payment.unknown.change.general", locale), changeSum);
					}
				} else {
					if (support != null && !support.isEmpty()) {
						message = MessageFormat.format(B.get("Provider.payment.unknown", locale), support, dealerName);
					} else {
						message = B.get("Provider.payment.unknown.general", locale);
					}
				}
			} else {
				// Marks a successfully processed payment. This flag, together with a bannered
				// print module and no cbc, lets the code skip the final dialog.
				isPayToProcessDialog = true;
				if (!pack.getSumResult().getChange().isEmpty()) {
					// With a payment system name the templates take {0}=name, {1}=changeSum,
					// {2}=dealerName and {3}=support. Case 2 instead passes support, changeSum and
					// dealerName.
					if (name != null && !name.isEmpty()) {
						switch (pack.getPaybackType()) {
						case 2:
							message = MessageFormat.format(B.get("Provider.payment.complete.cash", locale), support, changeSum, dealerName);
							break;
						case 3:
							message = MessageFormat.format(B.get("Provider.payment.complete.service", locale), name, changeSum, dealerName, support);
							break;
						case 4:
							message = MessageFormat.format(B.get("Provider.payment.complete.deferred", locale), name, changeSum, dealerName, support);
							break;
						case 5:
							message = MessageFormat.format(B.get("Provider.payment.complete.to-save-service", locale), name, changeSum, dealerName, support);
							break;
						case 6:
							message = MessageFormat.format(B.get("Provider.payment.complete.mobile", locale), name, changeSum, dealerName, support);
							break;
						case 8:
							message = MessageFormat.format(B.get("Provider.payment.complete.keeper", locale), name, changeSum, dealerName, support);
							break;
						default:
							if (ModuleHelper.isIgnoreChangeTypes(pack)) {
								message = MessageFormat.format(B.get("Provider.payment.complete.ignore", locale), name, changeSum, dealerName, support);
							} else {
								message = MessageFormat.format(B.get("Provider.payment.complete.cbc", locale), name, changeSum, dealerName, support);
							}
							break;

						}
					} else {
						// Without a name the templates take {0}=changeSum and {1}=support, except
						// case 2, which keeps its three arguments. The default here has no ignore
						// variant.
						switch (pack.getPaybackType()) {
						case 2:
							message = MessageFormat.format(B.get("Provider.payment.complete.cash.general", locale), support, changeSum, dealerName);
							break;
						case 3:
							message = MessageFormat.format(B.get("Provider.payment.complete.service.general", locale), changeSum, support);
							break;
						case 4:
							message = MessageFormat.format(B.get("Provider.payment.complete.deferred.general", locale), changeSum, support);
							break;
						case 5:
							message = MessageFormat.format(B.get("Provider.payment.complete.to-save-service.general", locale), changeSum, support);
							break;
						case 6:
							message = MessageFormat.format(B.get("Provider.payment.complete.mobile.general", locale), changeSum, support);
							break;
						case 8:
							message = MessageFormat.format(B.get("Provider.payment.complete.keeper.general", locale), changeSum, support);
							break;
						default:
							message = MessageFormat.format(B.get("Provider.payment.complete.cbc.general", locale), changeSum, support);
							break;

						}
					}
				} else {
					// When there is no change, the undrawn-funds message takes precedence over the
					// plain completion message.
					if (pack.isUndrawnFundsSum()) {
						message = B.get("Provider.payment.complete.undrawnFundsSum", locale, support);
					} else {
						if (name != null && !name.isEmpty()) {
							message = MessageFormat.format(B.get("Provider.payment.complete", locale), name, dealerName, support);
						} else {
							message = B.get("Provider.payment.complete.general", locale, support);
						}
					}
				}
			}
		}

		// 0x200: the receipt is sent by SMS
		if (environment.getPrintOperation() != null && (environment.getPrintOperation().getFlags() & 0x200) > 0) {
			// Appended to whichever message was built, so it appears in both the plain dialog and
			// the advertising dialog.
			message += " " + B.get("Provider.payment.sms-check", locale);
		}

		// Cleared because a cancelled payment can reach this point with a CLOSE banner still
		// loaded, which must not be shown as the ending banner.
		gifImage = null;
		image = null;
		Integer idReferServ = null;
		// The second lookup uses the "ENDING" slot. idReferServ is only set for image banners and
		// later decides between the redirect buttons and the normal ones.
		desc = AdvExtractor.getInstance().extract(skinCode, "ENDING", srvId);
		if (desc != null && desc.getContentType() == ContentType.Image) {
			String url = desc.getBanner().getUrl();
			if (url != null && url.endsWith(".gif")) {
				gifImage = imageStore.getGIFBannerBySize(url, null, null);
			} else {
				image = imageStore.getBannerBySize(url, null, null);
			}
			idReferServ = desc.getBanner().getIdReferService();
		}
		if (image != null || gifImage != null) {
			EventQueue.invokeLater(new AdvDialogRunner(message, idReferServ, image, gifImage));
		} else {
			// With no ending banner, a successful payment with a BanneredPrintModule and no cbc
			// skips the message dialog and reinitializes right away on the calling thread, so the
			// message is not shown.
			if (environment.getPrintModule() instanceof BanneredPrintModule && isPayToProcessDialog && pack.getCbc() == null) {
				environment.getReinitModule().process(environment);
			} else {
				EventQueue.invokeLater(new DialogRunner(message));
			}
		}
	}

	/**
	 * Shows the message in a completion dialog with no banner.
	 */
	private class DialogRunner implements Runnable {

		private final String message;

		public DialogRunner(String message) {
			this.message = message;
		}

		public void run() {
			MediaPlayer.getInstance().play("complete.mp3");
			log.info("Show a grateful dialog");
			boolean showMenuButton = AppDefaults.getInstance().getBooleanProperty("Module.ending.button.showMenu", false);
			// The button set passed to DC.cases is 29 when Module.ending.button.showMenu is true
			// and 1 otherwise; 10 and UserCase.Ok are passed through as given.
			DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Info, message, 10, DC.cases(showMenuButton ? 29 : 1, environment.getLocale()), UserCase.Ok);
			dialog.addListener(new DialogListener() {
				@Override
				public void dialogClosed(UserCase userCase) {
					log.info("Dialog closed");
					// Any way of closing the dialog leads to reinitialization.
					environment.getReinitModule().process(environment);
				}
			});
			context.showDialog(dialog);
		}

	}

	/**
	 * Shows only the CLOSE banner, with no text, and can record the banner's target service.
	 */
	private class BannerDialogRunner implements Runnable {

		private final Image image;

		private final ImageIcon gifImage;

		private final Integer targetId;

		public BannerDialogRunner(Image image, ImageIcon gifImage, Integer targetId) {
			this.image = image;
			this.gifImage = gifImage;
			this.targetId = targetId;
		}

		public void run() {
			MediaPlayer.getInstance().play("complete.mp3");
			log.info("Show a grateful-banner dialog");
			AdvDialog advDialog = new AdvDialog();
			advDialog.init(UserCase.Cancel);
			advDialog.setComplete(false);
			// The image is preferred. The caller queues this runner only when the image or the GIF
			// is non-null.
			if (image != null) {
				advDialog.getDialogPanel().showBanner(image);
			} else {
				advDialog.getDialogPanel().showBanner(gifImage);
			}

			advDialog.addListener(new DialogListener() {
				@Override
				public void dialogClosed(UserCase userCase) {
					// Only Ok stores the banner's referred service as the target. Every close, Ok
					// or not, then runs the reinit module.
					if (userCase == UserCase.Ok) {
						environment.setTargetServiceId(targetId);
					}
					log.info("Dialog closed");
					environment.getReinitModule().process(environment);
				}
			});
			context.showDialog(advDialog);
		}
	}

	/**
	 * Shows the message together with the ENDING banner. When the banner refers to a service, the
	 * dialog can redirect there instead of reinitializing.
	 */
	private class AdvDialogRunner implements Runnable {

		private final String message;

		private final Integer idReferService;

		private final Image image;

		private final ImageIcon gifImage;

		public AdvDialogRunner(String message, Integer idReferService, Image image, ImageIcon gifImage) {
			this.message = message;
			this.idReferService = idReferService;
			this.image = image;
			this.gifImage = gifImage;
		}

		public void run() {
			MediaPlayer.getInstance().play("complete.mp3");
			log.info("Show a grateful dialog with advt");
			boolean showMenuButton = AppDefaults.getInstance().getBooleanProperty("Module.ending.button.showMenu", false);

			final int cases = showMenuButton ? 29 : 1;

			BaseAdvtCustomPanel advtCustomPanel = (BaseAdvtCustomPanel) ComponentFactory.getInstance().createDialogPanel("advt");
			// If the "advt" panel cannot be created, no dialog is shown and the session is
			// reinitialized immediately.
			if (advtCustomPanel == null) {
				log.warn("Dialog panel not create");
				environment.getReinitModule().process(environment);
			} else {
				// A referred service replaces the chosen button set with set 34, ignoring the
				// showMenu property.
				advtCustomPanel.init(DialogType.Info, message, DC.cases(idReferService != null ? 34 : cases), image, gifImage);
				CustomPopupDialog cpd = new CustomPopupDialog(advtCustomPanel, 10, UserCase.Ok, true);
				cpd.addListener(new CustomDialogListener() {
					@Override
					public void onClose(Object type) {
						log.info("UserCase=" + type);
						log.info("Dialog closed");
						// Cancel together with a referred service redirects, and in that path the
						// reinit module is not called. Any other close value, including a
						// non-UserCase object, reinitializes.
						if (type instanceof UserCase && (UserCase) type == UserCase.Cancel && idReferService != null) {
							log.info("Need to redirect");
							_redirect(idReferService);
						} else {
							environment.getReinitModule().process(environment);
						}
					}
				});
				context.showDialog(cpd);
			}
		}

		/**
		 * Uses the environment's redirect proxy when there is one. Otherwise it searches the menu
		 * for the service and opens the matching item, or shows an error dialog that returns to
		 * the main menu.
		 */
		private void _redirect(int serviceId) {
			log.info("Requested redirect to service: " + serviceId);
			if (environment != null && environment.getRedirectProxy() != null) {
				environment.getRedirectProxy().redirect(serviceId, null);
			} else {
				MenuItem mi = null;
				try {
					// Module.input.redirect.childs, true by default, is passed to the visitor
					// along with the service id.
					MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(serviceId, AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
					MenuUtils.processMenu(mbsiv);
					mi = mbsiv.getMenuItem();
				} catch (Exception e) {
					log.error(e, e);
				}
				if (mi != null) {
					log.info("Found service: " + mi.getService().getName());
					// The keeper is read only so it can be logged; it is not passed to open.
					Keeper keeper = Session.getInstance().getPack().getKeeper();
					log.info("Redirect with keeper: " + keeper);
					AppEnvironment.getInstance().open(mi, null);
				} else {
					ProblemNotifier.notifyProblem("Redirect to service " + serviceId + " not found");
					log.info("Service not found, show dialog");
					// If the environment is null, B.get and DC.cases receive a null locale.
					Locale locale = environment != null ? environment.getLocale() : null;
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Module.input.redirect.notfound", locale), 10, DC.cases(8, locale), UserCase.Ok);
					dialog.addListener(new DialogListener() {
						@Override
						public void dialogClosed(UserCase userCase) {
							context.toMainMenu();
						}
					});
					context.showDialog(dialog);
				}
			}
		}
	}

}
