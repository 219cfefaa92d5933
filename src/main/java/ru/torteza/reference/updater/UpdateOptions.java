package ru.torteza.reference.updater;

import java.io.Serializable;

/**
 * Адрес и учётные данные сервера обновлений.
 */
public class UpdateOptions implements Serializable {

	/**
	 * Changing this value makes previously serialized options unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All three are plain strings with no validation, and each stays null until its setter is
	 * called.
	 */
	private String updateUrl;
	private String updateLogin;
	private String updatePassword;

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getUpdateLogin() {
		return updateLogin;
	}

	public void setUpdateLogin(String updateLogin) {
		this.updateLogin = updateLogin;
	}

	public String getUpdatePassword() {
		return updatePassword;
	}

	public void setUpdatePassword(String updatePassword) {
		this.updatePassword = updatePassword;
	}

	@Override
	public String toString() {
		return "UpdateOptions[updateUrl=" + updateUrl + ", updateLogin=" + updateLogin + ", updatePassword=" + updatePassword + "]";
	}
}
