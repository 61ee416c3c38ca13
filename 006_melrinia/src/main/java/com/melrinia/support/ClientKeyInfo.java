/*
 * Holds a client key either as a keystore file with its password or as an in-memory object. The
 * constructor used decides which, and isObjectKey tells callers which getters carry data.
 */
package com.melrinia.support;

import java.io.File;

/**
 * Информация об ключе клиента.
 */
class ClientKeyInfo
{

    public ClientKeyInfo(String name, File keystoreFile, String password) {
        this.name = name;
        this.password = password;
        this.file = keystoreFile;
    }

    public String getPassword() {
        return password;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public ClientKeyInfo(String name, Object keyObject) {
        this.isObject = true;
        this.name = name;
        this.keyObject = keyObject;
    }

    /**
     * Only the object constructor sets isObject, so for a file-based key this throws instead of
     * returning null; an object key leaves getFile and getPassword null.
     */
    public Object getKeyObject() {
        if (isObject) {
            return keyObject;
        }
        throw new RuntimeException("ClientKeyInfo is instance of another keystore type");
    }

    public boolean isObjectKey() {
        return isObject;
    }

    private String name;
    private File file;
    private String password;
    private boolean isObject = false;
    private Object keyObject;

}
