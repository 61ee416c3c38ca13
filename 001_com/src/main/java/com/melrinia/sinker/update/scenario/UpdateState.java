package com.melrinia.sinker.update.scenario;

/**
 * Статус для обновления.
 */
public enum UpdateState {

    CRITICAL,
    NON_CRITICAL,
    /**
     * Состояние по умолчанию для неизвестных имён.
     */
    SHADOW;

    /**
     * Matching is exact and case-sensitive; null or unknown names give SHADOW instead of an
     * exception.
     */
    public static UpdateState getByName(String name) {
        for (UpdateState val : values()) {
            if (val.name().equals(name)) {
                return val;
            }
        }
        return UpdateState.SHADOW;
    }

}
