package com.melrinia.support;

import java.net.Proxy;
import java.util.Collection;

import javax.net.ssl.SSLSocketFactory;

/**
 * Request options for a GSL connection; most setters return this config so calls can be chained.
 */
public interface GslRequestConfig extends RequestOptions {

    /** @return Returns the proxy for this connection. */
    public Proxy getProxy();
    /**
     * Sets the Proxy for this connection.
     */
    public GslRequestConfig setProxy(Proxy proxy);
    /**
     * Sets the Proxy for this connection by host and port.
     */
    public GslRequestConfig setProxyAddress(String Host, int Port);
    /** Gets the timeout. */
    public int getTimeout();
    /** Sets the timeout. */
    public GslRequestConfig setTimeout(int timeout);
    /**
     * Returns the number of times to retry this request.
     */
    public int getRetryCount();
    /**
     * Sets the number of times this request should be retried.
     */
    public GslRequestConfig setRetryCount(int value);
    /** True if redirects should be followed, false otherwise. */
    public boolean isFollowRedirects();
    /** Use true to follow redirects, false otherwise. */
    public GslRequestConfig setFollowRedirects(boolean bFollowRedirects);
    /**
     * True if the connection should request compressed content;
     * false otherwise.
     */
    public boolean isCompressionEnabled();
    /**
     * Set whether or not this connection should request compressed content.
     */
    public GslRequestConfig setCompressionEnabled(boolean bCompressed);
    /** False if any server certificate errors should be ignored. */
    public boolean isSslVerificationEnabled();
    /** Use false to ignore any server certificate errors. */
    public GslRequestConfig setSslVerificationEnabled(boolean bVerifyCertificates);
    /**
     * Returns the SSLSocketFactory that should be used for the SSL connection.
     */
    public SSLSocketFactory getSocketFactory();
    /**
     * Unlike the other setters this returns void, so it cannot be chained.
     */
    public void setSocketFactory ( SSLSocketFactory sslSocketFactory );
    /** Sets a cookie for this connection. */
    public GslRequestConfig setCookieHandler(NameValuePair cookie);
    /** Returns all cookies. */
    public Collection getCookies();
    /** Sets the Referer URL */
    public GslRequestConfig setReferer(String url);
    /** Returns the Referer URL */
    public String getReferer();
    /** Sets the Authenticator for this connection */
    public GslRequestConfig setAuthenticator(RequestAuthenticator auth);
    /** Gets the Authenticator for this connection */
    public RequestAuthenticator getAuthenticator();
    /** Set the user agent ID */
    public GslRequestConfig setUserAgent(String userAgent);
    /** Returns the user agent ID */
    public String getUserAgent();
    /**
     * Устанавливает расширение. По умолчанию не поддерживается.
     */
    default GslRequestConfig setExtension(RequestExtension newVal) {
        // Implementations that support extensions must override both setExtension and
        // getExtension.
        throw new UnsupportedOperationException();
    }

    /**
     * Возвращает расширение. По умолчанию не поддерживается.
     */
    default RequestExtension getExtension() {
        throw new UnsupportedOperationException();
    }
}
