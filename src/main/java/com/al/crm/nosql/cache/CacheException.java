/*
 * Unchecked exception for cache failures, built either from a message or by wrapping a cause.
 */
package com.al.crm.nosql.cache;

public class CacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}

	public CacheException(Throwable cause) {
		super(cause);
	}
}
