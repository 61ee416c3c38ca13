package com.melrinia.sinker.dao;

import static com.melrinia.sinker.dao.DaoMethod.SELECT;

import serial.CountersException;

import com.melrinia.pc_banking.engine.ClientInfoTransformer;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ClientSyncInfo;

public interface IClientDao {

    /**
     * Получить информацию о клиенте для синхронизации
     *
     * @return ClientSyncInfo
     */
    @DaoMethod(type = SELECT)
    ClientSyncInfo loadClientSyncInfo() throws CountersException;

    /**
     * Получить информацию о клиенте для синхронизации
     * (для обязательно существующей информации)
     *
     * @return ClientSyncInfo
     * @throws SinkerException если информация не найдена
     */
    @DaoMethod(type = SELECT,
            notFoundMessage = "Информация о синхронизации клиента не найдена")
    ClientSyncInfo loadExistClientSyncInfo() throws SinkerException;

    /**
     * Получить идентификатор клиента
     *
     * @return идентификатор
     * @throws SinkerException если информация не найдена
     */
    default long getClientIdFromSyncInfo() throws SinkerException {
        // Throws NumberFormatException if clientId is not a decimal long, and NullPointerException
        // if it is null.
        return Long.parseLong(loadExistClientSyncInfo().clientId);
    }

    /**
     * Получить оболочку клиента
     *
     * @return ClientInfo
     */
    @DaoMethod(type = SELECT)
    ClientInfo loadClientInfo() throws CountersException;

    /**
     * Получить оболочку клиента
     * (для обязательно существующей информации)
     *
     * @return ClientInfo
     * @throws SinkerException если информация не найдена
     */
    @DaoMethod(type = SELECT,
            notFoundMessage = "Информация о клиенте не найдена")
    ClientInfo loadExistClientInfo() throws SinkerException;

    /**
     * Получить данные о клиенте
     *
     * @return ClientInfoData
     * @throws SinkerException если информация не найдена
     */
    default ClientInfoData loadClientInfoData() throws SinkerException {
        return ClientInfoTransformer.toClientInfoData(loadExistClientInfo());
    }

    /**
     * Получить значение свойства клиента из базы данных
     *
     * @param propertyName имя свойства
     * @return значение свойства
     */
    default String getClientProperty(String propertyName)
            throws CountersException {
        ClientInfo clientInfo = loadClientInfo();
        // Returns null when no client record exists, instead of throwing like the "Exist"
        // variants.
        return clientInfo == null ? null
                : ClientInfoTransformer.toClientInfoData(clientInfo)
                .getMainProperty(propertyName.toUpperCase());
    }

    /**
     * Получить значение разрешения из базы данных
     *
     * @param permission наименование разрешения
     * @return значение разрешения
     */
    default String getClientPermission(String permission)
            throws CountersException {
        ClientInfo clientInfo = loadClientInfo();
        return clientInfo == null ? null
                : ClientInfoTransformer.toClientInfoData(clientInfo)
                .getPermission(permission);
    }


    /**
     * Получить имя клиента
     *
     * @return имя клиента
     * @throws CountersException ошибка чтения
     */
    default String getClientName() throws CountersException {
        return getClientProperty("NAME");
    }
}
