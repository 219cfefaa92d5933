package ru.torteza.app;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionNominal;
import ru.torteza.service.comission.SumResult;

/**
 * Расчёт платежа в валюте поставщика.
 * <p>
 * Клиент вносит деньги в валюте системы. Комиссия по правилам commission (источник CASH)
 * облагается НДС: удерживается комиссия * (1 + nds). Остаток - сумма к зачислению в валюте
 * системы (out), делённая на курс - сумма у поставщика (outProv). Купюры, для номинала которых
 * в комиссии задана сумма зачисления (CommissionNominal), дают у поставщика ровно эту сумму.
 * Курс - единиц валюты системы за единицу валюты поставщика; null - та же валюта.
 */
public final class MathCommissionCalculator {

	private static final Logger log = Logger.getLogger(MathCommissionCalculator.class);

	private static final String SOURCE = "CASH";

	private MathCommissionCalculator() {
	}

	/**
	 * Результат платежа для внесённой суммы sum.
	 * <p>
	 * С суммой у поставщика provSum: когда внесено не меньше {@link #calculateMin}, у поставщика
	 * ровно provSum, остаток - сдача; пока меньше - к зачислению ничего. Без provSum к зачислению
	 * идёт всё внесённое за вычетом комиссии с НДС.
	 *
	 * @param sum        внесённая сумма (валюта системы)
	 * @param keeper     внесённые деньги (номиналы купюр, безналичная часть); может быть null
	 * @param commission комиссия
	 * @param provSum    сумма у поставщика (валюта поставщика) или null
	 * @param rate       курс
	 * @param nds        ставка НДС на комиссию (0.24 - 24%)
	 */
	public static SumResult calculate(Sum sum, Keeper keeper, Commission commission, Sum provSum, Double rate,
			double nds) {
		// A null, zero or negative rate counts as 1.0, so the divisions by r below never divide by
		// zero.
		double r = rate(rate);
		// A negative deposit counts as zero.
		long in = Math.max(0, CommissionCalculator.minor(sum));
		// The cashless part is capped at the deposit; with no keeper the whole deposit counts as
		// cash.
		long cashLess = keeper == null ? 0 : Math.min(in, keeper.getCashlessSum().getMinorSum());
		long out = 0;
		long outProv = 0;
		long consumed = 0;
		if (provSum != null && !provSum.isEmpty()) {
			Sum need = calculateMin(provSum, rate, nds, commission);
			long n = CommissionCalculator.minor(need);
			// need is null when the provider sum cannot be reached. Below n nothing is credited,
			// and the whole deposit stays unassigned.
			if (need != null && n <= in) {
				outProv = provSum.getMinorSum();
				// Example at rate 1: provSum 100.00 with need 105.00 and a deposit of 120.00 gives
				// out 100.00, commission 5.00 and change 15.00.
				out = Math.min(n, provSum.mul(r).getMinorSum());
				consumed = n;
			}
		} else if (in > 0) {
			// купюры с заданной суммой зачисления у поставщика
			long nominalIn = 0;
			if (keeper != null && commission != null && commission.getNominals() != null) {
				for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
					CommissionNominal cn = nominal(commission, e.getKey().getNominal());
					if (cn != null) {
						// A bill with a configured provider amount is taken out of the commission
						// base as a whole. The provider then gets exactly that amount for each
						// such bill.
						nominalIn += e.getKey().getNominal().getMinorSum() * e.getValue();
						outProv += cn.getProviderAmount().getMinorSum() * e.getValue();
						out += cn.getProviderAmount().mul(r).getMinorSum() * e.getValue();
					}
				}
			}
			// The max keeps rest at zero when the nominal bills counted in keeper exceed the
			// deposit sum.
			long rest = Math.max(0, in - nominalIn);
			// Commission with VAT is taken from the non-nominal part only. Example: rest 100.00,
			// fee 2.00, nds 0.24 gives 2.48 and restOut 97.52.
			long restOut = rest - fee(rest, nds, commission);
			if (restOut > 0) {
				out += restOut;
				outProv += CommissionCalculator.sum(restOut).div(r).getMinorSum();
			}
			// Credit never exceeds what was deposited.
			out = Math.min(out, in);
			// Without provSum the whole deposit is consumed, so change is always zero here.
			consumed = out > 0 ? in : 0;
		}
		// With nothing to credit, every sum is zeroed, so the result shows no credit, commission
		// or change.
		if (out <= 0) {
			out = 0;
			outProv = 0;
			consumed = 0;
		}
		SumResult res = new SumResult(CommissionCalculator.sum(in - cashLess), CommissionCalculator.sum(cashLess),
				CommissionCalculator.sum(out), CommissionCalculator.sum(outProv),
				CommissionCalculator.sum(consumed - out), CommissionCalculator.sum(out == 0 ? 0 : in - consumed), null,
				null);
		log.debug("calculate sum=" + sum + ", provSum=" + provSum + ", rate=" + r + ", nds=" + nds + ": " + res);
		return res;
	}

	/**
	 * Сумма к внесению, чтобы у поставщика была сумма provSum: номинал, для которого в комиссии
	 * задана ровно такая сумма зачисления, иначе {@link #calculateMinNonNominal}.
	 */
	public static Sum calculateMin(Sum provSum, Double rate, double nds, Commission commission) {
		if (provSum == null) {
			return null;
		}
		if (commission != null && commission.getNominals() != null) {
			for (CommissionNominal cn : commission.getNominals()) {
				if (cn.getNominal() != null && cn.getProviderAmount() != null
						&& cn.getProviderAmount().compareTo(provSum) == 0) {
					// An exact provider amount match returns that bill's face value as the
					// required deposit.
					return new Sum(cn.getNominal());
				}
			}
		}
		return calculateMinNonNominal(provSum, rate, nds, commission);
	}

	/**
	 * Наименьшая сумма к внесению, из которой за вычетом комиссии с НДС у поставщика получается
	 * не меньше provSum (суммы зачисления по номиналам не учитываются).
	 *
	 * @return сумма к внесению; null, если provSum null или сумму получить нельзя
	 */
	public static Sum calculateMinNonNominal(Sum provSum, Double rate, double nds, Commission commission) {
		if (provSum == null) {
			return null;
		}
		double r = rate(rate);
		long target = provSum.getMinorSum();
		// A zero or negative provider sum needs no deposit and yields an empty sum.
		if (target <= 0) {
			return new Sum();
		}
		// The search starts from provSum converted to system currency. Each candidate is checked
		// after commission, VAT and conversion back, and a negative result means no deposit
		// qualifies.
		long in = CommissionCalculator.smallest(provSum.mul(r).getMinorSum(),
				x -> CommissionCalculator.sum(x - fee(x, nds, commission)).div(r).getMinorSum() >= target);
		if (in < 0) {
			log.warn("Нельзя рассчитать сумму к внесению для " + provSum + " по комиссии " + commission);
			return null;
		}
		return CommissionCalculator.sum(in);
	}

	/** Комиссия с НДС (копейки) с суммы in */
	private static long fee(long in, double nds, Commission commission) {
		// No commission or a non-positive amount means no fee.
		if (commission == null || in <= 0) {
			return 0;
		}
		Sum fee = commission.getFee(CommissionCalculator.sum(in), SOURCE);
		// VAT is added on top of the fee. Example: fee 2.00 at nds 0.24 gives 2.48, in minor
		// units.
		return fee.add(fee.mul(nds)).getMinorSum();
	}

	/**
	 * Returns the first entry whose nominal equals the bill. Entries missing a nominal or a
	 * provider amount are skipped.
	 */
	private static CommissionNominal nominal(Commission commission, Sum nominal) {
		for (CommissionNominal cn : commission.getNominals()) {
			if (cn.getNominal() != null && cn.getProviderAmount() != null && cn.getNominal().compareTo(nominal) == 0) {
				return cn;
			}
		}
		return null;
	}

	private static double rate(Double rate) {
		return rate == null || rate <= 0 ? 1.0 : rate;
	}
}
