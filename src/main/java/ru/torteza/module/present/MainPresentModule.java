/*
 * Decides after a payment whether the customer earns a promo prize or a loyalty bonus, and carries
 * it out. _takePresent either finishes directly or starts LocalRunner on its own thread.
 * LocalRunner tests each promo with isUsed and checkPaymentSum and grants the first match through
 * givePrize. If no promo pays out, it tests bonuses with isUsedBonus, registers them with the
 * server and opens a dialog whose listener later spends them and calls givePrize. All steps read
 * and rewrite the current Pack from Session and the shared Environment, and each run also adds the
 * pack's sums to the promo statistic.
 */
package ru.torteza.module.present;

import i18n.B;

import java.awt.EventQueue;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.ending.PresentEndingModule;
import ru.torteza.module.ending.PresentGiftEndingModule;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.statistic.PromoStatistic;
import ru.torteza.statistic.PromoStatisticStore;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * The context field used throughout is not declared here, so it comes from BasePresentModule.
 */
public class MainPresentModule extends BasePresentModule {

	/**
	 * Same "pay" logger that _takePresent also fetches by name for its finish message.
	 */
	private Logger log = Logger.getLogger("pay");

	public MainPresentModule(ApplicationContext appContext) {
		super(appContext);
	}

	/**
	 * The background search runs only when the payment type is not 1, the out sum is non-empty and
	 * the payback type is not 3, 6 or 8. Otherwise an empty out sum or payback type 3 returns to
	 * the main menu, and the remaining cases start the completive module at once.
	 */
	protected void _takePresent(Environment environment) {
		if (Session.getInstance().getPack().getPaymentType() != 1 && !Session.getInstance().getPack().getSumResult().getOut().isEmpty()
				&& Session.getInstance().getPack().getPaybackType() != 3
				&& Session.getInstance().getPack().getPaybackType() != 6
				&& Session.getInstance().getPack().getPaybackType() != 8) {
			// Server calls and hardware work run on this thread, and the dialogs it opens are
			// posted back with EventQueue.invokeLater.
			Thread th = new Thread(new LocalRunner(environment), "PresentThread");
			th.start();
		} else {
			if (Session.getInstance().getPack().getSumResult().getOut().isEmpty() || Session.getInstance().getPack().getPaybackType() == 3) {
				log.info("Goto main menu");

				context.toMainMenu();
				Logger.getLogger("pay").info(B.get("Module.finish", environment.getLocale()));
			} else {
				environment.getCompletiveModule().start(environment);
			}
		}
	}

