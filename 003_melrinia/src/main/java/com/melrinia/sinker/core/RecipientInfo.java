/*
 * Holds plain recipient details and prints them as comma-separated name=value pairs; a null field
 * prints as "null".
 */
package com.melrinia.sinker.core;

public class RecipientInfo {
    public String inn;
    public String name;
    public String bic;
    public String bill;
    public String comments;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("inn=").append(inn).append(", ");
        sb.append("name=").append(name).append(", ");
        sb.append("bic=").append(bic).append(", ");
        sb.append("bill=").append(bill).append(", ");
        sb.append("comments=").append(comments);
        return sb.toString();
    }
}
