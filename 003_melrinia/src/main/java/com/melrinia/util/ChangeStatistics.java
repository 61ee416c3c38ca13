package com.melrinia.util;

/**
 * Счетчики изменений документов при разборе ответов сервера (ServerResponseProcessor).
 */
class ChangeStatistics {
    int added;
    int updated;
    int deleted;
    int signed;
    int statusChanges;
    int unchanged;

    ChangeStatistics(ServerResponseProcessor processor) {
    }

    /** Параметры сообщения SyncStateInfo_2: добавлено, обновлено, удалено, подписано. */
    Object[] toStringArray() {
        return new Object[] { Integer.toString(added), Integer.toString(updated),
                Integer.toString(deleted), Integer.toString(signed) };
    }

    String toCompactString() {
        return added + "/" + updated + "/" + deleted + "/" + signed + "/" + statusChanges;
    }

    String toReport() {
        return "На сервере добавлено: " + added + ", обновлено: " + updated + ", удалено: " + deleted
                + ", подписано: " + signed + ", изменено статусов у : " + statusChanges + " документов"
                + ", без изменений: " + unchanged;
    }
}
