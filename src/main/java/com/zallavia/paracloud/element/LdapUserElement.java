/*
 * Describes one directory user with the same seven values as Person, under two different names:
 * userName where Person has fullName, and organizationUnit where Person has organizationalUnit.
 */
package com.zallavia.paracloud.element;

public class LdapUserElement {

	private String userName;
	private String emailId;
	/**
	 * Spelled organizationUnit here but organizationalUnit in Person, so its JSON key is
	 * organizationUnit, as MigrationToolControllerTest expects.
	 */
	private String organizationUnit;
	/**
	 * Exposed through isAccountStatus, which Jackson names accountStatus; false until set.
	 */
	private boolean accountStatus;
	private String location;
	private String department;
	private String displayName;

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

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
