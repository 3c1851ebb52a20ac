/*
 * Unchecked exception for config server failures, offering the four usual RuntimeException
 * constructor forms, so callers need no throws clause.
 */
package com.weibo.weibus.queue.configserver;

public class ConfigServerException extends RuntimeException {
	private static final long serialVersionUID = -319032211137968014L;
	public ConfigServerException() {
	}
	public ConfigServerException(String message, Throwable cause) {
		super(message, cause);
	}
	public ConfigServerException(String message) {
		super(message);
	}
	public ConfigServerException(Throwable cause) {
		super(cause);
	}
}
