package ru.torteza.module.payment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.module.PackUtility;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

/**
 * Класс, проверяющий возможность оплаты и расчитывающий результат с учётом структуры комиссий
 */
public class PayDetector {
    private final Service service;
    private final Commission commission;
    private Sum min;
    private Sum max;
    private final Date dateOfStartPayment;
    private final List<Sum> packSums;
    private final boolean ignoreMMC;
    private final FeeSum providerFee;
    private Sum maxDiffSum; //сумма, на которую можно оплатить всё кратно нацело в счёт ошибки оплаты.
    private Sum operationSum;
    private Sum smsSum;

    /**
     * Детектор платежей
     *  @param service услуга
     * @param commission комиссия
     * @param min минимальная сумма платежа
     * @param max максимальная сумма платежа
     * @param operationSum операционная сумма
     * @param dateOfStartPayment дата начала платежа
     * @param packSums суммы пакета платежей
     * @param ignoreMMC игнорировать МКК
     * @param providerFee фактическая комиссий поставщика
     */
    public PayDetector(Service service, Commission commission, Sum min, Sum max, Sum operationSum, Date dateOfStartPayment, List<Sum> packSums, boolean ignoreMMC, FeeSum providerFee) {
        this.service = service;
        this.commission = commission;
        this.min = min;
        this.max = max;
        this.operationSum = operationSum;
        this.dateOfStartPayment = dateOfStartPayment;
        this.packSums = packSums;
        this.ignoreMMC = ignoreMMC;
        this.providerFee = providerFee;
    }

    public Sum getMin() {
        return min;
    }

    public void setMin(Sum min) {
        this.min = min;
    }

    public Sum getMax() {
        return max;
    }

    public void setMax(Sum max) {
        this.max = max;
    }

    /**
     * Расчитывает и возвращает результат оплаты.
     * Если услуга - секционированная, выполняет расчёт по пакету платежей.
     * Если услуга - не секционированная, выполняет расчёт по операционной сумме.
     *  @param keeper хранилище
     * @return SumResult результат оплаты
     */
    public SumResult calculate(Keeper keeper) {
        // An empty divide sum is treated as no sectioning by amount.
        Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : null;

        // The section path applies only when there is no fixed operation sum and no payment error
        // sum. Either of those sends the calculation down the single-sum path below.
        if (service.isGroupPaymentDividedCommission() && operationSum== null&&
                (maxDiffSum == null || maxDiffSum.isEmpty()) &&
                (divSum != null || packSums != null && !packSums.isEmpty()  )) {
            // услуга - секционированная. расчёт суммы возможной к внесению, исходя из секций и ограничений на максимальную сумму платежа
            if (divSum == null) {
                // With no divide sum, max serves as the section size, so each section is at most
                // one maximum payment.
                divSum = max;
            }
            return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum, max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, smsSum);
        }

