package ru.torteza.module;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;

/*Content of the <code>Pack</code> object*/
public class PackUtility {
	
	private static Logger log = Logger.getLogger("pay");
	
	/**
	 * The private constructor always throws, so the class cannot be instantiated, even by
	 * reflection.
	 */
	private PackUtility(){
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * Общая сумма операции, составленная из сумм операций платежей пакета.
	 * Если сумма пустая, возвращает null.
	 */
	public static Sum getOperationSum(Pack pack) {
		Sum res = new Sum();
		for (Payment payment : pack.getPayments()) {
			if (payment.getOperationSum() != null) {
				res = res.add(payment.getOperationSum());
			}
		}
		// An all-empty total is reported as null rather than as a zero Sum, so callers must
		// null-check.
		return res.isEmpty() ? null : res;
	}
	
	
	/**
	 * Метод возвращающий название типа возврата из ресурсов
	 * по переданному идентификатору paybackType.
	 *
	 * @param paybackType идентификатор типа возврата, для которого нужно вернуть название
	 * @return название из ресурсов или "type " + paybackType, если название не найдено
	 */
	public static String getPaybackType(int paybackType) {
		// Any failure, whether the bundle is missing or the key is absent, falls back to "type N"
		// instead of propagating.
		try {
			return ResourceBundle.getBundle(
				"ru.torteza.module.messages").getString("payback."+ paybackType);
		}catch(Exception ex){
			return "type "+ paybackType;
		}
	}
	
	/**
	 * Метод возвращающий название типа возврата
	 * для переданного платежного объекта <code>Pack</code>.
	 *
	 * @param pack платежный объект, для которого нужно вернуть название
	 * @return название типа возврата
	 */
	public static String getPaybackType(Pack pack) {
		return getPaybackType(pack.getPaybackType());
	}
	
	/**
	 * Метод возвращающий название типа оплаты
	 * для переданного платежного объекта <code>Pack</code>.
	 *
	 * @param pack платежный объект, для которого нужно вернуть тип оплаты
	 * @return название типа оплаты из ресурсов или "type " + тип, если название не найдено
	 */
	
	public static String getPaymentType(Pack pack) {
		try {
			return ResourceBundle.getBundle(
					"ru.torteza.module.messages").getString("payment."+ pack.getPaymentType());
		}catch(Exception ex){
			return "type "+ pack.getPaymentType();
		}
	}
	
	/**
	 * Метод возвращающий строковое представление платежного инструмента.
	 *
	 * @param pt код платежного инструмента
	 * @return строковое представление платежного инструмента или "-" для неизвестного кода
	 */
	
	public static String getPaymentTool(int pt) {
		// The codes 0 to 4 map to fixed names and any other code yields "-". Code 2 is the one
		// printPack treats as a card and logs cashless data for.
		if (pt == 0) {
			return "CASH";
		}
		if (pt == 1) {
			return "CBC";
		}
		if (pt == 2) {
			return "BANKCARD";
		}
		if (pt == 3) {
			return "BANKCARD_OTHER";
		}
		if (pt == 4){
			return "KEEPER";
		}
		return"-";
	}
	
	/**
	 * Метод выводит в журнал информацию о переданном платежном объекте <code>Pack</code> с переданным поясняющим описанием title.
	 *
	 * @param title описание
	 * @param pack платежный объект, информацию о котором необходимо вывести в журнал
	 */
	
	public static void printPack(String title, Pack pack) {
		log.info(">--------------------------------------------------------------------------");
		log.info("----- " + title);
		log.info("Pack date: " + pack.getDate() + (pack.isTimeout() ? ", by timeout" : ""));
		log.info("Payment type: "+ getPaymentType(pack));
		log.info("Payback type: "+ getPaybackType(pack));
		log.info("Payment tool: "+ getPaymentTool(pack.getPaymentTool()));
		
		// The service name and id are only read when the service is non-null, so a pack without a
		// service still logs.
		log.info("Service     : " + (pack.getService()== null ? "-" : pack.getService().getName() +", "+ pack.getService().getId()));
		log.info("Commission  : " + (pack.getCommission() == null ? "-" : pack.getCommission()));
		log.info("Provider fee: " + (pack.getProviderFee()== null ? "-" : pack.getProviderFee()));
		log.info("Sum result  : " + pack.getSumResult());
		for (Payment p : pack.getPayments()) {
			printPayment(p);
		}
		if(pack.getKeeper() != null){
			log.info("Payment keeper   : "+ pack.getKeeper().getSum() +", "+ pack.getKeeper());
		}else{
			log.info("Payment keeper   : -");
		}
		if(pack.getChange() != null){
			log.info("Change keeper   : "+ pack.getChange().getSum() +", "+ pack.getChange());
		}else{
			log.info("Change keeper   : -");
		}
		log.info("Change   : "+ (pack.getSumResult() == null ? "null": pack.getSumResult().getChange()));
		log.info("Cash back card: "+ pack.getCbc());
		// Cashless data is logged only for payment tool 2, which getPaymentTool names BANKCARD.
		if(pack.getPaymentTool() == 2) {
			log.info("Cashless data: " + pack.getCashlessData());
		}
		log.info("Holding sessions count: " + (pack.getHoldSessions() == null ? "0": pack.getHoldSessions().size()));
		log.info("<----------------------------");
	}
	
	/**
	 * Метод выводит в журнал платежной системы информацию о переданном платеже <code>Payment</code>.
	 * Значения элементов с флагом 2048 выводятся в маскированном виде.
	 *
	 * @param payment платеж, информацию о котором необходимо вывести в журнал
	 */
	public static void printPayment(Payment payment) {
		if (payment == null) return;
		log.info("Payment: id=" + payment.getId() + ", doc=" + payment.getDoc() + ", date=" + payment.getDate());
		log.info("    Operation sum  : "+ (payment.getOperationSum() == null ? "-" : payment.getOperationSum()));
		log.info("    Amount         : "+ payment.getSumOut());
		log.info("    Data:");
		if (payment.getData() != null) {
			for (Object o : payment.getData().values()) {
				
				if (o instanceof InputElement) {
					InputElement ie = (InputElement) o;
					// Elements flagged 2048 log only their masked value, so the raw value of such
					// fields never reaches the log here.
					if (ie.hasFlag(InputElement.FLAG_MASKED)) {
						log.info("        " + ie.getKey() + ":" + ie.getKeyTitle() + " = " + ie.getMaskedValue());
					} else {
						log.info("        " + ie.getKey() + ":" + ie.getKeyTitle() + " = " + ie.getValue() + ":" + ie.getValueTitle());
					}
					
				} else {
					log.info("        " + o);
				}
			}
		}
		log.info("*");
	}
	
	/*Operations with <code>Pack</code> object*/
	/**
	 * Метод разделяет общую сумму платежа соответствующую структуре платежного объекта <code>Pack</code>.
	 *
	 * @param pack платежный объект, который нужно разделить
	 * @param resultSum результаты расчета
	 */
	public static void distributeSum(Pack pack, SumResult resultSum) {
		Sum sum = resultSum.getOut();
		// Every type except "uniform", including null, takes the sequential path, so "default" and
		// "consistent" share the fill loop.
		if (!SumDistributionType.UNIFORM.equals(pack.getSumDistributionType())) {
			// Последовательно заполняем платежи в пределах их сумм операций
			for (Payment p : pack.getPayments()) {
				// Payments without an operation sum receive nothing here and are dropped by the
				// cleanup below unless they already had a sumOut.
				if(p.getOperationSum() == null || p.getOperationSum().isEmpty()) {
					continue;
				}
				if (sum.isEmpty()) break;
				
				// Each payment is filled up to its operation sum. For example, an out of 250 over
				// operation sums 100 and 100 gives 100 and 100, leaving 50.
				if (sum.compareTo(p.getOperationSum()) > 0) { // sum > p.OperationSum
					p.setSumOut(p.getOperationSum());
					sum = sum.sub(p.getSumOut());
				} else {
					p.setSumOut(sum);
					sum = new Sum();
				}
			}
			// The change is initialised before it is added to, so the add below never runs on
			// null.
			if (resultSum.getChange() == null) {
				resultSum.setChange(new Sum());
			}
			if (!sum.isEmpty()) {
				// With "default", the leftover becomes change. With any other non-uniform type it
				// is added to the first payment, whose sumOut must then be non-null.
				if ("default".equals(pack.getSumDistributionType())) {
					resultSum.setChange(resultSum.getChange().add(sum));
				} else {
					pack.getPayments().get(0).setSumOut(pack.getPayments().get(0).getSumOut().add(sum));
				}
			}
			
			// Удаляем платежи с нулевой суммой
			List<Payment> newPayments = new LinkedList<>();
			// Only payments with a non-empty sumOut are kept, so the pack's payment list is
			// replaced and may shrink.
			for (Payment p : pack.getPayments()) {
				if (p.getSumOut() != null && !p.getSumOut().isEmpty()) {
					newPayments.add(p);
				}
			}
			pack.setPayments(newPayments);
		} else { //UniformSumDistributionType
			// The integer division rounds down and the remainder goes to the first payment. For
			// example, 100 over 3 payments gives 34, 33 and 33. An empty payment list throws
			// ArithmeticException.
			Sum lSum = new Sum(sum.getBasicSum() / pack.getPayments().size()); // Округление до меньшего
			for (Payment p : pack.getPayments()) {
				p.setSumOut(lSum);
				sum = sum.sub(lSum);
			}
			if (!sum.isEmpty()) {
				pack.getPayments().get(0).setSumOut(pack.getPayments().get(0).getSumOut().add(sum));
			}
		}
	}
	
	/**
	 * Метод разделяет общую сумму платежа для нескольких платежей соответствующую структуре платежного объекта <code>Pack</code>.
	 * В <code>Pack</code>#payments добавляются новые платежи при их отсутствии и в них записывается сумма.
	 *
	 * @param pack платежный объект, суммы для которого нужно распределить по платежам
	 * @param calculateList список, содержащий результаты расчетов для списка платежей
	 */
	public static void distributeSums(Pack pack, List<SumResult> calculateList) {
		Payment firstPayment = null;
		// With a single payment, extra SumResults create copies that share the first payment's
		// data map. Otherwise results are matched by index and need at least as many payments.
		if (pack.getPayments().size() == 1) {
			for (SumResult sr : calculateList) {
				
				subSmsCommission(sr); // выкидываем ком.СМС из комиссии
				if (firstPayment == null) {
					// This reads the pack held by the Session singleton, not the pack argument, so
					// the two must be the same object.
					Payment payment = Session.getInstance().getPack().getPayments().get(0);
					payment.setSumOut(sr.getOut());
					payment.setSumСomm(sr.getCommission());
					firstPayment = payment;
				} else {
					Payment p = new Payment();
					p.setData(firstPayment.getData());
					p.setSumOut(sr.getOut());
					p.setSumСomm(sr.getCommission());
					Session.getInstance().getPack().getPayments().add(p);
				}
			}
		} else {
			int idx = 0;
			for (SumResult sr : calculateList) {
				subSmsCommission(sr);
				Payment payment =Session.getInstance().getPack().getPayments().get(idx);
				payment.setSumOut(sr.getOut());
				payment.setSumСomm(sr.getCommission());
				idx++;
			}
		}
	}
	
	
	/**
	 * Метод разделяет общую сумму платежа для нескольких платежей на суммы divSum в случае, если общая сумма платежа без комиссии out больше, чем суммы divSum.
	 * При наличии такой необходимости, в <code>Pack</code>#payments добавляются новые платежи, в которые записываются суммы divSum.
	 *
	 * @param divSum сумма, на которую разделяется общая сумма платежа без комиссии out
	 * @param out общая сумма платежа
	 */
	public static void distributePack(Sum divSum, Sum out) {
		Sum totalInput = new Sum(out);
		
		log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
		// The count is the ceiling of out/divSum minus one, because the existing first payment
		// covers one share. For example, 250 split by 100 gives 3, so 2 new payments are added. A
		// zero divSum throws.
		int count = totalInput.getBasicSum() / divSum.getBasicSum();
		if (!totalInput.divRest(divSum).isEmpty()) {
			count++;
		}
		count--;
		
		Payment payment = Session.getInstance().getPack().getPayments().get(0);
		payment.setOperationSum(divSum);
		
		for (int i = 0; i < count; i++) {
			Payment payment1 = new Payment();
			// The new payments share the first payment's data map, so a change made through one is
			// visible in all.
			payment1.setData(payment.getData());
			payment1.setOperationSum(divSum);
			
			Session.getInstance().getPack().getPayments().add(payment1);
		}
		
		//Дополнительно проставляем последовательный режим заполнения
		Session.getInstance().getPack().setSumDistributionType(SumDistributionType.CONSISTENT);
	}
	
	
	/**
	 * Метод вычитает комиссию за смс (сумму commService) из общей комиссии (commission) в объекте класса <code>SumResult</code>.
	 *
	 * @param sumResult объект, содержащий информацию о суммах платежей
	 */
	public static void subSmsCommission(SumResult sumResult) {
		Sum commService = sumResult.getCommService();
		
		if (commService != null) {
			Sum commission = sumResult.getCommission();
			// The commission must be non-null whenever commService is present.
			sumResult.setCommission(commission.sub(commService));
		}
	}
	
	/**
	 * Метод отменяет платеж, присваивая суммам всех платежей в пакете нулевое значение.
	 *
	 * @param pack платежный объект для отмены платежа
	 */
	public static void cancelPackage(Pack pack) {
		for (Payment p: pack.getPayments()) {
			p.setSumOut(new Sum());
		}
	}
	
	/**
	 * Метод возвращает основной номер, записанный в элементе с ключом id1, в данных первого платежа <code>Pack</code>.
	 * В случае, если данные платежа пустые или элемент с ключом id1 отсутствует, возвращает "---".
	 *
	 * @param pack платеж, для которого нужно получить основной номер
	 * @return основной номер
	 */
	public static String getMainNumber(Pack pack) {
		// This throws if the pack has no payments. It only finds an element whose key equals
		// "id1".
		Payment p = pack.getPayments().get(0);
		if (p.getData() != null) {
			for (Object o : p.getData().values()) {
				if (o instanceof InputElement) {
					InputElement ie = (InputElement) o;
					if ("id1".equals(ie.getKey())) {
						return ie.getValue();
					}
				}
			}
		}
		return "---";
	}
	
	/**
	 * Метод возвращает данные первого платежа в типе <code>Pack</code>.
	 * Если данные пустые, то возвращает пустую Map<String,Object>.
	 *
	 * @param pack объект, данные которого нужно получить
	 * @return данные платежа
	 */
	public static Map<String,Object> getData(Pack pack) {
		// A fresh empty map is returned on every missing level, so writes to it are not stored in
		// the pack.
		if (pack == null) return new HashMap<>();
		if (pack.getPayments() == null || pack.getPayments().isEmpty()) {
			return new HashMap<>();
		}
		if (pack.getPayments().get(0).getData() == null) {
			return new HashMap<>();
		}
		// The payment's own map is returned, so changes to it write through.
		return pack.getPayments().get(0).getData();
	}
	
	/**
	 * Возвращает список сумм из платежного пакета <code>Pack</code>, если пакет содержит более одного платежа.
	 * В противном случае возвращает null.
	 *
	 * @param pack платежный объект <code>Pack</code>.
	 *
	 * @return список сумм или null.
	 */
	public static List<Sum> getPackSums(Pack pack) {
		// Null is returned both for fewer than two payments and when no payment has a non-empty
		// operation sum.
		if (pack == null || pack.getPayments() == null || pack.getPayments().size() < 2) {
			return null;
		}
		
		List<Sum>sums = new LinkedList<>();
		for (Payment p : pack.getPayments()) {
			if(p.getOperationSum() == null || p.getOperationSum().isEmpty()) {
				continue;
			} else {
				sums.add(p.getOperationSum());
			}
		}
		return sums.isEmpty() ? null : sums;
	}
	
	/**
	 * Разбивает сумму операции пакета на части, не превышающие сумму разделения услуги.
	 *
	 * @param pack платежный объект <code>Pack</code>.
	 *
	 * @return список частей суммы или null.
	 */
	public static List<Sum> getPackDivSums(Pack pack) {
		if (pack == null || pack.getPayments() == null) {
			return null;
		}
		
		List<Sum> sums = new LinkedList<>();
		
		// The pack's service, its divide sum and the pack's operation sum must all be non-null. A
		// divide sum of zero or less never ends the loop.
		Sum divideSum = pack.getService().getDivideSum();
		Sum opr = pack.getOperationSum();
		int div = divideSum.getBasicSum();
		int op = opr.getBasicSum();
		// The last part holds the remainder. For example, 250 divided by 100 gives 100, 100 and
		// 50. Because one part is always added, the result is never null here.
		while (op > div){
			sums.add(new Sum(div));
			op = op - div;
		}
		sums.add(new Sum(op));
		
		return sums.isEmpty() ? null : sums;
	}
	
	/**
	 * Метод возвращает список параметров для карточной операции.
	 *
	 * @param env объект-окружение
	 * @return список параметров
	 */
	public static Map<String, String> getCardOperationParams(Environment env){
		Map<String,String> params = new HashMap<>();
		// The id is read from the Session's pack. The env argument is not used.
		params.put("service-id", Session.getInstance().getPack().getService().getId()+"");
		return params;
	}
}
