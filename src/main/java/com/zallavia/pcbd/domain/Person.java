/*
 * Directory user as built by PersonDao.toPerson from Active Directory attributes. Each String
 * stays null when the entry lacks the matching attribute.
 */
package com.zallavia.pcbd.domain;

public class Person {

	/**
	 * PersonDao fills this from sAMAccountName, the login name; the display name goes to
	 * displayName.
	 */
	private String fullName;
	private String emailId;
	/**
	 * The innermost OU of the entry's DN, e.g. Staff for CN=a,OU=Staff,OU=Sales,DC=corp.
	 */
	private String organizationalUnit;
	/**
	 * PersonDao sets true when userAccountControl is missing or its disabled bit (2) is clear.
	 */
	private boolean accountStatus;
	private String location;
	private String department;
	private String displayName;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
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
