/*
 * Rebuilds a URL with the host converted to ASCII by IDN, and with spaces and non-ASCII characters
 * percent-encoded in path, query and fragment. The query is kept in a StringBuilder that
 * appendParam can extend before normalize reads it. If any step fails, normalize returns the
 * current URL unchanged.
 */
package com.melrinia.support;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

final class UrlNormalizer {

    URL           url;
    StringBuilder query;

    UrlNormalizer(URL url) {
        this.url = url;
        // The builder exists only when the URL has a query; appendParam creates it on demand.
        if (this.url.getQuery() != null) {
            query = StringBuilders.create().append(this.url.getQuery());
        }
    }

    URL normalize() {
        try {
            // handle internationalized domain names.
            URI i18nUri =
                new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(decode(url.getHost())),
                        url.getPort(), null, null, null);
            StringBuilder b = StringBuilders.create().append(i18nUri.toASCIIString());
            encodeInto(url.getPath(), false, b);
            if (query != null) {
                b.append('?');
                // Query mode, so spaces become '+'.
                encodeInto(StringBuilders.asString(query), true, b);
            }
            if (url.getRef() != null) {
                b.append('#');
                encodeInto(url.getRef(), false, b);
            }
            // Replaces the field, so a later normalize starts from this result.
            url = new URL(StringBuilders.asString(b));
            return url;
        } catch (MalformedURLException | URISyntaxException | UnsupportedEncodingException e) {
            // The log call runs only when Java assertions are enabled.
            assert DebugLog.check(e.toString());
            return url;
        }
    }

    /**
     * Encodes name and value with URLEncoder in CharsetHolder.CHARSET and joins pairs with '&'.
     * E.g. name "a b" with value "x" appends "&a+b=x" to an existing query.
     */
    void appendParam(NameValuePair pair) throws UnsupportedEncodingException {
        if (query == null) {
            query = StringBuilders.create();
        } else {
            query.append('&');
        }
        query.append(URLEncoder.encode(pair.getName(), CharsetHolder.CHARSET.name())).append('=')
            .append(URLEncoder.encode(pair.getValue(), CharsetHolder.CHARSET.name()));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, CharsetHolder.CHARSET.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static void encodeInto(String source, boolean query, StringBuilder b)
                                                                                 throws UnsupportedEncodingException {
        // process symbols one by one because both query and URL path use different encoding
        // schemes for non-Latin symbols
        for (int i = 0; i < source.length(); ++i) {
            // ASCII characters such as '%' or '&' are copied unchanged; only spaces and code
            // points above 127 are rewritten.
            int cp = source.codePointAt(i);
            if (cp == ' ') {
                // query uses '+' for spaces but URL uses '%20'
                b.append(query ? '+' : "%20"); //$NON-NLS-1$
            } else if (cp > 127) {
                // percent-encode non-ASCII symbols
                b.append(URLEncoder.encode(new String(Character.toChars(cp)),
                    CharsetHolder.CHARSET.name()));
                // A supplementary code point spans two chars, so the low surrogate is skipped
                // after encoding.
                if (Character.charCount(cp) == 2) {
                    ++i;
                }
            } else {
                // other symbols are ASCII and they need no additional encoding
                b.append((char) cp);
            }
        }
    }

}
