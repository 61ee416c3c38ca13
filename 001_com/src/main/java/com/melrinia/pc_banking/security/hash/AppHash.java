package com.melrinia.pc_banking.security.hash;

import com.melrinia.sinker.util.OSType;

/**
 * Хеш приложения, включает тип хеша, операционную систему
 *
 */
public class AppHash {


    // Алгоритм хеширования
    private final String algorithName;
    // операционная система
    private final OSType osType;
    // основной хеш с информацией
    private final Sha256Item hashItem;

    /**
     * Combines the algorithm label, the current OS and the combined digest; the OS matters because
     * the set of hashed files depends on it.
     */
    public AppHash(final String algorithName, final OSType osType,
            final Sha256Item hashItem) {
        this.algorithName = algorithName;
        this.osType = osType;
        this.hashItem = hashItem;
    }

    public String getAlgorithName() {
        return algorithName;
    }

    public OSType getOsType() {
        return osType;
    }

    public Sha256Item getHashItem() {
        return hashItem;
    }
}
