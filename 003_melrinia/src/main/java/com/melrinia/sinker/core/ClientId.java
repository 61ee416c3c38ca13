package com.melrinia.sinker.core;

/**
 * A sub-client of a multi-client database: one record per client whose own database
 * ("&lt;clientId&gt;.odb") the multi-client requests read.
 */
public class ClientId {
    public long clientId;
}
