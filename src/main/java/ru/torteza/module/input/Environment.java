/*
 * Serializable holder of one payment session's context. It carries the chosen menu item and
 * service type, locale, dealer, point, payment system, promos, bonuses, allowed cash units, init
 * data, and references to the modules taking part. Module instances and the redirect proxy are
 * transient, so they are null after deserialization and have to be set again. The non-transient
 * fields, including the template module, the init data values and the print operation, must
 * themselves be serializable for writing to succeed.
 */
package ru.torteza.module.input;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.module.RedirectProxy;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.template.TemplateModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ServiceType;

public class Environment implements Serializable {

    /**
     * Source of the service that the screen listener's black-list and fault-event steps read.
     */
    private MenuItem menuItem;
    private ServiceType serviceType;
    /**
     * Replaced by ComplexScreenListener.onLocale and used for every localized dialog text.
     */
    private Locale locale;
    private Dealer dealer;
    /**
     * Its secret phone, when set, makes a matching input offer the admin module.
     */
    private Point point;
    private PaymentSystem paymentSystem;
    private Promo[] promos;
    private Bonus[] bonuses;
    /**
     * Stored and returned as given, with no copy, so callers share the same set instance.
     */
    private Set<CashUnit> allowedNotes;
    private Set<CashUnit> allowedCoins;
    /**
     * Plain flag with no logic here; it defaults to false.
     */
    private boolean printerError;
    private TemplateModule templateModule;
    /**
     * Transient like the other module references below; deserialization leaves them null.
     */
    private transient InputModule inputModule;
    private transient PaymentModule paymentModule;
    private transient PayoutModule payoutModule;
    private transient ProcessingModule processingModule;
    private transient PrintModule printModule;
    private transient EndingModule endingModule;
    private transient ReinitModule reinitModule;
    private transient PresentModule presentModule;
    /**
     * Redirect data that EmptyInputModule copies into the screen data; may be null, which that
     * module checks for.
     */
    private Map<String, Object> initData;
    private transient CompletiveModule completiveModule;
    private Operation printOperation;
    /**
     * Set when the object is constructed and has no setter. Deserialization restores the stored
     * value rather than the current time.
     */
    private Date dateOfStartPayment = new Date();
    private transient RedirectProxy redirectProxy;
    /**
     * Wrapper types, so null means no target was set.
     */
    private Integer targetServiceId;
    private Integer targetGroupLabel;

    public Set<CashUnit> getAllowedCoins() {
        return allowedCoins;
    }

    public void setAllowedCoins(Set<CashUnit> allowedCoins) {
        this.allowedCoins = allowedCoins;
    }

    public Set<CashUnit> getAllowedNotes() {
        return allowedNotes;
    }

    public void setAllowedNotes(Set<CashUnit> allowedNotes) {
        this.allowedNotes = allowedNotes;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public boolean isPrinterError() {
        return printerError;
    }

    public void setPrinterError(boolean printerError) {
        this.printerError = printerError;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public PayoutModule getPayoutModule() {
        return payoutModule;
    }

    public void setPayoutModule(PayoutModule payoutModule) {
        this.payoutModule = payoutModule;
    }

    public ProcessingModule getProcessingModule() {
        return processingModule;
    }

    public void setProcessingModule(ProcessingModule processingModule) {
        this.processingModule = processingModule;
    }

    public PaymentModule getPaymentModule() {
        return paymentModule;
    }

    public void setPaymentModule(PaymentModule paymentModule) {
        this.paymentModule = paymentModule;
    }

    public EndingModule getEndingModule() {
        return endingModule;
    }

    public void setEndingModule(EndingModule endingModule) {
        this.endingModule = endingModule;
    }

    public ReinitModule getReinitModule() {
        return reinitModule;
    }

    public void setReinitModule(ReinitModule reinitModule) {
        this.reinitModule = reinitModule;
    }

    public PresentModule getPresentModule() {
        return presentModule;
    }

    public void setPresentModule(PresentModule presentModule) {
        this.presentModule = presentModule;
    }

    public PrintModule getPrintModule() {
        return printModule;
    }

    public void setPrintModule(PrintModule printModule) {
        this.printModule = printModule;
    }

    public Promo[] getPromos() {
        return promos;
    }

    public void setPromos(Promo[] promos) {
        this.promos = promos;
    }

    public Bonus[] getBonuses() {
        return bonuses;
    }

    public void setBonuses(Bonus[] bonuses) {
        this.bonuses = bonuses;
    }

    public Map<String, Object> getInitData() {
        return initData;
    }

    public void setInitData(Map<String, Object> initData) {
        this.initData = initData;
    }

    public Operation getPrintOperation() {
        return printOperation;
    }

    public void setPrintOperation(Operation printOperation) {
        this.printOperation = printOperation;
    }

    public TemplateModule getTemplateModule() {
        return templateModule;
    }

    public void setTemplateModule(TemplateModule templateModule) {
        this.templateModule = templateModule;
    }

    public InputModule getInputModule() {
        return inputModule;
    }

    public void setInputModule(InputModule inputModule) {
        this.inputModule = inputModule;
    }

    /**
     * Read-only: no setter exists, so the value is always the construction time or the
     * deserialized one.
     */
    public Date getDateOfStartPayment() {
        return dateOfStartPayment;
    }

    public CompletiveModule getCompletiveModule() {
        return completiveModule;
    }

    public void setCompletiveModule(CompletiveModule completiveModule) {
        this.completiveModule = completiveModule;
    }

    public RedirectProxy getRedirectProxy() {
        return redirectProxy;
    }

    public void setRedirectProxy(RedirectProxy redirectProxy) {
        this.redirectProxy = redirectProxy;
    }

    public Integer getTargetServiceId() {
        return targetServiceId;
    }

    public void setTargetServiceId(Integer targetServiceId) {
        this.targetServiceId = targetServiceId;
    }

    public Integer getTargetGroupLabel() {
        return targetGroupLabel;
    }

    public void setTargetGroupLabel(Integer targetGroupLabel) {
        this.targetGroupLabel = targetGroupLabel;
    }
}
