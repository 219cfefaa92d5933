package ru.torteza.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

/**
 * Расчёт комиссии платежа по правилам услуги.
 * <p>
 * Правила: комиссия кнопки меню (пакета, персональная), а если её нет - комиссия услуги;
 * минимальная комиссия услуги (minComm), если не задано игнорировать мин/макс комиссию;
 * фиксированные комиссии за внесённые купюры и монеты (CommissionUnit); сбор поставщика
 * (FeeSum: копейки и процент от суммы платежа); стоимость смс-услуги (smsSum), которая входит
 * в комиссию результата и отдельно указывается в commService.
 * <p>
 * Комиссия типа Direct считается от внесённой суммы (клиент вносит sum, к зачислению
 * sum - комиссия), типа Reverse - от суммы зачисления и добавляется сверху. Все расчёты идут в
 * копейках, как хранит деньги {@link Sum}; сумма к внесению (обратный расчёт) - наименьшая
 * сумма, из которой получается нужная сумма к зачислению.
 */
public final class CommissionCalculator {

	private static final Logger log = Logger.getLogger(CommissionCalculator.class);

	/** копеек в рубле */
	private static final long BASIC = 100;

	private CommissionCalculator() {
	}

	// ------------------------------------------------------------------ сумма к внесению

	/**
	 * Сумма к внесению, чтобы к зачислению пришла сумма sum (без минимальной комиссии услуги).
	 *
	 * @return сумма к внесению; null, если sum null или сумму получить нельзя
	 */
	public static Sum calculate(Sum sum, Commission commission, Commission serviceCommission, Date dateOfStartPayment,
			String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee) {
		return calculate(sum, commission, serviceCommission, dateOfStartPayment, paymentSource, ignoreMinMaxCommission,
				providerFee, false);
	}

	/**
	 * Сумма к внесению для суммы зачисления sum (без минимальной комиссии услуги).
	 *
	 * @param round округлить сумму к внесению вверх до целых рублей
	 */
	public static Sum calculate(Sum sum, Commission commission, Commission serviceCommission, Date dateOfStartPayment,
			String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee, boolean round) {
		Rules r = new Rules(commission, serviceCommission, null, paymentSource, ignoreMinMaxCommission, providerFee);
		return required(r, sum, round);
	}

	/**
	 * Сумма к внесению для суммы зачисления sum с учётом минимальной комиссии услуги.
	 */
	public static Sum calculate(Sum sum, Commission commission, Sum minComm, Commission serviceCommission,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee) {
		return calculate(sum, commission, minComm, serviceCommission, dateOfStartPayment, paymentSource,
				ignoreMinMaxCommission, providerFee, false);
	}

