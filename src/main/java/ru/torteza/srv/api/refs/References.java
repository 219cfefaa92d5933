package ru.torteza.srv.api.refs;

import java.io.Serializable;
import java.util.List;

/**
 * Справочники, полученные с сервера; пустое поле означает, что раздел не изменился.
 */
public class References implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields are private with no setters, so an instance is filled only by deserialization or
	 * reflection. version defaults to zero.
	 */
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
	/**
	 * Arrays and the list are returned as held, not copied, so a caller that changes them changes
	 * this object.
	 */
	private String[] serverAddresses;
	private ru.torteza.reference.point.ServerUser[] serverUsers;
	private ru.torteza.reference.adv.Promo[] promos;
	private ru.torteza.reference.adv.Bonus[] bonuses;
	private CurrencyRate[] currencyRates;
	private ProviderCurrencyRate[] providerCurrencyRates;
	/**
	 * changed and menu are separate fields, and either may be present or null independently.
	 */
	private ru.torteza.reference.menu.MenuItem[] changed;
	private Weather[] weather;
	private ru.torteza.reference.point.BINList binList;
	/**
	 * This is the only List field. Like the arrays it may be null, so check it before iterating.
	 */
	private List<ru.torteza.reference.fraud.FraudControlRule> fraudControlRules;
	private ru.torteza.srv.connector.ws.stub.Encashment[] encashments;

	/**
	 * A new instance has every section null and version zero.
	 */
	public References() {
	}

	public long getVersion() {
		return version;
	}

	public ru.torteza.reference.point.Dealer getDealer() {
		return dealer;
	}

	public ru.torteza.reference.menu.MenuItemState[] getMenuItemStates() {
		return menuItemStates;
	}

	public ru.torteza.reference.menu.Menu getMenu() {
		return menu;
	}

	public ru.torteza.reference.point.Point getPoint() {
		return point;
	}

	public ru.torteza.reference.point.PointOptions getPointOptions() {
		return pointOptions;
	}

	public ServiceOptions getServiceOptions() {
		return serviceOptions;
	}

	public ru.torteza.reference.bwlist.PersonalNumber[] getPersonalNumbers() {
		return personalNumbers;
	}

	public ru.torteza.reference.adv.Banner[] getBanners() {
		return banners;
	}

	public ru.torteza.reference.adv.Movie[] getMovies() {
		return movies;
	}

	public ru.torteza.reference.adv.CheckAdv[] getCheckAdvs() {
		return checkAdvs;
	}

	public ru.torteza.reference.email.Auth getAuth() {
		return auth;
	}

	public ru.torteza.reference.updater.UpdateOptions getUpdateOptions() {
		return updateOptions;
	}

	public ru.torteza.srv.api.command.Command[] getCommands() {
		return commands;
	}

	public ru.torteza.reference.point.PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	public Bank getBank() {
		return bank;
	}

	public String[] getServerAddresses() {
		return serverAddresses;
	}

	public ru.torteza.reference.point.ServerUser[] getServerUsers() {
		return serverUsers;
	}

	public ru.torteza.reference.adv.Promo[] getPromos() {
		return promos;
	}

	public ru.torteza.reference.adv.Bonus[] getBonuses() {
		return bonuses;
	}

	public CurrencyRate[] getCurrencyRates() {
		return currencyRates;
	}

	public ProviderCurrencyRate[] getProviderCurrencyRates() {
		return providerCurrencyRates;
	}

	public ru.torteza.reference.menu.MenuItem[] getChanged() {
		return changed;
	}

	public Weather[] getWeather() {
		return weather;
	}

	public ru.torteza.reference.point.BINList getBinList() {
		return binList;
	}

	public List<ru.torteza.reference.fraud.FraudControlRule> getFraudControlRules() {
		return fraudControlRules;
	}

	public ru.torteza.srv.connector.ws.stub.Encashment[] getEncashments() {
		return encashments;
	}

	@Override
	public String toString() {
		return "References[version=" + version + ", dealer=" + dealer + ", menuItemStates=" + menuItemStates + ", menu=" + menu + ", point=" + point + ", pointOptions=" + pointOptions + ", serviceOptions=" + serviceOptions + ", personalNumbers=" + personalNumbers + ", banners=" + banners + ", movies=" + movies + ", checkAdvs=" + checkAdvs + ", auth=" + auth + ", updateOptions=" + updateOptions + ", commands=" + commands + ", paymentSystem=" + paymentSystem + ", bank=" + bank + ", serverAddresses=" + serverAddresses + ", serverUsers=" + serverUsers + ", promos=" + promos + ", bonuses=" + bonuses + ", currencyRates=" + currencyRates + ", providerCurrencyRates=" + providerCurrencyRates + ", changed=" + changed + ", weather=" + weather + ", binList=" + binList + ", fraudControlRules=" + fraudControlRules + ", encashments=" + encashments + "]";
	}
}
