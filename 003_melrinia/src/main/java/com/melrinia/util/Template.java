/*
 * A fluent interface for building, sending and reading an HTTP-style request. Apart from execute,
 * the getters and the response methods, every method returns a Template so that calls can be
 * chained. Request setup covers the target URL or host, proxy, timeouts, retries, redirects, error
 * handling, form data, headers, cookies and body. The response side returns the parsed content as
 * a ContainerNode and the headers as HttpHeaders.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public interface Template {

    Template open(URL url);

    Template open(String url);

    Template useProxy(Proxy address);

    Template openHost(String host, int timeout);

    //request building
    Template setUserAgent(String userAgent);

    Template setTimeout(int millis);

    Template setRetries(int retries);

    Template setReferrer(String referrer);

    Template setFollowRedirects(boolean followRedirects);

    Template setMethod(RequestMethod method);

    Template ignoreContentType(boolean ignoreContentType);

    Template ignoreHttpErrors(boolean ignoreHttpErrors);

    Template validateCertificates(boolean value);

    Template addData(String name, String value);

    Template addDataStream(String name, String fileName, InputStream in);

    Template addDataCollection(Collection values);

    Template addDataMap(Map values);

    Template addDataArray(String... arrayValues);

    /**
     * Runs the request with the given verb and returns the result as a Resource rather than a
     * Template, so it ends a chain.
     */
    Resource execute(String httpVerb);

    Template setHeader(String name);

    Template setCookie(String name, String value);

    Template addHeader(String name, String value);

    Template setCookies(Map cookies);

    Template setRequestBody(RequestBody requestBody);

    Template setContentType(String contentType);

    /**
     * Works with getConnection to swap the underlying HttpRequest.
     */
    Template setConnection(HttpRequest correspondent);

    HttpRequest getConnection();

    //response parsing
    ContainerNode parse() throws IOException;

    ContainerNode getResponseStream() throws IOException;

    HttpHeaders getResponseHeaders() throws IOException;

    HttpHeaders getHeaders();

    Template setHeaders(HttpHeaders headers);
}
