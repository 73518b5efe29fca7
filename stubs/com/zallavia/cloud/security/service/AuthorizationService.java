/*
 * Answers from stubs/tokens.properties entries userName,admin. validateToken returns 0 when the
 * token is listed for that exact user name, otherwise 1.
 */
package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the sign-in token service: the tokens it knows are listed in stubs/tokens.properties, as
 * token=userName,admin.
 */
@Service
public class AuthorizationService {

	private final Properties tokens = new Properties();

	public AuthorizationService() throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get("stubs/tokens.properties"))) {
			tokens.load(reader);
		}
	}

	public AuthorizationTokens getTokenDetailsForToken(int cloudId, String cloudName, String token) {
		String entry = token == null ? null : tokens.getProperty(token);
		if (entry == null) {
			return null;
		}
		User user = new User();
		user.setUserName(entry.split(",")[0]);
		user.setAdmin(Boolean.parseBoolean(entry.split(",")[1]));
		AuthorizationTokens authorizationTokens = new AuthorizationTokens();
		authorizationTokens.setToken(token);
		authorizationTokens.setUser(user);
		return authorizationTokens;
	}

	public int validateToken(int cloudId, String cloudName, String token, String userName) {
		AuthorizationTokens authorizationTokens = getTokenDetailsForToken(cloudId, cloudName, token);
		return authorizationTokens != null && authorizationTokens.getUser().getUserName().equals(userName) ? 0 : 1;
	}
}
