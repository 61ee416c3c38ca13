/*
 * Bank directory entry that adds name, city, address and country code to BIC. It renders itself as
 * a text line or as a DefaultContent of named fields.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

public class SWIFTInfo extends BIC {

    public String name;
    public String city;
    public String address;
    public String country_code;

    @Override
    public String toString() {
        return "bic=" + bic + ", name=" + name + ", city=" + city +
               ", address=" + address + ", country_code=" + country_code;
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Keys are upper-case field names added in a fixed order, and null fields are handed to
        // add unchanged rather than replaced by empty strings.
        DefaultContent result = new DefaultContent("");
        result.add("BIC", this.bic);
        result.add("NAME", name);
        result.add("CITY", city);
        result.add("ADDRESS", address);
        result.add("COUNTRY_CODE", country_code);
        return result;
    }

}
