package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;

/**
 * Класс отвечает за хранение общей информации об офлайн-режиме.
 */
class OfflineConfig
{

    /**
     * The keys are fixed for each instance and have no setters.
     */
    private String ugetTimeKey = "UGET_TIME";
    private String synchronizerKey = "SYNCHRONIZER";
    private String harverKey = "Harver";
    /**
     * Null until setHandler is called; isHandlerMissing reports that state.
     */
    private DatabaseSession handler;

    public OfflineConfig()
    {
    }

    /**
     * Возвращает ключ синхронизатора
     */
    public String getSynchronizerKey()
    {
        return synchronizerKey;
    }

    /**
     * Возвращает ключ UGET_TIME
     */
    public String getUgetTimeKey()
    {
        return ugetTimeKey;
    }

    /**
     * Возвращает текущую сессию базы данных
     */
    public DatabaseSession getHandler()
    {
        return handler;
    }

    /**
     * Устанавливает текущую сессию базы данных
     */
    public void setHandler(DatabaseSession handler)
    {
        this.handler = handler;
    }

    /**
     * Возвращает ключ Harver
     */
    public String getHarverKey()
    {
        return harverKey;
    }

    /**
     * Возвращает признак - не задана ли сессия базы данных
     */
    public boolean isHandlerMissing()
    {
        return (handler == null);
    }

}
