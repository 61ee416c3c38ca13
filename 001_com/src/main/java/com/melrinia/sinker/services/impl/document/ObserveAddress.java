package com.melrinia.sinker.services.impl.document;

/**
 * Адрес оповещения о документе: тип канала и адрес.
 */
public class ObserveAddress {
    private String type;
    private String address;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
