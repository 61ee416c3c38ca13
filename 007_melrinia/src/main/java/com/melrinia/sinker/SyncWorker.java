/*
 * Runs the two-way data exchange between the local client database and the server, one run at a
 * time, and checks the server for updates. runSync claims the run through syncLock and syncThread,
 * prepares the transport, asks the server for its time and passes it to syncSession. syncSession
 * first replays any unfinished session, then sends the client info, documents, payment
 * confirmations, statements, references, accruals and notifications requests in that order. Each
 * request goes through processResponse, which saves the RequestStore, sends the gzip request,
 * decodes the Cp1251 XML reply and hands it to ClientDataImporter.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.ui.BankConnectionHandler;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.ClientDataImporter;
import com.melrinia.ui.ClientInfoHolder;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.ui.HelpUpdateWorker;
import com.melrinia.ui.IbtpException;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.RequestStore;
import com.melrinia.service.ObjectContent;
import com.melrinia.ui.ResourceRequestHandler;
import com.melrinia.ui.ResponseSink;
import com.melrinia.ui.SessionManager;
import com.melrinia.ui.SyncDialog;
import com.melrinia.ui.SyncRequestBuilder;
import com.melrinia.ui.ThesaurusManager;
import com.melrinia.ui.TransportEngine;
import com.melrinia.ui.Transaction;
import com.melrinia.ui.UpdateWorker;
import com.melrinia.ui.UsageReporter;
import com.melrinia.ui.ClientContext;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Модуль синхронизации данных между сервером и клиентом в обе стороны.
 */
class SyncWorker {

  /**
   * Monitor that guards every read and write of syncThread, so the check and the claim in runSync
   * happen as one step.
   */
  private static Object syncLock = new Object();
  /**
   * Thread that currently owns the run, or null when no run is active; isSyncRunning reports on it
   * and stopSync interrupts it.
   */
  private static Thread syncThread;

  /**
   * Server message texts already pushed to the sink in this run, used as a set (values are empty
   * strings) so a repeated header/message is shown once; runSync clears it at the start.
   */
  private static Hashtable sentMessages = new Hashtable();
  /**
   * Same per-run set as sentMessages, but for header/warning texts.
   */
  private static Hashtable sentWarnings = new Hashtable();

  public SyncWorker() {
  }

  /**
   * Entry point for a full run; it returns at once without pushing anything if another thread
   * already owns the run. Every failure is caught, logged and pushed to the sink as a SyncError
   * pair, so nothing is thrown to the caller.
   */
  static void runSync(DocumentDates documentDates, ResponseSink responseSink) {

    synchronized (syncLock) {
      if (null != syncThread)
        return;

      // The claim happens inside the lock, so a second caller that arrives between the check and
      // this line still sees a non-null owner and leaves.
      syncThread = Thread.currentThread();
    }
    // Both tables are static and are cleared here, so a message shown in the previous run can be
    // shown again in this one.
    sentMessages.clear();
    sentWarnings.clear();
    try {
      ((BankConnectionHandler) TransportEngine.getInstance().findTransportByName(
              BankConnectionHandler.class.getName())).resetHost(true);
      responseSink.push(ActionResult.ok("SYNCHRONIZER", Messages.getMessage("DataTransfer")));
      // First sync means no client database is mounted yet; in that case the config keeps no
      // handler and syncSession later takes the session from the server's answer.
      boolean firstSync = isFirstSync();
      SinkerServer.logMessage("[Worker] : isFirstSync() = " + firstSync);
      initTransport();
      OfflineConfig config = new OfflineConfig();
      if (!firstSync)
        config.setHandler(SinkerServer.getClientDb());
      // Opens the usage-reporting session; the matching end, reported as OVERALL with length 0, is
      // in the finally block, so it is sent even after a failure.
      UsageReporter.getInstance().beginSession("com.melrinia._.IlI1".getBytes("UTF-8"));
      syncSession(documentDates, responseSink, config,
              requestTime(responseSink, config.getUgetTimeKey()));
      responseSink.push(ActionResult.ok("synchronize", Messages.getMessage("SyncOK")));
      responseSink.push(ActionResult.fail("synchronize", " ", ""));

    } catch (ServiceException e) {
      e.printStackTrace();
      SinkerServer.logError(e);
      responseSink.push(ActionResult.ok("synchronize", Messages.getMessage("SyncError")));
      responseSink.push(ActionResult.fail("synchronize", "ERR", "", e.getMessage()));
    } catch (Throwable t) {
      t.printStackTrace();
      SinkerServer.logError(t);
      responseSink.push(ActionResult.ok("synchronize", Messages.getMessage("SyncError")));
      responseSink.push(ActionResult.fail("synchronize", "ERR", "", t.getMessage()));
    } finally {
      UsageReporter.getInstance().reportEnd("OVERALL", 0L);
      synchronized (syncLock) {
        // The owner is cleared only if it is still this thread, because stopSync may already have
        // cleared it and a new run may already own it.
        if (syncThread == Thread.currentThread()) syncThread = null;
      }
    }
  }

