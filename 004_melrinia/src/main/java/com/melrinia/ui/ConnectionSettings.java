/*
 * Holds the parameters for one network connection: a fixed host and port, plus proxy, credentials,
 * secure flag, path, enabled flag, timeout and retry count that can be changed later. Each setter
 * returns the same instance, so calls can be chained after the constructor, and buildUrl combines
 * host, port and a path argument into an https URL string.
 */
package com.melrinia.ui;

/**
 * Объект настроечных параметров подключения
 */
public class ConnectionSettings {
    private final String host;
    private final int port;

    private String proxyHost;
    private int proxyPort;

    private String user;
    private String password;

    private boolean secure;
    private String path;

    /**
     * Values before any setter runs: enabled true, timeout 30000, retries 0. The setters do no
     * range checks.
     */
    private boolean enabled = true;
    private int timeout = 30000;
    private int retries = 0;

    public ConnectionSettings(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Возвращает ссылку на сетевой ресурс (начинается с протокола 'https://')
     * @param path путь к ресурсу
     * @return строка URL в виде 'https://host:port/path'
     */
    public String buildUrl(final String path) {
        String result = host + ":" + port;

        if (!result.startsWith("https://")) {
            result = "https://" + result;
        }

        String current_path = path;
        // Only one leading and one trailing slash are removed. The path argument, not the path
        // field, is used and must be non-null. An empty path gives a URL ending in a single slash.
        if (current_path.startsWith("/")) {
            current_path = current_path.substring(1);
        }

        if (current_path.endsWith("/")) {
            current_path = current_path.substring(0, current_path.length() -1);
        }

        result += "/" + current_path;

        return result;
    }

    public ConnectionSettings withProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public ConnectionSettings setUser(String user) {
        this.user = user;
        return this;
    }

    public String getUser() {
        return user;
    }

    public ConnectionSettings setPassword(String password) {
        this.password = password;
        return this;
    }

    public char[] getPasswordChars() {
        // Builds a new array on each call, and returns an empty array when no password was set.
        return password == null ? new char[0] : password.toCharArray();
    }

    public ConnectionSettings setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    public boolean isSecure() {
        return secure;
    }

    public ConnectionSettings setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ConnectionSettings setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ConnectionSettings setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public ConnectionSettings setRetries(int retries) {
        this.retries = retries;
        return this;
    }
    
    public int getRetries() {
        return retries;
    }
}
