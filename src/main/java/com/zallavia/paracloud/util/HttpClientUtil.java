package com.zallavia.paracloud.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	/**
	 * A client for the https paracloud URL, trusting what the JVM's trust store trusts.
	 */
	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory();
	}
}
