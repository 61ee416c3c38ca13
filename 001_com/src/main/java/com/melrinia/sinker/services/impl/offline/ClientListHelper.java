package com.melrinia.sinker.services.impl.offline;

import serial.CounterStore;
import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StatisticUtils;
import org.apache.commons.lang.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the client list and checks passwords against the per-client databases kept as *.odb files
 * in the relative "db" folder.
 */
public class ClientListHelper {

    /**
     * Получить список клиентов
     *
     * @return список клиентов
     */
    List<Map<String, Object>> getClients() throws SinkerException {
        try {
            List<Map<String, Object>> clients = new ArrayList<Map<String, Object>>();
            // The path is relative, so the folder is resolved against the process working
            // directory.
            String path = "db";
            File dir = new File(path);
            // обход всех файлов в папке
            for (String item : dir.list()) {
                // The length is used later to cut the four-character ".odb" suffix, for example
                // "acme.odb" (8) becomes id "acme".
                int len = item.length();
                if (item.endsWith(".odb") //
                        && !"tmp.odb".equalsIgnoreCase(item) //
                        && !"iBank.odb".equalsIgnoreCase(item) //
                        && !"claddr.odb".equalsIgnoreCase(item)) {
                    // все файлы с расширением *.odb, кроме tmp.odb, iBank.odb и claddr.odb
                    File file = new File(item);
                    // The File is built from the bare name, not from dir, so this check looks in
                    // the working directory rather than inside "db".
                    if (file.isDirectory()) {
                        // папки пропускаем
                        continue;
                    }
                    // получение БД на клиента
                    CounterStore db = DatabaseManager.getDatabase(item);
                    // The commit in finally ends the transaction even when reading the name or
                    // sync info throws, so the database is never left with an open transaction.
                    try {
                        // открытие транзакции
                        db.beginTransaction();
                        // получение ДАО
                        IJeevesDao dao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, db);
                        // получение информации по клиенту
                        String clientName = dao.getClientName();
                        Map<String, Object> client = new HashMap<String, Object>();
                        client.put("id", item.substring(0, len - 4));
                        client.put("name", clientName);
                        ClientSyncInfo si = dao.load(ClientSyncInfo.class);
                        // полученная информация - [id, имя, наличие пароля]
                        client.put("hasPassword", si != null && StringUtils.isNotEmpty(si.password));
                        clients.add(client);
                    } finally {
                        // завершение транзакции
                        db.commit();
                    }
                }
            }
            // The count is recorded only when the whole scan succeeds; any failure skips it and is
            // rethrown as error 4.
            StatisticUtils.setClientsCount(clients.size());
            return clients;
        } catch (Exception e) {
            Handler.writeLog("При получении списка клиентов", e);
            throw new SinkerException(4, Messages.get("GetClientsListError"), e);
        }
    }

    /**
     * Проверить пароль клиента
     *
     * @param clientId   ИД Клиента
     * @param password   Пароль клиента
     * @return результат проверки
     */
    boolean checkClientPassword(final String clientId, final String password) throws CountersException {
        // ИД клиента - имя файла БД в папке db, без пути
        if (!isPlainFileName(clientId)) {
            // A rejected id is reported as a wrong password rather than an error, so a name with
            // path separators never reaches the database lookup.
            return false;
        }
        // получение БД на клиента
        CounterStore cs = DatabaseManager.getDatabase(clientId + ".odb");
        try {
            // открытие транзакции
            cs.beginTransaction();
            // получение ДАО
            IJeevesDao dao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, cs);
            ClientSyncInfo si = dao.load(ClientSyncInfo.class);
            // отсутствие информации о синхронизации означает отсутствие пароля
            if (si == null || si.password == null) {
                if (StringUtils.isNotEmpty(password)) {
                    return false;
                }
            } else if (!si.password.equals(password)) {
                return false;
            }
        } finally {
            // завершение транзакции
            cs.commit();
        }
        // Reached when either the password matches or no password is stored and none was given.
        return true;
    }

    /**
     * Accepts only a bare name with no '/' or '\\' in it and nothing that File would strip away,
     * so the id cannot point outside the "db" folder. Null is rejected.
     */
    private static boolean isPlainFileName(String name) {
        return name != null
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

}
