package ru.torteza.app.html.connector.model;

/**
 * Сведения о браузере web-интерфейса, присланные методом <load>.
 */
public class BrowserInfo {

	private int uiVersion;

	private String userAgent;

	private int width;

	private int height;

	private int colorDepth;

	public void setUiVersion(int uiVersion) {
		this.uiVersion = uiVersion;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setColorDepth(int colorDepth) {
		this.colorDepth = colorDepth;
	}

	@Override
	public String toString() {
		// Screen prints as width, height and color depth joined by "x", e.g. 1920x1080x24; unset
		// fields show as 0.
		return "BrowserInfo[uiVersion=" + uiVersion + ",userAgent=" + userAgent + ",screen=" + width + "x" + height
				+ "x" + colorDepth + ']';
	}
}
