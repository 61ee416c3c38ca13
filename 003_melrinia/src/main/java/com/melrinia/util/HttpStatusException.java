/*
 * An IOException that carries an HTTP status code and a URL alongside its message.
 */
package com.melrinia.util;

import java.io.IOException;

public class HttpStatusException extends IOException
{
    private int statusCode;
    private String url;

    public HttpStatusException(String _text, int _statusCode, String _url)
    {
        super(_text);
        statusCode = _statusCode;
        url = _url;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Appends both to the base text; for example, status 404 gives a string ending in ".
     * Status=404, URL=" and the URL.
     */
    public String toString()
    {
        return super.toString() + ". Status=" + statusCode + ", URL=" + url;
    }
}
