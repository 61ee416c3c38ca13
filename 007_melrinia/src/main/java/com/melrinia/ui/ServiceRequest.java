/*
 * Carries a named service request: the query name, its parameters, the sink that receives the
 * result, and an opaque context for the handler. The constructors differ only in how parameters
 * arrive: as Properties, or as flat key/value sequences in a Vector or an array.
 */
package com.melrinia.ui;

import java.util.Properties;
import java.util.Vector;

public class ServiceRequest {
    
    /**
     * Имя запроса
     */
    public String queryName;
    
    /**
     * Параметры запроса
     */
    public Properties parameters;
    
    /**
     * Сервис, которому предназначается результат запроса
     */
    public ResponseSink service;
    
    /**
     * Внутренный контекст запроса для обработчика.
     */
    public Object context;
    
    /**
     * Starts at -1; nothing in this class changes it.
     */
    public int resultIndex = -1;
    
    public ServiceRequest(ResponseSink service, String queryName, Properties parameters, Object context) {
        this.service = service;
        this.queryName = queryName;
        this.parameters = parameters;
        this.context = context;
    }
    
    public ServiceRequest(ResponseSink service, String queryName, Vector v, Object context) {
        this.service = service;
        this.queryName = queryName;
        this.context = context;
        if (v != null) {
            parameters = new Properties();
            // Elements are read as alternating key and value, and an odd trailing element is
            // dropped, so [A, 1, B] gives only A=1. A null vector leaves parameters null.
            for (int i = 0; i < v.size() / 2; i++)
                parameters.put((String) v.elementAt(i * 2), (String) v.elementAt(i * 2 + 1));
        }
    }
    
    public ServiceRequest(ResponseSink service, String queryName, String[] params, Object context) {
        this.service = service;
        this.queryName = queryName;
        this.context = context;
        if (params != null) {
            parameters = new Properties();
            // Pairs elements the same way as the Vector form. A null array leaves parameters null,
            // and a null key or value makes Properties throw NullPointerException.
            for (int i = 0; i < params.length / 2; i++)
                parameters.put(params[i * 2], params[i * 2 + 1]);
        }
    }
}
