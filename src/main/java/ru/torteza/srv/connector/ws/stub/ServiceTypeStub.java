package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Map;

/**
 * Группа услуг меню для передачи в HTML-интерфейс.
 */
public class ServiceTypeStub implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String image;
	private String style;
	/**
	 * Serializing the stub serializes this map too, so the Map implementation must be
	 * Serializable, as HashMap is.
	 */
	private Map<String, String> langs;
	private String name;
	private String invitation;
	private int sortOrder;
	private int hotkeyPosition;
	private ru.torteza.reference.menu.ScreenType screenType;
	private String desc;
	/**
	 * Boolean, so null is a third state besides true and false. Unboxing null throws
	 * NullPointerException.
	 */
	private Boolean blocked;
	private MenuItemStub[] menuItems;
	/**
	 * The same type nested: types forms a tree of groups, each with its own menuItems.
	 */
	private ServiceTypeStub[] types;

	public ServiceTypeStub() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public Map<String, String> getLangs() {
		return langs;
	}

	public void setLangs(Map<String, String> langs) {
		this.langs = langs;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInvitation() {
		return invitation;
	}

	public void setInvitation(String invitation) {
		this.invitation = invitation;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getHotkeyPosition() {
		return hotkeyPosition;
	}

	public void setHotkeyPosition(int hotkeyPosition) {
		this.hotkeyPosition = hotkeyPosition;
	}

	public ru.torteza.reference.menu.ScreenType getScreenType() {
		return screenType;
	}

	public void setScreenType(ru.torteza.reference.menu.ScreenType screenType) {
		this.screenType = screenType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public MenuItemStub[] getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(MenuItemStub[] menuItems) {
		this.menuItems = menuItems;
	}

	public ServiceTypeStub[] getTypes() {
		return types;
	}

	public void setTypes(ServiceTypeStub[] types) {
		this.types = types;
	}

	@Override
	public String toString() {
		return "ServiceTypeStub[id=" + id + ", image=" + image + ", style=" + style + ", langs=" + langs + ", name=" + name + ", invitation=" + invitation + ", sortOrder=" + sortOrder + ", hotkeyPosition=" + hotkeyPosition + ", screenType=" + screenType + ", desc=" + desc + ", blocked=" + blocked + ", menuItems=" + menuItems + ", types=" + types + "]";
	}
}
