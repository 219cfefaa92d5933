/*
 * Decides how a payment's change is returned and carries it out: as a PIN cash-back card, as cash
 * from a dispenser or hopper, or to a service, a saving, a mobile account or a keeper account.
 * _startPayout stores the environment, the session pack and its sum result in fields, and every
 * later step and inner listener reads them. It then defers the change, skips when there is none,
 * or calls processPayout. processPayout picks a route from a recommended or stored payback type,
 * or from the service's change-type mask, and may ask the customer through a two-option dialog.
 * Each route records a numeric payback type on the pack (and on the session's correct pack when
 * one exists), then hands the environment to the processing module, either directly or from a
 * hardware, screen or verify callback.
 */
package ru.torteza.module.payout;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.menu.MenuByServiceIdSetVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui.utils.menu.SearchMobileVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.Intent;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.module.processing.PU;
import ru.torteza.parser.ParseException;
import ru.torteza.payout.PayoutFacade;
import ru.torteza.payout.PayoutListener;
import ru.torteza.payout.PayoutRequest;
import ru.torteza.payout.PayoutResult;
import ru.torteza.provider.ForceVerifyListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * Implements the base module's _startPayout, getInactivityTimeout and cancel hooks; the private
 * payoutTo* methods are the routes, and they call each other as fallbacks.
 */
public class PayoutModuleDispatcher extends BasePayoutModule {
	/**
	 * When this property is true, a cancelled payment whose switch value is 0 goes straight to PIN
	 * instead of the mask logic, unless its payback type is 4.
	 */
	private static final String NO_CASH_ON_CANCEL_KEY = "Module.payout.no-cash-oncancel";
	private final Logger log = Logger.getLogger("pay");
	/**
	 * One wait screen is reused by the dispenser and hopper paths; the hopper listener rewrites
	 * its text as coins are paid out.
	 */
	private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
	/**
	 * Both devices are looked up once per instance; a null value means the device is absent, and
	 * only when both are null is the cash bit removed from the mask.
	 */
	private final IHopper hopper = Hopper.getDefaultHopper();
	private final CashOutModule dispenser = Cdm.getInstance();
	private final ProviderHelper helper;
	/**
	 * Stays null if the screen lookup in the constructor fails; only the verified keeper path uses
	 * it.
	 */
	private CommonScreen smsScreen;
	private PayoutModuleDispatcher.LocalScreenListener smsListener = new PayoutModuleDispatcher.LocalScreenListener();
	/**
	 * Reported by getInactivityTimeout: -1 after each start and after a screen parse failure, 45
	 * while the keeper SMS screen is open.
	 */
	private int timeout;
	/**
	 * Along with pack and sumResult, this is replaced on every _startPayout, and the asynchronous
	 * listeners read whatever value is current when they fire.
	 */
	private Environment environment;
	private Pack pack;
	private SumResult sumResult;

	public PayoutModuleDispatcher(ApplicationContext context) {
		super(context);

		try {
			// A failure is only logged, so the module is still built without the SMS screen.
			smsScreen = CommonScreenStore.getScreen("digital");
		} catch (Exception ex) {
			log.error("PayoutModuleDispatcher screen create exception -> " + ex.getMessage());
		}

		this.helper = new ProviderHelper(context);
	}

	@Override
	protected void _startPayout(final Environment environment) {
		// These fields must be set before any route runs, because every route and callback reads
		// them instead of taking parameters.
		this.environment = environment;
		this.pack = Session.getInstance().getPack();
		this.sumResult = pack.getSumResult();
		// Resets any 45 left over from an earlier keeper-verify screen.
		this.timeout = -1;

		// A null or empty change skips all routing and passes an empty Keeper as the pack's
		// change.
		if (sumResult.getChange() != null && !sumResult.getChange().isEmpty()) {
			if (!ModuleHelper.isDeferredPayout(pack)) {
				processPayout();
			} else {
				// Deferred change is marked with payback type 4, built into a Keeper with the pack
				// keeper's protection flag, and stored by skipPayout without touching any device.
				pack.setPaybackType(4);
				log.info("Payout amount: " + sumResult.getChange());
				Keeper keeper = new Keeper();
				keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
				skipPayout("Payout will be made after payment processing", keeper);
			}
		} else {
			this.skipPayout("Payment has no change, process payment", new Keeper());
		}

	}

