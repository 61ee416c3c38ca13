package com.melrinia.security.file;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * One subclass per file format; the loader finds them by class name, instantiates them
 * reflectively and asks each whether a file is its format.
 */
public abstract class FileStorageHelper {
    
    /**
     * Создание нового экземпляра файлового хранилища
     */
    public abstract FileStorage createStorage();
    /**
     * Определяет, относится ли файл, находящийся по адресу `url`, к файлу ключей такого-то хранилища
     * @param url
     * @param password пароль на ключи
     */
    public boolean isMyStorageFormat(URL url, char[] password){
        // Any failure, opening, probing or closing, means "not my format", so probing never throws
        // and the next helper can be tried.
        try {
            InputStream in = url.openConnection().getInputStream();
            try {
                return isMyStorageFormat(in,  password);
            } finally {
                if (in != null)
                    in.close();
            }
        }
        catch (Exception e) {
            return false;
        }
    }
 
    /**
     * @param password пароль на ключи
     */
    public abstract boolean isMyStorageFormat(InputStream stream, char[] password);
 
    /**
     * @param path путь до файла
     * @param password пароль на ключи
     */
    public boolean isMyStorageFormat(String path, char[] password){
        // Path is converted to a file: URL; conversion errors also yield false.
        try {
            URL url = new File(path).toURI().toURL();
            return isMyStorageFormat(url, password);
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Возвращает тип хранилища
     * @return строка "FILE"
     */
    public String getType() {
        return "FILE";
    }

    /**
     * Возвращает название производителя
     */
    public abstract String getVendorName();
    
    /**
     * Возвращает название продукта
     */
    public abstract String getProductName();
    
    /**
     * Возвращает название хранилища
     */
    public abstract String getStorageName();
    
    /**
     * Возвращает желательный идентификатор хранилища, состоящий из типа, 
     * имени производителя и имени продукта через точку. Например: FILE.MELRINIA.IBANK
     */
    public String getFullName() {
        // Must match the string callers pass to FileStorageLoader.getFileStorageByFullName, e.g.
        // "FILE" + "." + "MELRINIA" + "." + "IBANK" gives FILE.MELRINIA.IBANK.
        return getType() + "." +getVendorName() + "." + getProductName();
    }
    
    
    public String getName(){
        return getVendorName()+" - "+getStorageName();
    }   
}
