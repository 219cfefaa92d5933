package ru.torteza.gui.screen.content.menu;

import java.util.Locale;

import ru.torteza.cash.Sum;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.service.ServiceType;

/**
 * Данные для показа главного меню.
 */
public class MenuParams {

	private Menu menu;
	/**
	 * Matched to menu items by service id; null means every item is shown and enabled.
	 */
	private MenuItemState[] states;
	private Dealer dealer;
	private String contacts;
	private Point point;
	private PointOptions pointOptions;
	private Locale locale;
	private Sum change;
	/**
	 * Zero when not set.
	 */
	private int changeTimeout;
	private ServiceType startGroup;
	/**
	 * Null when not set.
	 */
	private Integer intentType;

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public MenuItemState[] getStates() {
		return states;
	}

	public void setStates(MenuItemState[] states) {
		this.states = states;
	}

	public Dealer getDealer() {
		return dealer;
	}

	public void setDealer(Dealer dealer) {
		this.dealer = dealer;
	}

	public String getContacts() {
		return contacts;
	}

	public void setContacts(String contacts) {
		this.contacts = contacts;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public PointOptions getPointOptions() {
		return pointOptions;
	}

	public void setPointOptions(PointOptions pointOptions) {
		this.pointOptions = pointOptions;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Оставшаяся сдача (null - нет).
	 */
	public Sum getChange() {
		return change;
	}

	public void setChange(Sum change) {
		this.change = change;
	}

	/**
	 * Сколько секунд сдача ждет использования.
	 */
	public int getChangeTimeout() {
		return changeTimeout;
	}

	public void setChangeTimeout(int changeTimeout) {
		this.changeTimeout = changeTimeout;
	}

	/**
	 * Группа, с которой открывается меню (null - корень).
	 */
	public ServiceType getStartGroup() {
		return startGroup;
	}

	public void setStartGroup(ServiceType startGroup) {
		this.startGroup = startGroup;
	}

	public Integer getIntentType() {
		return intentType;
	}

	public void setIntentType(Integer intentType) {
		this.intentType = intentType;
	}
}
