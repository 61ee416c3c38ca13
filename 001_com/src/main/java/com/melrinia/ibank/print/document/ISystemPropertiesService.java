/*
 * Typed lookups of system properties. Overloads taking a default return it as the fallback, while
 * the one-argument boolean form returns a boxed Boolean.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfStatus;

public interface ISystemPropertiesService {

    Boolean getBooleanSystemProperty(String keyName);

    boolean getBooleanSystemProperty(String keyName, boolean defaultValue);

    String getSystemProperty(String sysname);

    String getSystemProperty(String sysname, String defaultValue);

    int getIntSystemProperty(String key, int defaultvalue);

    InfStatus getStatusByProperty(String key, InfStatus defStatus);
}
