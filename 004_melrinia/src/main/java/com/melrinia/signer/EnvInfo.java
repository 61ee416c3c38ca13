package com.melrinia.signer;

import com.melrinia.signer.entities.OsInfo;

/**
 * Сведения об окружении.
 */
@SuppressWarnings("unused")
public final class EnvInfo {
    /**
     * Holds only static native methods and is never instantiated. The natives work only after the
     * library has been loaded, which happens in Signer's static initializer.
     */
    private EnvInfo() {
    }

    /**
     * @return возвращает название компьютера.
     */
    public static native String getComputerName();

    /**
     * @return возвращает имя текущего пользователя.
     */
    public static native String getUserName();

    /**
     * @return возвращает локальный IP.
     */
    public static native String getLocalIp();

    /**
     * @return возвращает массив MAC-адресов.
     */
    public static native String[] getMacAdresses();

    /**
     * @return возвращает информацию об ОС.
     */
    public static native OsInfo getOsInfo();
}
