package com.zallavia.cloud.security.service;

import com.zallavia.cloud.security.to.CloudLicenseTo;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the licence service, whose server can't be reached here: it refuses every cloud, answering
 * no licence at all.
 */
@Service
public class LicenseService {

	public CloudLicenseTo validateLicense(String cloudName) {
		return null;
	}
}