	/**
	 * Checks run in a fixed order: date range, minimum payment sum, service or code list,
	 * time-of-day window, daily limit, per-client payment count, then chance. The first failed
	 * check logs a reason and returns false.
	 */
	private boolean isUsed(Date date, Promo p, Sum paymentSum, int sumPrize, String account, int serviceId, int code, int pointId) {
		log.info("Verify prize date = " + date + " promo " + p + " payment-sum " + paymentSum + " sum-prize " + sumPrize);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// Begin must be set and not after the date, while a null end leaves the promo open-ended;
		// both bounds are inclusive.
		if (p.getBegin() != null && !p.getBegin().after(date)) {
			if (p.getEnd() == null || !p.getEnd().before(date) ) {
				// The payment's basic sum must be at least the promo's minimum payment sum.
				if (p.getPaymentSum() <= paymentSum.getBasicSum()) {
					// A non-empty services list takes precedence and the codes list is then
					// ignored; with both empty, any service qualifies.
					if (p.getServices() == null || p.getServices().trim().isEmpty()) {
						if (p.getCodes() == null || p.getCodes().trim().isEmpty()) {
							// no service and codes
						} else {
							// Entries that are not numbers are skipped silently, so "12, x, 40"
							// still matches code 40.
							String[] split = p.getCodes().split(",");
							boolean isIn = false;

							for (String c : split) {
								try {
									int val = Integer.parseInt(c.trim());
									if (val == code) {
										isIn = true;
										break;
									}
								} catch (Exception ex) {
								}
							}

							if (!isIn) {
								log.info("Cancel by promo service code");
								return false;
							}

						}

					} else {
						String[] split = p.getServices().split(",");
						boolean isIn = false;

						for (String service : split) {
							try {
								int val = Integer.parseInt(service.trim());
								if (val == serviceId) {
									isIn = true;
									break;
								}
							} catch (Exception ex) {

							}
						}

						if (!isIn) {
							log.info("Cancel by promo service");
							return false;
						}

					}

					try {

						// Formatting and reparsing with HH:mm:ss keeps only the time of day, so
						// the window is checked by clock time whatever the calendar date.
						if (p.getTimeBegin() == null || !p.getTimeBegin().after(sdf.parse(sdf.format(date)))) {
							if (p.getTimeEnd() == null || !p.getTimeEnd().before(sdf.parse(sdf.format(date)))) {
								// The daily limit is a percentage of the day's total sum (type 0)
								// or total commission (type 1), and other types set no cap. For
								// example, a total of 100000 with limit 5 gives a cap of 5000, so
								// with 4000 already awarded a new 1000 prize reaches 5000 and is
								// cancelled.
								if (p.getDayLimit() > 0) {
									PromoStatistic pst = PromoStatisticStore.getInstance(null).getPromoStatistic();
									// With a limit set, a missing statistic or one from another
									// day cancels the prize instead of skipping the check.
									if (pst != null && pst.getPeriod() != null) {
										// Same-day is decided by the statistic's own formatter, so
										// its pattern sets the granularity.
										if (pst.getDateFormatter().format(pst.getPeriod()).equals(pst.getDateFormatter().format(date))) {
											switch (p.getDayLimitType()) {
											case 0:
												if (pst.getSumTotal() * p.getDayLimit() / 100.0 <= pst.getSumPrize() + sumPrize) {
													log.info("Cancel by promo statistic sum-total");
													return false;
												}
												break;

											case 1:
												if (pst.getSumComm() * p.getDayLimit() / 100.0 <= pst.getSumPrize() + sumPrize) {
													log.info("Cancel by promo statistic commission-total");
													return false;
												}
												break;

											default:
												break;
											}
										} else {
											log.info("Cancel by promo statistic day");
											return false;
										}

									} else {
										log.info("Cancel by promo statistic");
										return false;
									}

								}
							} else {
								log.info("Cancel by end promo time " + p.getTimeEnd() + " " + sdf.parse(sdf.format(date)));
								return false;
							}

						} else {
							log.info("Cancel begin promo time " + p.getTimeBegin() + " " + sdf.parse(sdf.format(date)));
							return false;
						}

					} catch (Exception ex) {
						log.error(ex, ex);
						return false;
					}
					// The server returns this client's earlier qualifying payments, and the
					// current one counts as +1. In cyclic mode every Nth payment wins (N=3, 5
					// earlier gives 6, and 6 % 3 = 0 passes); otherwise only exactly the Nth does.
					if (p.getClientPaymentNumber() != 0) {
						// If the server call throws, the count stays -2, so the current payment is
						// taken as -1: cyclic mode then passes only for N=1 and exact mode never
						// matches a positive N.
						int paymentsCount = -2;
						try {
							paymentsCount = context.getServerConnector().getPaymentsAmount(account, serviceId, (short) pointId, p.getId(), p.getPaymentSum(), date);
						} catch (Exception ex) {
							log.error(ex, ex);
						}

						log.info("payments-count-online  " + paymentsCount);

						if (p.isClientPaymentCyclic()) {
							if ((paymentsCount + 1) % p.getClientPaymentNumber() != 0) {
								log.info("Cancel by user pyments-count cycl");
								return false;
							}
						} else {
							if ((paymentsCount + 1) != p.getClientPaymentNumber()) {
								log.info("Cancel by user pyments-count eq");
								return false;
							}
						}
					}

					// nextInt(100) yields 0..99 and only draws above the probability cancel, so 30
					// passes on 31 draws in 100, 99 or more always passes, and 0 skips the draw.
					if (p.getPrizeProbability() != 0) {
						Random rand = new SecureRandom();
						if (rand.nextInt(100) > p.getPrizeProbability()) {
							log.info("Cancel by random");
							return false;
						}
					}

					return true;
				} else {
					log.info("Cancel by promo sum");
					return false;
				}

			} else {
				log.info("Cancel by end promo date");
				return false;
			}

		} else {
			log.info("Cancel by begin promo date");
			return false;
		}

	}