  /**
   * Sets the "root" parameter of the "transport" record in the "init" thesaurus to "sinker" before
   * any transaction is built; runSync and checkForUpdate both call it first.
   */
  private static void initTransport() {
    String transport = "sinker";
    RecordSet theses = ThesaurusManager.getInstance().find("init");
    addTransportParam(theses, "transport", "root", transport, "text/plain");
  }

  /**
   * Writes one parameter into a record of the given thesaurus, creating an empty record with that
   * ID when none exists, so calling it again only overwrites the value.
   */
  private static void addTransportParam(RecordSet theses, String recordID,
                                        String paramName, Object paramValue,
                                        String paramFormat) {
    ParameterMap params = theses.getRecord(recordID);
    if (null == params) {
      params = new ParameterMap(recordID, new ObjectContent());
      theses.addRecord(params);
    }
    params.putParam(paramName, paramValue, paramFormat);
  }

  /**
   * Выполнение сессии обмена данными между сервером и клиентом.
   * @param documentDates Начальные даты для запросов
   * @param clientInfo Время сервера либо ошибка его получения
   * @throws Exception
   */
  static void syncSession(DocumentDates documentDates,
                          ResponseSink responseSink,
                          OfflineConfig config,
                          Object clientInfo) throws Exception {
    // An unfinished session can only be replayed when a client database handler exists; on a first
    // sync the step is reported as ready right away.
    responseSink.push(ActionResult.ok("HANDLESESSION", Messages.getMessage("GetSession")));
    if (!config.isHandlerMissing()) {
      recoverSession(responseSink, config);
    } else {
      responseSink.push(ActionResult.fail("HANDLESESSION", "OK", Messages.getMessage("Ready")));
    }
    ((ResourceRequestHandler) TransportEngine.getInstance().findTransportByName(
            ResourceRequestHandler.class.getName())).setKey(config.getHarverKey());
    RequestStore requestStore = new RequestStore();

    // clientInfo is what requestTime returned: null gives a ServiceException with code 4, a
    // Throwable is rethrown with its message, and anything else is taken as the server time
    // string.
    if (clientInfo == null) {
      throw new ServiceException(4,
              Messages.getMessage("ClientInfoNotFound"));

    } else if (clientInfo instanceof Throwable) {
      throw new Exception(((Throwable) clientInfo).getMessage());
    }
    String timeLastGet = (String) clientInfo;
    SinkerServer.logMessage("Получено время сервера: " + timeLastGet);

    String lastSyncTimestamp = null;
    DatabaseSession session = config.getHandler();
    // The stored sync timestamp, when there is one, is passed to every request builder below; with
    // no session or no stored record it stays null.
    ClientSyncInfo lastClientSyncInfo = ClientSyncHelper.getClientSyncInfo(
            session);
    if (null != lastClientSyncInfo) {
      lastSyncTimestamp = lastClientSyncInfo.syncTimestamp;
      SinkerServer.logMessage("Получена временная метка синхронизации: " + lastSyncTimestamp);
    }

    SyncRequestBuilder builder = new SyncRequestBuilder(documentDates,
            responseSink);
    // The client info request goes first because its reply may mount the client database;
    // processResponse then sets the handler on config.
    processResponse(documentDates, responseSink, config, clientInfo,
            requestStore, builder.buildClientInfoRequest(session, lastSyncTimestamp));
    requestStore.clear();
    // Takes up a session that processResponse mounted while handling the client info reply, so the
    // later requests use it.
    if (session == null && config.getHandler() != null)
      session = config.getHandler();
    // When the reply did not mount a database, the currently mounted client database is used and
    // set on config so later steps find it.
    if (config.isHandlerMissing()) {
      session = SinkerServer.getClientDb();
      config.setHandler(session);
    }

    processResponse(documentDates, responseSink, config, clientInfo,
            requestStore, builder.buildDocumentsRequest(session, requestStore,
                    timeLastGet, lastSyncTimestamp));
    requestStore.clear();

    XmlElement clientTokens = null;
    int checkDocsRequest = 0;
    // Repeats while payment documents of status 30 are found: client tokens are fetched only on
    // the first pass, and the loop ends when there are none, when the confirm function returns
    // Boolean.TRUE, or when no documents remain after the documents request is sent again.
    while (true) {
      Hashtable verifyRequest = collectPaymentDocs(session);
      if (verifyRequest.size() == 0)
        break;
      if (checkDocsRequest == 0) {
        clientTokens = fetchClientTokens();
        checkDocsRequest = 1;
        // Without tokens that contain a PAYMENT element the documents cannot be confirmed, so the
        // loop is left with a NO_CONFIRM_OPTS notice instead of asking the user.
        if (null == clientTokens) {
          responseSink.push(ActionResult.withExtra("NO_CONFIRM_OPTS",
                  "Не заданы средства подтверждения"));
          break;
        }
      }
      Object confirmResponse = SyncDialog.invokeFunction(
              "confirmDoc.confirm",
              new Object[]{verifyRequest, clientTokens});
      if (Boolean.TRUE == confirmResponse)
        break;

      // Sends the documents request again so the server answers on the documents just confirmed;
      // the next pass queries the database anew.
      processResponse(documentDates, responseSink, config, clientInfo,
              requestStore,builder.buildDocumentsRequest(session, requestStore,
                      timeLastGet, lastSyncTimestamp));
      requestStore.clear();
    }

    processResponse(documentDates, responseSink, config, clientInfo,
            requestStore, builder.buildStatementRequest(session, requestStore,
                    lastSyncTimestamp));
    requestStore.clear();
    processResponse(documentDates, responseSink, config, clientInfo,
            requestStore, builder.buildReferencesRequest(session, requestStore,
                    lastSyncTimestamp));
    requestStore.clear();
    ClientInfoHolder cih = ClientContext.getInstance().getClientInfo();
    // Accruals are requested only when client info is known and grants read access to
    // state_charges; a null holder skips this step.
    if (null != cih && cih.hasAccess("state_charges", "r")) {
      processResponse(documentDates, responseSink, config, clientInfo,
              requestStore, builder.buildAccrualsRequest(session, requestStore,
                      lastSyncTimestamp));
      requestStore.clear();
    }
    // Unlike accruals, notifications are also requested when no client info holder exists at all.
    if (null == cih || cih.hasAccess("doc/channels_settings", "r")) {
      processResponse(documentDates, responseSink, config, clientInfo,
              requestStore, builder.buildNotificationRequest(session, requestStore,
                      lastSyncTimestamp));
    }

    // Help content is updated against the main database after all data requests, and COMPLETE is
    // pushed last.
    new HelpUpdateWorker(responseSink, SinkerServer.getIbankDb()).execute();

    responseSink.push(ActionResult.withExtra("COMPLETE", null));
  }