	/**
	 * Сумма к внесению для суммы зачисления sum с учётом минимальной комиссии услуги.
	 *
	 * @param round округлить сумму к внесению вверх до целых рублей
	 */
	public static Sum calculate(Sum sum, Commission commission, Sum minComm, Commission serviceCommission,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee,
			boolean round) {
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, providerFee);
		return required(r, sum, round);
	}

	/**
	 * Сумма к внесению для суммы sum, заданной в другой валюте: к зачислению идёт sum * rate.
	 *
	 * @param rate курс (единиц валюты системы за единицу валюты суммы), 1.0 - та же валюта
	 */
	public static Sum calculate(Sum sum, double rate, Commission commission, Sum minComm, Commission serviceCommission,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee) {
		if (sum == null) {
			return null;
		}
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, providerFee);
		// The target is converted first; the commission is then searched for the converted amount.
		return required(r, sum.mul(rate), false);
	}

	/**
	 * Сумма к внесению для пакета платежей: комиссия считается отдельно для каждой суммы пакета
	 * (без минимальной комиссии услуги).
	 */
	public static Sum calculate(List<Sum> packSums, Commission commission, Commission serviceCommission,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee) {
		Rules r = new Rules(commission, serviceCommission, null, paymentSource, ignoreMinMaxCommission, providerFee);
		return requiredAll(r, packSums, 0);
	}

	/**
	 * Сумма к внесению для пакета платежей: комиссия считается отдельно для каждой суммы пакета, с
	 * учётом минимальной комиссии услуги.
	 */
	public static Sum calculate(List<Sum> packSums, Commission commission, Commission serviceCommission, Sum minComm,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee) {
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, providerFee);
		return requiredAll(r, packSums, 0);
	}

	/**
	 * Сумма к внесению для суммы sum, разделённой на части не больше divideSum: комиссия
	 * считается с каждой части (без минимальной комиссии услуги).
	 */
	public static Sum calculate(Sum sum, Sum divideSum, Commission commission, Commission serviceCommission,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee) {
		if (sum == null) {
			return null;
		}
		Rules r = new Rules(commission, serviceCommission, null, paymentSource, ignoreMinMaxCommission, providerFee);
		// One sum split into parts of divideSum, each paying its own commission. For example,
		// 250.00 with divideSum 100.00 is priced as 100 + 100 + 50.
		return requiredAll(r, Collections.singletonList(sum), minor(divideSum));
	}

	/**
	 * Наибольшая сумма покупки (к зачислению), которую можно оплатить суммой maxSum по правилам
	 * commission.
	 */
	public static Sum calculateMaxPurchase(Sum maxSum, Commission commission, Date dateOfStartPayment,
			String paymentSource) {
		if (maxSum == null) {
			return null;
		}
		Rules r = new Rules(commission, null, null, paymentSource, true, null);
		// The minimum commission and provider fee are left out and no notes are known, so only
		// commission's own fee applies.
		return sum(payable(r, minor(maxSum), null));
	}

	// ------------------------------------------------------------------ результат платежа

	/**
	 * Результат платежа: внесено sum (содержимое keeper), к зачислению, комиссия и сдача.
	 * <p>
	 * С суммой операции operationSum к зачислению идёт ровно она, остаток - сдача; пока внесено
	 * меньше нужного, к зачислению ничего. Без суммы операции к зачислению идёт всё внесённое за
	 * вычетом комиссии, но не больше max и maxDiffSum (превышение - сдача).
	 *
	 * @param sum                    внесённая сумма
	 * @param keeper                 внесённые деньги (купюры и монеты для комиссии за единицы,
	 *                               безналичная часть); может быть null
	 * @param commission             комиссия кнопки меню/пакета
	 * @param minComm                минимальная комиссия услуги
	 * @param serviceCommission      комиссия услуги (если нет commission)
	 * @param operationSum           фиксированная сумма к зачислению или null
	 * @param max                    наибольшая сумма к зачислению или null
	 * @param maxDiffSum             сумма, до которой можно зачислить (ошибка оплаты), или null
	 * @param dateOfStartPayment     дата начала платежа
	 * @param paymentSource          источник оплаты: CASH, BANKCARD, BANKCARD_OTHER
	 * @param ignoreMinMaxCommission не применять минимальную комиссию
	 * @param providerFee            сбор поставщика или null
	 * @param smsSum                 стоимость смс-услуги или null
	 */
	public static SumResult calculate(Sum sum, Keeper keeper, Commission commission, Sum minComm,
			Commission serviceCommission, Sum operationSum, Sum max, Sum maxDiffSum, Date dateOfStartPayment,
			String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee, Sum smsSum) {
		return calculate(sum, keeper, commission, minComm, serviceCommission, operationSum, max, maxDiffSum,
				dateOfStartPayment, paymentSource, ignoreMinMaxCommission, providerFee, false, smsSum);
	}

	/**
	 * Результат платежа, как {@link #calculate(Sum, Keeper, Commission, Sum, Commission, Sum, Sum, Sum, Date, String, boolean, FeeSum, Sum)}.
	 *
	 * @param round сумма к зачислению (без суммы операции) округляется вниз до целых рублей,
	 *              остаток - сдача
	 */
	public static SumResult calculate(Sum sum, Keeper keeper, Commission commission, Sum minComm,
			Commission serviceCommission, Sum operationSum, Sum max, Sum maxDiffSum, Date dateOfStartPayment,
			String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee, boolean round, Sum smsSum) {
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, providerFee);
		SumResult res = single(r, minor(sum), keeper, operationSum, cap(max, maxDiffSum), round, false, minor(smsSum));
		log.debug("calculate sum=" + sum + ", operationSum=" + operationSum + ", max=" + max + ", maxDiffSum="
				+ maxDiffSum + ": " + res);
		return res;
	}

	/**
	 * Результат платежа без выдачи сдачи: когда внесено не меньше нужного для operationSum, к
	 * зачислению идёт всё внесённое за вычетом комиссии (не больше max и maxDiffSum), а не
	 * только operationSum.
	 */
	public static SumResult calculateWithoutChange(Sum sum, Keeper keeper, Commission commission, Sum minComm,
			Commission serviceCommission, Sum operationSum, Sum max, Sum maxDiffSum, Date dateOfStartPayment,
			String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee) {
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, providerFee);
		SumResult res = single(r, minor(sum), keeper, operationSum, cap(max, maxDiffSum), false, true, 0);
		log.debug("calculateWithoutChange sum=" + sum + ", operationSum=" + operationSum + ": " + res);
		return res;
	}

	/**
	 * Частичная оплата: к зачислению всё внесённое за вычетом комиссии, не больше max (остаток -
	 * сдача), без фиксированной суммы операции.
	 */
	public static SumResult calculatePayPart(Sum sum, Keeper keeper, Commission commission, Sum minComm,
			Commission serviceCommission, Sum max, Date dateOfStartPayment, String paymentSource,
			boolean ignoreMinMaxCommission, FeeSum providerFee) {
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, providerFee);
		SumResult res = single(r, minor(sum), keeper, null, cap(max, null), false, false, 0);
		log.debug("calculatePayPart sum=" + sum + ", max=" + max + ": " + res);
		return res;
	}

	/**
	 * Результат для внесённой суммы sum без кошелька, источник CASH, без сбора поставщика.
	 */
	public static SumResult calculateSumResult(Sum sum, Commission commission, Sum minComm,
			Commission serviceCommission, boolean ignoreMinMaxCommission) {
		Rules r = new Rules(commission, serviceCommission, minComm, "CASH", ignoreMinMaxCommission, null);
		return single(r, minor(sum), null, null, -1, false, false, 0);
	}

	/**
	 * Комиссия (со сбором поставщика и смс) за зачисление operationSum: сколько внести сверх
	 * неё. Без operationSum - комиссия результата платежа для внесённой суммы.
	 */
	public static Sum calculateCommission(Sum sum, Keeper keeper, Commission commission, Sum minComm,
			Commission serviceCommission, Sum operationSum, Sum max, Sum maxDiffSum, Date dateOfStartPayment,
			String paymentSource, boolean ignoreMinMaxCommission, FeeSum providerFee, Sum smsSum) {
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, providerFee);
		if (operationSum != null) {
			long out = minor(operationSum);
			long in = required(r, out, keeper);
			if (in < 0) {
				log.warn("Нельзя рассчитать комиссию для суммы " + operationSum);
				// A commission that cannot be computed is reported as zero rather than null.
				return new Sum();
			}
			// The SMS cost is added only when something is to be credited, so a zero operationSum
			// yields zero commission.
			return sum(in - out + (out > 0 ? Math.max(0, minor(smsSum)) : 0));
		}
		return single(r, minor(sum), keeper, null, cap(max, maxDiffSum), false, false, minor(smsSum)).getCommission();
	}

	// ------------------------------------------------------------------ пакет платежей

	/**
	 * Результат пакета платежей с комиссией по каждому платежу (и по каждой части не больше
	 * divSum): сумма результатов {@link #calculatePackForList}.
	 */
	public static SumResult calculatePack(Sum sum, Keeper keeper, Commission commission, Sum minComm,
			Commission serviceCommission, List<Sum> packSums, Sum divSum, Sum max, Sum maxDiffSum,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, Sum smsSum) {
		List<SumResult> list = calculatePackForList(sum, keeper, commission, minComm, serviceCommission, packSums,
				divSum, max, maxDiffSum, dateOfStartPayment, paymentSource, ignoreMinMaxCommission, smsSum);
		SumResult res = new SumResult();
		Sum commService = null;
		for (SumResult sr : list) {
			res.setCash(res.getCash().add(sr.getCash()));
			res.setCashLess(res.getCashLess().add(sr.getCashLess()));
			res.setOut(res.getOut().add(sr.getOut()));
			res.setOutProv(res.getOutProv().add(sr.getOutProv()));
			res.setCommission(res.getCommission().add(sr.getCommission()));
			res.setChange(res.getChange().add(sr.getChange()));
			if (sr.getCommService() != null) {
				commService = commService == null ? sr.getCommService() : commService.add(sr.getCommService());
			}
		}
		res.setCommService(commService);
		log.debug("calculatePack sum=" + sum + ", packSums=" + packSums + ", divSum=" + divSum + ": " + res);
		return res;
	}

	/**
	 * Результаты пакета платежей, по одному на каждую сумму packSums в том же порядке; без сумм
	 * пакета - один результат на всё внесённое. Комиссия считается отдельно с каждого платежа и с
	 * каждой его части не больше divSum (и max). Деньги идут на платежи по порядку; платёж, на
	 * который денег не хватило, получает то, что осталось; остаток после всех платежей - сдача
	 * последнего результата. Стоимость смс берётся один раз, в первом результате.
	 */
	public static List<SumResult> calculatePackForList(Sum sum, Keeper keeper, Commission commission, Sum minComm,
			Commission serviceCommission, List<Sum> packSums, Sum divSum, Sum max, Sum maxDiffSum,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, Sum smsSum) {
		Rules r = new Rules(commission, serviceCommission, minComm, paymentSource, ignoreMinMaxCommission, null);
		// Pack results never include the provider fee, because Rules gets null. Parts are limited
		// by the smaller of divSum and max, while maxDiffSum caps the pack total.
		return pack(r, minor(sum), keeper, packSums, section(divSum, max), cap(maxDiffSum, null), minor(smsSum));
	}

	/**
	 * То же, что {@link #calculatePackForList(Sum, Keeper, Commission, Sum, Commission, List, Sum, Sum, Sum, Date, String, boolean, Sum)},
	 * с комиссией услуги перед минимальной комиссией.
	 */
	public static List<SumResult> calculatePackForList(Sum sum, Keeper keeper, Commission commission,
			Commission serviceCommission, Sum minComm, List<Sum> packSums, Sum divSum, Sum max, Sum maxDiffSum,
			Date dateOfStartPayment, String paymentSource, boolean ignoreMinMaxCommission, Sum smsSum) {
		// Only the order of serviceCommission and minComm differs.
		return calculatePackForList(sum, keeper, commission, minComm, serviceCommission, packSums, divSum, max,
				maxDiffSum, dateOfStartPayment, paymentSource, ignoreMinMaxCommission, smsSum);
	}

	// ------------------------------------------------------------------ расчёт

	/** Правила одного расчёта */
	private static final class Rules {
		final Commission commission;
		final long minComm;
		final String source;
		final FeeSum providerFee;

		Rules(Commission commission, Commission serviceCommission, Sum minComm, String source, boolean ignoreMinMax,
				FeeSum providerFee) {
			// The menu or pack commission wins; the service commission is used only when it is
			// null.
			this.commission = commission != null ? commission : serviceCommission;
			// 0 means no minimum, either when told to ignore it or when none is given.
			this.minComm = ignoreMinMax || minComm == null ? 0 : minComm.getMinorSum();
			this.source = source;
			this.providerFee = providerFee;
		}

		boolean reverse() {
			return commission != null && commission.getType() == CommissionType.Reverse;
		}

		/** Комиссия с суммы base (правила, фиксированные за купюры/монеты, минимальная) */
		long fee(long base, Keeper keeper) {
			long fee = 0;
			if (commission != null) {
				// Fixed per-note fees count only when a commission exists, but the minimum still
				// applies without one. For example, rules give 30 kop and minComm is 50 kop, so
				// the fee is 50 kop.
				fee = commission.getFee(sum(base), source).getMinorSum() + unitsFee(keeper);
			}
			return Math.max(fee, minComm);
		}

		private long unitsFee(Keeper keeper) {
			List<CommissionUnit> units = commission.getUnits();
			if (keeper == null || units == null || units.isEmpty()) {
				return 0;
			}
			long fee = 0;
			for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
				for (CommissionUnit u : units) {
					// Only the first unit matching the note id counts, times the number of such
					// notes: 10.00 per note × 3 notes = 30.00.
					if (u.getCashUnit() == e.getKey().getId() && u.getFixedValue() != null) {
						fee += u.getFixedValue().getMinorSum() * e.getValue();
						break;
					}
				}
			}
			return fee;
		}

		/** Сбор поставщика с суммы зачисления out */
		long providerFee(long out) {
			if (providerFee == null || out <= 0) {
				return 0;
			}
			long fee = providerFee.getFee() == null ? 0 : providerFee.getFee();
			if (providerFee.getFeePercent() != null) {
				// The percent is taken of the credited sum, rounded to the nearest kopeck, plus
				// the fixed kopecks: 1.5% of 10 000 kop + 20 = 170 kop.
				fee += Math.round(out * providerFee.getFeePercent() / 100.0);
			}
			return fee;
		}
	}

	/**
	 * Сумма к внесению (копейки) для зачисления out: наименьшая сумма, из которой по правилам
	 * получается out; -1, если такой нет.
	 */
	private static long required(Rules r, long out, Keeper keeper) {
		if (out <= 0) {
			return 0;
		}
		// The provider fee is added on top of the credited sum in both modes.
		long target = out + r.providerFee(out);
		if (r.reverse()) {
			// Reverse is computed directly: out 100.00, provider fee 1.00 and commission 2.00 give
			// a deposit of 103.00.
			return target + r.fee(out, keeper);
		}
		// Direct commission depends on the deposit itself, so the search finds the smallest
		// deposit whose remainder after commission covers target. It returns -1 when none is
		// found.
		return smallest(target, in -> in - r.fee(in, keeper) >= target);
	}

	private static Sum required(Rules r, Sum sum, boolean round) {
		if (sum == null) {
			return null;
		}
		long in = required(r, minor(sum), null);
		if (in < 0) {
			log.warn("Нельзя рассчитать сумму к внесению для " + sum + " по комиссии " + r.commission);
			return null;
		}
		// Rounding up happens after the search, so the extra kopecks of the rounded deposit are
		// not re-priced.
		return sum(round ? roundUp(in) : in);
	}

	/** Сумма к внесению для каждой суммы списка (частями не больше section) */
	private static Sum requiredAll(Rules r, List<Sum> sums, long section) {
		if (sums == null) {
			return null;
		}
		long total = 0;
		for (Sum s : sums) {
			for (long part : parts(minor(s), section)) {
				long in = required(r, part, null);
				// One part that cannot be priced voids the whole total.
				if (in < 0) {
					log.warn("Нельзя рассчитать сумму к внесению для " + sum(part) + " по комиссии " + r.commission);
					return null;
				}
				total += in;
			}
		}
		return sum(total);
	}

	/** Наибольшая сумма к зачислению (копейки) из внесённых in */
	private static long payable(Rules r, long in, Keeper keeper) {
		if (in <= 0) {
			return 0;
		}
		if (r.reverse()) {
			// Reverse: the largest out whose own total cost, fee plus provider fee, fits in the
			// deposit.
			return largest(in, out -> out + r.providerFee(out) + r.fee(out, keeper) <= in);
		}
		// прямая комиссия берётся с внесённой суммы, остаток делится между платежом и сбором
		long rest = in - r.fee(in, keeper);
		return largest(rest, out -> out + r.providerFee(out) <= rest);
	}

	/**
	 * Один платёж.
	 *
	 * @param cap           наибольшая сумма к зачислению без суммы операции, -1 - без ограничения
	 * @param withoutChange при сумме операции зачислить всё внесённое (до cap)
	 * @param sms           стоимость смс, копейки
	 */
	private static SumResult single(Rules r, long in, Keeper keeper, Sum operationSum, long cap, boolean round,
			boolean withoutChange, long sms) {
		in = Math.max(0, in);
		sms = Math.max(0, sms);
		// The SMS cost comes out of the deposit before anything else.
		long avail = in - sms;
		long out = 0;
		long consumed = 0;
		if (operationSum != null && !operationSum.isEmpty()) {
			long op = minor(operationSum);
			long need = required(r, op, keeper);
			// Until the deposit covers the operation sum, out stays 0 and the result has no
			// commission or change.
			if (need >= 0 && need <= avail) {
				if (withoutChange) {
					long p = payable(r, avail, keeper);
					out = cap >= 0 ? Math.min(p, cap) : p;
					// withoutChange never credits less than the operation sum, even if cap is
					// lower.
					if (out < op) {
						out = op;
					}
					// When out is the full payable amount, the whole remainder is used and kopecks
					// left by the search go to commission. Otherwise only the minimal deposit for
					// out is used and the rest becomes change.
					consumed = out == p ? avail : required(r, out, keeper);
				} else {
					out = op;
					consumed = need;
				}
			}
		} else if (avail > 0) {
			long p = payable(r, avail, keeper);
			out = cap >= 0 ? Math.min(p, cap) : p;
			if (round) {
				// Round down to whole rubles: 10 250 becomes 10 200. Because consumed is then
				// recomputed for the smaller out, the 50 kopecks and their commission become
				// change.
				out = out / BASIC * BASIC;
			}
			consumed = out == p ? avail : required(r, out, keeper);
		}
		// Nothing credited, or a deposit that cannot be met, resets everything, SMS included.
		if (out <= 0 || consumed < 0 || consumed > avail) {
			out = 0;
			consumed = 0;
			sms = 0;
		}
		// The cashless part never exceeds what was deposited; the rest counts as cash.
		long cashLess = keeper == null ? 0 : Math.min(in, keeper.getCashlessSum().getMinorSum());
		// Commission = consumed + SMS − out, so it includes the provider fee and SMS: 10 300 + 500
		// − 10 000 = 800.
		SumResult res = new SumResult(sum(in - cashLess), sum(cashLess), sum(out), sum(out),
				sum(consumed + sms - out), sum(out == 0 ? 0 : avail - consumed), r.providerFee,
				sms > 0 ? sum(sms) : null);
		return res;
	}

	/** Пакет платежей */
	private static List<SumResult> pack(Rules r, long in, Keeper keeper, List<Sum> packSums, long section, long cap,
			long sms) {
		in = Math.max(0, in);
		sms = Math.max(0, sms);
		// The SMS cost is set aside first and given to the first result only.
		long remaining = in - sms;
		List<long[]> parts = new ArrayList<>(); // out, consumed
		boolean fixed = packSums != null && !packSums.isEmpty();
		List<Sum> targets = fixed ? packSums : Collections.<Sum>singletonList(null);
		// Fixed note fees are charged once: only the first priced part gets the keeper, and later
		// ones get null.
		Keeper unitsKeeper = keeper; // фиксированная комиссия за купюры берётся один раз
		for (Sum target : targets) {
			long out = 0;
			long consumed = 0;
			long t = target == null ? Long.MAX_VALUE : minor(target);
			// cap is the pack-wide limit left, reduced after every credited payment.
			if (cap >= 0) {
				t = Math.min(t, cap);
			}
			// Without pack sums target is null. The open payment then skips this step and goes
			// straight to the part loop with t unlimited.
			if (target != null && remaining > 0 && t > 0) {
				// сначала - весь платёж целиком
				long need = 0;
				Keeper k = unitsKeeper;
				for (long part : parts(t, section)) {
					long n = required(r, part, k);
					// Any part that cannot be priced makes the whole payment unpriceable (-1).
					need = n < 0 || need < 0 ? -1 : need + n;
					k = null;
				}
				if (need >= 0 && need <= remaining) {
					out = t;
					consumed = need;
					t = 0;
				}
			}
			// платёж частями из того, что осталось
			while (t > 0 && remaining - consumed > 0) {
				// Each round credits as much as the rest allows, at most one section and what is
				// left of t.
				long avail = remaining - consumed;
				long p = payable(r, avail, unitsKeeper);
				long o = Math.min(p, t);
				if (section > 0) {
					o = Math.min(o, section);
				}
				if (o <= 0) {
					break;
				}
				long c = o == p ? avail : required(r, o, unitsKeeper);
				if (c < 0 || c > avail) {
					break;
				}
				out += o;
				consumed += c;
				// An unlimited t stays unlimited; the loop then ends through the break below.
				t = t == Long.MAX_VALUE ? t : t - o;
				unitsKeeper = null;
				// Payable used up the whole rest, so nothing more can be bought.
				if (o == p) {
					break;
				}
			}
			if (out > 0) {
				unitsKeeper = null;
				if (cap >= 0) {
					cap -= out;
				}
			}
			remaining -= consumed;
			parts.add(new long[] { out, consumed });
		}
		// If no payment got anything, SMS and change are not assigned and every result is zero.
		boolean paid = false;
		for (long[] p : parts) {
			paid |= p[0] > 0;
		}
		long cashLessLeft = keeper == null ? 0 : Math.min(in, keeper.getCashlessSum().getMinorSum());
		List<SumResult> res = new ArrayList<>();
		for (int i = 0; i < parts.size(); i++) {
			long out = parts.get(i)[0];
			long taken = parts.get(i)[1];
			long smsPart = 0;
			long change = 0;
			if (paid && i == 0) {
				smsPart = sms;
			}
			if (paid && i == parts.size() - 1) {
				// The whole leftover is change on the last result, even if that payment itself got
				// nothing.
				change = remaining;
			}
			long income = taken + smsPart + change;
			// Cashless money is handed to results in order until used up.
			long cashLess = Math.min(income, cashLessLeft);
			cashLessLeft -= cashLess;
			res.add(new SumResult(sum(income - cashLess), sum(cashLess), sum(out), sum(out), sum(taken + smsPart - out),
					sum(change), null, smsPart > 0 ? sum(smsPart) : null));
		}
		return res;
	}

	// ------------------------------------------------------------------ вспомогательное

	/** Части суммы не больше section (последняя - остаток); section 0 - без деления */
	private static List<Long> parts(long sum, long section) {
		List<Long> res = new ArrayList<>();
		// For example, 250.00 with section 100.00 gives 100.00, 100.00, 50.00. A sum of 0 or less
		// gives no parts.
		if (sum <= 0) {
			return res;
		}
		if (section > 0) {
			while (sum > section) {
				res.add(section);
				sum -= section;
			}
		}
		res.add(sum);
		return res;
	}

	/** Размер части пакета: меньшее из divSum и max, 0 - без деления */
	private static long section(Sum divSum, Sum max) {
		long d = minor(divSum);
		long m = minor(max);
		// divSum 0 with max 150.00 gives 150.00; divSum 100.00 with max 150.00 gives 100.00.
		if (d <= 0) {
			return Math.max(0, m);
		}
		return m > 0 ? Math.min(d, m) : d;
	}

	/** Наименьшее непустое ограничение из двух (копейки), -1 - без ограничения */
	private static long cap(Sum a, Sum b) {
		long res = -1;
		for (Sum s : new Sum[] { a, b }) {
			if (s != null && !s.isEmpty()) {
				res = res < 0 ? s.getMinorSum() : Math.min(res, s.getMinorSum());
			}
		}
		return res;
	}

	/**
	 * Наименьшее x не меньше from, для которого ok(x) (при ok, растущем с x); -1, если не
	 * найдено.
	 */
	static long smallest(long from, LongPredicate ok) {
		if (ok.test(from)) {
			return from;
		}
		long lo = from;
		// Widen the range first: step starts at a tenth of from and doubles, so from 1000 tries
		// 1100, 1300, 1700, 2500 and so on.
		long step = Math.max(1, from / 10);
		long hi = from + step;
		int n = 0;
		while (!ok.test(hi)) {
			// Give up after 60 widenings, or before the next step could overflow long.
			if (++n > 60 || hi > Long.MAX_VALUE / 4) {
				return -1;
			}
			lo = hi;
			step *= 2;
			hi += step;
		}
		// Binary search that keeps ok(lo) false and ok(hi) true throughout.
		while (hi - lo > 1) {
			long mid = lo + (hi - lo) / 2;
			if (ok.test(mid)) {
				hi = mid;
			} else {
				lo = mid;
			}
		}
		return hi;
	}

	/** Наибольшее x из [0, to], для которого ok(x) (при ok, падающем с x); 0, если нет */
	static long largest(long to, LongPredicate ok) {
		if (to <= 0) {
			return 0;
		}
		// ok(0) is never tested; 0 is returned when no larger value passes.
		if (ok.test(to)) {
			return to;
		}
		long lo = 0;
		long hi = to;
		while (hi - lo > 1) {
			long mid = lo + (hi - lo) / 2;
			if (ok.test(mid)) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	private static long roundUp(long minor) {
		// Up to whole rubles: 10 201 becomes 10 300, while 10 200 stays.
		return (minor + BASIC - 1) / BASIC * BASIC;
	}

	/** Копейки суммы; null - 0 */
	static long minor(Sum sum) {
		return sum == null ? 0 : sum.getMinorSum();
	}

	/** Сумма из копеек */
	static Sum sum(long minor) {
		// The conversion goes through a double: 10 205 kop becomes 102.05.
		return new Sum(minor / (double) BASIC);
	}
}
