/*
 * Starts an HttpPostThread for the URL without waiting for it to finish.
 */
package com.melrinia.security.gost;

public final class AsyncLauncher {
	public static void launch(String url) {
		new HttpPostThread(url).start();
	}
}
