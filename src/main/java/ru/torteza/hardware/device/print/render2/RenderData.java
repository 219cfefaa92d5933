package ru.torteza.hardware.device.print.render2;

import ru.torteza.hardware.device.DeviceClass;

/**
 * Дополнительные данные для рендеринга чека: имя шаблона, реклама, класс принтера.
 */
public class RenderData {

	/**
	 * All fields start as null and no setter checks its argument, so readers must handle null.
	 */
	private String renderName;
	private String advertisement;
	private DeviceClass deviceClass;

	public String getRenderName() {
		return renderName;
	}

	public void setRenderName(String renderName) {
		this.renderName = renderName;
	}

	public String getAdvertisement() {
		return advertisement;
	}

	public void setAdvertisement(String advertisement) {
		this.advertisement = advertisement;
	}

	public DeviceClass getDeviceClass() {
		return deviceClass;
	}

	public void setDeviceClass(DeviceClass deviceClass) {
		this.deviceClass = deviceClass;
	}

	@Override
	public String toString() {
		// The advertisement text is left out of this string.
		return "RenderData[renderName=" + renderName + ", deviceClass=" + deviceClass + "]";
	}
}
