package com.melrinia.ui;

import java.util.Properties;

/**
 * Adds properties to the secret headers of a request to a protected service; sessionChanged tells
 * that the request was signed anew.
 */
public interface PropertiesCallback {
    public void fillProperties(boolean sessionChanged, String serviceId, Properties props);
}
