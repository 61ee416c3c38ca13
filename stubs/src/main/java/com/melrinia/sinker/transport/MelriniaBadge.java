package com.melrinia.sinker.transport;

import java.util.Properties;

/**
 * Stand-in for the extra request headers the bank's anti-fraud service expects (a server service
 * that is not rebuilt here): get returns no headers.
 */
public final class MelriniaBadge {

	public Properties get(int badge) {
		return new Properties();
	}
}
