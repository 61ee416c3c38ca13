/*
 * An organization seen through its name and a generic attribute lookup. The constants below are
 * meta names to pass to getAttribute, for example INN or KPP, and the values come back typed as
 * Object.
 */
package com.melrinia.ibank.print.document.data;

public interface InfOrganization {

    public static final String FULL_ORGANIZATION_NAME = "FULL_ORGANIZATION_NAME";
    /**
     * The key string differs from the constant's name: it is SHORT_NAME.
     */
    public static final String SHORT_ORGANIZATION_NAME = "SHORT_NAME";
    public static final String ADDRESS = "ADDRESS";
    public static final String FIO = "FIO";
    public static final String INN = "INN";
    public static final String OGRN = "OGRN";
    public static final String OGRN_DATE = "OGRN_DATE";
    public static final String KPP = "KPP";
    public static final String TELEPHONE = "TELEPHONE";
    public static final String FAX = "FAX";
    public static final String EMAIL = "EMAIL";
    public static final String DEPARTMENT_NAME = "DEPARTMENT_NAME";

    String getName();

    Object getAttribute(String metaName);
}
