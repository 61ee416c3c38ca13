package com.melrinia.sinker.dao;

import serial.CounterStore;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Фабрика для получения прокси dao-объектов.
 * <p>
 * DAO-объекты создаются единожды для каждой пары {@code daoInterface} и {@code database}.
 * </p>
 */
public class DaoFactory {

    /**
     * Two-level cache: database, then DAO interface, then its proxy. Both levels are concurrent
     * maps so that reads outside the locks are allowed.
     */
    private static final Map<CounterStore, Map<Class<?>, Proxy>> CACHE =
            new ConcurrentHashMap<>();

    private DaoFactory() {
    }

    /**
     * Возвратить прокси-объект dao-интерфейса.
     * <p>
     * Используется {@link JeevesDao} для обработки вызовов dao-объекта
     * </p>
     *
     * @param daoInterface dao-интерфейс
     * @param database     база данных
     * @param <Dao>        тип dao-интрефейса
     * @return прокси-объект dao-интерфейса
     * @throws IllegalStateException если daoInterface не является интерфейсом
     */
    @SuppressWarnings({"unchecked", "SameParameterValue"})
    public static <Dao> Dao createDao(final Class<?> daoInterface, CounterStore database) {
        // Dynamic proxies can only implement interfaces, so a class is rejected before anything is
        // cached.
        if (!daoInterface.isInterface()) {
            throw new IllegalStateException("Ожидается интрерфейс, а получен " + daoInterface);
        }
        // Double-checked creation: the unlocked get is the fast path, and the second get under the
        // lock keeps two threads from each installing their own inner map.
        Map<Class<?>, Proxy> daos = CACHE.get(database);
        if (daos == null) {
            // The lock is on the database object itself, so any other code that synchronizes on
            // the same store shares this monitor.
            synchronized (database) {
                daos = CACHE.get(database);
                if (daos == null) {
                    daos = new ConcurrentHashMap<>();
                    CACHE.put(database, daos);
                }
            }
        }
        Proxy proxy = daos.get(daoInterface);
        if (proxy == null) {
            // The lock is on the interface's Class object, shared across all databases, so proxy
            // creation for one interface is serialized even for different stores.
            synchronized (daoInterface) {
                proxy = daos.get(daoInterface);
                if (proxy == null) {
                    proxy = createProxy(daoInterface, database);
                    daos.put(daoInterface, proxy);
                }
            }
        }
        // The cast is unchecked: the caller's Dao type must match daoInterface, otherwise a
        // ClassCastException occurs at the call site.
        return (Dao) proxy;
    }

    /**
     * Удалить прокси-объекты для одной базы
     *
     * @param database база данных
     */
    public static void removeAllProxyDao(CounterStore database) {
        // Only drops cached proxies; a later createDao for the same store builds fresh ones.
        // Proxies already handed out keep working with their captured database.
        CACHE.remove(database);
    }

    /**
     * Создать прокси-объект dao-интерфейса
     *
     * @param daoInterface dao-интерфейс
     * @param database     база данных
     * @return прокси-объект
     */
    private static Proxy createProxy(Class<?> daoInterface, CounterStore database) {
        // The interface's own class loader is used so the proxy class can see the interface type.
        return (Proxy) java.lang.reflect.Proxy.newProxyInstance(
                daoInterface.getClassLoader(),
                new Class<?>[]{daoInterface},
                new JeevesDao(daoInterface, database));
    }
}
