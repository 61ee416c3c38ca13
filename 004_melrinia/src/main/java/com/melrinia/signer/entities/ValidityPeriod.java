/*
 * Holds a validity window as two unparsed strings; the private constructor and the lack of setters
 * leave nothing in this class's API that sets them.
 */
package com.melrinia.signer.entities;

public class ValidityPeriod {

    private String notBefore;
    private String notAfter;

    private ValidityPeriod() {
    }

    public String getNotBefore() {
        return notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    @Override
    public String toString() {
        return "ValidityPeriod {" +
                "notBefore='" + notBefore + '\'' +
                ", notAfter='" + notAfter + '\'' +
                '}';
    }
}
