/*
 * A bank directory entry that extends BIC with a name, city, account and delivery; toString prints
 * these after the inherited bic.
 */
package com.melrinia.sinker.core;

public class RussianSWIFTInfo extends BIC
{
    public String name;
    public String city;
    
    public String account;
    
    public String delivery;

    public String toString() {
        return "bic=" + bic + ", "
            + "name=" + name + ", "
            + "city=" + city + ", "
            + "account=" + account + ", "
            + "delivery=" + delivery;
    }
}