        //если есть ошибка оплаты, то будем сумму оплатить в ноль. То есть выводим на сумму ошибки оплаты
        Sum trade = (maxDiffSum != null && operationSum == null) ? maxDiffSum : operationSum;
        return CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), trade, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum);
    }

    /**
     * Расчитывает и возвращает результат оплаты без вычета сдачи.
     * Расчёт выполняется по операционной сумме.
     *  @param keeper хранилище
     * @return SumResult результат оплаты
     */
    public SumResult calculateWithoutChange(Keeper keeper) {
        //если есть ошибка оплаты, то будем сумму оплатить в ноль. То есть выводим на сумму ошибки оплаты
        Sum trade = (maxDiffSum != null && operationSum == null) ? maxDiffSum : operationSum;
        return CommissionCalculator.calculateWithoutChange(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), trade, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee);
    }

    /**
     * Расчитывает и возвращает результат оплаты суммы не больше фиксированной,
     * если пользователь внёс сумму меньше фиксированной.
     * @param keeper хранилище
     * @return SumResult результат оплаты
     */
    public SumResult calculatePayPartSum(Keeper keeper) {
        return CommissionCalculator.calculatePayPart(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), max, dateOfStartPayment, "CASH", ignoreMMC, providerFee);
    }

    /**
     * Возвращает true, если возможно вычислить часть платежа
     */
    public boolean canCalculatePayPartSumResult(Keeper keeper) {
        // Part payment needs both that the funds are not returned and that the part checks pass.
        // The timeout flag is fixed to true here.
        return !isUndrawnFunds(keeper, true) && canPayPart(keeper, true);
    }

    /**
     * Unlike calculate, this version ignores operationSum and maxDiffSum when picking the section
     * path. It also passes a null divSum through unchanged, instead of falling back to max.
     */
    public SumResult calculate2(Keeper keeper) {
        Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : null;

        if (service.isGroupPaymentDividedCommission() &&
                (divSum != null || packSums != null && !packSums.isEmpty()  )) {
            // услуга - секционированная. расчёт суммы возможной к внесению, исходя из секций и ограничений на максимальную сумму платежа
            return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum, max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, smsSum);
        }

        //если есть ошибка оплаты, то будем сумму оплатить в ноль. То есть выводим на сумму ошибки оплаты
        Sum trade = (maxDiffSum != null && operationSum == null) ? maxDiffSum : operationSum;
        return CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), trade, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum);
    }

    public List<SumResult> calculateList(Keeper keeper) {
        Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : null;

        // Same path choice as calculate, but the result is one entry per section.
        if (service.isGroupPaymentDividedCommission() && operationSum== null&&
                (maxDiffSum == null || maxDiffSum.isEmpty()) &&
                (divSum != null || packSums != null && !packSums.isEmpty()  )) {
            // услуга - секционированная. расчёт суммы возможной к внесению, исходя из секций и ограничений на максимальную сумму платежа
            if (divSum == null) {
                divSum = max;
            }
            return  CommissionCalculator.calculatePackForList(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum, max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, smsSum);
        }

        // Off the section path, maxDiffSum goes in as its own argument and does not replace the
        // trade sum.
        return Collections.singletonList(CommissionCalculator.calculate(keeper.getSum(), keeper,
                commission, service.getMinComm(),
                service.getCommission(), operationSum, max,
                maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum));
    }

    public List<SumResult> calculateList2(Keeper keeper) {
        // Sectioned whenever the service says so, even with empty packSums or a fixed operation
        // sum.
        if (service.isGroupPaymentDividedCommission()) {
            Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ?
                    service.getDivideSum() :
                    max; // услуга - секционированная. расчёт суммы возможной к внесению, исходя из секций и ограничений на максимальную сумму платежа
            return CommissionCalculator.calculatePackForList(keeper.getSum(), keeper,
                    commission, service.getMinComm(), service.getCommission(), packSums, divSum, max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, smsSum);
        }

        return Collections.singletonList(CommissionCalculator.calculate(keeper.getSum(), keeper,
                commission, service.getMinComm(),
                service.getCommission(), operationSum, max,
                maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum));
    }

    /**
     * Расчитывает и возвращает результат оплаты.
     * Если услуга - секционированная, выполняет расчёт по пакету платежей и по секциям.
     * Если услуга - не секционированная, выполняет расчёт по операционной сумме.
     *  @param keeper хранилище
     * @return SumResult результат оплаты
     */
    public SumResult calculateNoDiff(Keeper keeper) {
        // The error sum is never applied here: null is passed where the other methods pass
        // maxDiffSum.
        if (service.isGroupPaymentDividedCommission() && operationSum== null) {
            Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : max; // услуга - секционированная. расчёт суммы возможной к внесению, исходя из секций и ограничений на максимальную сумму платежа
            return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum, max, null, dateOfStartPayment, "CASH", ignoreMMC, smsSum);
        }

        return CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), operationSum, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum);
    }

    /**
     * Возвращает значение, возможно ли оплатить операцию с заданным результатом оплаты:
     * сумма к зачислению не пуста и не меньше минимальной.
     *  @param sumResult результат раскидки средств
     * @return возможна ли оплата
     */
    public boolean canPay(SumResult sumResult) {
        // The amount credited must be non-empty and at least min. Equal to min counts as payable.
        return !sumResult.getOut().isEmpty() && sumResult.getOut().compareTo(min) >= 0;
    }

    public boolean isDisableTakeBills(SumResult sumResult, Integer moneyRecog) {
        // A null or zero moneyRecog never disables bill taking.
        if (moneyRecog == null || moneyRecog == 0) return false;
        return !sumResult.getOut().isEmpty() && sumResult.getOut().compareTo(min) >= 0;
    }

    //проверка, нужно ли вернуть внесённые средства вместо оплаты
    public boolean isUndrawnFunds(Keeper keeper, boolean byTimeout) {
        Logger logger = Logger.getLogger("pay");
        //пытаемся получить сумму комиссии на минимум операции
        Sum minSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(),
                min, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum);

        //если минимум больше внесённого, то выводим средства
        if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
            logger.info("isUndrawnFunds:(min+minSumComm > sumIn) result = true");
            return true;
        }

        //пытаемся получить сумму комиссии на фиксированную операцию
        if (operationSum != null) {
            Sum operationSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), operationSum, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum);

            if (operationSum.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                //внесено меньше фиксированной суммы: проверяем лимит в настройках услуги. Если не задан, то отдаём оставшиеся деньги.
                if (service.getLimitForUndrawnFunds() <= service.getMinSum().getBasicSum()) {
                    logger.info("isUndrawnFunds: (limit \u043d\u0435 \u0437\u0430\u0434\u0430\u043d && fixedSum > sumIn) result = true");
                    return true;
                } else {
                    //при групповом платеже отдаём средства
                    if (
                        (Session.getInstance().getPack().getPayments() != null && Session.getInstance().getPack().getPayments().size() > 1) ||
                            (service.getDivideSum() != null && !service.getDivideSum().isEmpty() && service.getDivideSum().compareTo(keeper.getSum()) < 0)
                    ) {
                        logger.info("isUndrawnFunds:(fixedSum > sumIn && isGroupPay) result = true");
                        return true;
                    } else {
                        if (keeper.getSum().getBasicSum() < service.getLimitForUndrawnFunds()) {
                            logger.info("isUndrawnFunds: (fixedSum > sumIn && sumIn < limit) result = true");
                            return true;
                        } else {
                            // Both branches return false. Whether a timeout occurred only changes
                            // the log line.
                            if (byTimeout) {
                                logger.info("isUndrawnFunds:(sumIn > limit && timeout && sumIn < fixedSum -> partPay need) result = false");
                                return false;
                            }
                            logger.info("isUndrawnFunds:(sumIn < fixedSum) result = false");
                            return false;
                        }
                    }
                }
            }
        }

        logger.info("isUndrawnFunds: result = false");
        return false;
    }

    //проверка возможности частичной оплаты фиксированной суммы
    public boolean canPayPart(Keeper keeper, boolean byTimeout) {
        Logger logger = Logger.getLogger("pay");

        // With no limit set, a partial payment is never allowed.
        if (service.getLimitForUndrawnFunds() <= service.getMinSum().getBasicSum()) {
            logger.info("canPayPart: result = false");
            return false;
        } else {
            //пытаемся получить сумму комиссии на минимум операции
            Sum minSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(),
                    min, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum);

            //если минимум больше внесённого, то частичная оплата невозможна
            if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {
                logger.info("canPayPart:(sumIn < min) result = false");
                return false;
            } else {
                //при групповом платеже частичная оплата невозможна
                if  (
                    (Session.getInstance().getPack().getPayments() != null && Session.getInstance().getPack().getPayments().size() > 1) ||
                        (service.getDivideSum() != null && !service.getDivideSum().isEmpty() && service.getDivideSum().compareTo(keeper.getSum()) < 0)
                ) {
                    logger.info("canPayPart:(fixedSum > sumIn && groupPayment) result = false");
                    return false;
                } else {
                    //пытаемся получить сумму комиссии на фиксированную операцию
                    if (operationSum != null) {
                        Sum operationSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), operationSum, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee, smsSum);

                        // Part payment is allowed only on timeout, only when the inserted sum is
                        // short of the fixed sum plus commission, and only when it reaches the
                        // limit. In every other case it returns false.
                        if (operationSum.add(operationSumComm).compareTo(keeper.getSum()) > 0) {
                            //из условий прохода проверки выше можно сделать вывод, что лимит задан.
                            if (byTimeout &&
                                    keeper.getSum().getBasicSum() >= service.getLimitForUndrawnFunds()) {
                                logger.info("canPayPart:(fixedSum > sumIn && timeout && sumIn >= limit) result = true");
                                return true;
                            } else {
                                logger.info("canPayPart:(fixedSum > sumIn) result = false");
                                return false;
                            }
                        }
                    }
                }
            }
        }

        logger.info("canPayPart: result = false");
        return false;
    }

    /**
     * Устанавливает сумму, на которую можно оплатить всё кратно, так как была найдена ошибка оплаты
     *
     * @param maxDiffSum сумма, на которую можно оплатить всё кратно, так как была найдена ошибка оплаты
     */
    public void setMaxDiffSum(Sum maxDiffSum) {
        this.maxDiffSum = maxDiffSum;
    }

    public Sum getMaxDiffSum() {
        return maxDiffSum;
    }

    public Sum getOperationSum() {
        return operationSum;
    }

    public void setOperationSum(Sum operationSum) {
        this.operationSum = operationSum;
    }

    /**
     * Returns the sum the customer must insert. Any exception is logged and turns into null, as
     * does the case where no branch applies.
     */
    public static Sum calculateRequiredSum(Pack pack, Sum opr, Commission commission, Service service, Date dateOffStartPayment, boolean immc, Sum min, FeeSum providerFee) {
        try {
            boolean groupPaymentDividedCommission = service.isGroupPaymentDividedCommission();
            List<Sum> packSums = new ArrayList<>();

            if (pack != null) {
                packSums = PackUtility.getPackSums(pack);
            }

            // An empty packSums list still takes this branch when there is no pack, because only
            // null is ruled out.
            if (groupPaymentDividedCommission && packSums != null && (opr == null || opr.isEmpty())) {
                return CommissionCalculator.calculate(packSums, commission, service.getCommission(), dateOffStartPayment, "CASH", immc, providerFee);
            } else if (groupPaymentDividedCommission && service.getDivideSum() != null && !service.getDivideSum().isEmpty()) {
                if (opr != null && !opr.isEmpty()) {

                    if (pack != null) {
                        packSums = PackUtility.getPackDivSums(pack);
                    } else {
                        // A temporary pack carrying only the service and the sum is built so the
                        // sections can be derived without a session pack.
                        Pack pack2 = new Pack();
                        pack2.setService(service);
                        pack2.setOperationSum(opr);

                        packSums = PackUtility.getPackDivSums(pack2);
                    }

                    return CommissionCalculator.calculate(packSums, commission, service.getCommission(), service.getMinComm(), dateOffStartPayment, "CASH", immc, providerFee);
                } else {
                    // With no operation sum, the minimum is calculated against the divide-sum
                    // section.
                    return CommissionCalculator.calculate(min, service.getDivideSum(), commission, service.getCommission(), dateOffStartPayment, "CASH", immc, providerFee);
                }
            } else if (opr != null && !opr.isEmpty()) {
                return CommissionCalculator.calculate(opr, commission, service.getMinComm(), service.getCommission(), dateOffStartPayment, "CASH", immc, providerFee);
            }
        } catch (Exception ex) {
            Logger.getLogger("pay").info(ex, ex);
        }

        return null;
    }

    public Sum getSmsSum() {
        return smsSum;
    }

    public void setSmsSum(Sum smsSum) {
        this.smsSum = smsSum;
    }

}
