package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * Пользователь сервисного меню.
 */
public class ServerUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A short, so only ids from -32768 to 32767 fit.
	 */
	private short id;
	private String login;
	private String password;
	private String fio;
	private String role;
	private String collectorPassword;
	private String accessList;

	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFio() {
		return fio;
	}

	public void setFio(String fio) {
		this.fio = fio;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getCollectorPassword() {
		return collectorPassword;
	}

	public void setCollectorPassword(String collectorPassword) {
		this.collectorPassword = collectorPassword;
	}

	public String getAccessList() {
		return accessList;
	}

	public void setAccessList(String accessList) {
		this.accessList = accessList;
	}

	@Override
	public String toString() {
		// Both passwords are replaced by *** so log lines never carry them. A new secret field
		// needs the same treatment.
		return "ServerUser[id=" + id + ", login=" + login + ", password=***" + ", fio=" + fio + ", role=" + role + ", collectorPassword=***" + ", accessList=" + accessList + "]";
	}
}