	/**
	 * Applies the same date, service and time-of-day checks as isUsed, without sum, daily-limit,
	 * client-count or chance checks.
	 */
	private boolean isUsedBonus(Date date, Bonus p, int serviceId, int codeId) {
		log.info("Verify prize date = " + date + " bonus " + p);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		if (p.getBegin() != null && !p.getBegin().after(date)) {
			if (p.getEnd() == null || !p.getEnd().before(date)) {
				if (p.getServices() == null || p.getServices().trim().isEmpty()) {
					if (p.getCodes() == null || p.getCodes().trim().isEmpty()) {
						// no service
					} else {
						String[] split = p.getCodes().split(",");
						boolean isIn = false;

						for (String c : split) {
							try {
								int val = Integer.parseInt(c.trim());
								if (val == codeId) {
									isIn = true;
									break;
								}
							} catch (Exception ex) {
							}
						}

						if (!isIn) {
							log.info("Cancel by bonus service code");
							return false;
						}

					}

				} else {
					String[] split = p.getServices().split(",");
					boolean isIn = false;

					for (String service : split) {
						try {
							int val = Integer.parseInt(service.trim());
							// Unlike isUsed, a services entry here matches either the service id
							// or the service code.
							if (val == serviceId || val == codeId) {
								isIn = true;
								break;
							}
						} catch (Exception ex) {

						}
					}

					if (!isIn) {
						log.info("Cancel by bonus service");
						return false;
					}

				}

				try {

					if (p.getTimeBegin() == null || !p.getTimeBegin().after(sdf.parse(sdf.format(date)))) {
						if (p.getTimeEnd() == null || !p.getTimeEnd().before(sdf.parse(sdf.format(date)))) {
							// can use
						} else {
							log.info("Cancel by end bonus time " + p.getTimeEnd() + " " + sdf.parse(sdf.format(date)));
							return false;
						}

					} else {
						log.info("Cancel begin bonus time " + p.getTimeBegin() + " " + sdf.parse(sdf.format(date)));
						return false;
					}

				} catch (Exception ex) {
					log.error(ex, ex);
					return false;
				}
				return true;

			} else {
				log.info("Cancel by end bonus date");
				return false;
			}

		} else {
			log.info("Cancel by begin bonus date");
			return false;
		}

	}

