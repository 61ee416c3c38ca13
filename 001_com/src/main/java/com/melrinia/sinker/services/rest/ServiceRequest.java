package com.melrinia.sinker.services.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Запрос страницы к сервису: url, HTTP-метод, параметры запроса и тело (JSON).
 */
public class ServiceRequest {
    private String url;
    private String httpMethod;
    private Map<String, String> queryParams = new HashMap<>(); // a page request may have none
    private String body;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public String getBody() {
        return body;
    }
}
