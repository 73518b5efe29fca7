/*
 * Identifies a cloud by numeric id and name; the test's licence fixture uses id 1, acme.
 */
package com.zallavia.pcbd.domain;

public class Cloud {

	private int cloudId;
	private String cloudName;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
}
