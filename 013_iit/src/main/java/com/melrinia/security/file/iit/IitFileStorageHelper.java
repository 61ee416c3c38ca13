package com.melrinia.security.file.iit;

import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageHelper;

import java.io.InputStream;

/**
 * Helper of the IIT key file for FileStorageLoader: a file is of this format when it parses as the
 * key container with the IIT container identifier; the password is checked only when the key is
 * read.
 */
public class IitFileStorageHelper extends FileStorageHelper {

    @Override
    public FileStorage createStorage() {
        return new IitFileStorage();
    }

    @Override
    public boolean isMyStorageFormat(InputStream stream, char[] password) {
        try {
            IitKeyFile.read(stream);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getVendorName() {
        return (new IitFileStorage()).getVendorName();
    }

    @Override
    public String getProductName() {
        return (new IitFileStorage()).getProductName();
    }

    @Override
    public String getStorageName() {
        return (new IitFileStorage()).getStorageName();
    }
}
