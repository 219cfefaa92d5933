package ru.torteza.input.model.screen;

/**
 * An additional button of a screen that opens another service.
 */
public class ExtraButton {

	private final String name;
	private final String image;
	/**
	 * The id of the service the button opens.
	 */
	private final int serviceId;

	public ExtraButton(String name, String image, int serviceId) {
		this.name = name;
		this.image = image;
		this.serviceId = serviceId;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public int getServiceId() {
		return serviceId;
	}

	@Override
	public String toString() {
		// Only the name and the service id are printed.
		return "ExtraButton{" + name + "->" + serviceId + "}";
	}
}
