/*
 * Finds the HTTP proxy host, port and proxy authorization for the running JVM. Host and port come
 * first from http.proxyHost and http.proxyPort, then from proxyHost and proxyPort. Failing those,
 * they are parsed from a Java plug-in proxy string: either a delimited list of protocol=host:port
 * entries or a single host[:port]. The authorization is read from headers already set on a given
 * connection.
 */
package com.melrinia.ui;

import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import sun.net.www.protocol.http.HttpURLConnection;

public class ProxySettings {

    public static String getProxyHost() {
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost == null) {
            proxyHost = System.getProperty("proxyHost");
        }
        if (proxyHost == null) {
            // try http proxy in javaplugin proxy config list
            String str = System.getProperty("javaplugin.proxy.settings");
            String delimiter = ";";
            // javaplugin.proxy.settings is split on semicolons, and javaplugin.proxy.config.list,
            // used only when the first is absent, is split on commas.
            if (str == null) {
                str = System.getProperty("javaplugin.proxy.config.list");
                delimiter = ",";
            }
            if (str != null) {
                // list of per-protocol entries
                if (str.indexOf(delimiter.charAt(0)) != -1) {
                    // For "http=proxy:8080;https=other:443", the token "http=proxy:8080" gives
                    // i1=4 and i2=10, so the host is "proxy". A later http= token would overwrite
                    // an earlier one.
                    StringTokenizer st = new StringTokenizer(str, delimiter);
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        if (token.substring(0, 5).equals("http=")) {
                            int i1 = token.indexOf('=');
                            int i2 = token.indexOf(':');
                            if (i2 == -1) {
                                i2 = token.length();
                            }
                            if (i1 != -1) {
                                proxyHost = token.substring(i1 + 1, i2);
                            }
                        }
                    }
                } else {
                    // single host[:port] entry
                    int i2 = str.indexOf(':');
                    // With no colon the whole string is the host, so "proxy" stays "proxy" and
                    // "http=proxy" becomes "proxy" after the prefix is stripped.
                    if (i2 == -1) {
                        i2 = str.length();
                    }
                    proxyHost = str.substring(0, i2);
                    if (proxyHost.startsWith("http=")) {
                        proxyHost = proxyHost.substring(5);
                    }
                }
            }
        }
        // An empty host is reported as null, the same as no proxy configured.
        if ((proxyHost != null) && (proxyHost.length() == 0)) {
            proxyHost = null;
        }
        return proxyHost;
    }

    @SuppressWarnings("deprecation")
    public static int getProxyPort() {
        // Integer.getInteger returns -1 when the property is missing or not a valid integer, which
        // moves the search on to the next source.
        int proxyPort = Integer.getInteger("http.proxyPort", -1);
        if (proxyPort == -1) {
            proxyPort = Integer.getInteger("proxyPort", -1);
            if (proxyPort == -1) {
                // try port in javaplugin proxy config list
                String str = System.getProperty("javaplugin.proxy.settings");
                String delimiter = ";";
                if (str == null) {
                    str = System.getProperty("javaplugin.proxy.config.list");
                    delimiter = ",";
                }
                if (str != null) {
                    // list of per-protocol entries
                    if (str.indexOf(delimiter.charAt(0)) != -1) {
                        StringTokenizer st = new StringTokenizer(str, delimiter);
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            if (token.substring(0, 5).equals("http=")) {
                                int i2 = token.indexOf(':');
                                if (i2 != -1) {
                                    // For the token "http=proxy:8080", everything after the colon
                                    // gives 8080.
                                    proxyPort = (new Integer(token.substring(i2 + 1))).intValue();
                                }
                            }
                        }
                    } else {
                        // single host[:port] entry
                        int i2 = str.indexOf(':');
                        if (i2 != -1) {
                            proxyPort = (new Integer(str.substring(i2 + 1))).intValue();
                        }
                    }
                }
            }
        }
        return proxyPort;
    }

    /**
     * Returns the decoded Basic proxy-authorization value from the connection's pending request
     * headers, or null when there is none, the connection type is not supported, or any step
     * throws.
     */
    public static String getProxyAuthorization(URLConnection connection) {
        try {
            if (connection instanceof HttpsURLConnection) {
                // unwrap the underlying connection of the HTTPS connection
                Field delegateField = connection.getClass().getDeclaredField("delegate");
                // The HTTPS connection keeps the underlying HTTP connection in a private field
                // named delegate, which is read reflectively here.
                delegateField.setAccessible(true);
                connection = (URLConnection) delegateField.get(connection);
            }

            if (!(connection instanceof HttpURLConnection)) {
                return null;
            }

            // The search below depends on the text form of this private header collection
            // containing an entry such as {Proxy-authorization: Basic XYZ}.
            Field f = Class.forName("sun.net.www.protocol.http.HttpURLConnection").getDeclaredField("requests");
            f.setAccessible(true);

            String requests = f.get(connection).toString();
            String authTag = "{Proxy-authorization: Basic ";
            int start = requests.indexOf(authTag);
            if (start == -1) {
                return null;
            }
            // Cuts from the tag to the first closing brace, then drops the tag, so
            // "...{Proxy-authorization: Basic XYZ}..." leaves "XYZ".
            requests = requests.substring(start);
            int finish = requests.indexOf("}");
            requests = requests.substring(0, finish);
            requests = requests.substring(authTag.length());
            byte[] buffer = Base64Decoder.decode(requests);
            // Builds the string with the platform default charset.
            return new String(buffer);
        } catch (Exception ex) {
            return null;
        }
    }
}
