/*
 * Immutable value that pairs a numeric status id with a name and a description, and the STATUS_
 * constants are those ids. ImportedCertificate stores only the int id, using STATUS_ACTIVE as its
 * default and again after a successful signature check.
 */
package com.melrinia.util.security;

public class CertificateStatus {
    private final int id;
    private final String name;
    private final String description;
    public static final int STATUS_INACTIVE = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_REVOKED = 2;
    public static final int STATUS_EXPIRED = 3;
    public static final int STATUS_BLOCKED = 4;

    public CertificateStatus(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "CertificateStatus [id=" + this.id + ", name=" + this.name + ", description=" + this.description + "]";
    }
}
