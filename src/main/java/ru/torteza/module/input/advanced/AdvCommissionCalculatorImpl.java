/*
 * Turns an amount into a commission-adjusted sum with one of two calculators, chosen by the
 * service of the current menu item. It then rounds the result up to a whole unit or to the
 * smallest allowed nominal, and returns it in major units.
 */
package ru.torteza.module.input.advanced;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.input.model.advanced.AdvancedCommissionCalculator;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.service.Service;

public class AdvCommissionCalculatorImpl implements AdvancedCommissionCalculator {
	private Environment env;
	
	public AdvCommissionCalculatorImpl(Environment env) {
		super();
		this.env = env;
	}

	public Double calculateIncomeSum(Double outcome, Rounding rounding) {
		// Going through Double.toString keeps the printed decimal digits, so 12.5 becomes 1250
		// minor units; intValue drops any third decimal, so 12.345 becomes 1234.
		Sum sum = new Sum(new BigDecimal(Double.toString(outcome)).movePointRight(2).intValue());
		Sum summ = null;
		Service service = env.getMenuItem().getService();
		// Services that split group payments by a divide sum use PayDetector with the payment
		// start date; all others use CommissionCalculator with the current time and "CASH".
		if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null && !service.getDivideSum().isEmpty()) {
			Sum min = service.getMinSum(); 
			if (min == null) {
				min = new Sum();
			}
			// The minimum passed on never exceeds the entered sum: with a service minimum of 5000
			// and a sum of 1250, 1250 is used.
			if (sum.compareTo(min) < 0) {
				min = sum;
			}
			summ = PayDetector.calculateRequiredSum(null, sum, env
					.getMenuItem().getCommission(), service, 
					env.getDateOfStartPayment(), env
					.getMenuItem().isIgnoreMinMaxCommission(), min, null);
		} else {
			summ = CommissionCalculator.calculate(sum, env.getMenuItem()
					.getCommission(), env.getMenuItem().getService().getMinComm(), env
					.getMenuItem().getService().getCommission(), new Date(), "CASH", false,
					null, false);
		}
		
		int calcValue = (summ != null ? summ.getBasicSum() : 0);
		double result = calcValue;
		// INTEGER: 1234 becomes 1300, returned as 13.0. NOMINAL with a 500 nominal: 1234 becomes
		// 1500, returned as 15.0. Any other mode returns 12.34.
		if (rounding == Rounding.INTEGER) {
			result = roundUp(calcValue, 100);
		} else if (rounding == Rounding.NOMINAL) {
			CashUnit cu = getMinNominal();
			if (cu != null) {
				int cnv = cu.getNominal()
						.getBasicSum();
				result = roundUp(calcValue, cnv);
			}
		} 
		return result / 100;
	}
	
	/**
	 * Rounds up to the next multiple of rnd: 1234 with 100 gives 1234 + 100 - 34 = 1300. Exact
	 * multiples come back unchanged, and rnd must not be 0.
	 */
	private static int roundUp(int sum, int rnd){
		if (sum % rnd != 0) {
			 return (sum + rnd - sum % rnd);
		} else {
			return sum;
		}
	}
	
	/**
	 * Picks the lowest nominal among the allowed notes and the allowed coins; coins count only
	 * when a default coin validator exists. On equal nominals the first one seen stays. If neither
	 * set yields a unit, the first unit of the default cash set is used.
	 */
	private CashUnit getMinNominal() {
		CashUnit min = null;
		Set<CashUnit> coins = env.getAllowedCoins();
		if (CashDeviceManager.getInstance().getDefaultCoinValidator() != null && coins != null) {
			for (CashUnit cu : coins) {
				if (min == null || min.getNominal().compareTo(cu.getNominal()) > 0) {
					min = cu;
				}
			}
		}
		Set<CashUnit> notes = env.getAllowedNotes();
		if (notes != null) {
			for (CashUnit cu : notes) {
				if (min == null || min.getNominal().compareTo(cu.getNominal()) > 0) {
					min = cu;
				}
			}
		}
		if (min == null) {
			min = CashFactory.getDefaultInstance().getCashUnits()[0];
		}
		return min;
	}
}
