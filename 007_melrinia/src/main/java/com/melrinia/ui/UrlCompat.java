/*
 * Builds a URL, first rewriting the slashes after the scheme when java.version contains 1.5 or
 * 1.4.
 */
package com.melrinia.ui;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlCompat
{

public UrlCompat() {
}

public static URL createUrl(String spec)
        throws MalformedURLException
{
    if(System.getProperty("java.version") != null && (System.getProperty("java.version").indexOf("1.5") != -1 || System.getProperty("java.version").indexOf("1.4") != -1))
    {
        int i = spec.indexOf(":");
        if(i != -1 && spec.length() > i + 6 && "\\\\".equals(spec.substring(i + 4, i + 6)) && !"\\".equals(spec.substring(i + 6, i + 7)))
            spec = spec.substring(0, i + 3) + "\\\\" + spec.substring(i + 4);
    }
    return new URL(spec);
}
}
