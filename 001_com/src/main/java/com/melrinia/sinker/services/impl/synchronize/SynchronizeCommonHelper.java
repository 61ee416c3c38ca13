/*
 * Shared operations behind the synchronization service: starting and stopping a sync run, fetching
 * a server time label, checking for software updates, and reading the last sync timestamp and
 * time. getTimeLabel and checkUpdate first check Worker.isSynchProcess() and return null or ERROR
 * without contacting the server when no sync is running, so syncInit, which starts the Worker, has
 * to come before them to get real results. syncInit also clears the "NeedSynchronize" flag stored
 * in the refs meta info.
 */
package com.melrinia.sinker.services.impl.synchronize;

import serial.CountersException;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.Worker;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.update.UpdateCenter;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;

import java.util.Date;
import java.util.Properties;

/**
 * Общий помощник для действий синхронизации
 */
class SynchronizeCommonHelper {

    /**
     * Инициализация синхронизации
     */
    void syncInit(IJeevesDao a_dao) throws CountersException {
        TransportSystem.getInstance().changeHostName(null);
        Worker.start();
        // очистка флага необходимости в синхронизации
        RefsMetaInfo refsMetaInfo = a_dao.load(RefsMetaInfo.class);
        refsMetaInfo.refs.set("NeedSynchronize", "false");
        // Writing back with updateOrm persists the cleared flag; without it the change would stay
        // only in the loaded object.
        a_dao.updateOrm(refsMetaInfo);
    }

    /**
     * Остановка синхронизации
     */
    public void syncStop() {
        // Stops only a running process, so a second call does nothing.
        if (Worker.isSynchProcess()) {
            Worker.stop();
        }
    }

    /**
     * Получение временной отметки
     */
    public String getTimeLabel() throws SinkerException {
        // With no sync running, no request is sent and callers get null.
        if (!Worker.isSynchProcess()) {
            return null;
        }

        // параметры запроса
        Properties headers = new Properties();
        headers.put("Content-type", "xml");
        headers.put("Format", "gzip");

        // запрос на сервер
        ServerRequest request = new ServerRequest("UGET_TIME", headers);

        // The data is either null, a Throwable or the label. Null and Throwable both become
        // SinkerException code 4, and anything else is cast to String.
        Object retrievedObject = TransportSystem.doRequest(request).getData();
        if (retrievedObject == null) {
            throw new SinkerException(4, Messages.get("ClientInfoNotFound"));
        } else if (retrievedObject instanceof Throwable) {
            throw new SinkerException(4, ((Throwable) retrievedObject).getMessage());
        }

        return (String) retrievedObject;
    }

    /**
     * Проверка обновления
     */
    UpdateCenter.CheckUpdateCode checkUpdate(IJeevesDao dao) throws SinkerException {
        if (!Worker.isSynchProcess()) {
            return UpdateCenter.CheckUpdateCode.ERROR;
        }

        // Any Throwable from the update check, including errors, is rethrown as SinkerException
        // code 4 that carries only the message.
        try {
            // проверка обновлений ПО
            UpdateCenter uc = new UpdateCenter();
            return uc.checkRemoteUpdate(AppStore.currentAppStore(), dao);
        } catch (Throwable e) {
            throw new SinkerException(4, e.getMessage());
        }
    }

    /**
     * Получение временной метки последней синхронизации
     */
    String getSyncTimestamp(IJeevesDao dao) throws CountersException {

        // Returns null both for a null dao and when no client sync info is stored.
        ClientSyncInfo syncInfo = (dao == null) ? null : dao.loadClientSyncInfo();
        if (syncInfo != null) {
            return syncInfo.syncTimestamp;
        }

        return null;
    }

    /**
     * Получение времени последней синхронизации
     */
    String getLastSyncTime() {
        // дата
        Date lastSyncDate = Worker.getLastSyncTime();
        // Null when the Worker has no last sync time recorded.
        if (lastSyncDate != null) {
            // преобразование даты в строку
            return DateUtils.formatDateTime(lastSyncDate);
        }

        return null;
    }

}