  /**
   * Builds the confirmation request from payment documents with status 30, keyed by external ID,
   * so two documents with the same ID leave only the later one. Each value is a Properties of
   * display fields read from the content array by position, formatted with RecordConverter; the
   * owner ID is stored as returned.
   */
  private static Hashtable collectPaymentDocs(DatabaseSession session) throws ChainedException {
    // The filter is a query string evaluated by ObjectQuery over PersistentDocument fields.
    ObjectQuery query = new ObjectQuery(PersistentDocument.class, "type==\"doc/payment\" && status==30");
    SortableObjectSet documents = session.query(query);
    Hashtable result = new Hashtable();
    int max = documents.size();
    for (int i = 0; i < max; i++) {
      PersistentDocument doc = (PersistentDocument) documents.getObject(i);
      Properties props = new Properties();
      props.put("doc-type", "doc/payment");
      props.put("id", doc.getExternalID());
      Object[] content = doc.getContent();
      props.put("date_doc", RecordConverter.formatValue(content[0]));
      props.put("num_doc", RecordConverter.formatValue(content[1]));
      props.put("sum", RecordConverter.formatValue(content[6]));
      props.put("bic", RecordConverter.formatValue(content[14]));
      props.put("acc", RecordConverter.formatValue(content[12]));
      props.put("recv", RecordConverter.formatValue(content[11]));
      props.put("owner_id", doc.getOwnerId());
      result.put(doc.getExternalID(), props);
    }
    return result;
  }

