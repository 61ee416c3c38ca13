/*
 * Runs one client synchronization with a remote server and checks the server for updates.
 * synchronize decides the client type, either from the server's time reply on a first run or from
 * the local client database, and sets the sinker mode from it. It then hands off to
 * runSyncSession, which first replays any unfinished session, then builds the request package,
 * sends it, unpacks the gzip reply and hands it to the processor for that client type. For client
 * type "5", syncSubClients runs runSyncSession again for each sub-client key. Only one thread may
 * synchronize at a time, guarded by syncLock and syncThread.
 */
package com.melrinia.sinker;

import com.melrinia.ui.Messages;
import com.melrinia.crl.ServerException;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.crl.ServiceLocator;
import com.melrinia.crl.SubClientSession;
import com.melrinia.crl.ServerRequest;
import com.melrinia.crl.XmlDocument;
import com.melrinia.crl.SyncConfig;
import com.melrinia.crl.QueryParams;
import com.melrinia.crl.ResourceStore;
import com.melrinia.crl.SyncListener;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.harver.core.DisconnectLock;
import com.melrinia.harver.core.DsidProvider;
import com.melrinia.harver.core.SessionRegistry;
import com.melrinia.harver.core.SinkerModeConfig;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.sync.CfcSyncProcessor;
import com.melrinia.sinker.sync.ClientSyncJob;
import com.melrinia.sinker.sync.RecipientSyncJob;
import com.melrinia.sinker.sync.ResponseHandler;
import com.melrinia.sinker.sync.SyncFromLocalJob;
import com.melrinia.sinker.sync.SyncFromServerJob;
import com.melrinia.sinker.sync.SyncResponseProcessor;
import com.melrinia.sinker.sync.SyncTracker;
import com.melrinia.sinker.sync.UpdateWorker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Синхронизационный контроллер.
 */
class SyncController {

    /**
     * Monitor that guards every read and write of syncThread, so the check for a running sync and
     * the claim of ownership happen as one step.
     */
    private static Object syncLock = new Object();
    /**
     * Thread that currently owns the sync, or null when none is running. synchronize sets it, its
     * finally block clears it, and releaseSyncThread may clear it early.
     */
    private static Thread syncThread = null;

    /**
     * Конструктор.
     */
    public SyncController() {
    }

