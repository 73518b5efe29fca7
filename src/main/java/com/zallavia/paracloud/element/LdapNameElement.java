/*
 * Holds account names under the property ldapUserNames, the key the test's ldap/users request
 * bodies use.
 */
package com.zallavia.paracloud.element;

import java.util.List;

public class LdapNameElement {

	private List<String> ldapUserNames;

	public List<String> getLdapUserNames() {
		return ldapUserNames;
	}

	public void setLdapUserNames(List<String> ldapUserNames) {
		this.ldapUserNames = ldapUserNames;
	}
}