  /**
   * Asks the server for the client's confirmation tokens and returns null both when the
   * transaction yields an exception and when the answer has no PAYMENT element.
   */
  private static XmlElement fetchClientTokens() {
    Transaction transaction = new Transaction();
    transaction.addRequest("GET_CLIENT_TOKENS", "GET_CLIENT_TOKENS", new Properties(), null);
    Object result = transaction.execute(null).get("GET_CLIENT_TOKENS");
    if (result instanceof Exception)
      return null;
    XmlElement data = (XmlElement) result;
    if(data.find("PAYMENT")==null)
      return null;
    return data;
  }

  /**
   * Picks the progress label for a request from the elements it contains, in a fixed order:
   * pegasus, doc, oper, then references (rate, or any ref under header or body), then
   * state_charge, otherwise client info. For example, a request with both body/doc and body/rate
   * is labelled SYNCDOCS, and one with only body/state_charge is labelled SYNCSTATECHARGES.
   */
  private static String chooseSyncKind(XmlElement response) {
    boolean pegasus = response.find("body/pegasus") != null;
    boolean document = response.find("body/doc") != null;
    boolean operation = response.find("body/oper") != null;
    boolean accruals = response.find("body/state_charge") != null;
    boolean references = response.find("body/rate") != null
            || (response.findAll("header/ref").hasMoreElements())
            || (response.findAll("body/ref").hasMoreElements());
    return pegasus ? "SYNCPEGASUS" :
            document ? "SYNCDOCS" :
                    operation ? "SYNCOPERS" :
                            references ? "SYNCREFS" :
                                    accruals ? "SYNCSTATECHARGES" :
                                            "SYNCCLIENTINFO";
  }

