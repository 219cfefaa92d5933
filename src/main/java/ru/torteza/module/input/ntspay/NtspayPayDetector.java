/*
 * Decides from a keeper's contents how much reaches the provider and whether that is enough to
 * pay. calculate feeds the keeper sum, the keeper, and the fixed commission, provider sum, rate
 * and nds into MathCommissionCalculator. canPay then checks that result against min, which setMin
 * may change between calls.
 */
package ru.torteza.module.input.ntspay;

import ru.torteza.app.MathCommissionCalculator;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class NtspayPayDetector {
	private Service service;

	private Commission commission;

	private Sum min;

	private Sum provSum;

	private double rate;

	private double nds;

	public NtspayPayDetector(Service service, Commission commission, Sum min, Sum provSum, double rate, double nds) {
		this.service = service;
		this.commission = commission;
		this.min = min;
		this.provSum = provSum;
		this.rate = rate;
		this.nds = nds;
	}

	public Sum getMin() {
		return min;
	}

	public void setMin(Sum min) {
		this.min = min;
	}

	public SumResult calculate(Keeper keeper) {
		return MathCommissionCalculator.calculate(keeper.getSum(),
				                                                               keeper,
				                                                               commission,
				                                                               provSum,
				                                                               rate,
				                                                               nds);
	}

	/**
	 * Both conditions must hold: an empty provider amount never allows payment, and any other
	 * amount must reach min, e.g. with min 100 an outProv of 100 passes but 99 does not.
	 */
	public boolean canPay(SumResult sr) {
		return !sr.getOutProv().isEmpty() && sr.getOutProv().compareTo(min) >= 0;
	}

}
