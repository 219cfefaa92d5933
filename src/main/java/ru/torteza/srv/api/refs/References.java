package ru.torteza.srv.api.refs;

import java.io.Serializable;
import java.util.List;

/**
 * Справочники, полученные с сервера; пустое поле означает, что раздел не изменился.
 */
public class References implements Serializable {

	private static final long serialVersionUID = 1L;

	private long version;
	private ru.torteza.reference.point.Dealer dealer;
	private ru.torteza.reference.menu.MenuItemState[] menuItemStates;
	private ru.torteza.reference.menu.Menu menu;
	private ru.torteza.reference.point.Point point;
	private ru.torteza.reference.point.PointOptions pointOptions;
	private ServiceOptions serviceOptions;
	private ru.torteza.reference.bwlist.PersonalNumber[] personalNumbers;
	private ru.torteza.reference.adv.Banner[] banners;
	private ru.torteza.reference.adv.Movie[] movies;
	private ru.torteza.reference.adv.CheckAdv[] checkAdvs;
	private ru.torteza.reference.email.Auth auth;
	private ru.torteza.reference.updater.UpdateOptions updateOptions;
	private ru.torteza.srv.api.command.Command[] commands;
	private ru.torteza.reference.point.PaymentSystem paymentSystem;
	private Bank bank;
	private String[] serverAddresses;
	private ru.torteza.reference.point.ServerUser[] serverUsers;
	private ru.torteza.reference.adv.Promo[] promos;
	private ru.torteza.reference.adv.Bonus[] bonuses;
	private CurrencyRate[] currencyRates;
	private ProviderCurrencyRate[] providerCurrencyRates;
	private ru.torteza.reference.menu.MenuItem[] changed;
	private Weather[] weather;
	private ru.torteza.reference.point.BINList binList;
	private List<ru.torteza.reference.fraud.FraudControlRule> fraudControlRules;
	private ru.torteza.srv.connector.ws.stub.Encashment[] encashments;

	public References() {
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

	public ru.torteza.reference.menu.MenuItemState[] getMenuItemStates() {
		return menuItemStates;
	}

	public void setMenuItemStates(ru.torteza.reference.menu.MenuItemState[] menuItemStates) {
		this.menuItemStates = menuItemStates;
	}

	public ru.torteza.reference.menu.Menu getMenu() {
		return menu;
	}

	public void setMenu(ru.torteza.reference.menu.Menu menu) {
		this.menu = menu;
	}

	public ru.torteza.reference.point.Point getPoint() {
		return point;
	}

	public void setPoint(ru.torteza.reference.point.Point point) {
		this.point = point;
	}

	public ru.torteza.reference.point.PointOptions getPointOptions() {
		return pointOptions;
	}

	public void setPointOptions(ru.torteza.reference.point.PointOptions pointOptions) {
		this.pointOptions = pointOptions;
	}

	public ServiceOptions getServiceOptions() {
		return serviceOptions;
	}

	public void setServiceOptions(ServiceOptions serviceOptions) {
		this.serviceOptions = serviceOptions;
	}

	public ru.torteza.reference.bwlist.PersonalNumber[] getPersonalNumbers() {
		return personalNumbers;
	}

	public void setPersonalNumbers(ru.torteza.reference.bwlist.PersonalNumber[] personalNumbers) {
		this.personalNumbers = personalNumbers;
	}

	public ru.torteza.reference.adv.Banner[] getBanners() {
		return banners;
	}

	public void setBanners(ru.torteza.reference.adv.Banner[] banners) {
		this.banners = banners;
	}

	public ru.torteza.reference.adv.Movie[] getMovies() {
		return movies;
	}

	public void setMovies(ru.torteza.reference.adv.Movie[] movies) {
		this.movies = movies;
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

	public ru.torteza.srv.api.command.Command[] getCommands() {
		return commands;
	}

	public void setCommands(ru.torteza.srv.api.command.Command[] commands) {
		this.commands = commands;
	}

	public ru.torteza.reference.point.PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	public void setPaymentSystem(ru.torteza.reference.point.PaymentSystem paymentSystem) {
		this.paymentSystem = paymentSystem;
	}

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
	}

	public String[] getServerAddresses() {
		return serverAddresses;
	}

	public void setServerAddresses(String[] serverAddresses) {
		this.serverAddresses = serverAddresses;
	}

	public ru.torteza.reference.point.ServerUser[] getServerUsers() {
		return serverUsers;
	}

	public void setServerUsers(ru.torteza.reference.point.ServerUser[] serverUsers) {
		this.serverUsers = serverUsers;
	}

	public ru.torteza.reference.adv.Promo[] getPromos() {
		return promos;
	}

	public void setPromos(ru.torteza.reference.adv.Promo[] promos) {
		this.promos = promos;
	}

	public ru.torteza.reference.adv.Bonus[] getBonuses() {
		return bonuses;
	}

	public void setBonuses(ru.torteza.reference.adv.Bonus[] bonuses) {
		this.bonuses = bonuses;
	}

	public CurrencyRate[] getCurrencyRates() {
		return currencyRates;
	}

	public void setCurrencyRates(CurrencyRate[] currencyRates) {
		this.currencyRates = currencyRates;
	}

	public ProviderCurrencyRate[] getProviderCurrencyRates() {
		return providerCurrencyRates;
	}

	public void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
		this.providerCurrencyRates = providerCurrencyRates;
	}

	public ru.torteza.reference.menu.MenuItem[] getChanged() {
		return changed;
	}

	public void setChanged(ru.torteza.reference.menu.MenuItem[] changed) {
		this.changed = changed;
	}

	public Weather[] getWeather() {
		return weather;
	}

	public void setWeather(Weather[] weather) {
		this.weather = weather;
	}

	public ru.torteza.reference.point.BINList getBinList() {
		return binList;
	}

	public void setBinList(ru.torteza.reference.point.BINList binList) {
		this.binList = binList;
	}

	public List<ru.torteza.reference.fraud.FraudControlRule> getFraudControlRules() {
		return fraudControlRules;
	}

	public void setFraudControlRules(List<ru.torteza.reference.fraud.FraudControlRule> fraudControlRules) {
		this.fraudControlRules = fraudControlRules;
	}

	public ru.torteza.srv.connector.ws.stub.Encashment[] getEncashments() {
		return encashments;
	}

	public void setEncashments(ru.torteza.srv.connector.ws.stub.Encashment[] encashments) {
		this.encashments = encashments;
	}

	@Override
	public String toString() {
		return "References[version=" + version + ", dealer=" + dealer + ", menuItemStates=" + menuItemStates + ", menu=" + menu + ", point=" + point + ", pointOptions=" + pointOptions + ", serviceOptions=" + serviceOptions + ", personalNumbers=" + personalNumbers + ", banners=" + banners + ", movies=" + movies + ", checkAdvs=" + checkAdvs + ", auth=" + auth + ", updateOptions=" + updateOptions + ", commands=" + commands + ", paymentSystem=" + paymentSystem + ", bank=" + bank + ", serverAddresses=" + serverAddresses + ", serverUsers=" + serverUsers + ", promos=" + promos + ", bonuses=" + bonuses + ", currencyRates=" + currencyRates + ", providerCurrencyRates=" + providerCurrencyRates + ", changed=" + changed + ", weather=" + weather + ", binList=" + binList + ", fraudControlRules=" + fraudControlRules + ", encashments=" + encashments + "]";
	}
}
