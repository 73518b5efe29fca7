/*
 * Unchecked exception with message and cause; PersonDao wraps LDAP NamingExceptions in it.
 */
package com.zallavia.helper.exceptions;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
