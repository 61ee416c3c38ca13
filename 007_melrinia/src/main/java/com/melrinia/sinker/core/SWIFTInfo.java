/*
 * A bank directory entry that extends BIC with a name, city, address and country_code; toString
 * prints these after the inherited bic.
 */
package com.melrinia.sinker.core;

public class SWIFTInfo extends BIC
{
    public String name;
    public String city;
    
    public String address;
    
    public String country_code;

    public String toString() {
        return "bic=" + bic + ", "
            + "name=" + name + ", "
            + "city=" + city + ", "
            + "address=" + address + ", "
            + "country_code=" + country_code;
    }
}