	/**
	 * Tests whether the prize alone could be paid to the service: it builds a PayDetector from the
	 * pack's service and commission (falling back to the menu item's) and feeds it a fresh Keeper
	 * holding only the prize. Used for prize type 0, so the prize must satisfy the service's
	 * limits.
	 */
	private boolean checkPaymentSum(int sumPrize, Environment env) {
		MenuItem mi = env.getMenuItem();
		Service s = Session.getInstance().getPack().getService() == null ? mi.getService() : Session.getInstance().getPack().getService();
		Commission c = Session.getInstance().getPack().getCommission() == null ? mi.getCommission() : Session.getInstance().getPack().getCommission();

		PayDetector detector = new PayDetector(s, c, s.getMinSum(), s.getMaxSum(), null, env.getDateOfStartPayment(),
				null, mi.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
		Keeper keeper = new Keeper();
		keeper.addPayback(new Sum(sumPrize), false);
		SumResult calculate = detector.calculate(keeper );
		log.info("pay-detector result " + calculate);
		return detector.canPay(calculate);
	}

	/**
	 * Type 1 hands out physical presents, types 0 and 2 turn the pack into a prize-funded payment
	 * and run processing, and any other type returns false. A false result lets the caller move on
	 * to the next promo.
	 */
	private boolean givePrize(int prizeType, int sumPrize, Short cbcServiceId, String actionName, Environment env, int promoId) {
		boolean result = false;

		Pack pack = Session.getInstance().getPack();

		if (prizeType == 1) {
			if (Dispenser.getInstance() == null) {
				log.info("Present dispenser is not set");

			} else {
				log.info("Present dispenser is set");
				// The per-present cost is read from dispenser slot 1, and anything below 1 becomes
				// 100. A 2550 prize at cost 1000 gives 2 presents, the count is capped at 100, and
				// zero presents returns false.
				int cost = Dispenser.getInstance().getPresentCost(1);
				if (cost < 1) {
					cost = 100;
				}
				int prizes = sumPrize / cost;
				log.info("Present dispenser cost: " + cost + " sumPrize: " + sumPrize + " prize: " + prizes);
				if (prizes > 100) {
					prizes = 100;
				}

				if (prizes > 0) {

					Dispenser.getInstance().givePresent(prizes);
					log.info("Done");
                    // The pack is emptied before the gift ending module runs.
                    Session.getInstance().getPack().getPayments().clear();
					Session.getInstance().getPack().setKeeper(new Keeper());
					env.setEndingModule(new PresentGiftEndingModule(context));
					env.getEndingModule().end(env);

					result = true;
					// One ad event entry of the promo id is recorded per present, so 2 presents
					// add [id, id].
					List<Integer> list = new LinkedList<Integer>();
					for (int i = 0; i < prizes; i++)
						list.add(promoId);
					AppEnvironment.getInstance().addAdvEvent(list, AdvStatisticType.Present);
				}

			}
		} else {
			if (prizeType == 2 || prizeType == 0) {
				log.info("Preset payment " + sumPrize);
				result = true;
				// Requires at least one payment, because get(0) is taken before clearing. The
				// first payment is kept and re-added after the pack is rebuilt around a new
				// keeper. That keeper holds the prize as payback and carries over the old keeper's
				// protected flag.
				Keeper oldKeeper = pack.getKeeper();
				Payment payment = pack.getPayments().get(0);
				pack.getPayments().clear();
				pack.setKeeper(new Keeper());
				pack.getKeeper().addPayback(new Sum(sumPrize), oldKeeper != null && oldKeeper.isProtected());
				env.setEndingModule(new PresentEndingModule(context));
				pack.setService(pack.getService() == null ? env.getMenuItem().getService() : pack.getService());
				pack.setPaymentType(1);
				pack.setCommission(env.getMenuItem().getCommission());
				pack.getPayments().add(payment);

                // Type 2 issues a cash back card and can first switch to the service found by
                // cbcServiceId in the menu, keeping the current service if none is found. The card
                // gets a generated PIN and the prize, the sum result carries the prize only in its
                // sixth sum, and the payment's out sum becomes zero.
                if (prizeType == 2) {
					if (cbcServiceId != null) {
						MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(cbcServiceId);
						MenuUtils.processMenu(visitor);
						if (visitor.getMenuItem() != null) {
							log.info("Change cbc service to " + visitor.getMenuItem().getService());
							env.setMenuItem(visitor.getMenuItem());
							pack.setService(visitor.getMenuItem().getService());
						} else {
							log.info("Service " + cbcServiceId + " not found");
						}

					}
					pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), new Sum(sumPrize)));
					pack.setSumResult(new SumResult(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), new Sum(sumPrize), pack.getProviderFee(), null));
					pack.setPaybackType(1);
					payment.setSumOut(new Sum());
				} else {
					// Type 0 runs the commission calculation on the prize as a cash amount, and
					// the resulting out sum becomes what the payment sends.
					MenuItem mi = env.getMenuItem();
					Service s = pack.getService() == null ? mi.getService() : pack.getService();
					Commission c = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();

					SumResult sumResult = CommissionCalculator.calculate(new Sum(sumPrize), pack.getKeeper(), c, s.getMinComm(), s.getCommission(), null, null, null, env.getDateOfStartPayment(), "CASH",mi.isIgnoreMinMaxCommission(), pack.getProviderFee(), null);
					Session.getInstance().getPack().setSumResult(sumResult);
					payment.setSumOut(sumResult.getOut());
				}

