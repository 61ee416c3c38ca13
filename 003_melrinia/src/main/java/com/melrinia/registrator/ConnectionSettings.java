package com.melrinia.registrator;

/**
 * Description of one field type of the registration forms, as read from res/types.xml by its
 * owner, the FieldTypeRegistry.
 */
public class ConnectionSettings {
    final FieldTypeRegistry owner;
    
    public boolean savable;
    public String initialText;
    public String defaultMaxSize;
    public String clientKey;
    public String keyName;
    public String className;
    public String kind;

    public ConnectionSettings(FieldTypeRegistry owner) {
        this.owner = owner;
    }
}
