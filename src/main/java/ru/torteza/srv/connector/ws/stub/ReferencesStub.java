package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Справочники для передачи в HTML-интерфейс.
 */
public class ReferencesStub implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Serializing this stub also serializes every non-null field, so each referenced type must be
	 * Serializable or left null.
	 */
	private long version;
	private ru.torteza.reference.point.Dealer dealer;
	private ru.torteza.reference.point.Point point;
	/**
	 * Wrapped in PointOptionsStub, unlike the other reference fields, which hold their types
	 * directly.
	 */
	private PointOptionsStub pointOptions;
	private ru.torteza.srv.api.refs.ServiceOptions serviceOptions;
	/**
	 * Array fields can be null as well as empty, and readers have to handle both.
	 */
	private ru.torteza.reference.menu.MenuItemState[] menuItemStates;
	private ru.torteza.reference.adv.Banner[] banners;
	private ru.torteza.reference.adv.CheckAdv[] checkAdvs;
	private ru.torteza.reference.email.Auth auth;
	private ru.torteza.reference.updater.UpdateOptions updateOptions;
	private ru.torteza.srv.api.refs.Bank bank;
	private ru.torteza.reference.point.PaymentSystem paymentSystem;
	/**
	 * Setters store arrays as given, not copied, so later changes to the caller's array show
	 * through here.
	 */
	private String[] serverAddresses;
	private ru.torteza.reference.point.ServerUser[] secretMenuUsers;
	private ru.torteza.reference.bwlist.PersonalNumber[] personalNumbers;
	/**
	 * Despite the plural name, this is a single MenuStub; the items sit in its types tree.
	 */
	private MenuStub menuItems;

	public ReferencesStub() {
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public ru.torteza.reference.point.Dealer getDealer() {
		return dealer;
	}

	public void setDealer(ru.torteza.reference.point.Dealer dealer) {
		this.dealer = dealer;
	}

	public ru.torteza.reference.point.Point getPoint() {
		return point;
	}

	public void setPoint(ru.torteza.reference.point.Point point) {
		this.point = point;
	}

	public PointOptionsStub getPointOptions() {
		return pointOptions;
	}

	public void setPointOptions(PointOptionsStub pointOptions) {
		this.pointOptions = pointOptions;
	}

	public ru.torteza.srv.api.refs.ServiceOptions getServiceOptions() {
		return serviceOptions;
	}

	public void setServiceOptions(ru.torteza.srv.api.refs.ServiceOptions serviceOptions) {
		this.serviceOptions = serviceOptions;
	}

	public ru.torteza.reference.menu.MenuItemState[] getMenuItemStates() {
		return menuItemStates;
	}

	public void setMenuItemStates(ru.torteza.reference.menu.MenuItemState[] menuItemStates) {
		this.menuItemStates = menuItemStates;
	}

	public ru.torteza.reference.adv.Banner[] getBanners() {
		return banners;
	}

	public void setBanners(ru.torteza.reference.adv.Banner[] banners) {
		this.banners = banners;
	}

	public ru.torteza.reference.adv.CheckAdv[] getCheckAdvs() {
		return checkAdvs;
	}

	public void setCheckAdvs(ru.torteza.reference.adv.CheckAdv[] checkAdvs) {
		this.checkAdvs = checkAdvs;
	}

	public ru.torteza.reference.email.Auth getAuth() {
		return auth;
	}

	public void setAuth(ru.torteza.reference.email.Auth auth) {
		this.auth = auth;
	}

	public ru.torteza.reference.updater.UpdateOptions getUpdateOptions() {
		return updateOptions;
	}

	public void setUpdateOptions(ru.torteza.reference.updater.UpdateOptions updateOptions) {
		this.updateOptions = updateOptions;
	}

	public ru.torteza.srv.api.refs.Bank getBank() {
		return bank;
	}

	public void setBank(ru.torteza.srv.api.refs.Bank bank) {
		this.bank = bank;
	}

	public ru.torteza.reference.point.PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	public void setPaymentSystem(ru.torteza.reference.point.PaymentSystem paymentSystem) {
		this.paymentSystem = paymentSystem;
	}

	public String[] getServerAddresses() {
		return serverAddresses;
	}

	public void setServerAddresses(String[] serverAddresses) {
		this.serverAddresses = serverAddresses;
	}

	public ru.torteza.reference.point.ServerUser[] getSecretMenuUsers() {
		return secretMenuUsers;
	}

	public void setSecretMenuUsers(ru.torteza.reference.point.ServerUser[] secretMenuUsers) {
		this.secretMenuUsers = secretMenuUsers;
	}

	public ru.torteza.reference.bwlist.PersonalNumber[] getPersonalNumbers() {
		return personalNumbers;
	}

	public void setPersonalNumbers(ru.torteza.reference.bwlist.PersonalNumber[] personalNumbers) {
		this.personalNumbers = personalNumbers;
	}

	public MenuStub getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(MenuStub menuItems) {
		this.menuItems = menuItems;
	}

	@Override
	public String toString() {
		return "ReferencesStub[version=" + version + ", dealer=" + dealer + ", point=" + point + ", pointOptions=" + pointOptions + ", serviceOptions=" + serviceOptions + ", menuItemStates=" + menuItemStates + ", banners=" + banners + ", checkAdvs=" + checkAdvs + ", auth=" + auth + ", updateOptions=" + updateOptions + ", bank=" + bank + ", paymentSystem=" + paymentSystem + ", serverAddresses=" + serverAddresses + ", secretMenuUsers=" + secretMenuUsers + ", personalNumbers=" + personalNumbers + ", menuItems=" + menuItems + "]";
	}
}
