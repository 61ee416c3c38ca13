/*
 * Sends HTTPS requests and parses the replies. configure changes JVM-wide settings for SSL, the
 * proxy authenticator, keep-alive system properties and the cookie handler, so it affects every
 * connection in the process; it returns this for chaining. post marks the request as POST and
 * delegates to doRequest. doRequest opens the connection and merges the stored, default and
 * per-call headers. It parses a 2xx reply whose Content-Type is xml as an XmlElement read in
 * Cp1251, and turns every other reply into an exception.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class TickerHttpClient {
    final ConnectionSettings config;
    private final boolean keepAlive;
    private final boolean clearCookies;
    private Map<String, String> headers;

    public TickerHttpClient(ConnectionSettings config, boolean keepAlive,
            boolean clearCookies) {
        this.config = config;
        this.keepAlive = keepAlive;
        this.clearCookies = clearCookies;
    }

    public TickerHttpClient configure() throws KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {
        // A certificate path takes precedence, and isSecure is consulted only when no path is set.
        if (config.getPath() != null) {
            SslSetup.installCertificate(config.getPath(), true);
        } else if (config.isSecure()) {
            SslSetup.trustAll();
        }
        if (!config.isEnabled()) {
            HttpsURLConnection.setDefaultHostnameVerifier((s, sslSession) -> true);
        }

        // When a proxy user is configured, the blank disabledSchemes property lets the JDK use
        // Basic authentication for proxy tunneling. The Authenticator is installed JVM-wide.
        if (config.getUser() != null) {
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", ""); //$NON-NLS-1$
            Authenticator.setDefault(new ProxyAuthenticator(this));
        }

        if (keepAlive) {
            System.setProperty("http.keepAlive", "true"); //$NON-NLS-1$
            // With keep-alive, the JDK keeps up to 5 idle connections per destination. It also
            // buffers up to 4096 bytes of an error body, waiting at most 300 ms for it.
            System.setProperty("http.maxConnections", "5"); //$NON-NLS-1$

            System.setProperty("sun.net.http.errorstream.enableBuffering", //$NON-NLS-1$
                    "true"); //$NON-NLS-1$
            System.setProperty("sun.net.http.errorstream.timeout", "300"); //$NON-NLS-1$

            System.setProperty("sun.net.http.errorstream.bufferSize", "4096"); //$NON-NLS-1$

        } else {
            System.setProperty("http.keepAlive", "false"); //$NON-NLS-1$
        }

        if (clearCookies) {
            // Removes any JVM-wide cookie handler, so cookies are neither stored nor sent.
            CookieHandler.setDefault(null);
        }
        return this;
    }

    public void setHeaders(Map<String, String> headers) {
        // The map is kept by reference and sent with every request until it is replaced.
        this.headers = headers;
    }

    public <T> T post(String url) throws IOException {
        return post(url, null);
    }

    public <T> T post(String url, Map<String, String> headers)
            throws IOException {
        // A null map is replaced by a new one. A map supplied by the caller is modified in place
        // by the put below.
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("METHOD", "POST"); //$NON-NLS-1$
        return doRequest(url, headers);
    }

    @SuppressWarnings("unchecked")
    protected <T> T doRequest(String url, Map<String, String> headers) throws IOException {
        url = resolveUrl(url);
        URL requestUrl = new URL(url);
        HttpsURLConnection conn;
        if (config.getProxyHost() != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    config.getProxyHost(), config.getProxyPort()));
            // The resolved URL must use https, since the connection is cast to HttpsURLConnection.
            conn = (HttpsURLConnection) requestUrl.openConnection(proxy);
        } else {
            conn = (HttpsURLConnection) requestUrl.openConnection();
        }
        conn.setConnectTimeout(config.getTimeout());
        conn.setReadTimeout(config.getRetries());
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx status falls into the error branch.
        conn.setInstanceFollowRedirects(false);

        // Headers are applied in order: stored ones first, then the fixed defaults overriding any
        // with the same name, then per-call headers overriding everything. The METHOD entry is
        // therefore also sent as a request header.
        if(this.headers != null)
            this.headers.forEach(conn::setRequestProperty);
        conn.setRequestMethod(headers.getOrDefault("METHOD", "POST")); //$NON-NLS-1$
        conn.setRequestProperty("Accept-Charset", "Cp1251"); //$NON-NLS-1$
        conn.setRequestProperty("Content-Type", "text/plain; charset=Cp1251"); //$NON-NLS-1$
        conn.setRequestProperty("Accept-Language", "ru_RU"); //$NON-NLS-1$
        conn.setRequestProperty("User-Agent", "Ticker Java/" //$NON-NLS-1$
                + System.getProperty("java.version"));
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }

        conn.connect();
        try {
            int respCode = conn.getResponseCode();
            if (respCode >= 200 && respCode < 300) {
                // Gzip decoding is chosen by the Format response header, not by Content-Encoding.
                String encoding = conn.getHeaderField("Format");
                String contentType = conn.getHeaderField("Content-Type");
                try (InputStream in = "gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(
                        conn.getInputStream()) : conn.getInputStream()) {
                    // Only a Content-Type equal to xml, ignoring case, is parsed. For example,
                    // text/xml is not equal, so that reply is drained and then throws.
                    if ("xml".equalsIgnoreCase(contentType)) {
                        XmlElement result = new XmlElement();
                        result.parse(new BufferedReader(new InputStreamReader(
                                in, "Cp1251")));
                        return (T) result;
                    } else {
                        // The body is read to the end before the method throws or returns null,
                        // which lets a keep-alive connection be reused.
                        drain(in);
                        if (null != contentType) {
                            throw new RuntimeException(
                                    "Необходимо добавить поддержку для обработки типа ответа: "
                                            + contentType);
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                // For error statuses getInputStream usually throws IOException. The error stream,
                // which may be null, is drained instead.
                try (InputStream inputStream = conn.getInputStream()) {
                    drain(inputStream);
                } catch (IOException e) {
                    try (InputStream errorStream = conn.getErrorStream()) {
                        // the error stream is null when the server sent no body
                        if (errorStream != null) {
                            drain(errorStream);
                        }
                    }
                }
                String ibtpCode = conn.getHeaderField("IBTP_CODE"); //$NON-NLS-1$
                String ibtpMsg = conn.getHeaderField("IBTP_MSG"); //$NON-NLS-1$
                // IBTP headers take precedence over the status code. A non-numeric code becomes
                // -1, a blank message becomes empty, and only code 3 raises IbtpException.
                if (ibtpCode != null && ibtpMsg != null) {
                    int code = -1;
                    String msg = ""; //$NON-NLS-1$
                    if (ibtpCode.matches("\\d+")) { //$NON-NLS-1$
                        code = Integer.parseInt(ibtpCode);
                    }
                    if (!ibtpMsg.trim().isEmpty()) {
                        msg = new String(Base64Decoder.decode(ibtpMsg), "Cp1251"); //$NON-NLS-1$
                    }
                    if (code == 3) {
                        throw new IbtpException(msg);
                    } else {
                        throw new RuntimeException(msg);
                    }
                } else if (respCode == 401) {
                    throw new RuntimeException("Ошибка авторизации.");
                } else if (respCode == 500) {
                    throw new RuntimeException(
                            "Внутренняя ошибка сервера.");
                }
                throw new RuntimeException(
                        "Ошибка при получении ответа от сервера. HTTP код ответа: "
                                + respCode + ".");

            }

        } finally {
            // The connection is released even when parsing or any branch above throws.
            conn.disconnect();
        }

    }

    protected String resolveUrl(String url) {
        return config.buildUrl(url);
    }

    private void drain(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        // Reads until read returns 0 or -1 and discards the bytes.
        while (stream.read(buffer, 0, buffer.length) > 0)
            ;
    }
}