	private void processPayout() {
		log.info("Payout amount: " + sumResult.getChange());
		Keeper keeper = new Keeper();
		// The full change Keeper is stored on the pack before routing; the cash route later
		// replaces it with the amount actually dispensed.
		keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
		pack.setChange(keeper);

		if (ModuleHelper.isIgnoreChangeTypes(pack)) {
			log.info("Ignore change types from service");
			this.payoutToPin();
		} else {
			// -1 means no recommendation, so the pack's current payback type is used as the
			// candidate.
			int recommendedCT = ModuleHelper.getRecommendedChangeTypes(pack);

			if (recommendedCT != -1) {
				log.info("Use recommended change type: " + recommendedCT);
			} else {
				recommendedCT = pack.getPaybackType();
			}

			// The value is 0 when the pack is already type 4 or the recommendation is 0, otherwise
			// the candidate. Example: pack type 3 and no recommendation gives 3, so
			// payoutToService runs; pack type 4 with recommendation 2 gives 0, so the mask logic
			// below runs.
			switch (pack.getPaybackType() == 4 || recommendedCT == 0 ? 0 : recommendedCT) {
				case 2:
					this.payoutToCash();
					return;
				case 3:
					this.payoutToService();
					return;
				case 5:
					this.payoutToSave();
					return;
				case 6:
					this.payoutToMobile();
					return;
				case 8:
					this.payoutToKeeper();
					return;
				default:
					// A non-zero value not listed above (for example 1) goes to PIN. A zero value
					// reaches the property check, and otherwise the service mask.
					if (pack.getPaybackType() != 4 && recommendedCT != 0) {
						payoutToPin();
					} else if (AppDefaults.getInstance()
							.getBooleanProperty(NO_CASH_ON_CANCEL_KEY, false)
							&& pack.isCancel()
							&& pack.getPaybackType() != 4) {
						payoutToPin();
					} else {
						Service srv = pack.getService();
						// Change type mask bits: 1 PIN, 2 SERVICE, 4 CASH, 8 MOBILE, 0x10 TO_SAVE, 0x20 KEEPER
						int cm = srv.getChangeType();
						int cnt;
						PaymentSystem ps;
						// The cash bit is cleared only when both devices are missing. Each log
						// prints the service's unmodified mask as the old value, so successive
						// removals all show the same old mask.
						if (hopper == null && dispenser == null) {
							log.error("Hopper or dispenser is not found. Remove cash change.");
							cm &= ~4;
							log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
						}

						// Mobile stays only if isToMobileEnable approves; it is passed whether the
						// service mask has the TO_SAVE bit, which that method returns when the
						// provider or service cannot be resolved.
						if ((cm & 8) > 0 && !this.isToMobileEnable((srv.getChangeType() & 0x10) > 0)) {
							log.error("Remove TO_MOBILE change.");
							cm &= ~8;
							log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
						}

						ps = environment.getPaymentSystem();
						// Keeper change needs a payment system that names a keeper change service.
						if ((cm & 0x20) > 0 && (ps == null || ps.getKeeperChangeService() == null)) {
							log.error("Remove TO_KEEPER change.");
							cm &= ~0x20;
							log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
						}

						// The TO_SAVE bit is not counted. Example: mask 0x15 (PIN, CASH, TO_SAVE)
						// counts 2 and leads to a dialog, while 0x11 counts 1 and the
						// single-choice branch picks payoutToSave.
						cnt = this.getChangeVarCount(cm);
						log.info("Change types count: " + cnt);
						log.info("Avaliable types: " + this.getTypes(cm));

						// A cashless point ignores the count and offers only saving (if its bit is
						// set) or PIN.
						if (environment.getPoint() != null && environment.getPoint().isCashless()) {
							log.info("Cashless terminal. Avaliable types only: PIN or TO_SAVE");
							if ((cm & 0x10) > 0) {
								this.payoutToSave();
							} else {
								this.payoutToPin();
							}
						} else if (cnt <= 1) {
							// Fixed priority for one choice: service, mobile, cash (only with a
							// device present), saving, keeper, then PIN, which is also what a mask
							// of 0 gets.
							if ((cm & 2) > 0) {
								this.payoutToService();
							} else if ((cm & 8) > 0) {
								this.payoutToMobile();
							} else if ((cm & 4) > 0 && (hopper != null || dispenser != null)) {
								this.payoutToCash();
							} else if ((cm & 0x10) > 0) {
								this.payoutToSave();
							} else if ((cm & 0x20) > 0) {
								this.payoutToKeeper();
							} else {
								this.payoutToPin();
							}
						} else {
							// The prompt shows the change rounded and formatted for the
							// environment locale.
							String message = MessageFormat.format(B.get("Module.payout.select", environment.getLocale()), SumFormatter.formatRound(sumResult.getChange().getBasicSum()));
							// Only the first matching pair in the chain below is offered, so mask
							// 0x07 (PIN, SERVICE, CASH) shows the PIN/cash dialog. A mask that
							// reaches here holds two of 1, 2, 4, 8 and 0x20, and each of those ten
							// pairs has a flag, so one dialog is shown.
							boolean isPinCash = (cm & 1) > 0 && (cm & 4) > 0;
							boolean isPinService = (cm & 1) > 0 && (cm & 2) > 0;
							boolean isCashService = (cm & 4) > 0 && (cm & 2) > 0;
							boolean isPinMobile = (cm & 8) > 0 && (cm & 1) > 0;
							boolean isServiceMobile = (cm & 8) > 0 && (cm & 2) > 0;
							boolean isCashMobile = (cm & 8) > 0 && (cm & 4) > 0;
							boolean isSavingMobile = (cm & 8) > 0 && (cm & 0x10) > 0;
							boolean isPinSaving = (cm & 1) > 0 && (cm & 0x10) > 0;
							boolean isServiceSaving = (cm & 0x10) > 0 && (cm & 2) > 0;
							boolean isSavingCash = (cm & 4) > 0 && (cm & 0x10) > 0;
							boolean isPinKeeper = (cm & 1) > 0 && (cm & 0x20) > 0;
							boolean isCashKeeper = (cm & 4) > 0 && (cm & 0x20) > 0;
							boolean isMobileKeeper = (cm & 8) > 0 && (cm & 0x20) > 0;
							boolean isServiceKeeper = (cm & 2) > 0 && (cm & 0x20) > 0;
							boolean isSavingKeeper = (cm & 0x10) > 0 && (cm & 0x20) > 0;
							// In the non-mobile dialogs only Cancel selects the first-named option
							// (here PIN); any other closing case selects the second.
							if (isPinCash) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(18, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToPin();
										} else {
											payoutToCash();
										}
									}
								});
								// The route runs later inside dialogClosed, so processPayout
								// returns while the dialog is still open.
								dialog.show(this.context.getShell());
							} else if (isPinService) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(15, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToPin();
										} else {
											payoutToService();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isCashService) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(19, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToService();
										} else {
											payoutToCash();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isPinMobile) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(30, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Ok) {
											payoutToMobile();
										} else {
											payoutToPin();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isServiceMobile) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(32, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Ok) {
											payoutToMobile();
										} else {
											payoutToService();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isCashMobile) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(31, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Ok) {
											payoutToMobile();
										} else {
											payoutToCash();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isSavingMobile) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(33, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Ok) {
											payoutToMobile();
										} else {
											payoutToSave();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isPinSaving) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(25, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToPin();
										} else {
											payoutToSave();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isServiceSaving) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(26, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToService();
										} else {
											payoutToSave();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isSavingCash) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(27, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToCash();
										} else {
											payoutToSave();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isPinKeeper) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(37, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToPin();
										} else {
											payoutToKeeper();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isCashKeeper) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(38, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToCash();
										} else {
											payoutToKeeper();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isMobileKeeper) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(39, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToMobile();
										} else {
											payoutToKeeper();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isServiceKeeper) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(40, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToService();
										} else {
											payoutToKeeper();
										}
									}
								});
								dialog.show(this.context.getShell());
							} else if (isSavingKeeper) {
								DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(DialogType.Info, message, 20, DC.cases(41, environment.getLocale()), UserCase.Ok, srv);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										log.info("User make choice " + userCase);
										if (userCase == UserCase.Cancel) {
											payoutToSave();
										} else {
											payoutToKeeper();
										}
									}
								});
								dialog.show(this.context.getShell());
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Stores the given change and passes straight to processing without setting a payback type.
	 */
	private void skipPayout(String text, Keeper change) {
		this.log.info(text);
		this.pack.setChange(change);
		this.environment.getProcessingModule().process(this.environment);
	}

	/**
	 * Checks bits 1, 2, 4 and 8 in the loop, then 0x20 separately. Example: 0x25 counts CASH, PIN
	 * and KEEPER, giving 3.
	 */
	private int getChangeVarCount(int mask) {
		int count = 0;

		for (int i = 0; i < 4; ++i) {
			if ((mask & 1 << i) > 0) {
				++count;
			}
		}

		if ((mask & 0x20) > 0) {
			++count;
		}

		return count;
	}

	/**
	 * Builds a log label in fixed order and drops the trailing comma. Example: 0x05 gives
	 * "CASH,PIN"; 0 gives "PIN*".
	 */
	private String getTypes(int mask) {
		StringBuilder sb = new StringBuilder();
		if ((mask & 4) > 0) {
			sb.append("CASH,");
		}

		if ((mask & 1) > 0) {
			sb.append("PIN,");
		}

		if ((mask & 2) > 0) {
			sb.append("SERVICE,");
		}

		if ((mask & 0x10) > 0) {
			sb.append("TO_SAVE,");
		}

		if ((mask & 8) > 0) {
			sb.append("MOBILE,");
		}

		if ((mask & 0x20) > 0) {
			sb.append("KEEPER,");
		}

		String res = sb.toString();
		if (res.isEmpty()) {
			res = "PIN*";
		} else {
			res = res.substring(0, res.length() - 1);
		}

		return res;
	}

	/**
	 * Used as the last fallback by most routes; it issues a card with a generated PIN for the
	 * whole change, not just a remainder, and sets type 1.
	 */
	private void payoutToPin() {
		log.info("Payout to cash back card");
		log.info("Need's to make payback");
		pack.setPaybackType(1);
		setPaybackTypeInCorrectPack(1);
		pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), this.pack.getSumResult().getChange()));
		this.environment.getProcessingModule().process(this.environment);
	}

	/**
	 * Type 5 carries no extra payback data; processing works from the type alone.
	 */
	private void payoutToSave() {
		log.info("Payout to save service");
		log.info("Need's to make payback");
		pack.setPaybackType(5);
		setPaybackTypeInCorrectPack(5);
		this.environment.getProcessingModule().process(this.environment);
	}

	/**
	 * Type 3; processDistribution runs first so that any zeroed distributed sum is in place before
	 * processing reads the sum result.
	 */
	private void payoutToService() {
		log.info("Payout to service");
		this.pack.setPaybackType(3);
		setPaybackTypeInCorrectPack(3);
		processDistribution();
		this.environment.getProcessingModule().process(this.environment);
	}

	/**
	 * The phone number comes from the first payment's data under the pack's change-number key, and
	 * it is used only if it is an InputElement.
	 */
	private void payoutToMobile() {
		log.info("Payout to mobile");
		InputElement chnum = null;
		Service changesrv = null;
		Object objchnum = this.pack.getPayments().get(0).getData().get(this.pack.getChangeNumber());
		if (objchnum instanceof InputElement) {
			chnum = (InputElement) objchnum;
		}

		Integer idprov = null;
		if (chnum != null) {
			// When isBdpnOff is true, a configured provider id is tried first, and it counts only
			// if a menu item is found for it.
			if (FederalNumberValidator.getInstance().isBdpnOff()) {
				idprov = AppDefaults.getInstance().getIntegerValue("provider.mobile.change.service.id");
				boolean isProperties = false;
				if (idprov != null) {
					MobileSearchVisitor visitor = new MobileSearchVisitor(idprov);
					MenuUtils.processMenu(visitor);
					if (visitor.getMenuItem() != null) {
						changesrv = visitor.getMenuItem().getService();
						isProperties = true;
					}
				}

				// Otherwise every mobile menu item is searched; the first item whose commission id
				// is not 1 is preferred, then the first item; the provider id becomes that
				// service's code.
				if (!isProperties) {
					idprov = null;
					SearchMobileVisitor visitor = new SearchMobileVisitor(ProviderType.Mobile);
					MenuUtils.processMenu(visitor);
					MenuByServiceIdSetVisitor visitor1 = new MenuByServiceIdSetVisitor(visitor.getCandidates());
					MenuUtils.processMenu(visitor1);
					List<MenuItem> menuItems = visitor1.getMenuItem();

					for (MenuItem item : menuItems) {
						if (item.getCommission().getId() != 1) {
							changesrv = item.getService();
							break;
						}
					}

					if (changesrv == null && !menuItems.isEmpty()) {
						changesrv = menuItems.get(0).getService();
					}

					if (changesrv != null) {
						idprov = changesrv.getCode();
					}
				}
			} else {
				// Otherwise the validator picks the provider from the number itself.
				idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
				if (idprov != null) {
					MobileSearchVisitor visitor = new MobileSearchVisitor(idprov);
					MenuUtils.processMenu(visitor);
					if (visitor.getMenuItem() != null) {
						changesrv = visitor.getMenuItem().getService();
					}
				}
			}
		}

		// A missing number falls back to PIN; a missing provider or service falls back to saving.
		if (chnum == null) {
			log.error("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
			ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
			this.payoutToPin();
		} else if (idprov == null) {
			log.error("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
			ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
			this.payoutToSave();
		} else if (changesrv == null) {
			log.error("Can not transfer change to mobile. Service is not found");
			ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Service is not found");
			this.payoutToSave();
		} else {
			log.info("Need's to make payback");
			// The number and target service are stored on the pack so that processing can build
			// the top-up.
			pack.setPaybackType(6);
			pack.setPaybackData(chnum);
			pack.setPaybackService(changesrv);
			setPaybackTypeInCorrectPack(6);
			environment.getProcessingModule().process(this.environment);
		}
	}

	private void payoutToKeeper() {
		// With this property the keeper account is entered and verified first; without it the
		// stored change number is used directly.
		if (AppDefaults.getInstance()
				.getBooleanProperty("verify-keeper-exist-cb", false)) {
			log.info("Payout to keeper with verify");

			try {
				smsScreen.setListener(smsListener);
				// The entered account arrives later in LocalScreenListener. The timeout is set
				// only after the screen is shown, so a failed show leaves it at -1.
				PU.showScreen(smsScreen, PU.createSmsSDInKeeper(environment, pack), environment, context, pack);

				timeout = 45;
			} catch (ParseException ex) {
				log.error("PayoutModuleDispatcher parse exception -> " + ex.getMessage());
				timeout = -1;
				payoutToPin();
			}
		} else {
			log.info("Payout to keeper");
			InputElement chnum = null;
			Short idKeeper = null;
			Object objchnum = this.pack.getPayments().get(0).getData().get(this.pack.getChangeNumber());
			if (objchnum instanceof InputElement) {
				chnum = (InputElement) objchnum;
			}

			PaymentSystem ps = environment.getPaymentSystem();
			if (ps != null && ps.getKeeperChangeService() != null) {
				idKeeper = ps.getKeeperChangeService();
			}
			// A missing number falls back to PIN and a missing keeper service to saving, unlike
			// the screen path, where both fall back to PIN.
			if (chnum == null) {
				log.error("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
				ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
				payoutToPin();
			} else if (idKeeper == null) {
				log.error("Can not transfer change to keeper. Service keeper is not found");
				ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Service keeper is not found");
				payoutToSave();
			} else {
				// Type 8 with a service built only from the keeper service id.
				pack.setPaybackType(8);
				pack.setPaybackData(chnum);
				pack.setPaybackService(new Service(idKeeper));
				setPaybackTypeInCorrectPack(8);
				processDistribution();
				environment.getProcessingModule().process(this.environment);
			}
		}
	}

	private void payoutToCash() {
		log.info("Payout to cash");
		waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));
		context.showWait(waitScreen);
		pack.setPaybackType(2);
		// The change is reset before dispensing, so the amount dispensed is recorded by the result
		// listener rather than the planned change.
		pack.setChange(new Keeper());
		setPaybackTypeInCorrectPack(2);
		// The dispenser is used only if some denomination of the system currency is available;
		// otherwise the hopper is tried.
		if (!PayoutFacade.allAvailableDenominations().getTotal(SystemProp.getCurrency()).isEmpty()) {
			try {
				log.info("Payout by cash dispenser");
				// Plans the full change with the "greedy" strategy; the outcome arrives
				// asynchronously in LocalDispenserListener.
				PayoutFacade.precalc(
						new PayoutRequest(new Sum(sumResult.getChange().getBasicSum(), SystemProp.getCurrency()),
								"greedy"))
						.makePayout(new PayoutModuleDispatcher.LocalDispenserListener());
			} catch (Exception ex) {
				// A failure to start the dispenser hides the wait screen and tries the hopper
				// instead.
				log.error("Error on payout: " + ex.getMessage(), ex);
				context.showWait(null);
				payoutToCoin();
			}
		} else {
			payoutToCoin();
		}

	}

	private void payoutToCoin() {
		waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));
		context.showWait(waitScreen);
		if (hopper != null) {
			try {
				log.info("Payout by hopper");
				// The hopper is asked for the change minus the cash already recorded in the pack's
				// change, and the income sum is passed with it.
				hopper.payout(new PayoutOperation(sumResult.getChange().sub(pack.getChange().getCashSum()).getBasicSum(),
						sumResult.getIncome().getBasicSum(), new PayoutModuleDispatcher.LocalHopperListener()));
			} catch (Exception ex) {
				// A hopper failure hides the wait screen and issues a PIN card for the whole
				// change.
				log.error("Error on", ex);
				context.showWait(null);
				this.payoutToPin();
			}
		} else {
			this.payoutToPin();
		}
	}

	/**
	 * Returns false when the change number is not an InputElement. When isBdpnOff is true it
	 * returns whether any mobile menu candidate exists. Otherwise the answer depends on resolving
	 * a provider and service from the number, and is toSave when that fails.
	 */
	private boolean isToMobileEnable(boolean toSave) {
		Service changesrv = null;
		Integer idprov = null;
		MenuItem mi = null;
		Object objchnum = this.pack.getPayments().get(0).getData().get(this.pack.getChangeNumber());

		if (objchnum instanceof InputElement) {
			InputElement chnum = (InputElement) objchnum;
			if (FederalNumberValidator.getInstance().isBdpnOff()) {
				SearchMobileVisitor visitor = new SearchMobileVisitor(ProviderType.Mobile);
				MenuUtils.processMenu(visitor);
				return !visitor.getCandidates().isEmpty();
			} else {

				idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
				if (idprov != null) {
					MobileSearchVisitor visitor = new MobileSearchVisitor(idprov);
					MenuUtils.processMenu(visitor);
					if (visitor.getMenuItem() != null) {
						mi = visitor.getMenuItem();
						changesrv = visitor.getMenuItem().getService();
					}
				}

				if (idprov != null && changesrv != null) {
					// With this property, commission is computed on the change as if it were a
					// mobile payment, using the personal commission if there is one, else the menu
					// item's. Mobile is allowed only if the result is non-empty, at least the
					// service's minimum sum, and leaves no change.
					if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
						Keeper keeper = new Keeper();
						keeper.addPayback(this.pack.getSumResult().getChange(), this.pack.getKeeper().isProtected());
						Commission personal = ProviderHelper.getPersonalCommission(this.pack.getPayments().get(0).getData(), changesrv.getId(), changesrv.getServiceTypeId());
						Commission comm = personal != null ? personal : mi.getCommission();
						SumResult sr = CommissionCalculator.calculate(keeper.getSum(), keeper, comm, changesrv.getMinComm(), changesrv.getCommission(), null, changesrv.getMaxSum(), null, new Date(), "CASH", mi.isIgnoreMinMaxCommission(), this.pack.getProviderFee(), false, null);
						return !sr.getOut().isEmpty() && changesrv.getMinSum().compareTo(sr.getOut()) <= 0 && sr.getChange().isEmpty();
					} else {
						// Without the property, a plain range check is used. Example: a minimum of
						// 10 with change 5 gives false.
						ru.torteza.cash.Sum change = this.pack.getSumResult().getChange();
						return changesrv.getMinSum().compareTo(change) <= 0 && changesrv.getMaxSum().compareTo(change) >= 0;
					}
				} else {
					return toSave;
				}
			}
		} else {
			return false;
		}
	}

	@Override
	public int getInactivityTimeout() {
		return this.timeout;
	}

	@Override
	public void cancel(Intent intent) {
		payoutToPin();
	}

	/**
	 * Turns dispenser counts per denomination into a Keeper by looking up the cash unit for each
	 * currency and nominal; a null map gives an empty Keeper.
	 */
	private static Keeper convert(Map<Denomination, Integer> map) {
		Keeper result = new Keeper();
		if (map != null) {
			for (final Map.Entry<Denomination, Integer> c : map.entrySet()) {
				result.addCash(
						CashFactory.getInstance(c.getKey().getCurrency()).getCashUnitByNominal(new ru.torteza.cash.Sum(c.getKey().getNominal())),
						c.getValue());
			}
		}
		return result;
	}

	/**
	 * Mirrors the chosen type into the session's correct pack when one exists, so both packs
	 * agree.
	 */
	private void setPaybackTypeInCorrectPack(int paybackType) {
		if (Session.getInstance().getCorrectPack() != null) {
			log.info("Set in Correct Pack paybackType=" + paybackType);
			Session.getInstance().getCorrectPack().setPaybackType(paybackType);
		}
	}

	/**
	 * Receives dispenser progress and the final totals; progress only refreshes the user-activity
	 * timer.
	 */
	private class LocalDispenserListener implements PayoutListener {
		public void onProgress(final List<Sum> sums) {
			PayoutModuleDispatcher.this.log.info("Sum dispensed: " + sums);
			UserAction.getInstance().update();
		}

		public void onResult(final PayoutResult result) {
			final Keeper keeper = PayoutModuleDispatcher.convert(result.getTotals().getCounts());
			PayoutModuleDispatcher.this.log.info("Finish: " + keeper);
			PayoutModuleDispatcher.this.log.info("Expected payout: " + PayoutModuleDispatcher.this.pack.getSumResult().getChange() + ", obtained=" + keeper);
			PayoutModuleDispatcher.this.context.showWait(null);
			PayoutModuleDispatcher.this.pack.setChange(keeper);
			// A shortfall goes on a PIN card. Example: change 170 with 150 dispensed gives rest 20
			// on a card, with type 1. The hopper is not tried for the rest, and no Z-report update
			// or flush happens on this path.
			if (PayoutModuleDispatcher.this.pack.getSumResult().getChange().compareTo(keeper.getSum()) > 0) {
				final ru.torteza.cash.Sum rest = PayoutModuleDispatcher.this.pack.getSumResult().getChange().sub(keeper.getSum());
				PayoutModuleDispatcher.this.log.info("Failed to give full payout, rest=" + rest);
				PayoutModuleDispatcher.this.pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), rest));
				PayoutModuleDispatcher.this.pack.setPaybackType(1);
			} else {
				PayoutModuleDispatcher.this.log.info("Change completely give. Process payment");
			}
			PayoutModuleDispatcher.this.environment.getProcessingModule().process(PayoutModuleDispatcher.this.environment);
		}
	}

	/**
	 * The keeper account and service are already on the pack from the screen listener, so success
	 * only sets type 8 and continues.
	 */
	private class LocalVerifyListener implements ForceVerifyListener {
		private LocalVerifyListener() {
		}

		public void onResult(VerifyResult verifyResult) {
			if (verifyResult.getResultType() == VerifyResultType.Ok) {
				PayoutModuleDispatcher.this.pack.setPaybackType(8);
				PayoutModuleDispatcher.this.setPaybackTypeInCorrectPack(8);
				PayoutModuleDispatcher.this.processDistribution();
				PayoutModuleDispatcher.this.environment.getProcessingModule().process(PayoutModuleDispatcher.this.environment);
			} else {
				OnVerifyError();
			}

		}

		public void onException(Exception ex) {
			// A verify exception is treated like a failed result and shows the same error dialog.
			OnVerifyError();
		}
	}

	private class LocalScreenListener extends ScreenAdapter {
		private LocalScreenListener() {
		}

		/**
		 * Handles the keeper account screen; the "next" and "exit" actions are checked
		 * independently.
		 */
		public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			if (ActionType.isNext(action)) {
				InputElement chnum = null;
				Short idKeeper = null;
				// The data key is the menu item service's success-SMS-phone name if set, else
				// "keeper_cb_account"; the screen value is copied into the first payment's data
				// under it.
				String ssp = PayoutModuleDispatcher.this.environment.getMenuItem().getService().getSuccessSmsPhone();
				String key = ssp != null && !ssp.isEmpty() ? ssp : "keeper_cb_account";
				PayoutModuleDispatcher.this.pack.getPayments().get(0).getData().put(key, data.get(key));
				Object objchnum = PayoutModuleDispatcher.this.pack.getPayments().get(0).getData().get(key);
				if (objchnum instanceof InputElement) {
					chnum = (InputElement) objchnum;
				}

				PaymentSystem ps = PayoutModuleDispatcher.this.environment.getPaymentSystem();
				if (ps != null && ps.getKeeperChangeService() != null) {
					idKeeper = ps.getKeeperChangeService();
				}

				// Here both a missing number and a missing keeper service fall back to PIN.
				if (chnum == null) {
					PayoutModuleDispatcher.this.log.error("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
					ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
					PayoutModuleDispatcher.this.payoutToPin();
				} else if (idKeeper == null) {
					PayoutModuleDispatcher.this.log.error("Can not transfer change to keeper. Service keeper is not found");
					ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Service keeper is not found");
					PayoutModuleDispatcher.this.payoutToPin();
				} else {
					// The verify request carries the number under "id1". Payback data and service
					// are set before verifying, so the verify listener only has to set the type.
					Map<String, Object> d = new HashMap<>();
					d.put("id1", new InputElement("id1", "id1", chnum.getValue()));
					PayoutModuleDispatcher.this.pack.setPaybackData(chnum);
					PayoutModuleDispatcher.this.pack.setPaybackService(new Service(idKeeper));
					PayoutModuleDispatcher.this.helper
							.forceVerify(new Service(idKeeper), d, new PayoutModuleDispatcher.LocalVerifyListener(),
									environment.getLocale(), false);
				}
			}

			if (ActionType.isExit(action)) {
				// Leaving the screen issues a PIN card for the whole change.
				PayoutModuleDispatcher.this.payoutToPin();
			}
		}
	}

	/**
	 * Receives hopper progress, the final result or an error, and resumes processing in each
	 * terminal case.
	 */
	private class LocalHopperListener extends DispenseAdapter {
		private LocalHopperListener() {
		}

		public void onProcess(final int sumDispensed) {
			PayoutModuleDispatcher.this.log.info("Sum dispensed: " + sumDispensed);
			UserAction.getInstance().update();
			// Each progress step also refreshes the user-activity timer, so the inactivity timeout
			// does not fire during a long payout.
			PayoutModuleDispatcher.this.waitScreen.setText(MessageFormat.format(B.get("Module.payout.cash.process", PayoutModuleDispatcher.this.environment.getLocale()), new ru.torteza.cash.Sum(sumDispensed)));
		}

		public void onResult(final Keeper keeper) {
			PayoutModuleDispatcher.this.log.info("Finish: " + keeper);
			PayoutModuleDispatcher.this.log.info("Expected payout: " + PayoutModuleDispatcher.this.pack.getSumResult().getChange() + ", obtained=" + keeper.getSum());
			PayoutModuleDispatcher.this.context.showWait(null);
			PayoutModuleDispatcher.this.pack.setChange(keeper);
			// Same shortfall rule as the dispenser: the undispensed rest goes on a PIN card with
			// type 1.
			if (PayoutModuleDispatcher.this.pack.getSumResult().getChange().compareTo(keeper.getSum()) > 0) {
				final ru.torteza.cash.Sum rest = PayoutModuleDispatcher.this.pack.getSumResult().getChange().sub(keeper.getSum());
				PayoutModuleDispatcher.this.log.info("Failed to give full payout, rest=" + rest);
				PayoutModuleDispatcher.this.pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), rest));
				PayoutModuleDispatcher.this.pack.setPaybackType(1);
			}
			// The dispensed coins are added to the current Z-report snapshot and the session is
			// flushed before processing.
			ServiceZReportStorage.getInstance().getCurrentSnapshot().mulZCashSum(keeper);
			Session.getInstance().flush();
			PayoutModuleDispatcher.this.environment.getProcessingModule().process(PayoutModuleDispatcher.this.environment);
		}

		public void onError() {
			// On error the whole change goes on a PIN card, whatever was partly paid out, and the
			// pack is flagged with a dispense error.
			PayoutModuleDispatcher.this.context.showWait(null);
			PayoutModuleDispatcher.this.log.info("Error on dispens");
			PayoutModuleDispatcher.this.log.info("Payout to cash back card");
			PayoutModuleDispatcher.this.pack.setPaybackType(1);
			PayoutModuleDispatcher.this.pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), PayoutModuleDispatcher.this.pack.getSumResult().getChange()));
			PayoutModuleDispatcher.this.pack.setChangeDispenseError(true);
			PayoutModuleDispatcher.this.environment.getProcessingModule().process(PayoutModuleDispatcher.this.environment);
		}
	}

	/**
	 * Only Ok leads to a PIN card; any other closing case calls nothing in this listener.
	 */
	private void OnVerifyError() {
		final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.payment.error.verify", environment.getLocale()), 10, DC.cases(8, environment.getLocale()), UserCase.Ok);
		dialog.addListener(new DialogListener() {
			public void dialogClosed(final UserCase userCase) {
				PayoutModuleDispatcher.this.log.info("Пользователь выбрал " + userCase);
				if (userCase == UserCase.Ok) {
					PayoutModuleDispatcher.this.log.info("Перехожу к выдаче карты пин-кода");
					PayoutModuleDispatcher.this.payoutToPin();
				}
			}
		});
		context.showDialog(dialog);
	}

	/**
	 * For a cancelled payment, when the distribution_income_uniform property (default FACTUAL)
	 * equals AMOUNT in any letter case, the distributed sum is set to zero; called from the
	 * service and keeper routes.
	 */
	private void processDistribution() {
		if (pack.isCancel() && "AMOUNT"
				.equalsIgnoreCase(AppDefaults.getInstance().getStringValue("distribution_income_uniform", "FACTUAL"))) {
			log.info("Canceled payment with distribution income uniform AMOUNT. set zero distributed");
			sumResult.setDistributed(new ru.torteza.cash.Sum(0));
		}
	}
}
