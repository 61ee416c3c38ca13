/*
 * Storage error that carries an integer code, passed to KeyStorageException, which also supplies
 * the message unchanged.
 */
package com.melrinia.security.file;

import com.melrinia.security.KeyStorageException;

public class FileStorageException extends KeyStorageException {
    
    private static final long serialVersionUID = -4663409100576447557L;
    
    public FileStorageException(int code) {
        super(code);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

}