  /**
   * Sends one request and imports its reply. Errors are caught, logged and pushed as an error
   * status plus a SyncError pair, and are not rethrown, so syncSession goes on with its next step.
   * A null request, meaning the builder had nothing to send, is skipped without any status.
   */
  private static void processResponse(
          DocumentDates documentDates,
          ResponseSink responseSink, OfflineConfig config,
          Object clientInfo, RequestStore requestStore,
          XmlElement request) {

    if (null==request)
      return;

    DatabaseSession session = config.getHandler();
    String kind = chooseSyncKind(request);
    try {
      SessionManager sessionManager = null;
      // With a client database, the pending RequestStore is saved before sending, so
      // recoverSession can replay it on the next run if the exchange breaks off; it is committed
      // only after the transport has returned data.
      if(!config.isHandlerMissing()) {
        sessionManager = new SessionManager(session, responseSink);
        sessionManager.saveSession(requestStore);
      }

      responseSink.push(ActionResult.ok(kind));
      // Начало передачи
      UsageReporter.getInstance().reportBegin(kind, request);
      // requestData returns either the gzip reply bytes or a Throwable; the Throwable is turned
      // into an Exception here so it reaches the catch blocks below.
      Object result = requestData(request, config.getSynchronizerKey());
      if (result instanceof Throwable) {
        throw new Exception(((Throwable) result).getMessage());
      }
      if(!config.isHandlerMissing()) {
        sessionManager.commitSession();
      }
      byte[] data = (byte[]) result;
      // Завершение передачи
      UsageReporter.getInstance().reportEnd(kind, data.length);
      SinkerServer.logMessage("Размер ответа сервера: " + data.length);
      XmlElement response = new XmlElement(new Hashtable(), true, false);
      // The reply is gzip-compressed XML in the Cp1251 charset.
      response.parse(new BufferedReader(
              new InputStreamReader(
                      new GZIPInputStream(
                              new ByteArrayInputStream(data)), "Cp1251")));
      // On a first sync the reply's header/clientId decides whether a local database for that
      // client already exists; only then is it mounted and set on config, otherwise the session
      // stays null.
      if (session == null) {
        String clientId = response.find("header/clientId").getText();
        if (hasClientWithId(clientId)) {
          // подключение к найденной бд
          SinkerServer.mountClientDb(clientId, "");
          session = SinkerServer.getClientDb();
          config.setHandler(session);
        }
      }
      // A reply whose root is named "update" is not imported: the step is reported as ready and an
      // update run starts in place of the import.
      if ("update".equalsIgnoreCase(response.getName())) {
        sendReadyStatus(responseSink, kind, data);
        new UpdateWorker(responseSink, SinkerServer.getIbankDb(), null).execute();
        return;
      } else {
        //первая синхронизация
        if (session == null && responseSink instanceof SyncDialog) {
          ((SyncDialog) responseSink).setFirstSync(true);
        }
        //импортер клиентских данных
        new ClientDataImporter(response, responseSink, requestStore, session);
        XmlElement message = response.find("header/message");
        // The text is used as the key, so the same message returned by several requests in one run
        // is pushed once.
        if (message != null && !sentMessages.containsKey(message.getText())) {
          responseSink.push(ActionResult.withExtra("MESSAGE", message.getText()));
          sentMessages.put(message.getText(), "");
        }
        XmlElement warning = response.find("header/warning");
        if (warning != null && !sentWarnings.containsKey(warning.getText())) {
          responseSink.push(ActionResult.withExtra("WARNING", warning.getText()));
          sentWarnings.put(warning.getText(), "");
        }
        sendReadyStatus(responseSink, kind, data);
      }
    } catch (ServiceException e) {
      e.printStackTrace();
      SinkerServer.logError(e);
      sendErrorStatus(responseSink, kind, e);
      responseSink.push(ActionResult.ok("synchronize", Messages.getMessage("SyncError")));
      responseSink.push(ActionResult.fail("synchronize", "ERR", "", e.getMessage()));
    } catch (Throwable t) {
      t.printStackTrace();
      SinkerServer.logError(t);
      sendErrorStatus(responseSink, kind, t);
      responseSink.push(ActionResult.ok("synchronize", Messages.getMessage("SyncError")));
      responseSink.push(ActionResult.fail("synchronize", "ERR", "", t.getMessage()));
    }
  }

  /**
   * Reports a finished step as OK with the reply size; for example, a 2048-byte reply is passed to
   * the BytesReceived message as "2048".
   */
  private static void sendReadyStatus(
          ResponseSink responseSink, String kind, byte[] data) {

    responseSink.push(ActionResult.fail(kind, "OK",
            Messages.getMessage("Ready"),
            Messages.getMessage("BytesReceived",
                    Integer.toString(data.length))));
  }

  /**
   * Reports a failed step under its own label with the Throwable's message.
   */
  private static void sendErrorStatus(
          ResponseSink responseSink, String kind, Throwable t) {

    responseSink.push(ActionResult.fail(kind, "ERR", Messages.getMessage("Error"), t.getMessage()));
  }


  /**
   * Проверяет, выполняется ли сессия передачи данных между сервером и клиентом.
   * @return Если сессия выполняется, возвращает значение true;
   * в противном случае – false.
   */
  static boolean isSyncRunning() {

    synchronized (syncLock) {
      return null != syncThread;
    }
  }