    /**
     * Отправка пакета тасков/получение и применение
     * изменений. При необходимости - создание БД.
     *
     * @param session Сессия, полученная извне.
     * @param listener Слушатель результатов операции.
     */
    static void synchronize(SyncSession session, SyncListener listener) {
        // если синхронизация выполняется из другого потока -
        // выходим
        synchronized (syncLock) {
            // A second caller leaves at once with no listener message. This return comes before
            // the try, so the finally block does not run and cannot clear the running thread's
            // ownership.
            if (syncThread != null) {
                return;
            }
            // Claimed inside the lock, so two callers cannot both see null and both proceed.
            syncThread = Thread.currentThread();
        }
        try  {
            // устанавливаем признак блокировки отключения
            // для данного потока
            ((DisconnectLock)ServiceLocator.getInstance()
                    .getService(DisconnectLock.class.getName()))
                    .setLocked(true);
            // получение идентификатора сессии в БД на удаленной стороне
            listener.onMessage(ServerMessage.createStart("HANDLESESSION",
                    Messages.getString("GetSession")));
            // A first sync means there is no local client database yet, so the client type has to
            // come from the server.
            boolean firstSync = isFirstSync2();
            Handler.writeLog("[Worker] : isFirstSync() = " + firstSync);
            // Holds either the server's reply String or the Throwable it returned. It stays null
            // only for client type "5" on a repeat sync, and runSyncSession accepts null only on
            // that path.
            Object serverTime = null;
            String clientType = "0";
            SessionInfo sessionInfo = null;
            if (firstSync) {
                // получение серверного времени
                serverTime = requestServerTime("UGET_TIME");
                // получение типа клиента
                clientType = parseClientType(serverTime);
                // Example: the time request fails with message "INVALID_CLIENT_TYPE 1", so
                // parseClientType gives "1", and the reply to that failed request is replaced by a
                // second request made with the type-specific request name.
                sessionInfo = new SessionInfo(clientType);

                // повторный запрос для получения сессии
                if ("1".equals(clientType)) {
                    // For any other type found on a first sync, serverTime keeps the UGET_TIME
                    // reply. If that reply was a Throwable and the type is not "5", runSyncSession
                    // reports it and fails.
                    serverTime = requestServerTime(
                            sessionInfo.getRequestName());
                }
            } else {
                // On a repeat sync the type is read from the stored client database, and that
                // database is attached to the session info for the jobs that follow.
                DatabaseConnection clientDB = Handler.getClientDatabase();
                clientType = Handler.getClientType(clientDB);
                sessionInfo = new SessionInfo(clientType);
                sessionInfo.setDatabase(clientDB);
                // повторный запрос для получения сессии
                if (!"5".equals(clientType)) {
                    // Client type "5" skips the time request. Its request path in runSyncSession
                    // builds the package locally and does not use serverTime.
                    serverTime = requestServerTime(
                            sessionInfo.getRequestName());
                }
            }
            // устанавливаем в конфигурационном файле тип синкера
            configureSinkerMode(clientType);
            // This may replace the database held in sessionInfo after the reply is processed. The
            // jobs below read sessionInfo.getDatabase() afterwards, so they see the updated one.
            runSyncSession(session, listener, sessionInfo, serverTime);

            if (!"5".equals(sessionInfo.getClientType())) {

                // A failure in ClientSyncJob is not caught here, so it reaches the outer catch and
                // ends the whole sync as an error.
                if (hasTrustedRecipients()) {
                    ClientSyncJob clientJob = new ClientSyncJob(listener,
                        sessionInfo.getDatabase());
                    clientJob.complete("");
                }

                // A SinkerException from the recipient job is only printed, so the sync still ends
                // with the SyncOK message.
                try {
                    // обработка доверенных получателей
                    RecipientSyncJob recipientJob = new RecipientSyncJob(
                        listener, sessionInfo.getDatabase(),
                        loadTrustedRecipients(Handler.getClientDatabase()));
                    recipientJob.complete("");
                } catch (SinkerException syncException) {
                    syncException.printStackTrace();
                }
            }
            listener.onMessage(ServerMessage.createStart("synchronize",
                    Messages.getString("SyncOK")));

        } catch (Throwable e) {
           // Every failure, including unchecked ones rethrown unchanged by sneakyThrow, ends here.
           // The user sees a start message, an ERR result, and the same text stored as SYNC_ERR in
           // the documentBrowser section.
           e.printStackTrace();
           Handler.writeLog(e);
           listener.onMessage(ServerMessage.createStart("synchronize",
              Messages.getString("SyncError")));
           listener.onMessage(ServerMessage.createResult("synchronize",
              "ERR", "", Messages.getString("SynchronizeError") +
              ": " + e.getMessage()));
           ResourceStore.getInstance().getBundle("resources")
           .getSection("documentBrowser").setProperty("SYNC_ERR",
           Messages.getString("SynchronizeError") + ": " + e.getMessage(), "String");
           // The finally block still runs after this return and gives up sync ownership.
           return;
        } finally {
           // освобождаем поток синхронизации
           synchronized (syncLock) {
               // The identity check stops a thread that releaseSyncThread already removed from
               // clearing the slot of a newer sync that has since started.
               if (syncThread == Thread.currentThread()) syncThread = null;
           }
        }
    }

    /**
     * Проверяет, включена ли обработка доверенных получателей.
     *
     * @return true, если доверенные получатели включены
     */
    private static boolean hasTrustedRecipients() {
        // Only the presence of the property counts. Any value, even "false", turns the
        // trusted-recipient jobs on.
        return ResourceStore.getInstance().getBundle("resources")
                .getSection("documentBrowser").
                getProperty("enable.trusted_recipients") != null;
    }

    /**
     * Загружает конфигурацию доверенных получателей.
     *
     * @return доверенные получатели
     */
    private static SyncConfig loadTrustedRecipients(DatabaseConnection db)
            throws SinkerException {
        ConfigLoader loader = new ConfigLoader();
        // The condition string is passed to the loader as it stands. It filters the records loaded
        // from the "2.trusted_recipients" configuration.
        loader.condition = "[5] != 0";
        return loader.load("2.trusted_recipients", new Properties(), db);
    }

    /**
     * Получение типа клиента из ответа требования 'UGET_TIME'.
     *
     * @param serverTime параметры ответа.
     *
     * @return тип клиента.
     */
    static String parseClientType(Object serverTime) {
        // A reply that is not a Throwable, such as the time String, means the default type "0".
        String clientType = "0";
        if (serverTime instanceof Throwable) {
            String message = ((Throwable) serverTime).getMessage();
            // Only a failure whose message starts with INVALID_CLIENT_TYPE carries a type. Any
            // other failure, including one with a null message, is rethrown as a RuntimeException
            // with the same message.
            if (message == null ||
                !message.startsWith("INVALID_CLIENT_TYPE")) {
                throw new RuntimeException(message);
            }
            // Example: "INVALID_CLIENT_TYPE 5" becomes "5" once the prefix is removed and the rest
            // is trimmed.
            clientType = message.substring("INVALID_CLIENT_TYPE".length()).trim();
        }
        return clientType;
    }

