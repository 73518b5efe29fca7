/*
 * Pairs a Cloud with an int licence status; MigrationToolControllerTest treats 1500 as licensed
 * and maps other codes to HTTP errors.
 */
package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Cloud;

public class CloudLicenseTo {

	private Cloud cloud;
	private int cloudLicenseStatus;

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

	public int getCloudLicenseStatus() {
		return cloudLicenseStatus;
	}

	public void setCloudLicenseStatus(int cloudLicenseStatus) {
		this.cloudLicenseStatus = cloudLicenseStatus;
	}
}
