package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import ru.torteza.cash.Sum;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.Dealer;
import ru.torteza.service.comission.Commission;

/**
 * Услуга (поставщик) из справочника меню: параметры приёма платежа, комиссии, печати и модули, которые она выбирает.
 */
public class Service implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String printName;
	private String printText;
	private String warning;
	private int code;
	private ProviderType providerType;
	private ProcessingType processingType;
	private VerifyType verifyType;
	/**
	 * Short, Boolean and Integer fields such as this one may be null, while primitive fields read
	 * 0 or false when unset.
	 */
	private Short serviceTypeId;
	private Dealer provider;
	private Commission commission;
	private Sum minComm;
	private Sum minSum;
	private Sum maxSum;
	private Sum maxInputSum;
	private Sum divideSum;
	/**
	 * A plain long rather than Sum, so it carries no currency of its own.
	 */
	private long limitForUndrawnFunds;
	private Integer notTakeMoneyReachesAmount;
	private boolean groupPaymentDividedCommission;
	private Integer autoProcessDueToInactivity;
	private boolean autoFinishPayment;
	private String currencyCode;
	private int changeType;
	private int errorChangeType;
	private int cancelChangeType;
	private int paymentSchemaFlags;
	private boolean paymentSchemaOr;
	private List<String> paymentSources;
	private List<ServiceLimit> limits;
	/**
	 * Holds 64 bits, which are tested through isFlagExist.
	 */
	private long flags;
	private Short paperRequire;
	private Boolean printCheckDialog;
	private boolean fiscalService;
	private boolean showConfirm;
	private boolean showVerifyResult;
	private boolean useInAdSending;
	private boolean firstBillEqualsMinSum;
	private boolean sendZeroAmount;
	private boolean printSingleCheckOnMobileChange;
	private boolean paymentSameDetails;
	private String successSmsPhone;
	private String oferta;
	private String togetherServicesId;
	private String checkRender;
	private String image;
	private List<Integer> childServices;
	private ServiceModules modules;
	/**
	 * Starts as an empty HashMap, so getProperties is non-null on a new object.
	 * setProperties(null), or copying a service that holds null, removes that guarantee.
	 */
	private Map<String, String> properties = new java.util.HashMap<String, String>();
	private Map<String, ServiceLang> langs;

	public Service() {
	}

	/**
	 * Since equals and hashCode use only id, an instance built here can serve as a lookup key for
	 * a full Service with the same id.
	 */
	public Service(int id) {
		this.id = id;
	}

	/** Копия услуги (поля не копируются глубоко) */
	public Service(Service s) {
		this.id = s.id;
		this.name = s.name;
		this.printName = s.printName;
		this.printText = s.printText;
		this.warning = s.warning;
		this.code = s.code;
		this.providerType = s.providerType;
		this.processingType = s.processingType;
		this.verifyType = s.verifyType;
		this.serviceTypeId = s.serviceTypeId;
		this.provider = s.provider;
		this.commission = s.commission;
		this.minComm = s.minComm;
		this.minSum = s.minSum;
		this.maxSum = s.maxSum;
		this.maxInputSum = s.maxInputSum;
		this.divideSum = s.divideSum;
		this.limitForUndrawnFunds = s.limitForUndrawnFunds;
		this.notTakeMoneyReachesAmount = s.notTakeMoneyReachesAmount;
		this.groupPaymentDividedCommission = s.groupPaymentDividedCommission;
		this.autoProcessDueToInactivity = s.autoProcessDueToInactivity;
		this.autoFinishPayment = s.autoFinishPayment;
		this.currencyCode = s.currencyCode;
		this.changeType = s.changeType;
		this.errorChangeType = s.errorChangeType;
		this.cancelChangeType = s.cancelChangeType;
		this.paymentSchemaFlags = s.paymentSchemaFlags;
		this.paymentSchemaOr = s.paymentSchemaOr;
		this.paymentSources = s.paymentSources;
		this.limits = s.limits;
		this.flags = s.flags;
		this.paperRequire = s.paperRequire;
		this.printCheckDialog = s.printCheckDialog;
		this.fiscalService = s.fiscalService;
		this.showConfirm = s.showConfirm;
		this.showVerifyResult = s.showVerifyResult;
		this.useInAdSending = s.useInAdSending;
		this.firstBillEqualsMinSum = s.firstBillEqualsMinSum;
		this.sendZeroAmount = s.sendZeroAmount;
		this.printSingleCheckOnMobileChange = s.printSingleCheckOnMobileChange;
		this.paymentSameDetails = s.paymentSameDetails;
		this.successSmsPhone = s.successSmsPhone;
		this.oferta = s.oferta;
		this.togetherServicesId = s.togetherServicesId;
		this.checkRender = s.checkRender;
		this.image = s.image;
		this.childServices = s.childServices;
		this.modules = s.modules;
		// The copy shares the source's properties map. A put on either one is visible through
		// both.
		this.properties = s.properties;
		this.langs = s.langs;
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

	public String getPrintName() {
		return printName;
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}

	public String getPrintText() {
		return printText;
	}

	public void setPrintText(String printText) {
		this.printText = printText;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public ProviderType getProviderType() {
		return providerType;
	}

	public void setProviderType(ProviderType providerType) {
		this.providerType = providerType;
	}

	public ProcessingType getProcessingType() {
		return processingType;
	}

	public void setProcessingType(ProcessingType processingType) {
		this.processingType = processingType;
	}

	public VerifyType getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(VerifyType verifyType) {
		this.verifyType = verifyType;
	}

	public Short getServiceTypeId() {
		return serviceTypeId;
	}

	public void setServiceTypeId(Short serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	public Dealer getProvider() {
		return provider;
	}

	public void setProvider(Dealer provider) {
		this.provider = provider;
	}

	public Commission getCommission() {
		return commission;
	}

	public void setCommission(Commission commission) {
		this.commission = commission;
	}

	public Sum getMinComm() {
		return minComm;
	}

	public void setMinComm(Sum minComm) {
		this.minComm = minComm;
	}

	public Sum getMinSum() {
		return minSum;
	}

	public void setMinSum(Sum minSum) {
		this.minSum = minSum;
	}

	public Sum getMaxSum() {
		return maxSum;
	}

	public void setMaxSum(Sum maxSum) {
		this.maxSum = maxSum;
	}

	public Sum getMaxInputSum() {
		return maxInputSum;
	}

	public void setMaxInputSum(Sum maxInputSum) {
		this.maxInputSum = maxInputSum;
	}

	public Sum getDivideSum() {
		return divideSum;
	}

	public void setDivideSum(Sum divideSum) {
		this.divideSum = divideSum;
	}

	/** @return порог недостаточной суммы, в копейках (сравнивается с Sum.getBasicSum()) */
	public long getLimitForUndrawnFunds() {
		return limitForUndrawnFunds;
	}

	public void setLimitForUndrawnFunds(long limitForUndrawnFunds) {
		this.limitForUndrawnFunds = limitForUndrawnFunds;
	}

	public Integer getNotTakeMoneyReachesAmount() {
		return notTakeMoneyReachesAmount;
	}

	public void setNotTakeMoneyReachesAmount(Integer notTakeMoneyReachesAmount) {
		this.notTakeMoneyReachesAmount = notTakeMoneyReachesAmount;
	}

	public boolean isGroupPaymentDividedCommission() {
		return groupPaymentDividedCommission;
	}

	public void setGroupPaymentDividedCommission(boolean groupPaymentDividedCommission) {
		this.groupPaymentDividedCommission = groupPaymentDividedCommission;
	}

	public Integer getAutoProcessDueToInactivity() {
		return autoProcessDueToInactivity;
	}

	public void setAutoProcessDueToInactivity(Integer autoProcessDueToInactivity) {
		this.autoProcessDueToInactivity = autoProcessDueToInactivity;
	}

	public boolean isAutoFinishPayment() {
		return autoFinishPayment;
	}

	public void setAutoFinishPayment(boolean autoFinishPayment) {
		this.autoFinishPayment = autoFinishPayment;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public int getErrorChangeType() {
		return errorChangeType;
	}

	public void setErrorChangeType(int errorChangeType) {
		this.errorChangeType = errorChangeType;
	}

	public int getCancelChangeType() {
		return cancelChangeType;
	}

	public void setCancelChangeType(int cancelChangeType) {
		this.cancelChangeType = cancelChangeType;
	}

	public int getPaymentSchemaFlags() {
		return paymentSchemaFlags;
	}

	public void setPaymentSchemaFlags(int paymentSchemaFlags) {
		this.paymentSchemaFlags = paymentSchemaFlags;
	}

	public boolean isPaymentSchemaOr() {
		return paymentSchemaOr;
	}

	public void setPaymentSchemaOr(boolean paymentSchemaOr) {
		this.paymentSchemaOr = paymentSchemaOr;
	}

	public List<String> getPaymentSources() {
		return paymentSources;
	}

	public void setPaymentSources(List<String> paymentSources) {
		this.paymentSources = paymentSources;
	}

	public List<ServiceLimit> getLimits() {
		return limits;
	}

	public void setLimits(List<ServiceLimit> limits) {
		this.limits = limits;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public Short getPaperRequire() {
		return paperRequire;
	}

	public void setPaperRequire(Short paperRequire) {
		this.paperRequire = paperRequire;
	}

	public Boolean getPrintCheckDialog() {
		return printCheckDialog;
	}

	public void setPrintCheckDialog(Boolean printCheckDialog) {
		this.printCheckDialog = printCheckDialog;
	}

	public boolean isFiscalService() {
		return fiscalService;
	}

	public void setFiscalService(boolean fiscalService) {
		this.fiscalService = fiscalService;
	}

	public boolean isShowConfirm() {
		return showConfirm;
	}

	public void setShowConfirm(boolean showConfirm) {
		this.showConfirm = showConfirm;
	}

	public boolean isShowVerifyResult() {
		return showVerifyResult;
	}

	public void setShowVerifyResult(boolean showVerifyResult) {
		this.showVerifyResult = showVerifyResult;
	}

	public boolean isUseInAdSending() {
		return useInAdSending;
	}

	public void setUseInAdSending(boolean useInAdSending) {
		this.useInAdSending = useInAdSending;
	}

	public boolean isFirstBillEqualsMinSum() {
		return firstBillEqualsMinSum;
	}

	public void setFirstBillEqualsMinSum(boolean firstBillEqualsMinSum) {
		this.firstBillEqualsMinSum = firstBillEqualsMinSum;
	}

	public boolean isSendZeroAmount() {
		return sendZeroAmount;
	}

	public void setSendZeroAmount(boolean sendZeroAmount) {
		this.sendZeroAmount = sendZeroAmount;
	}

	public boolean isPrintSingleCheckOnMobileChange() {
		return printSingleCheckOnMobileChange;
	}

	public void setPrintSingleCheckOnMobileChange(boolean printSingleCheckOnMobileChange) {
		this.printSingleCheckOnMobileChange = printSingleCheckOnMobileChange;
	}

	public boolean isPaymentSameDetails() {
		return paymentSameDetails;
	}

	public void setPaymentSameDetails(boolean paymentSameDetails) {
		this.paymentSameDetails = paymentSameDetails;
	}

	public String getSuccessSmsPhone() {
		return successSmsPhone;
	}

	public void setSuccessSmsPhone(String successSmsPhone) {
		this.successSmsPhone = successSmsPhone;
	}

	public String getOferta() {
		return oferta;
	}

	public void setOferta(String oferta) {
		this.oferta = oferta;
	}

	public String getTogetherServicesId() {
		return togetherServicesId;
	}

	public void setTogetherServicesId(String togetherServicesId) {
		this.togetherServicesId = togetherServicesId;
	}

	public String getCheckRender() {
		return checkRender;
	}

	public void setCheckRender(String checkRender) {
		this.checkRender = checkRender;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public List<Integer> getChildServices() {
		return childServices;
	}

	public void setChildServices(List<Integer> childServices) {
		this.childServices = childServices;
	}

	public ServiceModules getModules() {
		return modules;
	}

	public void setModules(ServiceModules modules) {
		this.modules = modules;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, ServiceLang> getLangs() {
		return langs;
	}

	public void setLangs(Map<String, ServiceLang> langs) {
		this.langs = langs;
	}

	/** @return установлен ли в флагах услуги хотя бы один бит маски */
	public boolean isFlagExist(long mask) {
		// True if any bit of the mask is set, not all of them. For example, flags 0b0101 with mask
		// 0b0110 gives 0b0100, which is non-zero, so the result is true. A mask of 0 always gives
		// false.
		return (flags & mask) != 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends on id alone. Two services with the same id but different names, sums or
		// commission are equal, so a HashSet keeps only one of them. A null argument gives false.
		return obj instanceof Service && ((Service) obj).id == id;
	}

	@Override
	public int hashCode() {
		// Returns id, which matches equals. Changing id while the object sits in a HashSet or
		// HashMap key leaves it under the old hash.
		return id;
	}

	@Override
	public String toString() {
		// Prints only the fields up to commission. Sums, limits, flags, modules and properties do
		// not appear.
		return "Service[id=" + id + ", name=" + name + ", printName=" + printName + ", printText=" + printText + ", warning=" + warning + ", code=" + code + ", providerType=" + providerType + ", processingType=" + processingType + ", verifyType=" + verifyType + ", serviceTypeId=" + serviceTypeId + ", provider=" + provider + ", commission=" + commission + "]";
	}
}
