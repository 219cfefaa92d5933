package ru.torteza.srv.connector;

/**
 * Настройки прокси-сервера для соединения с сервером процессинга.
 */
public class ProxyConfiguration {

	private boolean useProxy;
	private String proxyHost;
	/**
	 * The port is kept as text and is not parsed or checked here.
	 */
	private String proxyPort;
	/**
	 * The flags are independent of the other fields; clearing them does not clear the host, user
	 * or password.
	 */
	private boolean authProxy;
	private String proxyUser;
	private String proxyPassword;

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public boolean isAuthProxy() {
		return authProxy;
	}

	public void setAuthProxy(boolean authProxy) {
		this.authProxy = authProxy;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Пароль в строку не выводится.
	 */
	@Override
	public String toString() {
		return "ProxyConfiguration[useProxy=" + useProxy + ", host=" + proxyHost + ", port=" + proxyPort
				+ ", auth=" + authProxy + ", user=" + proxyUser + "]";
	}
}
