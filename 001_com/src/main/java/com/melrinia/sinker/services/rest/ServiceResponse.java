package com.melrinia.sinker.services.rest;

/**
 * Ответ сервиса странице: url, признак ошибки и данные (или текст ошибки).
 */
public class ServiceResponse {
    private String url;
    private boolean error;
    private Object data;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
