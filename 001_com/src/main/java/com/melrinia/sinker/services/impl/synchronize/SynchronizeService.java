/*
 * REST service at "/synchronize" that exposes each sync step as an endpoint. Every method creates
 * a new helper per call, so this class keeps no state between requests. The data-sync endpoints
 * take the "ibank_dao" and "client_dao" contexts plus SyncParams and return the helper's result
 * map. The control and query endpoints delegate to SynchronizeCommonHelper and report their
 * results through ServiceLogger. Callers are expected to call /init before /getTimeLabel and
 * /checkUpdate, since those return null or ERROR while no sync is running.
 */
package com.melrinia.sinker.services.impl.synchronize;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.update.UpdateCenter;

import java.util.Map;

/**
 * Сервис синхронизации клиентских баз данных с сервером
 */
@Path("/synchronize")
public class SynchronizeService implements IService {

    /**
     * Инициализация синхронизации
     */
    @POST
    @Path("/init")
    @ServiceMessage(message = "Инициализация синхронизации")
    public void syncInit(@Context(value = "ibank_dao") IJeevesDao a_dao) throws CountersException
    {
        // Starts the Worker and clears the NeedSynchronize flag in the ibank database; the other
        // common endpoints depend on the Worker state this sets.
        new SynchronizeCommonHelper().syncInit(a_dao);
    }

    /**
     * Остановка синхронизации
     */
    @POST
    @Path("/stop")
    @ServiceMessage(message = "Остановка синхронизации")
    public void syncStop() {
        // Calling this without a running sync is harmless, because the helper checks first.
        new SynchronizeCommonHelper().syncStop();
    }

    /**
     * Получение временной отметки
     */
    @GET
    @Path("/getTimeLabel")
    @ServiceMessage(message = "Получение временной меткии", result = "[Временная метка={0}]")
    public String getTimeLabel(@Context ServiceLogger a_logger) throws SinkerException
    {
        String result = new SynchronizeCommonHelper().getTimeLabel();

        // The logged result may be null when called outside a running sync.
        a_logger.result(result);

        return result;
    }

    /**
     * Проверка обновления
     */
    @POST
    @Path("/checkUpdate")
    @ServiceMessage(message = "Проверка обновления", result = "Результат проверки обновления: {0}]")
    public UpdateCenter.CheckUpdateCode checkUpdate(@Context(value = "ibank_dao") IJeevesDao a_dao,
                                                    @Context ServiceLogger a_logger) throws SinkerException {

        // ERROR is returned when no sync is running; failures during the check arrive as
        // SinkerException instead.
        UpdateCenter.CheckUpdateCode result = new SynchronizeCommonHelper().checkUpdate(a_dao);

        a_logger.result(result);

        return result;
    }

    /**
     * Синхронизация информации о клиенте
     */
    @POST
    @Path("/clientInfo")
    @ServiceMessage(message = "Синхронизация. Обновление информации о клиенте")
    public Map<String, Object> syncClientInfo(
            @Context(value = "ibank_dao") IJeevesDao a_dao,
            @Context(value = "client_dao") IJeevesDao a_clientDao,
            SyncParams a_parameters)
    {
        // Both DAOs are passed through unchanged, and the helper decides which one it reads and
        // which one it writes.
        return new SyncClientInfoHelper().processRequest(a_dao, a_clientDao, a_parameters);
    }

    /**
     * Синхронизация документов
     */
    @POST
    @Path("/documents")
    @ServiceMessage(message = "Синхронизация. Обновление документов")
    public Map<String, Object> syncDocuments(
            @Context(value = "ibank_dao") IJeevesDao a_dao,
            @Context(value = "client_dao") IJeevesDao a_clientDao,
            SyncParams a_parameters)
    {
        return new SyncDocumentsHelper().processRequest(a_dao, a_clientDao, a_parameters);
    }

    /**
     * Синхронизация операций
     */
    @POST
    @Path("/operations")
    @ServiceMessage(message = "Синхронизация. Обновление операций")
    public Map<String, Object> syncOperations(
            @Context(value = "ibank_dao") IJeevesDao a_dao,
            @Context(value = "client_dao") IJeevesDao a_clientDao,
            SyncParams a_parameters)
    {
        return new SyncOperationsHelper().processRequest(a_dao, a_clientDao, a_parameters);
    }

    /**
     * Синхронизация справочников
     */
    @POST
    @Path("/refs")
    @ServiceMessage(message = "Синхронизация. Обновление справочников")
    public Map<String, Object> syncRefs(
            @Context(value = "ibank_dao") IJeevesDao a_dao,
            @Context(value = "client_dao") IJeevesDao a_clientDao,
            SyncParams a_parameters)
    {
        return new SyncRefsHelper().processRequest(a_dao, a_clientDao, a_parameters);
    }

    /**
     * Синхронизация начислений
     */
    @POST
    @Path("/stateCharges")
    @ServiceMessage(message = "Синхронизация. Обновление начислений")
    public Map<String, Object> syncStateCharges(
            @Context(value = "ibank_dao") IJeevesDao a_dao,
            @Context(value = "client_dao") IJeevesDao a_clientDao,
            SyncParams a_parameters)
    {
        // For state charges, a_dao only supplies the client sync info for the request header,
        // while the StateCharge rows in a_clientDao are replaced.
        return new SyncStateChargesHelper().processRequest(a_dao, a_clientDao, a_parameters);
    }

    /**
     * Загрузка sms/e-mail уведомлений
     */
    @POST
    @Path("/pegasus")
    @ServiceMessage(message = "Синхронизация. Обновление sms/e-mail уведомлений")
    public Map<String, Object> syncPegasus(
            @Context(value = "ibank_dao") IJeevesDao a_dao,
            @Context(value = "client_dao") IJeevesDao a_clientDao,
            SyncParams a_parameters)
    {
        return new SyncPegasusHelper().processRequest(a_dao, a_clientDao, a_parameters);
    }

    /**
     * Восстановление сессии
     */
    @POST
    @Path("/sessionRecovery")
    @ServiceMessage(message = "Восстановление сессии")
    public Map<String, Object> sessionRecovery(@Context(value = "ibank_dao") IJeevesDao a_dao,
                                               @Context(value = "client_dao") IJeevesDao a_clientDao) {
        // Unlike the other sync endpoints, this one takes no SyncParams.
        return new SyncSessionRecoveryHelper().sessionRecovery(a_dao, a_clientDao);
    }

    /**
     * Получение временной метки синхронизации информации о клиенте
     */
    @GET
    @Path("/syncTimestamp")
    @ServiceMessage(message = "Получение временной метки синхронизации информации о клиенте", result = "[Временная метка синхронизации информации о клиенте={0}]")
    public String getSyncTimestamp(
            @Context(value = "client_dao") IJeevesDao a_dao,
            @Context ServiceLogger a_logger) throws CountersException {

        // Reads from the client_dao context rather than ibank_dao, and yields null when no client
        // sync info exists.
        String result = new SynchronizeCommonHelper().getSyncTimestamp(a_dao);

        a_logger.result(result);

        return result;
    }

    /**
     * Получение времени последней синхронизации
     */
    @GET
    @Path("/lastSyncTime")
    @ServiceMessage(message = "Получение времени последней синхронизации", result = "[Время последней синхронизации={0}]")
    public String getLastSyncTime(@Context ServiceLogger a_logger) {

        // The time comes from the Worker, not a database, and is null until a sync time is
        // recorded.
        String result = new SynchronizeCommonHelper().getLastSyncTime();

        a_logger.result(result);

        return result;
    }
}
