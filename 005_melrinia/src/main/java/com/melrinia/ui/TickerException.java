/*
 * An unchecked wrapper whose message is a localized connectionRefused text for connection
 * failures, and otherwise the cause's own message.
 */
package com.melrinia.ui;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.ResourceBundle;

public class TickerException extends RuntimeException {

	/**
	 * The bundle is loaded again for each new instance.
	 */
	private ResourceBundle messages = BundleLoader.loadBundle(getClass(),
			"rc/ServiceTickerException");

	public TickerException(Throwable ex) {
		super(ex);
	}

	public String getMessage() {
		Throwable cause = getCause(); 
		
		if (cause instanceof NoRouteToHostException
				|| cause instanceof ConnectException) {
			
			return messages.getString("connectionRefused");
		}
		
		return cause.getMessage();
	}

}
