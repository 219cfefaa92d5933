/*
 * Completes a payment without taking money. It computes the sum the service requires, places it in
 * a new Keeper as if it had already been paid, and then runs commission calculation, pack
 * distribution and payout. _startPayment resolves the service, commission and limits, preferring
 * pack values over the menu item's, and picks the required sum. process turns the keeper into a
 * SumResult, writes it into the session pack and calls startPayout. process reads fields that only
 * _startPayment sets, so it must run afterwards.
 */
package ru.torteza.module.payment;

import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.intent.Intent;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class CashlessAutoPaymentModule extends BasePaymentModule {
	private Logger log=Logger.getLogger("pay");
	private Service service;
	private Commission comission;
	private MenuItem mi;
	/**
	 * The maximum input sum, which falls back to the service's maximum payment sum when it is null
	 * or empty.
	 */
	private Sum max;
	/**
	 * The payment cap from the pack or the service. It is used here only to detect a min equal to
	 * the max.
	 */
	private Sum maxPay; 
	/**
	 * A sum fixed by the pack. A negative value aborts the start, and a non-empty value overrides
	 * the divided-commission calculation in process.
	 */
	private Sum operationSum;
	private List<Sum> packSums;
	
	public CashlessAutoPaymentModule(ApplicationContext context) {
		super(context);
	}
	
	@Override
	public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
		this.environment=environment;
		// Registers this module as the context's current module before any early return.
		context.setModule(this);
		Pack pack=Session.getInstance().getPack();
		
		log.info("Open cashless-auto payment module");
		PackUtility.printPack("Payment pack", pack);
		
		//—начала получаем услугу
		mi=environment.getMenuItem();
		service=pack.getService()==null?mi.getService():pack.getService();
		comission=pack.getCommission()==null?mi.getCommission():pack.getCommission();
		
		Sum min=pack.getMinSum()!=null? pack.getMinSum():service.getMinSum();
		maxPay=pack.getMaxSum()!=null? pack.getMaxSum():service.getMaxSum();
		
		//максимальна€ вход€ща€ сумма по умолчанию = максимальной сумме платежа
		max=service.getMaxInputSum();
		if(max==null||max.isEmpty()) max=service.getMaxSum();
		operationSum=pack.getOperationSum();
		// A negative fixed sum is reported and the user is sent to the main menu, so nothing is
		// written to the pack and no payout starts.
		if(operationSum!=null&&operationSum.getBasicSum()<0) {
			ProblemNotifier.notifyProblem(environment.getMenuItem().getService().getId()+"->TransactionSumError: "+operationSum);
			context.toMainMenu();
			return;
		}
		
		// Replaces a null minimum with an empty Sum so that the comparisons and calculations below
		// get a non-null value.
		if(min==null) min=new Sum();
		
		log.info("min sum="+min+", max="+max+", max payment sum="+maxPay+",max input sum="+service.getMaxInputSum()+", operation sum="+operationSum);

		//если мало€ сумма конкретно зафиксирована услугой или пакетом
		if(min!=null&&operationSum!=null&&operationSum.compareTo(min)<0) {
			log.info("Fix min sum to="+operationSum);
			min=operationSum;
		}
		
		// The first branch that yields a value wins. The order is: pack sums under divided group
		// commission, then the service divide sum under divided commission (both only without a
		// fixed sum), then the fixed operation sum, then min when it equals maxPay, and finally
		// any non-empty min.
		Sum requireSum=null;
		packSums=PackUtility.getPackSums(Session.getInstance().getPack());
		if(service.isGroupPaymentDividedCommission()&&packSums!=null&&(operationSum==null||operationSum.isEmpty())) {
			requireSum=CommissionCalculator.calculate(packSums, comission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());			
		} else if(service.isGroupPaymentDividedCommission()&&service.getDivideSum()!=null&&!service.getDivideSum().isEmpty()&&(operationSum==null||operationSum.isEmpty())) {
			requireSum=CommissionCalculator.calculate(min, service.getDivideSum(), comission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		} else if(operationSum!=null&&!operationSum.isEmpty()) {
			requireSum=CommissionCalculator.calculate(operationSum, comission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		} 
		
		if(requireSum==null&&min.equals(maxPay)) {
			requireSum=CommissionCalculator.calculate(min, comission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		}
		
		if(requireSum==null&&min!=null&&!min.isEmpty()) 
			requireSum=CommissionCalculator.calculate(min, comission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		
		if(requireSum!=null) log.info("Required sum: "+requireSum);
		
		//требуемая сумма считается уже внесённой
		Keeper keeper=new Keeper();
		// The required sum is treated as already deposited, so process sees a filled keeper
		// exactly as after a cash insert.
		keeper.addPayback(requireSum, false);
		
		// Always passes Ok, so the success branches of process are the ones taken from here.
		process(keeper, UserCase.Ok, true);
	}
	
	
	@Override
	public void cancel(Intent intent) {
		_cancel(intent);
	}
	
	/**
	 * Only logs and runs the intent. The pack, keeper and payout are left untouched.
	 */
	private synchronized void _cancel(Intent intent) {
		log.info("Cancel was requested on payment module");
		if(intent!=null) intent.process();
	}
	
	private void process(Keeper keeper, UserCase userCase, boolean timeout) {
		log.info("Begin process payment, action="+userCase+", timeout="+timeout);
		// An empty keeper sum is reported with code #001 and process returns before the pack is
		// changed or payout starts.
		if(keeper.getSum().isEmpty()) {
			ProblemNotifier.notifyProblem("#001");
			log.error("Double click?");
			return;
		}
		Pack pkg=Session.getInstance().getPack();
		
		pkg.setKeeper(keeper);
		SumResult sumResult=null;
		
		// Divided group commission without a fixed sum is computed over the pack sums. Otherwise a
		// single calculation uses the fixed operation sum.
		if(service.isGroupPaymentDividedCommission()&&(operationSum==null||operationSum.isEmpty())) {
			// Uses the service divide sum when it is set, and the maximum input sum otherwise.
			Sum divSum=service.getDivideSum()!=null&&!service.getDivideSum().isEmpty()?service.getDivideSum():max;
			sumResult=CommissionCalculator.calculatePack(keeper.getSum(), keeper, comission, service.getMinComm(), service.getCommission(), packSums, 
					divSum, max, null, 
					environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), null);
		} else {
			sumResult=CommissionCalculator.calculate(keeper.getSum(), keeper, comission, service.getMinComm(), service.getCommission(), operationSum, 
					max, null, environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pkg.getProviderFee(), null);
		}
			
		// A single-payment pack takes the output sum directly. Larger packs have the result spread
		// over their payments by PackUtility.
		if(pkg.getPayments().size()==1) {
			log.info("Process single operation pack");
			Payment payment=pkg.getPayments().get(0);
			if(userCase==UserCase.Ok) {
				payment.setSumOut(sumResult.getOut());
				pkg.setSumResult(sumResult);
				pkg.setCancel(false);
			} else  {
				// The cancel path turns all income into change, zeroes commission and the output
				// sums, and marks the pack cancelled.
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				sumResult.setOutProv(new Sum());
				payment.setSumOut(new Sum());
				pkg.setSumResult(sumResult);
				pkg.setCancel(true);
			}
		} else {
			log.info("Pack size: "+pkg.getPayments().size());
			if(userCase==UserCase.Ok) {
				pkg.setSumResult(sumResult);
				// The pack's SumResult is set before the distribution that splits it.
				PackUtility.distributeSum(pkg, sumResult);
				pkg.setCancel(false);
			} else {
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				sumResult.setOutProv(new Sum());
				PackUtility.cancelPackage(pkg);
				pkg.setSumResult(sumResult);
				pkg.setCancel(true);
			}
		}
		
		// Payout starts on both the success and the cancel paths, driven by the SumResult stored
		// in the pack.
		startPayout(environment);
		
	}
	
	@Override
	public String toString() {
		return "CashlessAutoPaymentModule";
	}
}
