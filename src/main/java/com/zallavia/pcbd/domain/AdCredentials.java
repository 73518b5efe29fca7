/*
 * MongoDB document for one AD connection record, which PersonDao keeps in adCredentials_<cloudId>.
 * Spring Data maps id to _id, and id stays null until an insert assigns one.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class AdCredentials {

	private ObjectId id;
	private String userDn;
	/**
	 * PersonDao passes this through LdapServiceImpl.decrypt before binding; after a save, the test
	 * checks that it differs from the plain text.
	 */
	private String adPassword;
	private String adBase;
	private String adUrl;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserDn() {
		return userDn;
	}

	public void setUserDn(String userDn) {
		this.userDn = userDn;
	}

	public String getAdPassword() {
		return adPassword;
	}

	public void setAdPassword(String adPassword) {
		this.adPassword = adPassword;
	}

	public String getAdBase() {
		return adBase;
	}

	public void setAdBase(String adBase) {
		this.adBase = adBase;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}
}