				// The gift line, built from the promo or bonus name, is stored in the payment data
				// before processing runs.
				payment.getData().put("gift", new InputElement("gift", "", MessageFormat.format(B.get("Module.present.bonus.text"), actionName)));

				env.getProcessingModule().process(env);
			}

		}

		return result;
	}

	/**
	 * Body of the background thread started by _takePresent; it works on the shared Session pack.
	 */
	private class LocalRunner implements Runnable {

		Environment environment;

		public LocalRunner(Environment environment) {
			super();
			this.environment = environment;
		}

		public void run() {
			// Leaves without touching statistics or starting the completive module when there is
			// nothing paid out.
			if (Session.getInstance().getPack().getSumResult() == null || Session.getInstance().getPack().getSumResult().getOut().isEmpty())
				return;

			boolean noPrize = true;
			// The prize date falls back from the first payment's date to the pack's date, then to
			// the current time.
			Date date = Session.getInstance().getPack().getPayments().get(0).getDate();
			if(date == null) date = Session.getInstance().getPack().getDate();
			if(date == null) date = new Date();

			if (environment.getPromos() != null) {
				log.info("Promos: " + Arrays.toString(environment.getPromos()));
				Sum sum = Session.getInstance().getPack().getSumResult().getOut();
				log.info("Pack sum: " + sum);

				// The wait screen is shown only when some promo needs the server lookup of client
				// payment counts.
				boolean needWaitScreeen = false;
				for (Promo p : environment.getPromos()) {
					if (p.getClientPaymentNumber() != 0) {
						needWaitScreeen = true;
						break;
					}

				}
                
				if (needWaitScreeen)
					PresetHelper.showWait(context);
				
				 Map<String, Object> paymentData = Session.getInstance().getPack().getPayments().get(0).getData();
				// The prize is the fixed amount, or else a percentage of the out sum: 12345 at 3%
				// truncates to 370, and round-cents drops it to 300. Promos are tried in array
				// order, and the first one granted stops the loop.
				for (Promo p : environment.getPromos()) {
					int sumPrize = p.getPrizeFixed();
					if (sumPrize == 0)
						sumPrize = (int) (sum.getBasicSum() * p.getPrizePercent() / 100.0);
					if (p.isRoundCents())
						sumPrize = (sumPrize / 100) * 100;
					// The account passed to the server is the payment data element "id1", and the
					// pack's service must be set here.
					if (sumPrize != 0 && isUsed(date, p, sum, sumPrize, StoreHelper.getElement("id1", paymentData).getValue(),
							Session.getInstance().getPack().getService().getId(), Session.getInstance().getPack().getService().getCode(), environment.getPoint().getId())) {
						// A payment-type prize that PayDetector refuses is skipped, and the next
						// promo is tried.
						if (p.getPrizeType() == 0 && !checkPaymentSum(sumPrize, environment)) {
							log.info("Cancel by prize-payment detector");
						} else {
							if (givePrize(p.getPrizeType(), sumPrize, p.getCbcService(), p.getName(), environment, p.getId())) {
								noPrize = false;
								break;
							}

						}

					}

				}
				if (noPrize && needWaitScreeen)
					PresetHelper.clearWait(context);
			}

			// Bonuses are considered only when no promo prize was given.
			if (noPrize && environment.getBonuses() != null) {
				log.info("Bonuses: " + Arrays.toString(environment.getBonuses()));
				Sum sum = Session.getInstance().getPack().getSumResult().getOut();
				log.info("Pack sum: " + sum);


				Map<String, Object> paymentData = Session.getInstance().getPack().getPayments().get(0).getData();
				for (Bonus p : environment.getBonuses()) {
					if (isUsedBonus(date, p, Session.getInstance().getPack().getService().getId(),Session.getInstance().getPack().getService().getCode())) {
						try {
							PresetHelper.showWait(context);
							// Registering returns the client's bonus balance. The prize is balance
							// times bonusCost / 100 in integer arithmetic, so balance 250 at cost
							// 40 gives 100.
							BonusResult res = context.getServerConnector().registerBonus(StoreHelper.getElement("id1", paymentData).getValue(),p.getId(),sum.getBasicSum(), date);
							log.info("Bonus result: " + res);

									PresetHelper.clearWait(context);	
									
									int sumPrize = res.getBalance() * p.getBonusCost() / 100;
									if (p.isRoundCents())
										sumPrize = (sumPrize / 100) * 100;
									log.info("sumPrize = " + sumPrize);

									if (sumPrize != 0) {

										if (p.getPrizeType() == 0 && !checkPaymentSum(sumPrize, environment)) {
											log.info("Cancel by prize-payment detector");
										} else {
											// показываем диалог

											boolean canUse = true;
											// For a cash back card, the bonus is refused when the
											// target service's minimum sum exceeds the prize, and
											// the dialog shows how many bonuses are needed:
											// minimum 5000 at cost 40 needs 12500, which
											// round-cents raises to 12600.
											if (p.getPrizeType() == 2 && p.getCbcService() != null) {
												MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(p.getCbcService());
												MenuUtils.processMenu(visitor);
												if (visitor.getMenuItem() != null) {
													if (visitor.getMenuItem().getService().getMinSum() != null) {
														if (visitor.getMenuItem().getService().getMinSum().getBasicSum() > sumPrize) {
															log.info("MinSum for cbc service : " + visitor.getMenuItem().getService().getMinSum());
															
															int needBonuses = (int) (visitor.getMenuItem().getService().getMinSum().getBasicSum() * 100 / p.getBonusCost());
															if (p.isRoundCents())
																needBonuses = ((needBonuses + 100) / 100) * 100;
															

															final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, MessageFormat.format(B.get("Module.present.bonus.dialog.nouse"), 	
																	SumFormatter.format(res.getBonus()  / 100.),
																	SumFormatter.format(res.getBalance()  / 100.),
																	SumFormatter.format(needBonuses  / 100.),
																	(double) res.getBonus()  / 100.,
																	(double) res.getBalance()  / 100.,
																	(double) needBonuses  / 100.), 20, DC.cases(8), UserCase.Ok);
															// Closing this info dialog starts the completive
															// module.
															dialog.addListener(new BonusEmptyDialogListener(environment));
															EventQueue.invokeLater(new Runnable() {
																public void run() {
																	context.showDialog(dialog);
																}
															});
															
															
															canUse = false;
														}
													} else
														log.info("MinSum not set. User can use bonuses.");
												} else
													log.info("Service " + p.getCbcService() + " for cbc not found. User can use bonuses.");
											}

											// The question dialog defaults to Cancel, and its
											// listener recomputes the prize after the bonuses are
											// actually spent.
											if (canUse) {

												final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, MessageFormat.format(B.get("Module.present.bonus.dialog"),
														SumFormatter.format(res.getBonus()  / 100.),
														SumFormatter.format(res.getBalance()  / 100.),
														new Sum(sumPrize), res.getBonus()  / 100., res.getBalance()  / 100.), 20, DC.cases(2), UserCase.Cancel);
												dialog.addListener(new BonusDialogListener(sumPrize, environment, p));

												EventQueue.invokeLater(new Runnable() {
													public void run() {
														context.showDialog(dialog);
													}
												});
											}
											// An open dialog also counts as a prize, so completion
											// is left to its listener, and only the first eligible
											// bonus is offered.
											noPrize = false;
											break;
										}

									}

						} catch (Exception ex) {
							log.error(ex, ex);
						}

					}

				}

			}

			// Every run adds the pack's out sum and commission under the pack's date, creating the
			// statistic if the store has none.
			PromoStatistic pst = PromoStatisticStore.getInstance(null).getPromoStatistic();
			if (pst == null)
				pst = new PromoStatistic();

			Pack pack = Session.getInstance().getPack();
			pst.updateSums(pack.getDate(), pack.getSumResult().getOut().getBasicSum(), pack.getSumResult().getCommission().getBasicSum());
			PromoStatisticStore.getInstance(null).setPromoStatistic(pst);

			// Without a prize or dialog, this run starts completion; otherwise the ending module,
			// processing or a dialog listener takes over.
			if (noPrize) {
				environment.getCompletiveModule().start(environment);
			}

		}

	}

	/**
	 * Holds the offered bonus and environment until the user answers the question dialog.
	 */
	private class BonusDialogListener implements DialogListener {
		private int sumPrize;
		private Environment environment;
		private Bonus bonus;

		public BonusDialogListener(int sumPrize, Environment environment, Bonus p) {
			super();
			this.sumPrize = sumPrize;
			this.environment = environment;
			this.bonus = p;
		}

		/**
		 * On Ok, the server spends the bonuses and returns a count from which the prize is
		 * recomputed with the same formula, then granted when positive. Completion starts when
		 * nothing was granted or when the dispenser gave presents, since the payment prize types
		 * continue through processing instead.
		 */
		public void dialogClosed(UserCase action) {
			log.info("Пользователь выбрал " + action);
			boolean noPrize = true;
			boolean isDespenserPrize = false;
			if (action == UserCase.Ok) {
				Map<String, Object> paymentData = Session.getInstance().getPack().getPayments().get(0).getData();

	                                try {
                                        PresetHelper.showWait(context);
                                        int bonuses = context.getServerConnector().useBonus(StoreHelper.getElement("id1", paymentData).getValue());
                                        log.info("Bonuses after use " + bonuses);

					sumPrize = bonuses * bonus.getBonusCost() / 100;
                                        if (bonus.isRoundCents())
                                             sumPrize = (sumPrize / 100) * 100;
					log.info("sumPrize after use = " + sumPrize);
                                       PresetHelper.clearWait(context);
					
					if (sumPrize > 0)
					if (givePrize(bonus.getPrizeType(), sumPrize, bonus.getCbcService(), bonus.getName(), environment, bonus.getId())) {
						noPrize = false;
						if(bonus.getPrizeType() == 1)
                            isDespenserPrize = true;
					}
                                        
                                        
                                        } catch (ConnectorException ex) {
                        // A server error shows an error dialog and leaves noPrize true, so
                        // completion still starts.
                        log.error(ex, ex);
                        PresetHelper.clearWait(context);
                        
                        final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Module.present.bonus.server.error"), 	
																	15, DC.cases(8), UserCase.Ok);
			EventQueue.invokeLater(new Runnable() {
					public void run() {
					  context.showDialog(dialog);
					}
               });
         }
			}
			
			if(noPrize || isDespenserPrize)
			environment.getCompletiveModule().start(environment);
		}

	}

	/**
	 * Listener for the dialog that tells the user the bonuses are not enough; any answer simply
	 * moves on to completion.
	 */
	private class BonusEmptyDialogListener implements DialogListener {
		private Environment environment;

		private BonusEmptyDialogListener(Environment environment) {
			super();
			this.environment = environment;
		}

		public void dialogClosed(UserCase action) {
			log.info("Пользователь выбрал " + action);
			environment.getCompletiveModule().start(environment);
		}
	}
}
