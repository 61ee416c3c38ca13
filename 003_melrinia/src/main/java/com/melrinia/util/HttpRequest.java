/*
 * Extends the message contract with request-only settings: proxy, timeouts, redirect and cache
 * flags, method, body and content type. Most setters return the request for chaining, but
 * setAllowUserInteraction returns nothing, and input can only be read, not set.
 */
package com.melrinia.util;

import java.net.Proxy;
import java.util.Collection;

public interface HttpRequest extends HttpMessage
{
	Proxy getProxy();

	HttpRequest setProxy(Proxy proxy);

	/**
	 * Host-and-port form of the proxy setter.
	 */
	HttpRequest setProxy(String host, int port);

	int getReadTimeout();

	HttpRequest setReadTimeout(int readTimeout);

	int getConnectTimeout();

	HttpRequest setConnectTimeout(int connectTimeout);

	boolean isFollowRedirects();

	HttpRequest setFollowRedirects(boolean followRedirects);

	boolean isUseCaches();

	HttpRequest setUseCaches(boolean useCaches);

	boolean isDoOutput();

	HttpRequest setDoOutput(boolean doOutput);

	boolean isDoInput();

	void setAllowUserInteraction(boolean allowed);

	HttpRequest setRedirectPolicy(RedirectPolicy redirectPolicy);

	Collection getRequestHeaders();

	HttpRequest setMethod(String method);

	String getMethod();

	HttpRequest setBody(HttpBody body);

	HttpBody getBody();

	HttpRequest setContentType(String contentType);

	String getContentType();
}
