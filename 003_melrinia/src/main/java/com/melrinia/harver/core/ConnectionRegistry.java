package com.melrinia.harver.core;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The connections the request handlers open, each registered as it is created; a connection
 * nobody holds any more drops out.
 */
public final class ConnectionRegistry {

	private static final Set connections = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap()));

	private ConnectionRegistry() {
	}

	public static void register(Object connection) {
		connections.add(connection);
	}
}
