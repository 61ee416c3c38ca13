/*
 * Declares the URL, cookie, header and parameter accessors shared by HTTP messages. Setters and
 * removers return the message so calls can be chained, and headers and parameters are also exposed
 * as whole maps.
 */
package com.melrinia.util;

import java.net.URL;
import java.util.Map;

public interface HttpMessage
{
	URL getUrl();

	HttpMessage setUrl(URL url);

	CookieJar getCookies();

	HttpMessage setCookies(CookieJar cookieJar);

	String getHeader(String name);

	HttpMessage setHeader(String name, String value);

	boolean hasHeader(String name);

	boolean hasHeader(String name, String value);

	HttpMessage removeHeader(String name);

	Map getHeaders();

	String getParameter(String name);

	HttpMessage setParameter(String name, String value);

	boolean hasParameter(String name);

	HttpMessage removeParameter(String name);

	Map getParameters();
}
