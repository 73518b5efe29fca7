/*
 * Account of one cloud, which UserDao keeps in users_<cloudId> and finds by userName or emailId.
 * admin is a plain flag, false unless set.
 */
package com.zallavia.pcbd.domain;

public class User {

	private String userName;
	private String emailId;
	private boolean admin;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
