package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.Map;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.ScreenType;

/**
 * Группа меню: вложенные группы и кнопки.
 */
public class ServiceType implements Serializable {

	/**
	 * Changing this value makes previously serialized groups unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String image;
	private String style;
	private String invitation;
	private String desc;
	private int sortOrder;
	private int hotkeyPosition;
	/**
	 * This is a boxed Boolean, so null is a third state distinct from false. Unboxing a null value
	 * throws NullPointerException.
	 */
	private Boolean blocked;
	private ScreenType screenType;
	private Map<String, String> langs;
	/**
	 * These are the buttons of this group, while types holds the nested groups, so groups form a
	 * tree.
	 */
	private MenuItem[] menuItems;
	/**
	 * The getters return the stored arrays and map themselves, so changes made by a caller show up
	 * in this group.
	 */
	private ServiceType[] types;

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

	public String getInvitation() {
		return invitation;
	}

	public void setInvitation(String invitation) {
		this.invitation = invitation;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public ScreenType getScreenType() {
		return screenType;
	}

	public void setScreenType(ScreenType screenType) {
		this.screenType = screenType;
	}

	public Map<String, String> getLangs() {
		return langs;
	}

	public void setLangs(Map<String, String> langs) {
		this.langs = langs;
	}

	public MenuItem[] getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(MenuItem[] menuItems) {
		this.menuItems = menuItems;
	}

	public ServiceType[] getTypes() {
		return types;
	}

	public void setTypes(ServiceType[] types) {
		this.types = types;
	}

	@Override
	public String toString() {
		// Nested types are left out, so logging a group does not walk its whole subtree.
		return "ServiceType[id=" + id + ", name=" + name + ", image=" + image + ", style=" + style + ", invitation=" + invitation + ", desc=" + desc + ", sortOrder=" + sortOrder + ", hotkeyPosition=" + hotkeyPosition + ", blocked=" + blocked + ", screenType=" + screenType + ", langs=" + langs + ", menuItems=" + java.util.Arrays.toString(menuItems) + "]";
	}
}
