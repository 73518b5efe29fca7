/*
 * Loads application.properties from the classpath once, on first use of the class, and serves
 * single entries through static getters.
 */
package com.zallavia.paracloud.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from the service's application.properties.
 */
public class PCHelperConstant {

	private static final Properties PROPERTIES = new Properties();

	static {
		// A missing or unreadable file fails class initialisation with
		// ExceptionInInitializerError, so every use of the class fails.
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/application.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static boolean isAzureVM() {
		// A missing key gives false; only "true", in any letter case, gives true.
		return Boolean.parseBoolean(PROPERTIES.getProperty("paracloud.azure.vm"));
	}

	public static String getPropertyFileValueParacloudUrl() {
		// These getters return null when the key is absent.
		return PROPERTIES.getProperty("paracloud.url");
	}

	public static String getPropertyFileValueAdfsUrl() {
		return PROPERTIES.getProperty("adfs.url");
	}

	public static String getPropertyFileValueAdPasswordKey() {
		return PROPERTIES.getProperty("ad.password.key");
	}
}
