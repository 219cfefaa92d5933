package ru.torteza.service.comission;

import java.io.Serializable;
import java.util.List;
import ru.torteza.cash.Sum;

/**
 * Правила комиссии услуги или кнопки меню: процент и фиксированная часть, ступени по сумме и источнику оплаты, фиксированные суммы за купюры/монеты и суммы зачисления по номиналам.
 */
public class Commission implements Serializable {

	/**
	 * Changing this value makes previously serialized commissions unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private CommissionType type;
	/**
	 * Expressed in percent: 2.5 means 2.5% of the sum.
	 */
	private double percent;
	private Sum fixed;
	private List<CommissionStep> steps;
	private List<CommissionUnit> units;
	private List<CommissionNominal> nominals;

	/**
	 * Leaves fixed, steps, units and nominals null. getFee and isSimple accept null lists.
	 */
	public Commission() {
	}

	public Commission(int id) {
		this.id = id;
	}

	public Commission(int id, String name, CommissionType type, double percent, Sum fixed) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.percent = percent;
		this.fixed = fixed;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CommissionType getType() {
		return type;
	}

	public void setType(CommissionType type) {
		this.type = type;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public Sum getFixed() {
		return fixed;
	}

	public void setFixed(Sum fixed) {
		this.fixed = fixed;
	}

	public List<CommissionStep> getSteps() {
		return steps;
	}

	public void setSteps(List<CommissionStep> steps) {
		this.steps = steps;
	}

	public List<CommissionUnit> getUnits() {
		return units;
	}

	public void setUnits(List<CommissionUnit> units) {
		this.units = units;
	}

	public List<CommissionNominal> getNominals() {
		return nominals;
	}

	public void setNominals(List<CommissionNominal> nominals) {
		this.nominals = nominals;
	}

	/**
	 * Комиссия с суммы по правилам: берётся ступень с наибольшим порогом, не превышающим сумму
	 * (ступени для данного источника оплаты предпочтительнее общих); без ступеней - процент и
	 * фиксированная часть самой комиссии. Комиссия = фиксированная часть + сумма * процент / 100.
	 *
	 * @param sum           сумма, с которой считается комиссия
	 * @param paymentSource источник оплаты (CASH, BANKCARD, ...), null - любой
	 */
	public Sum getFee(Sum sum, String paymentSource) {
		// A null sum yields an empty Sum, not an exception.
		if (sum == null) {
			return new Sum();
		}
		CommissionStep step = findStep(sum, paymentSource);
		// Without a matching step the commission's own values apply. For example, percent 2, fixed
		// 10 and sum 500 give 500 * 0.02 + 10 = 20.
		double pc = step == null ? percent : step.getPercentValue();
		Sum fix = step == null ? fixed : step.getFixedValue();
		return new Sum(sum.mul(pc / 100.0)).add(fix);
	}

	/**
	 * Steps whose threshold exceeds the sum are skipped. The highest threshold is picked
	 * separately among steps for this source and steps with an empty source. A source step wins
	 * even when its threshold is lower than a common one.
	 */
	private CommissionStep findStep(Sum sum, String paymentSource) {
		if (steps == null || steps.isEmpty()) {
			return null;
		}
		CommissionStep own = null;
		CommissionStep common = null;
		for (CommissionStep s : steps) {
			// The threshold is inclusive, so a step from 1000 applies to a sum of 1000. A null
			// threshold applies to any sum.
			if (s.getSum() != null && s.getSum().compareTo(sum) > 0) {
				continue;
			}
			boolean any = s.getPaymentSource() == null || s.getPaymentSource().isEmpty();
			// With a null paymentSource only common steps can be chosen. Steps for another source
			// are always skipped.
			if (paymentSource != null && paymentSource.equals(s.getPaymentSource())) {
				// The strict comparison keeps the earlier of two steps with equal thresholds.
				if (own == null || threshold(own).compareTo(threshold(s)) < 0) {
					own = s;
				}
			} else if (any) {
				if (common == null || threshold(common).compareTo(threshold(s)) < 0) {
					common = s;
				}
			}
		}
		return own != null ? own : common;
	}

	/**
	 * Gives steps without a threshold a Sum value so they can be compared with the others.
	 */
	private static Sum threshold(CommissionStep s) {
		return s.getSum() == null ? new Sum() : s.getSum();
	}

	/** @return true, если комиссию можно описать просто: процент и фиксированная часть без ступеней и сумм за купюры */
	public boolean isSimple() {
		return (steps == null || steps.isEmpty()) && (units == null || units.isEmpty())
				&& (nominals == null || nominals.isEmpty());
	}

	@Override
	public String toString() {
		return "Commission[id=" + id + ", name=" + name + ", type=" + type + ", percent=" + percent + ", fixed=" + fixed + ", steps=" + steps + ", units=" + units + ", nominals=" + nominals + "]";
	}
}
