/*
 * Holds one file's relative name, its size and its SHA-256 digest. Sha256AppHashMaker creates one
 * per file, and one for the whole application whose size is the digest length.
 */
package com.melrinia.pc_banking.security.hash;

import java.math.BigInteger;

/**
 * Класс-контейнер для хранения данных о файле приложения
 *
 */
public class Sha256Item {

    // имя файла
    private final String fileName;
    // размер файла
    private final int size;
    // хеш файла
    private final byte[] hash;

    public Sha256Item(final String fileName, final int size, final byte[] hash) {
        this.fileName = fileName;
        this.size = size;
        this.hash = hash;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSize() {
        return size;
    }

    public byte[] getHash() {
        return hash;
    }

    /**
     * Renders the digest as an unsigned decimal number through BigInteger.toString(), not as
     * hexadecimal, so leading zero bytes are dropped.
     */
    public String getHashValue() {
        final StringBuilder hexString = new StringBuilder();
        final BigInteger number = new BigInteger(1, hash);
        final String hex = number.toString();
        hexString.append(hex);
        return hexString.toString();
    }

}
