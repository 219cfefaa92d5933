package ru.torteza.reference.menu;

import java.io.Serializable;
import ru.torteza.reference.service.ServiceType;

/**
 * Меню терминала: корневые группы услуг.
 */
public class Menu implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of menus serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private String iface;
	private String iclass;
	private String menuDesign;
	private ScreenType screenType;
	/**
	 * The setter keeps the given array and the getter returns that same array. Changing its
	 * elements outside therefore changes this menu.
	 */
	private ServiceType[] types;

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public String getIclass() {
		return iclass;
	}

	public void setIclass(String iclass) {
		this.iclass = iclass;
	}

	public String getMenuDesign() {
		return menuDesign;
	}

	public void setMenuDesign(String menuDesign) {
		this.menuDesign = menuDesign;
	}

	public ScreenType getScreenType() {
		return screenType;
	}

	public void setScreenType(ScreenType screenType) {
		this.screenType = screenType;
	}

	public ServiceType[] getTypes() {
		return types;
	}

	public void setTypes(ServiceType[] types) {
		this.types = types;
	}

	@Override
	public String toString() {
		// Arrays.toString prints a null array as "null", so toString works before setTypes is
		// called.
		return "Menu[iface=" + iface + ", iclass=" + iclass + ", menuDesign=" + menuDesign + ", screenType=" + screenType + ", types=" + java.util.Arrays.toString(types) + "]";
	}
}
