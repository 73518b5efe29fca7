/*
 * Shared token checks for controllers. getAuthToken decodes the Base64 user name and, when the
 * cloud's config asks for validation, tries the authorization service first. If that fails, it
 * falls back to checking an Azure-issued JWT against the tenant and client ids in the cloud's API
 * gateway properties. Each failed check writes an HTTP status to the response, and a successful
 * fallback resets it to 200.
 */
package com.zallavia.mt.controller;

import com.zallavia.auth.token.AzureJwtValidator;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseController {
	private static Logger logger = LogManager.getLogger(BaseController.class);

	/**
	 * validToken fills these templates for each cloud: the issuer and key-set URI take the tenant
	 * id, and the audience takes the client id.
	 */
	private static final String ISSUER = "https://sts.windows.net/%s/";
	private static final String JWKS_URI = "https://login.microsoftonline.com/%s/discovery/v2.0/keys";
	private static final String AUDIENCE = "api://%s";

	@Resource
	private EventHubDao eventHubDao;
	
	@Autowired
	CloudConfigRegistry registry;
	@Autowired 
	AuthorizationService authorizationService;
	
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {

		return eventHubDao.getApiGateWayProperties(cloudId);
	}

	/**
	 * A new validator is built on every call. Any exception, such as a null properties object or a
	 * rejected token, sets 401 and returns false.
	 */
	public boolean validToken(String token, int cloudId, HttpServletResponse response) {
		try {

			ApiGateWayProperties apiGateWayProperties = getApiGateWayProperties(cloudId);
			String issuer = String.format(ISSUER, apiGateWayProperties.getTenantId());
			String jwks_uri = String.format(JWKS_URI, apiGateWayProperties.getTenantId());
			String audience = String.format(AUDIENCE, apiGateWayProperties.getClientId());

			AzureJwtValidator validator = new AzureJwtValidator(jwks_uri, issuer, audience);
			validator.validate(token);

			return true;

		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			e.printStackTrace();
			logger.debug("Failed to validate token....", e);
			return false;
		}
	}
	
	/**
	 * Validate the token received from cloud
	 */
	public boolean performAuthorization(int cloudId,String cloudName,String token,HttpServletResponse response,String userName) {
		int status=authorizationService.validateToken(cloudId,cloudName,token,userName);
		
		// The service's status codes map to responses as follows: 0 passes, 2 gives 421, 3 gives
		// 424, 4 gives 420, and 1 or any other value gives 401.
		switch (status) {
		case 0:
			return true;
		case 1:
			logger.debug("  Validate ######  UNAUTHORIZED ");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		case 2:
			logger.debug("  Validate ######  TOKEN_EXPIRED ");
			response.setStatus(421);
			return false;
		case 3:
			logger.debug("  Validate ######  MULTIPLE_USER_LOGIN ");
			response.setStatus(424);
			return false;
		case 4:
			logger.debug("  Validate ######  USER_BLOCKED ");
			response.setStatus(420);
			return false;

		default:
			logger.debug("  Validate ######  HTTP_UNAUTHORIZED ");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
	}
	
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			// If the checked exception is thrown, the original encoded string is returned
			// unchanged.
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException",e);
		}
		return decodedString;
	}
	
	public boolean getAuthToken(String cloudName, int cloudId, String token, HttpServletResponse response,
			String userName,String azureToken) {
		boolean tokenAuthSuccess = true;
		// A null or empty user name is passed on without decoding.
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		// When validation is off for this cloud, the method returns true and leaves the response
		// untouched.
		if (registry.get(cloudId).isValidateAuthToken()) {
			tokenAuthSuccess = performAuthorization(cloudId, cloudName, token, response, userName);
			// fall back to validating the Azure token
			if (!tokenAuthSuccess) {
				tokenAuthSuccess=validToken(azureToken, cloudId, response);
				if(tokenAuthSuccess) {
					// This clears the failure status that performAuthorization has already
					// written, for example 421, so the response does not carry it after the
					// fallback succeeds.
					response.setStatus(HttpServletResponse.SC_OK);
				}
			}
		}
		return tokenAuthSuccess;
	}

}