  /**
   * Проверяет, первая ли это синхронизация (клиентская база ещё не подключена).
   * @return Если синхронизация первая, возвращает значение true;
   * в противном случае – false.
   */
  private static boolean isFirstSync() {
    // Checks only whether a client database is mounted right now, not whether one has ever been
    // synced.
    return SinkerServer.getClientDb() == null;
  }

  /**
   * Прекращает выполнение сессии передачи данных.
   */
  static void stopSync() {

    synchronized (syncLock) {
      if (null == syncThread)
        return;

      syncThread.interrupt();
      syncThread = null;
    }
  }

  /**
   * Получает время последней синхронизации
   */
  static Date getLastSyncTime() {
    try {
      DatabaseSession session = SinkerServer.getClientDb();
      if (session == null)
        return null;

      ObjectQuery query = new ObjectQuery(ClientSyncInfo.class, null);
      SortableObjectSet syncInfo = session.query(query);
      if (syncInfo.size() != 1)
        return null;

      return ((ClientSyncInfo) syncInfo.getObject(0)).lastSyncTime;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Запускает обновление с заданными параметрами.
   */
  static void sendRequest(ResponseSink responseSink, Properties props) {
    new UpdateWorker(responseSink, SinkerServer.getIbankDb(), props).execute();
  }

  /**
   * Sends the server time request under the given config key and returns the raw result for
   * "requ_time": a value or a Throwable, which syncSession handles. The responseSink argument is
   * not used.
   */
  private static Object requestTime(ResponseSink responseSink, String name)
          throws ChainedException {

    Properties props = new Properties();
    props.put("Content-type", "xml");
    props.put("Format", "gzip");
    Transaction transaction = new Transaction();
    transaction.addRequest("requ_time", name, props, null);
    return transaction.execute(null).get("requ_time");
  }

  /**
   * Проверяет наличие нового обновления
   */
  static Object checkForUpdate(ResponseSink responseSink) {
    try {
      TransportEngine.getInstance().reset();
    } catch (Exception e) {
      SinkerServer.logError(e);
      responseSink.push(ActionResult.fail("CHECKFORUPDATE", "ERR", Messages.getMessage("Error"), e.getMessage()));
      // A failed transport reset is reported to the sink and also thrown, unlike the other
      // failures here, which are returned.
      throw new RuntimeException(e.getMessage());
    }
    BankConnectionHandler bch = (BankConnectionHandler) TransportEngine.getInstance().findTransportByName(
            BankConnectionHandler.class.getName());
    bch.resetHost(true);
    bch.refresh();
    SinkerServer.logMessage("[Worker] : isFirstSync() = " + isFirstSync());
    responseSink.push(ActionResult.ok("CHECKFORUPDATE", Messages.getMessage("CheckForUpdate")));
    initTransport();
    OfflineConfig config = new OfflineConfig();
    String name = config.getUgetTimeKey();

    Properties props = new Properties();
    props.put("Content-type", "xml");
    props.put("Format", "gzip");
    try {
      // getOfflineVersion throws unless exactly one RefsMetaInfo with an OfflineVersion entry
      // exists; the failure is reported and returned instead of the update check going on.
      props.put("V", getOfflineVersion());
    } catch (Exception e) {
      SinkerServer.logError("Невозможно получить версию офлайна", e);
      responseSink.push(ActionResult.fail("CHECKFORUPDATE", "ERR", Messages.getMessage("Error"), e.getMessage()));
      return e;
    }
    Transaction transaction = new Transaction();
    transaction.addRequest("requ_update", name, props, null);
    Hashtable response = transaction.execute(null);
    Object result = response.get("requ_update");
    if (result instanceof Throwable) {
      SinkerServer.logError("Ошибка при поиске обновления ", (Throwable) result);
      if (result instanceof IbtpException
              && ((IbtpException) result).getErrorCode() == 1) {
        responseSink.push(ActionResult.fail("CHECKFORUPDATE", "ERR", Messages.getMessage("Error"), "INVALID_CERT"));
      } else {
        responseSink.push(ActionResult.fail("CHECKFORUPDATE", "ERR", Messages.getMessage("Error"), ((Throwable) result).getMessage()));
      }

      return result;
    }
    String updateParam = null;
    String updateVersion = (String) response.get("requ_update-VERSION");
    String updateLength = (String) response.get("requ_update-UPDATELENGTH");
    String swingUpdateLength = (String) response.get("requ_update-SWINGUPDATELENGTH");
    // Both version and length must be present. For example, version "5.1" with length "1000" gives
    // "V=5.1;SIZE=1000".
    if (updateVersion != null && updateLength != null) {
      updateParam = "V=" + updateVersion + ";SIZE=" + updateLength;
      responseSink.push(ActionResult.fail("CHECKFORUPDATE", "OK", Messages.getMessage("UpdateFound"), Messages.getMessage("UpdateFoundInfo", updateVersion, updateLength)));
    }
    // The swing part is offered only when ./sinker-swing.jar is missing in the working directory.
    // Added to the example above with length "200", it gives
    // "V=5.1;SIZE=1000;SWINGUPDATELENGTH=200".
    if (swingUpdateLength != null && !new File("./sinker-swing.jar").exists()) {
      if (updateParam == null) {
        updateParam = "SWINGUPDATELENGTH=" + swingUpdateLength;
      } else {
        updateParam += ";SWINGUPDATELENGTH=" + swingUpdateLength;
      }
      responseSink.push(ActionResult.fail("CHECKFORUPDATE", "OK", Messages.getMessage("UpdateFound"), Messages.getMessage("SwingUpdateFoundInfo", swingUpdateLength)));
    }
    if (updateParam == null) {
      responseSink.push(ActionResult.fail("CHECKFORUPDATE", "OK", Messages.getMessage("UpdateNotFound")));
      // A BUSY warning is checked only when no update was found; it is reported as an unfinished
      // previous session and ends the dialog with COMPLETE.
      if ("BUSY".equals(response.get("requ_update-WARN"))) {
        responseSink.push(ActionResult.ok("serverisbusy", Messages.getMessage("SyncError")));
        responseSink.push(ActionResult.fail("serverisbusy", "ERR", Messages.getMessage("SyncError"),
                Messages.getMessage("PrevSyncSessionNotFinished")));
        responseSink.push(ActionResult.withExtra("WARNING", Messages.getMessage("PrevSyncSessionNotFinished")));
        responseSink.push(ActionResult.withExtra("COMPLETE", Messages.getMessage("PrevSyncSessionNotFinished")));
        return "BUSY";
      }
    }

    return updateParam;
  }

  /**
   * Sends one data request with the local offline version and returns the raw "requ" result,
   * either reply bytes or a Throwable. getOfflineVersion may throw a RuntimeException before
   * anything is sent.
   */
  private static Object requestData(XmlElement inner, String syncKey)
          throws ChainedException {

    Properties props = new Properties();
    props.put("Content-type", "xml");
    props.put("Format", "gzip");
    props.put("version", getOfflineVersion());

    Transaction transaction = new Transaction();
    transaction.addRequest("requ", syncKey, props, inner);
    Hashtable outgoing = transaction.execute(null);
    return outgoing.get("requ");
  }

  /**
   * Reads the OfflineVersion entry from the single RefsMetaInfo record of the main database,
   * throwing a RuntimeException with no message when there is not exactly one record or no such
   * entry.
   */
  public static String getOfflineVersion() throws ChainedException {
    RefsMetaInfo refsMetaInfo = null;

    ObjectQuery query = new ObjectQuery(RefsMetaInfo.class, null);
    SortableObjectSet refsInfo = SinkerServer.getIbankDb().query(query);
    if (refsInfo.size() != 1)
      throw new RuntimeException();

    refsMetaInfo = (RefsMetaInfo) refsInfo.getObject(0);
    if (refsMetaInfo.refs.get("OfflineVersion") == null)
      throw new RuntimeException();

    return refsMetaInfo.refs.get("OfflineVersion");
  }

  /**
   * Replays an unfinished session from the client database. A transport error is reported under
   * HANDLESESSION and thrown, which ends the whole run in runSync.
   */
  public static void recoverSession(ResponseSink responseSink, OfflineConfig offlineConfig) throws Exception {

    DatabaseSession session = offlineConfig.getHandler();
    SessionManager sessionManager = new SessionManager(session, responseSink);
    XmlElement sessionRequest = sessionManager.buildGetSessionRequest();
    //запрос отсутствует
    if (sessionRequest == null) {
      responseSink.push(ActionResult.fail("HANDLESESSION", "OK", Messages.getMessage("Ready")));
      //запрос имеется - его нужно отправить
    } else {
      // Начало передачи
      UsageReporter.getInstance().reportBegin("SessionRecovery", sessionRequest);
      Object result = requestData(sessionRequest, offlineConfig.getSynchronizerKey());
      if (result instanceof Throwable) {
        sendErrorStatus(responseSink, "HANDLESESSION", (Throwable) result);
        throw new Exception(((Throwable) result).getMessage());
      }
      byte[] data = (byte[]) result;
      // Завершение передачи
      UsageReporter.getInstance().reportEnd("SessionRecovery", data.length);
      SinkerServer.logMessage("Размер ответа сервера: " + data.length);
      XmlElement response = new XmlElement(new Hashtable(), true, false);
      response.parse(new BufferedReader(
              new InputStreamReader(
                      new GZIPInputStream(
                              new ByteArrayInputStream(data)), "Cp1251")));
      // When the server reports that it has no such session, the stored session is committed so it
      // is not sent again, and the step counts as ready.
      if (sessionManager.isSessionMissing(response)) {
        SinkerServer.logMessage("[Worker]: ОТВЕТ : " + response.toString());
        sessionManager.commitSession();
        responseSink.push(ActionResult.fail("HANDLESESSION", "OK", Messages.getMessage("Ready")));
      } else {
        // Otherwise the saved RequestStore is loaded and the server's answer for that session is
        // imported into the client database like a normal reply.
        RequestStore requestStore = sessionManager.loadSession();
        //первая синхронизация
        if (session == null && responseSink instanceof SyncDialog) {
          ((SyncDialog) responseSink).setFirstSync(true);
        }
        //импортер клиентских данных
        new ClientDataImporter(response, responseSink, requestStore, session);
        // результат обработки сессии
        responseSink.push(ActionResult.ok("PROCESSSESSION", Messages.getMessage("CanFindSession")));
        responseSink.push(ActionResult.fail("PROCESSSESSION", "OK", Messages.getMessage("Ready")));
        // общий результат обработки сесии
        responseSink.push(ActionResult.fail("HANDLESESSION", "OK", Messages.getMessage("Ready")));
        // Messages and warnings share the per-run tables with processResponse, so text shown
        // during recovery is not shown again later in the same run.
        XmlElement message = response.find("header/message");
        if (message != null && !sentMessages.containsKey(message.getText())) {
          responseSink.push(ActionResult.withExtra("MESSAGE", message.getText()));
          sentMessages.put(message.getText(), "");
        }
        XmlElement warning = response.find("header/warning");
        if (warning != null && !sentWarnings.containsKey(warning.getText())) {
          responseSink.push(ActionResult.withExtra("WARNING", warning.getText()));
          sentWarnings.put(warning.getText(), "");
        }
      }
    }
  }

  /**
   * Проверяет наличие такой клиентской бд
   * @param clientId id клиента
   * @return true - если клиентская бд с указанным id уже существует
   */
  private static boolean hasClientWithId(String clientId) throws ServiceException, ChainedException {
    Vector clients = SinkerServer.listClientDatabases();
    for (int i = 0; i < clients.size(); i++) {
      KeyValueContent kv = (KeyValueContent) clients.elementAt(i);
      DatabaseSession client = ObjectDatabase.createDatabase(kv.getString("ID") + ".odb");
      try {
        client.open();
        ObjectQuery cisQuery = new ObjectQuery(ClientSyncInfo.class, null);
        SortableObjectSet hitchInfos = client.query(cisQuery);
        if (hitchInfos.size() == 0)
          continue;
        ClientSyncInfo clientSyncInfo = (ClientSyncInfo) hitchInfos.getObject(0);
        if (clientSyncInfo.clientId.equals(clientId))
          return true;
      } finally {
        client.close();
      }
    }
    return false;
  }

}
