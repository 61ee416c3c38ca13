/*
 * Holds per-kind counts of document requests, each starting at zero, and renders them as message
 * arguments, a compact key or a log line.
 */
package com.melrinia.sinker.sync;

class OperationCounters
{

    int insertCount;

    int updateCount;

    int deleteCount;

    int signCount;

    int statusCount;

    final ClientRequestDocumentGatherer owner;

    OperationCounters(ClientRequestDocumentGatherer session)
    {
        owner = session;
    }

    /**
     * Only four counts are returned here, without statusCount, whereas toKey and describe include
     * all five.
     */
    final Object[] toArgs()
    {
        return (new Object[]
        { Integer.toString(insertCount), Integer.toString(updateCount), Integer.toString(deleteCount), Integer.toString(signCount) });
    }

    final String toKey()
    {
        // Counts are joined with slashes in insert, update, delete, sign, status order, for
        // example 2/1/0/3/4.
        return (new StringBuilder()).append(insertCount).append("/").append(updateCount).append("/").append(deleteCount).append("/").append(signCount)
                .append("/").append(statusCount).toString();
    }

    final String describe()
    {
        return (new StringBuilder()).append("Запрос на вставку: ").append(insertCount).append(", обновление: ")
                .append(updateCount).append(", удаление: ").append(deleteCount).append(", подпись: ").append(signCount)
                .append(", изменение статуса: ").append(statusCount).append(" документов").toString();
    }
}
