package ru.torteza.reference.email;

import java.io.Serializable;

/**
 * Учётные данные и настройки почты для отправки чеков.
 */
public class Auth implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored instances.
	 */
	private static final long serialVersionUID = 1L;

	private String user;
	private String password;
	/**
	 * emailSettings is kept as one raw string. This class never parses it.
	 */
	private String emailSettings;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmailSettings() {
		return emailSettings;
	}

	public void setEmailSettings(String emailSettings) {
		this.emailSettings = emailSettings;
	}

	@Override
	public String toString() {
		return "Auth[user=" + user + ", password=" + password + ", emailSettings=" + emailSettings + "]";
	}
}
