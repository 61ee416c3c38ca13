package com.melrinia.security.file;

import com.melrinia.security.KeyStorage;
import com.melrinia.security.PrivateKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

/**
 * Common base for file keystores: URL handling, path overloads and the fixed "FILE" type; the
 * format itself is left to subclasses.
 */
public abstract class FileStorage extends KeyStorage {

    protected URL url;
    
    /**
     * Инициализация хранилища в оперативной памяти компьютера
     */
    public abstract void createKeystore();
    
    /**
     * Инициализация хранилища (уничтожается текущее содержимое хранилища, если таковое было)
     * @param url URL файла хранилища
     */
    public abstract void createKeystore(URL url);
    
    /**
     * Инициализация хранилища (уничтожается текущее содержимое хранилища, если таковое было)
     * @param path путь до файла
     * @throws FileStorageException
     */
    public void createKeystore(String path){
        try {
            // A path is turned into a file: URL so that all overloads end up in the URL variant; a
            // malformed result is reported as code 302.
            createKeystore(new File(path).toURI().toURL());
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            throw new FileStorageException(302);
        }
    }
    /**
     * Загрузка хранилища
     * @param url URL файла хранилища
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public void loadKeystore(URL url, char[] password){
        // The stream is closed in finally even when parsing fails; any IOException, including from
        // close, becomes code 301.
        InputStream in;
        try {
            in = url.openConnection().getInputStream();
            try {
                loadKeystore(in, password);
            } finally {
                if (in != null)
                    in.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new FileStorageException(301);
        }
        try {
            // The URL is stored only after a successful load, so a failed load keeps the previous
            // value; it is rebuilt from protocol, host, port and file, which keeps the query but
            // drops any fragment.
            this.url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            throw new FileStorageException(302);
        }
    }
    /**
     * Загрузка хранилища
     * @param path путь до файла хранилища
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public void loadKeystore(String path, char[] password){
        try {
            // Path overload; the file is not checked for existence here, a missing file surfaces
            // as code 301 from the URL variant.
            loadKeystore(new File(path).toURI().toURL(), password);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            throw new FileStorageException(302);
        }
    }
    
    /**
     * Загрузка хранилища
     * @param stream  ПОТОК
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public abstract void loadKeystore(InputStream stream, char[] password);
    
    /**
     * Запись хранилища
     * @param stream ПОТОК
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public abstract void saveKeystore(OutputStream stream, char[] password);
    
    /**
     * Возвращает адрес файла хранилища
     */
    public URL getKeystoreURL() {
        return url;
    }

    @Override
    public String getType(){
        return "FILE";
    }

    public String getName(){
        // Display name such as "MELRINIA - MELRINIA File Storage"; vendor and storage names come from
        // the subclass.
        return getVendorName()+" - "+getStorageName();
    }
    
    public String getKeystorePath() {
        Object twa = null;
        try {
            // Requires url to be set by a create or load call; a URL that is not a valid URI gives
            // code 302, and one that is not a file: URI makes the File constructor throw.
            return new File(url.toURI()).getAbsolutePath();
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
            throw new FileStorageException(302);
        }
    }
    
    public void copyKeyToKeyStore(PrivateKey key){
        // A null expiry date is passed through to the two-argument variant.
        copyKeyToKeyStore(key,null);
    }
    
    public abstract void copyKeyToKeyStore(PrivateKey key,Date notAfter);
    
    @Override
    public abstract void clear();
    
    /**
     * @return true если хранилище было загружено в память с помощью loadKeystore или вызвали create, иначе false
     */
    public abstract boolean isLoad();
    @Override
    public boolean isDevice() {
        // File storages are never devices; callers use this pair to tell storage kinds apart.
        return false;
    }

    @Override
    public boolean isFile() {
        return true;
    }

}
