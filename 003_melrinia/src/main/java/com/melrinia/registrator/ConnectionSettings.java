package com.melrinia.registrator;

/**
 * Plain holder of dial-up connection values for one owner.
 */
public class ConnectionSettings {
    final FieldTypeRegistry owner;
    
    public boolean useOwnProps;
    public String login;
    public String phone;
    public String profileName;
    public String entryName;
    public String password;

    public ConnectionSettings(FieldTypeRegistry owner) {
        this.owner = owner;
    }
}
