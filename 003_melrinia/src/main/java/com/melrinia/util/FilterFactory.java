package com.melrinia.util;

import java.util.Hashtable;

/**
 * Точка доступа для получения фильтра.
 */
public abstract class FilterFactory implements ConfigStore {
    static Hashtable cache = new Hashtable();

    /**
     * Все фильтры данной фабрики хранятся в кеше и сбрасываются по вызову
     * данного метода.
     *
     * @param packetType тип пакета для которого вызывается сброс кеша, "all" сбрасывает весь кеш
     */
    public static void reset(String packetType) {
        // "all" clears every cached filter; any other value removes only that one type.
        if ("all".equals(packetType))
            cache.clear();
        else
            cache.remove(packetType);
    }

    /**
     * Получение фильтра из кеша с созданием при первом обращении.
     *
     * @param packetType тип пакета для которого получается фильтр
     * @return реализация фильтра для указанного типа пакета
     */
    public static FilterFactory getInstance(String packetType) {
        // One filter is created per type on first request and then reused until reset.
        if ("doc".equals(packetType)) {
            if (cache.get(packetType) == null)
                cache.put(packetType, new DocFilter());

            return (FilterFactory) cache.get(packetType);
        }

        if ("vip".equals(packetType)) {
            if (cache.get(packetType) == null)
                cache.put(packetType, new VipFilter());

            return (FilterFactory) cache.get(packetType);
        }

        // Only "doc" and "vip" are supported; any other type, including null, throws.
        throw new UnsupportedOperationException("Not supported type of filter");
    }
}
