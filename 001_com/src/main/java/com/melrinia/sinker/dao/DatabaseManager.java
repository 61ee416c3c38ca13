package com.melrinia.sinker.dao;

import serial.CounterStore;
import serial.ObjectDatabaseStore;

import com.jeeves.DatabaseAdmin;

import java.io.File;

/**
 * Получение соединения с базой данных Jeeves
 */
public class DatabaseManager {

    /**
     * Defaults to a relative folder; init replaces it. The value always ends with "/" so prefix
     * checks and concatenation line up.
     */
    private static String DB_ROOT = "db/";

    private DatabaseManager() {
    }

    /**
     * Задать корневую папку, где будут хранится файлы БД
     *
     * @param root корневая папка
     */
    public static void init(String root) {
        // Normalizes a trailing slash, e.g. "data" becomes "data/". A null root throws
        // NullPointerException.
        DB_ROOT = root.endsWith("/") ? root : root + "/";
    }

    /**
     * Получение соединения с базой данных Jeeves
     *
     * @param name - имя БД
     * @return соединение с БД
     */
    public static CounterStore getDatabase(String name) {
        return ObjectDatabaseStore.getDatabase(getFileName(name));
    }

    /**
     * Получение объекта для администрирования БД
     *
     * @param name - имя БД
     * @return экземпляр DatabaseAdmin
     */
    public static DatabaseAdmin getDatabaseAdmin(String name) {
        return ObjectDatabaseStore.getDatabaseAdmin(getFileName(name));
    }

    /**
     * Переименовать базу данных
     *
     * @param oldName старое имя
     * @param newName новое имя
     */
    public static void renameDatabase(String oldName, String newName) {
        File file = new File(getFileName(oldName));
        // The boolean result of renameTo is ignored, so a failed rename goes unreported.
        file.renameTo(new File(getFileName(newName)));
    }

    /**
     * Возвращает путь к файлу БД.
     * Если path не содержит пути к базе, то добавляет корневую папку
     *
     * @param path путь к файлу БД
     * @return путь к файлу БД
     */
    private static String getFileName(String path) {
        // Prefixes the root only when it is not already there, e.g. "a.db" becomes "db/a.db" while
        // "db/a.db" stays unchanged. Null passes through as null.
        return (path != null && !path.startsWith(DB_ROOT)) ? DB_ROOT + path : path;
    }
}
