package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Меню для передачи в HTML-интерфейс.
 */
public class MenuStub implements Serializable {

	private static final long serialVersionUID = 1L;

	private String iclass;
	private String iface;
	/**
	 * The top level of the menu tree. Each ServiceTypeStub may nest further types and its own menu
	 * items.
	 */
	private ServiceTypeStub[] types;

	public MenuStub() {
	}

	public String getIclass() {
		return iclass;
	}

	public void setIclass(String iclass) {
		this.iclass = iclass;
	}

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public ServiceTypeStub[] getTypes() {
		return types;
	}

	public void setTypes(ServiceTypeStub[] types) {
		this.types = types;
	}

	@Override
	public String toString() {
		return "MenuStub[iclass=" + iclass + ", iface=" + iface + ", types=" + types + "]";
	}
}