    /**
     * Задания для синхронизации.
     *
     * @param session          модель сессии
     * @param listener         сообщения
     * @param sessionInfo      информация о сессии
     * @param serverTime       серверное время
     */
    static void runSyncSession(SyncSession session, SyncListener listener,
                               SessionInfo sessionInfo, Object serverTime) {
        // Sub-client sessions come here from syncSubClients with type "0", so they take the
        // non-"5" branches below, and the method does not recurse into syncSubClients for them.
        try {
            // для основного клиента сначала обрабатывается
            // незавершённая сессия
            if (!sessionInfo.isSubClient()) {
                // A main client first replays any package left unfinished by an earlier run.
                // Sub-clients only report HANDLESESSION as ready.
                processExistingSession(listener, sessionInfo);
            } else {
                listener.onMessage(
                    ServerMessage.createResult("HANDLESESSION", "OK",
                    Messages.getString("Ready")));
            }

            // связываем поток с Id сессии
            ((SessionRegistry)ServiceLocator.getInstance().
                    getService(SessionRegistry.class.getName())).
                    setSessionId(sessionInfo.getSessionId());
            String clientType = sessionInfo.getClientType();
            boolean client = "5".equals(clientType);
            DatabaseConnection clientDatabase = sessionInfo.getDatabase();
            // формируем пакет для выгрузки на сервер
            listener.onMessage( ServerMessage.createStart("MAKEREQU",
                Messages.getString("PrepareDocPkg")));

            SyncTracker syncTracker = null;
            XmlDocument requ = null;

            // Types other than "5" need the server time to build their request. A missing time
            // throws SinkerException code 4, and a Throwable reply is reported and rethrown.
            if (!client) {
                if (serverTime == null) {
                    throw new SinkerException(4,
                        Messages.getString("ClientInfoNotFound"));
                } else if (serverTime instanceof Throwable) {
                    Throwable exception = (Throwable) serverTime;
                    reportSyncError(exception, listener);
                    throw new Exception(exception.getMessage());
                } else {
                    String time = (String) serverTime;
                    Handler.writeLog("Получено время сервера: " + time);
                    syncTracker = new SyncTracker();
                    SyncFromServerJob requestJob =
                        new SyncFromServerJob(session, listener, time,
                        syncTracker, clientDatabase, clientType);
                    requ = requestJob.buildRequest();
                }
            } else {
                // Type "5" builds its package from local data, and the tracker records what was
                // sent for the reply processor.
                syncTracker = new SyncTracker();
                SyncFromLocalJob requestJob =
                    new SyncFromLocalJob(session, listener, syncTracker);
                requ = requestJob.buildRequest();
            }

            listener.onMessage(
                ServerMessage.createResult("MAKEREQU", "OK",
                Messages.getString("Ready")));

            // отсылаем пакет и получаем ответ
            listener.onMessage(ServerMessage.createStart("SYNCHDATA",
                Messages.getString("DataTransfer")));

            boolean subClient = sessionInfo.isSubClient();
            ResponseHandler handler = null;
            // Sub-clients get no ResponseHandler, so no session is tracked or closed for them.
            if (!subClient) {
                handler = new ResponseHandler(clientDatabase, listener);
                handler.setTracker(syncTracker);
            }
            // отправляем запрос и получаем ответ
            Object responseRequ = requestSyncData(requ,
                    sessionInfo.getSyncRequestName());
            // если ответ сервера - исключение - выходим
            if (responseRequ instanceof Throwable) {
                // A failed send is reported as a COMPLETE/ERROR event and then thrown, so nothing
                // below runs.
                Throwable exception = (Throwable) responseRequ;
                reportSyncError(exception, listener);
                throw new Exception(exception.getMessage());
            } else if (!subClient) {
                // закрываем сессию
                handler.closeSession();
            }

            byte[] response = (byte[]) responseRequ;
            Handler.writeLog("Размер ответа сервера: "
                + response.length);

            // разбираемся с ответом
            XmlDocument documentPkg =
                new XmlDocument(new Hashtable(), true, false);
            ByteArrayInputStream bais =
                new ByteArrayInputStream(response);
            // The reply body is gzip-compressed XML text in the Cp1251 charset. A body that is not
            // gzip makes the stream throw an IOException, which sneakyThrow passes on.
            GZIPInputStream gis = new GZIPInputStream(bais);
            InputStreamReader isr = new InputStreamReader(gis, "Cp1251");
            BufferedReader br = new BufferedReader(isr);
            documentPkg.read(br);
            listener.onMessage( ServerMessage.createResult("SYNCHDATA", "OK",
                Messages.getString("Ready"),
                Messages.getString("BytesReceived",
                Integer.toString(response.length))));

            // A root element named "update" (in any case) switches to the update worker, and
            // nothing else in the reply is processed.
            if ("update".equalsIgnoreCase(
                    documentPkg.getName())) {
                new UpdateWorker(listener,
                    Handler.getMainDatabase());
            } else if (client) {
                // The processor is built first because syncSubClients reads the employee id and
                // the sub-client key table from it.
                CfcSyncProcessor requestProc =
                    new CfcSyncProcessor(documentPkg,
                    listener, syncTracker);
                   // предупреждения
                   XmlDocument msgNode = documentPkg.selectNode(
                       "header/message");
                   if (msgNode != null) {
                       listener.onMessage(ServerMessage.createEvent(
                           "WARNING", msgNode.getText()));
                   }
                // уведомляем о начале синхронизации клиентов
                listener.onMessage(ServerMessage.createStart("MSYNC_END",
                    Messages.getString("SyncCFCClients")));
                // синхронизация подклиентов
                syncSubClients(session, listener,
                    sessionInfo, serverTime, requestProc);
            } else {
                // разбираем ответ
                boolean simplified = sessionInfo.isSimplified();
                // The processor may return a different database, for example one created on a
                // first sync. It is stored back into sessionInfo for the callers.
                SyncResponseProcessor respProc =
                    new SyncResponseProcessor(documentPkg,
                    listener, syncTracker, clientDatabase,
                    clientType, simplified);
                sessionInfo.setDatabase(respProc.getDatabase());
                // предупреждения
                XmlDocument msgNode = documentPkg.selectNode(
                    "header/message");
                if (msgNode != null) {
                    listener.onMessage(ServerMessage.createEvent(
                        "WARNING", msgNode.getText()));
                }
            }
        } catch (Throwable thrown) {
            // Any failure, including checked exceptions from gzip reading or SinkerException, leaves
            // this method as is, without wrapping; the caller in synchronize catches Throwable and
            // reports the message to the user.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Синхронизация клиентов.
     *
     * @param session сессия
     * @param listener Слушатель результатов операции.
     * @param sessionInfo информация о сессии
     * @param serverTime серверное время
     * @param cfcSyncProcessor обработчик пакета
     */
    static void syncSubClients(SyncSession session, SyncListener listener,
                               SessionInfo sessionInfo, Object serverTime,
                               CfcSyncProcessor cfcSyncProcessor) {
        // Sinker mode is switched to "sinker" (type "0") for the sub-client runs. It is not set
        // back afterwards in this method.
        try {
            // устанавливаем тип синкера для подклиентов
            configureSinkerMode("0");
            // ключ ЦФК КМ
            String issuerKeyPairId = CryptoHelper.
                    getPrivateKey().getStringKeypairId();
            // Falls back to the stored client database when the session info carries none.
            DatabaseConnection mainDatabase = sessionInfo.getDatabase();
            if (mainDatabase == null) {
                mainDatabase = Handler.getClientDatabase();
            }
            // идентификатор сотрудника
            String emplId = Handler.
                    getEmplId(mainDatabase, issuerKeyPairId);
            // A null or empty id from the local lookup is replaced by the employee id taken from
            // the server reply.
            if (emplId == null || emplId.length() == 0) {
                emplId = cfcSyncProcessor.getEmplId();
            }
            // набор ключей подклиентов
            Hashtable keysSet = cfcSyncProcessor.getKeys();

            // папка с хранилищами ключей
            String subClientFolder = null;
            // для подклиента используем сессию КМ
            if (sessionInfo.isSubClient()) {
                // For a sub-client, the folder and the session used for every later parameter come
                // from the looked-up session, and only if it is a SyncSession. Otherwise the
                // folder stays null.
                Object subClientSession = SubClientSession.
                        lookup(session);
                if (subClientSession instanceof SyncSession) {
                    subClientFolder = ((SyncSession) subClientSession).
                            getParameter("subClientFolder");
                    session = (SyncSession) subClientSession;
                }
            } else {
                // папка с хранилищами ключей
                subClientFolder =
                    session.getParameter("subClientFolder");
            }
            // если папка с ключами задана
            if (subClientFolder != null &&
                subClientFolder.length() > 0) {
                // убедимся что такая папка существует
                File storageFolder = new File(subClientFolder);
                if (!storageFolder.exists()) {
                    String message =
                        Messages.getString("ClientsKeysNotFound");
                    listener.onMessage(ServerMessage.createResult("MSYNC_END",
                        "ERR", Messages.getString("Error"),
                        message));
                    throw new Exception(message);
                }
            }
            // перед открытием хранилищ заморозим КС
            CryptoHelper.getInstance().freeze();
            try {
            // папка с хранилищами и пароль
            String subClientPassword =
                session.getParameter("subClientPassword");
            SubClientSession subSession = new SubClientSession(
                subClientFolder, keysSet, subClientPassword);
            // информация о сессии подклиента
            SessionInfo subSessionInfo =
                    new SessionInfo("0");
            subSessionInfo.setSubClient(true);
            ClientSyncJob clientJob = new ClientSyncJob(listener, subSession);
            RecipientSyncJob recipientJob =
                    new RecipientSyncJob(listener, subSession);
            Enumeration e = keysSet.keys();
            while (e.hasMoreElements()) {
                String subClientId = (String)e.nextElement();
                Handler.writeLog("Синхронизация клиента: " + subClientId);
                // проверим наличие хранилища ключа
                if (!subSession.hasKeyStore(subClientId)) {
                    // нет файла ключа
                    listener.onMessage(ServerMessage.createResult("REQ",
                        "ERR", "", "Не найдено хранилище ключа"));
                    Handler.writeLog("Не найдено хранилище ключа клиента: " +
                                     subClientId);
                    continue;
                }
                // задаем Id суб-клиента
                subSession.setCurrentClient(subClientId);
                // получение БД текущего клиента
                DatabaseConnection subClientDB =
                    Handler.getSubDatabase(subClientId);
                subSessionInfo.setDatabase(subClientDB);
                String clientName;
                if (subClientDB == null) {
                    clientName = "";
                } else {
                    clientName = Handler.getClientName(subClientDB);
                }


                // информационное сообщение о синхронизации
                listener.onMessage(ServerMessage.createStart("SUBSYNC" +
                    subClientId, Messages.getString("SyncSubClient") +
                    " " + clientName));

                // Each sub-client asks for its own server time. runSyncSession then checks that
                // reply for null or failure.
                Object subServerTime = requestServerTime("UGET_TIME");
                // синхронизация подклиента
                try {
                    // A failure here is caught per sub-client, so one bad client does not stop the
                    // others. A failed client is also not added to either job.
                    runSyncSession(session, listener,
                            subSessionInfo, subServerTime);
                    clientJob.addClient(subSessionInfo.getDatabase(),
                            "".equals(clientName) ?
                            getSubClientName(subClientId) : clientName);
                    recipientJob.setConfig(loadTrustedRecipients(
                        subSessionInfo.getDatabase()));
                    recipientJob.addClient(subSessionInfo.getDatabase());
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Handler.writeLog(e2);
                    // вывод сообщения об ошибке
                    listener.onMessage(ServerMessage.createStart("synchronize",
                           Messages.getString("SyncError")));
                    listener.onMessage(ServerMessage.createResult("synchronize",
                           "ERR", "", e2.getMessage()));
                    listener.onMessage(ServerMessage.createResult("SUBSYNC" +
                            subClientId, "ERR", Messages.getString("Error"),
                            "Ошибка синхронизации клиента: " +
                            (clientName != null ? clientName : "")));
                    continue;
                }

                listener.onMessage(ServerMessage.createResult("SUBSYNC" +
                    subClientId, "OK", "OK",
                    "Синхронизация клиента: " +
                    (clientName != null ? clientName : "")));

            }

            // Both jobs run once for all sub-clients that succeeded, with the employee id worked
            // out above, while the crypto service is still frozen.
            clientJob.complete(emplId);
            recipientJob.complete(emplId);
            } finally {
            // размораживаем КС
            CryptoHelper.getInstance().unfreeze();
            }
            // подключаем БД клиента
            if (sessionInfo.isSubClient() && cfcSyncProcessor.getEmplId() != null) {
                // Runs only after the crypto service is unfrozen, and only when the reply gave an
                // employee id.
                Handler.mountClientDB(cfcSyncProcessor.getEmplId(), "");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Сообщение о ошибке.
     *
     * @param responseRequ Ответ
     * @param listener Слушатель.
     */
    static void reportSyncError(Throwable responseRequ,
       SyncListener listener) {
       // Writes the failure to the log before the listener is told.
       Handler.writeLog("Ответ - ОШИБКА ", responseRequ);
       // уведомляем клиента об ошибке выполнения
       // действий на стороне сервера
       listener.onMessage(ServerMessage.createEvent("COMPLETE",
          "ERROR"));
    }

    /**
     * Проверка запущен ли поток синхронизации.
     * @return true, если поток запущен
     */
    static boolean isSyncRunning() {
        // Reads under the same lock that synchronize uses to claim and release ownership.
        synchronized (syncLock) {
            return syncThread != null;
        }
    }

    /**
     * Проверка, является ли синхронизация первой.
     *
     * @return Признак первой синхронизации
     */
    private static boolean isFirstSync2() {
        // True when Handler has no client database yet.
        return Handler.getClientDatabase() == null;
    }

    /**
     * Снятие блокировки.
     */
    static void releaseSyncThread() {
        synchronized (syncLock) {
            if (syncThread == null) {
                return;
            }
            // The owner is interrupted and the slot cleared at once, so a new synchronize can
            // start. The old thread's finally then leaves the new owner in place.
            syncThread.interrupt();
            syncThread = null;
        }
    }

    /**
     * Возвращает время последней синхронизации клиента.
     *
     * @return   время последней синхронизации или null
     */
    static Date getLastSyncTime() {
        // Returns null when there is no client database, when the query does not return exactly
        // one ClientSyncInfo row, or when any exception occurs.
        try {
            DatabaseConnection clientDatabase = Handler.getClientDatabase();
            if (clientDatabase == null) {
                return null;
            }
            QueryParams params = new QueryParams(ClientSyncInfo.class, null);
            SortableObjectSet clientDataResult = clientDatabase.query(params);
            int size = clientDataResult.size();
            if (size != 1) {
                return null;
            } else {
                ClientSyncInfo clientSyncInfo =
                    (ClientSyncInfo)clientDataResult.getObject(0);
                return clientSyncInfo.lastSyncTime;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Запуск обновления.
     *
     * @param listener Слушатель
     */
    static void startUpdate(SyncListener listener) {
        // The worker is given the main database, in the same way as the update branch of
        // runSyncSession.
        new UpdateWorker(listener, Handler.getMainDatabase());
    }

    /**
     * Запрос серверного времени для последующей синхронизации.
     *
     * @param requestName Тип запроса, приемлемый на удаленной стороне.
     *
     * @return Серверное время или исключение, полученное в ответе.
     */
    private static Object requestServerTime(String requestName) {
        // Every server request in this class sends xml content type, gzip format and the DSID from
        // DsidProvider as request properties.
        Properties properties = new Properties();
        properties.put("Content-type", "xml");
        properties.put("Format", "gzip");
        properties.put("DSID", DsidProvider.
                getInstance().getDsid());
        ServerRequest reqs = new ServerRequest();
        reqs.addRequest("requ_time", requestName, properties, null);
        Hashtable resps = reqs.execute(null);
        // The reply is stored under the tag passed to addRequest. Callers treat it as the time
        // String or as a Throwable.
        return resps.get("requ_time");
    }

    /**
     * Производит поиск обновлений на сервере.
     *
     * @param listener Слушатель событий
     */
    static Object checkForUpdate(SyncListener listener) {
        // устанавливаем признак блокировки отключения
        // для данного потока
        ((DisconnectLock)ServiceLocator.getInstance().
                getService(DisconnectLock.class.getName())).setLocked(true);

        // первая синхронизация или нет?
        String requestName;
        // The database check is repeated below to choose how the client type is found.
        Handler.writeLog("[Worker] : isFirstSync() = " +
                isFirstSync2());
        listener.onMessage(ServerMessage.createStart("CHECKFORUPDATE",
            Messages.getString("CheckForUpdate")));
        String clientType = "0";
        SessionInfo sessionInfo;
        try {
            clientType = "0";
            // The type is found in the same two ways as in synchronize. Any failure is logged,
            // shown as an ERR result, and thrown as a RuntimeException.
            if (isFirstSync2()) {
                Object serverTime = requestServerTime("UGET_TIME");
                clientType = parseClientType(serverTime);
            } else {
                DatabaseConnection clientDatabase =
                   Handler.getClientDatabase();
                clientType = Handler.getClientType(clientDatabase);
            }
            // устанавливаем в конфигурационном файле тип синкера
            configureSinkerMode(clientType);
            sessionInfo = new SessionInfo(clientType);
        } catch (Exception e) {
            Handler.writeLog(e);
            listener.onMessage(ServerMessage.createResult("CHECKFORUPDATE", "ERR",
               Messages.getString("Error"), Messages.getString("CheckForUpdateError") +
               ": " + e.getMessage()));
            throw new RuntimeException(e.getMessage());
        }
        requestName = sessionInfo.getRequestName();
        Properties properties = new Properties();
        properties.put("Content-type", "xml");
        // Формат архивации
        properties.put("Format", "gzip");
        // Какие использовать алгоритмы сжатия
        properties.put("Archive-Types", "lzma;zip");
        // Without a stored offline version the check stops and returns the exception rather than
        // throwing it.
        try {
            properties.put("V", getOfflineVersion());
        } catch (Exception e) {
            Handler.writeLog("Невозможно получить версию оффлайна", e);
            listener.onMessage(ServerMessage.createResult("CHECKFORUPDATE", "ERR",
               Messages.getString("Error"), Messages.getString("CheckForUpdateError") +
               ": " + e.getMessage()));
            return e;
        }
        properties.put("DSID", DsidProvider.
                getInstance().getDsid());
        ServerRequest reqs = new ServerRequest();
        reqs.addRequest("requ_update",
            requestName, properties, null);
        Hashtable resps = reqs.execute(null);
        Object resp = resps.get("requ_update");
        // Extra reply values arrive as separate entries named after the request tag, such as
        // requ_update-VERSION.
        if (!(resp instanceof Throwable)) {
            // Запрос успешно выполнен
            String version = (String)resps.get("requ_update-VERSION");
            String size = (String)resps.get("requ_update-UPDATELENGTH");
            String infoMessage = (String)resps.get("requ_update-INFO_MESSAGE");
            // An update is reported only when both the version and the size are present.
            if ((version != null) && (size != null)) {
                StringBuilder builder = new StringBuilder();
                SyncController.appendUpdateField(builder, "V", (String)version);
                SyncController.appendUpdateField(builder, "SIZE", (String)size);
                // StringBuilder.append writes "null" for a missing date or flag. Example: version
                // "3.2", size "2048", no date or flag gives
                // "V=3.2;SIZE=2048;UPDATE_DATE=null;FORCED_UPDATE=null;".
                SyncController.appendUpdateField(builder, "UPDATE_DATE",
                    resps.get("requ_update-UPDATE_DATE"));
                SyncController.appendUpdateField(builder, "FORCED_UPDATE",
                    resps.get("requ_update-FORCED_UPDATE"));

                // Уведомляем слушателей о том, что обновление найдено
                listener.onMessage(ServerMessage.createResult("CHECKFORUPDATE", "OK",
                   Messages.getString("UpdateFound"), Messages.getString("UpdateFoundInfo",
                   version, size)));
                return builder.toString();
            } else {
                // When no update is found, a server info message takes the place of the "not
                // found" result.
                if (infoMessage != null) {
                    listener.onMessage(ServerMessage.createStart("INFO_MESSAGE",
                       infoMessage));
                } else {
                    // Уведомляем слушателей о том, что обновление НЕ найдено
                    listener.onMessage(ServerMessage.createResult("CHECKFORUPDATE", "OK",
                       Messages.getString("UpdateNotFound")));
                }
            }
        } else {
            Handler.writeLog("Ошибка при поиске обновления ", (Throwable)resp);
            listener.onMessage(ServerMessage.createResult("CHECKFORUPDATE", "ERR",
               Messages.getString("Error"), Messages.getString("CheckForUpdateError") +
               ": " + ((Throwable)resp).getMessage()));
            // The method returns the encoded String when an update is found, the Throwable on
            // failure, and null when there is no update.
            return resp;
        }
        return null;
    }

    /**
     * Appends one name=value; pair. Example: name "SIZE" with value "512" appends "SIZE=512;".
     */
    private static void appendUpdateField(StringBuilder builder,
        String name, Object value) {
        builder.append(name).append("=").append(value).append(";");
    }

    /**
     * Sends the package under the given request name and returns either the reply bytes or the
     * Throwable returned by the server. The offline version is sent in the "version" property, so
     * this call fails with a RuntimeException when that version cannot be read.
     */
    private static Object requestSyncData(XmlDocument pkg,
       String requestName) throws ServerException {
       Properties properties = new Properties();
       properties.put("Content-type", "xml");
       properties.put("Format", "gzip");
       properties.put("version", getOfflineVersion());
       properties.put("DSID", DsidProvider.
                getInstance().getDsid());
       ServerRequest reqs = new ServerRequest();
       reqs.addRequest("requ",
           requestName, properties, pkg);
       Hashtable resps = reqs.execute(null);
       return resps.get("requ");
   }

    /**
     * Возвращает значение последней установленной версии
     * ядра автономного рабочего места.
     *
     * @return версия ядра. Если значение отсутствует, то выбрасывается исключение
     * @throws ServerException при ошибках сервера.
     */
    public static String getOfflineVersion() throws ServerException {
        // Reads the main database, not the client database. Exactly one RefsMetaInfo row holding
        // an OfflineVersion entry is required, and any other case throws a RuntimeException with
        // no message.
        DatabaseConnection clientDatabase = Handler.getMainDatabase();
        // поиск по коллекции
        QueryParams queryParams = new QueryParams(RefsMetaInfo.class, null);
        SortableObjectSet clientData = clientDatabase.query(queryParams);
        if (clientData.size() == 1) {
            RefsMetaInfo refsMetaInfo = (RefsMetaInfo) clientData.getObject(0);
            if (refsMetaInfo.refs.get("OfflineVersion") == null) {
                throw new RuntimeException();
            }
            return refsMetaInfo.refs.get("OfflineVersion");
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Обработка существующей сессии.
     *
     * @param listener      сообщения
     * @param sessionInfo   информация о сессии
     */
    public static void processExistingSession(SyncListener listener,
                                              SessionInfo sessionInfo) {
        try {
            // есть сессия - проверяем ее состояние
            DatabaseConnection clientDatabase = sessionInfo
                    .getDatabase();
            ResponseHandler handler = new ResponseHandler(
                    clientDatabase, listener);
            // A null package means no unfinished session exists, so the step is reported as ready
            // and nothing is sent.
            XmlDocument responseRequ = handler.buildRequest();
            if (responseRequ == null) {
                listener.onMessage(ServerMessage.createResult(
                        "HANDLESESSION", "OK", Messages.
                                getString("Ready")));
                return;
            }
            // найдена незавершённая сессия - отправляем её повторно
            Object responseQuery = requestSyncData(
                    responseRequ, sessionInfo.getSyncRequestName());
            // получен ответ
            if (responseQuery instanceof Throwable) {
                Throwable exception = (Throwable) responseQuery;
                reportSyncError(exception, listener);
                throw new Exception(exception.getMessage());
            }
            byte[] response = (byte[]) responseQuery;
            Handler.writeLog("Размер ответа сервера: " + response.length);
            XmlDocument responseDoc = new XmlDocument(new Hashtable(),
                    true, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            GZIPInputStream gis = new GZIPInputStream(bais);
            InputStreamReader isr = new InputStreamReader(gis,
                    "Cp1251");
            BufferedReader br = new BufferedReader(isr);
            responseDoc.read(br);
            // проверяем, завершена ли сессия
            if (handler.isSessionComplete(responseDoc)) {
                Handler.writeLog("[Worker]: ОТВЕТ : " +
                        responseDoc.toString());
                handler.closeSession();
            } else {
                // Otherwise the reply is processed with the tracker saved with the unfinished
                // session, so it is matched to what was originally sent.
                SyncTracker syncTracker = handler.getTracker();
                String clientType = sessionInfo.getClientType();
                // Type "5" replies go to CfcSyncProcessor. All other types go to
                // SyncResponseProcessor with the session's database.
                boolean sinker = "5".equals(clientType);
                // разбираем ответ
                if (sinker) {
                    new CfcSyncProcessor(
                            responseDoc, listener, syncTracker);
                } else {
                    boolean simplified = sessionInfo.isSimplified();
                    new SyncResponseProcessor(
                            responseDoc, listener, syncTracker, clientDatabase,
                            clientType, simplified);
                }
                listener.onMessage(ServerMessage.createStart(
                        "PROCESSSESSION", Messages.getString("CanFindSession")));
                listener.onMessage(ServerMessage.createResult(
                        "PROCESSSESSION", "OK", Messages.getString("Ready")));
                listener.onMessage(ServerMessage.createResult(
                        "HANDLESESSION", "OK", Messages.getString("Ready")));
                XmlDocument messageNode = responseDoc.selectNode("header/message");
                if (messageNode != null) {
                    listener.onMessage(ServerMessage.createEvent(
                            "WARNING", messageNode.getText()));
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Установка в конфиг файл признака
     * текущего типа синкера.
     *
     * @param clientType Тип клиента.
     */
    private static void configureSinkerMode(String clientType) {
        // Nothing changes when no SinkerModeConfig service is registered.
        SinkerModeConfig sinkerModeProvider = (SinkerModeConfig)
                ServiceLocator.getInstance()
                .getService(SinkerModeConfig.class.getName());
        if (sinkerModeProvider != null) {
            // Maps "5" to msinker and "1" to psinker. Every other value, null included, maps to
            // sinker.
            if ("5".equals(clientType)) {
                sinkerModeProvider.setSinkerMode("msinker");
            } else if ("1".equals(clientType)) {
                sinkerModeProvider.setSinkerMode("psinker");
            } else {
                sinkerModeProvider.setSinkerMode("sinker");
            }
        }
    }

    /**
     * Получение имени подклиента.
     *
     * @param subClientId Id клиента.
     *
     * @return Имя клиента.
     */
    private static String getSubClientName(String subClientId) {
        try {
            // Any failure along the way returns "": no database, no ClientInfo row, bad content or
            // a missing attribute.
            DatabaseConnection subClientDB =
                    Handler.getSubDatabase(subClientId);
            QueryParams clientDataQParams = new QueryParams(ClientInfo.class, null);
            SortableObjectSet clientDataQResult = subClientDB.query(clientDataQParams);
            ClientInfo clientData = ((ClientInfo)clientDataQResult.getObject(0));
            XmlDocument doc = XmlDocument.fromContent(clientData.content);
            // Picks the attr element whose NAME is NAME, and its VAL attribute becomes the client
            // name.
            XmlDocument cNode = doc.selectNode("attr[@NAME=NAME]");
            return (String)cNode.getAttribute("VAL");
        } catch (Exception e) {
            return "";
        }
    }

    // пробрасывает проверяемое исключение без его объявления
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original Throwable is thrown unchanged.
        // The declared return type only lets callers write throw so the compiler sees the method
        // end there.
        throw (T) thrown;
    }
}
