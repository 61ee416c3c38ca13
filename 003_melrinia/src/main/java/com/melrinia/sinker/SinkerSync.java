/*
 * Runs client synchronization and update checks against the server through single-request
 * RequestBatch calls, each sending the value of AppContext2's getKeystorePath2 as DSID. runSync
 * lets one sync run at a time using a static lock and thread slot. It takes the client type from
 * the server's UGET_TIME answer when no client database exists, or from the client database
 * otherwise, then sets the originator app prefix for that type, passes the time answer to
 * SyncRunner, and confirms trusted recipients and documents. syncSubClients runs the same runner
 * for each sub-client under that sub-client's key while CryptoHelper is frozen, then confirms the
 * collected recipients and documents once. Failures go to the ResultHandler as ActionRecords, and
 * checked exceptions are rethrown unchecked through sneakyThrow.
 */
package com.melrinia.sinker;

import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ClientKeyRegistry;
import com.melrinia.util.ClientSyncProcessor;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.AppContext;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.RequestBatch;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.SyncAnswerProcessor;
import com.melrinia.util.XmlElement;
import com.melrinia.harver.core.EntityResourceService;
import com.melrinia.ui.AppContext2;
import com.melrinia.harver.core.OriginatorIdentifier;
import com.melrinia.harver.core.UpdateService;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.sync.ClientRequestCache;
import com.melrinia.sinker.sync.DocumentOtpConfirmer;
import com.melrinia.sinker.sync.SyncSessionManager;
import com.melrinia.sinker.sync.TrustedRecipientSync;
import com.melrinia.sinker.sync.UpdateWorker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Every member is static and the constructor does nothing, so callers use the class methods
 * directly.
 */
class SinkerSync
{
   /**
    * Monitor that guards every read and write of syncThread, so that check-and-set in runSync,
    * isSyncRunning and stopSync happen atomically.
    */
   private static Object lock = new Object();
   /**
    * Thread of the sync now running, or null when none is running; the non-null value blocks
    * further runSync calls.
    */
   private static Thread syncThread;

   public SinkerSync()
   {}
   
   /**
    * Only one sync runs at a time. A second caller returns at once, without reporting anything to
    * its handler, while syncThread is set. The finally block clears syncThread (no interrupt) on
    * every path, including the early return after an error, unless another run already holds it.
    */
   static void runSync(SyncConfig config, ResultHandler resultHandler)
   {
      // Вход в строго однопоточную секцию
      synchronized (lock)
      {
         if (syncThread != null) return;
         syncThread = Thread.currentThread();
      }

      try
      {
         // The update transport is enabled before any server request in this sync.
         UpdateService updateService = (UpdateService) TransportEngine.getInstance().findTransportByName(UpdateService.class.getName());
         updateService.setEnabled(true);

         // Получаем сессию
         resultHandler.onResult(ActionRecord.createInfo("HANDLESESSION", Messages.getMessage("GetSession")));

         // Определяем тип клиента
         ClientType clientType;
         String type;
         // A first sync is one where no client database is mounted yet, so the client type can't
         // be read locally.
         boolean firstSync = isFirstSync2();
         Handler.writeLog("[Worker] : isFirstSync() = " + firstSync);

         Object answer = null;

         if (firstSync)
         {
            // The UGET_TIME answer also encodes the client type: a normal answer gives "0" and is
            // kept as the server time, while an INVALID_CLIENT_TYPE error names the real type,
            // e.g. "INVALID_CLIENT_TYPE 1" gives "1", which triggers a second request with that
            // type's own time key.
            answer = requestServerTime("UGET_TIME");
            type = parseClientType(answer);
            clientType = new ClientType(type);

            // Получаем время сервера по ключу типа для этого типа клиента 
            if ("1".equals(type))
               answer = requestServerTime(clientType.getTimeKey());
         }
         else
         {
            // On later syncs the type comes from the client database, and that database is
            // attached to the ClientType so later steps (trusted recipients, documents) use it.
            DatabaseConnection database = Handler.getClientDatabase();
            // Определяем клиента и получаем время сервера по ключу типа для этого типа клиента 
            type = Handler.getClientType(database);
            clientType = new ClientType(type);
            clientType.setDatabase(database);
            // For type "5" no time request is made, so the runner receives a null answer.
            if (!"5".equals(type)) answer = requestServerTime(clientType.getTimeKey());
         }

         // The app prefix is set before SyncRunner starts, so requests made during the run carry
         // the prefix for this type.
         applySinkerMode(type);

         SyncRunner runner = new SyncRunner(config, resultHandler, clientType);
         // answer may be null, a server reply, or a Throwable held in the batch result; this
         // method passes it on unchecked.
         runner.runSync(answer);

         // Подтверждаем доверенных адресатов и документы
         if (!"5".equals(clientType.getType()))
         {
            // Any non-null value for enable.trusted_recipients turns the feature on, including an
            // empty string.
            if (isTrustedRecipientsEnabled())
            {
               // Confirmation here passes an empty client id, unlike syncSubClients, which
               // confirms under the resolved clientID.
               TrustedRecipientSync trecSync = new TrustedRecipientSync(resultHandler, clientType.getDatabase());
               trecSync.confirm("");
            }
            try
            {
               // A SinkerException from document confirmation is only printed. It doesn't mark the
               // whole sync as failed.
               DocumentOtpConfirmer confirmer = new DocumentOtpConfirmer(resultHandler, clientType.getDatabase(), loadTrustedRecipients(Handler.getClientDatabase()));
               confirmer.confirm("");
            }
            catch (SinkerException e)
            {
               e.printStackTrace();
            }
         }

         // Reached only when nothing above threw, other than a SinkerException from document
         // confirmation.
         resultHandler.onResult(ActionRecord.createInfo("synchronize", Messages.getMessage("SyncOK")));
      }
      catch (Throwable e)
      {
         // Catching Throwable means Errors are reported too: the handler gets SyncError plus an
         // ERR update with the message.
         e.printStackTrace();
         Handler.writeLog(e);
         resultHandler.onResult(ActionRecord.createInfo("synchronize", Messages.getMessage("SyncError")));
         resultHandler.onResult(ActionRecord.createUpdate("synchronize", "ERR", "", Messages.getMessage("SynchronizeError") + ": " + e.getMessage()));
         // The same error text is stored as a String entry SYNC_ERR in the documentBrowser
         // resources for later display.
         AppContext.getInstance().lookup("resources").getEntry("documentBrowser")
               .setValue("SYNC_ERR", Messages.getMessage("SynchronizeError") + ": " + e.getMessage(), "String");
         return;
      }
      finally
      {
         // Выходим из строго однопоточной секции
         synchronized (lock)
         {
            if (syncThread == Thread.currentThread()) syncThread = null;
         }
      }
   }

   private static boolean isTrustedRecipientsEnabled()
   {
      // Only presence is tested; the stored value itself is ignored.
      return AppContext.getInstance().lookup("resources").getEntry("documentBrowser")
            .getValue("enable.trusted_recipients") != null;
   }

   private static ConfigSection loadTrustedRecipients(DatabaseConnection cdb) throws SinkerException
   {
      // The loader's query filter must be set before resolveReference; an empty Properties is
      // passed as the extra parameters.
      ReferenceContentsLoader loader = new ReferenceContentsLoader();
      loader.query = "[5] != 0";
      return loader.resolveReference("2.trusted_recipients", new Properties(), cdb);
   }
   
   /**
    * Converts a UGET_TIME answer into a client type string. A non-Throwable answer (including
    * null) gives "0". A Throwable whose message starts with INVALID_CLIENT_TYPE gives the trimmed
    * rest of the message. Any other Throwable, or one with a null message, becomes a
    * RuntimeException carrying that message.
    */
   static String parseClientType(Object answer)
   {
      String clientType=null;
      if (answer instanceof Throwable)
      {
         String msg = ((Throwable)answer).getMessage();
         if (msg != null && msg.startsWith("INVALID_CLIENT_TYPE"))
            clientType = msg.substring("INVALID_CLIENT_TYPE".length()).trim();
         else
            throw new RuntimeException(msg);
      }
      else
         clientType = "0";
      return clientType;
   }
   
   /**
    * Every Throwable inside is rethrown unchanged through sneakyThrow, so checked exceptions reach
    * the caller even though none are declared.
    */
   static void syncSubClients(SyncConfig config, ResultHandler resultHandler, ClientType clientType, Object answer, ClientSyncProcessor clientsInfo)
   {
      try
      {
      // Sub-client runs always use mode "0", whatever the main client's type was, so the prefix is
      // "sinker".
      applySinkerMode("0");
      // The id of the current private key pair is looked up in the client database to find the
      // employee id under which the final confirmations are made.
      String mpiID = CryptoHelper.getPrivateKey().getStringKeypairId();
      
      DatabaseConnection mdb = clientType.getDatabase();
      if (mdb == null)
         mdb = Handler.getClientDatabase();
      
      String clientID = Handler.getEmplId(mdb, mpiID);
      // A null or empty employee id falls back to the default id from clientsInfo, which may
      // itself be null.
      if (clientID == null || clientID.length() == 0)
         clientID = clientsInfo.getDefaultId();

      String clientsKeysPath = null;
      
      Hashtable subClients = clientsInfo.getSubClients();
      
         // Without a client database the folder comes from a dialog; if the dialog doesn't return
         // a SyncConfig, clientsKeysPath stays null and the original config is kept.
         if (clientType.isDatabaseMissing())
         {
            Object res = ClientKeyRegistry.showSubclientDialog(config);
         
            if (res instanceof SyncConfig)
            {
               clientsKeysPath = ((SyncConfig)res).getString("subClientFolder");
               config = (SyncConfig) res;
            }
         }
         else
         {  clientsKeysPath = config.getString("subClientFolder"); }

         // A null or empty path skips the existence check and is handed to ClientKeyRegistry as
         // is.
         if (clientsKeysPath != null && clientsKeysPath.length() > 0)
         {
            File rootFolder = new File(clientsKeysPath);
            if (!rootFolder.exists())
            {
               String message = Messages.getMessage("ClientsKeysNotFound");
               
               resultHandler.onResult(ActionRecord.createUpdate("MSYNC_END", "ERR", Messages.getMessage("Error"), message));
            
               // This throw happens before freeze, so there is no unfreeze to pair with; the outer
               // catch rethrows it.
               throw new Exception(message);
            }
         }

      
      // freeze is paired with unfreeze after the loop. If anything throws in between, unfreeze
      // still runs in the finally block.
      CryptoHelper.getInstance().freeze();
      try
      {
      String password = config.getString("subClientPassword");
      // The registry is built once, from the folder, the sub-client table and the sub-client
      // password in config.
      ClientKeyRegistry clientsKeys = new ClientKeyRegistry(clientsKeysPath, subClients, password);
      
      // One ClientType object serves every sub-client: its database is replaced each pass, and its
      // running flag stays true; processSession reads that flag.
      ClientType subClientType = new ClientType("0");
      subClientType.setRunning(true);

      // Both collectors live across the whole loop, gathering data per sub-client and confirming
      // once after it.
      TrustedRecipientSync trecSync = new TrustedRecipientSync(resultHandler, clientsKeys);
      DocumentOtpConfirmer confirmer = new DocumentOtpConfirmer(resultHandler, clientsKeys);
      
      // Обходим подчиненных клиентов и для каждого производим синхронизацию
      for(Enumeration en = subClients.keys(); en.hasMoreElements();)
      {
         // Keys of the sub-client table must be String ids; any other type fails the cast and
         // aborts the whole loop.
         String id = (String)en.nextElement();
         
         Handler.writeLog("Синхронизация клиента: " + id);

         // Подключаем ключи для данного клиента
         if (!clientsKeys.hasKey(id))
         {
            resultHandler.onResult(ActionRecord.createUpdate("REQ", "ERR", "", "Не найдено хранилище ключа"));
            Handler.writeLog("Не найдено хранилище ключа клиента: " + id);
            continue;
         }
         // The key is selected before the database is opened and the runner starts, so that
         // sub-client's requests use its own key.
         clientsKeys.selectKey(id);
         
         DatabaseConnection db = Handler.getSubDatabase(id);
         subClientType.setDatabase(db);
         // A missing sub-client database gives an empty name here; getSubClientName is then tried
         // for the recipient label.
         String name = (db == null) ? "" : Handler.getClientName(db);
         
         resultHandler.onResult(ActionRecord.createInfo("SUBSYNC" + id, Messages.getMessage("SyncSubClient") + " " + name));

         // Получаем время сервера
         answer = requestServerTime("UGET_TIME");

         try
         {
            // A fresh runner per sub-client gets the UGET_TIME answer just requested for that
            // client.
            SyncRunner subRunner = new SyncRunner(config, resultHandler, subClientType);
            subRunner.runSync(answer);

            // Собираем полученных доверенных адресатов и документы для подчиненного клиента
            trecSync.loadRecipients(subClientType.getDatabase(), "".equals(name) ? getSubClientName(id) : name);
            // Recipients are reloaded from each sub-client's database and replace the previous
            // ones before that client's documents are loaded.
            confirmer.setRecipients(loadTrustedRecipients(subClientType.getDatabase()));
            confirmer.loadDocuments(subClientType.getDatabase());
         }
         catch (Exception e)
         {
            // A failing sub-client is reported under both synchronize and its own SUBSYNC id, then
            // skipped, so its recipients and documents are not collected; other sub-clients
            // continue.
            e.printStackTrace();
            Handler.writeLog(e);
            resultHandler.onResult(ActionRecord.createInfo("synchronize", Messages.getMessage("SyncError")));
            resultHandler.onResult(ActionRecord.createUpdate("synchronize", "ERR", "", e.getMessage()));
            resultHandler.onResult(ActionRecord.createUpdate("SUBSYNC" + id, "ERR", Messages.getMessage("Error"), "Ошибка синхронизации клиента: " + (name != null ? name : "")));
            continue;
         }
         
         // OK is reported only after both the run and the collection of recipients and documents
         // succeeded.
         resultHandler.onResult(ActionRecord.createUpdate("SUBSYNC" + id, "OK", "OK", "Синхронизация клиента: " + (name != null ? name : "")));
      }
      
      // Подтверждаем полученные доверенные адреса и документы
      trecSync.confirm(clientID);
      // Confirmation of everything collected runs once, under the main client's id, and only after
      // the loop finishes; any throw before it skips it but still unfreezes.
      confirmer.confirm(clientID);
      }
      finally
      {
      CryptoHelper.getInstance().unfreeze();
      }
      
      // Монтируем базу клиента по умолчанию
      if (clientType.isDatabaseMissing() && clientsInfo.getDefaultId() != null)
         Handler.mountClientDB(clientsInfo.getDefaultId(), "");
      }
      catch (Throwable e)
      {
         // The declared RuntimeException return lets this line compile as a throw; sneakyThrow
         // never actually returns.
         throw sneakyThrow(e);
      }
   }

   /**
    * Logs the failure and sends a COMPLETE message with status ERROR; requestData calls this
    * before rethrowing.
    */
   static void reportError(Throwable t, ResultHandler resultHandler)
   {
      Handler.writeLog("Ответ - ОШИБКА ", t);
      resultHandler.onResult(ActionRecord.createMessage("COMPLETE", "ERROR"));
   }
   
   // Cинхронизация запущена
   static boolean isSyncRunning()
   {
      synchronized (lock)
      {
         return (syncThread != null);
      }
   }

   private static boolean isFirstSync2()
   {
      // Same test runSync uses to decide a first sync.
      return Handler.getClientDatabase() == null;
   }

   // Остановить синхронизацию
   static void stopSync()
   {
      synchronized (lock)
      {
         if (syncThread == null) return;

         // The slot is cleared at once, so isSyncRunning turns false and a new runSync may start
         // before the interrupted thread ends; that thread's finally block then sees a different
         // or null slot and leaves it alone.
         syncThread.interrupt();
         syncThread = null;
      }
   }

   // Получить время предыдущей синхронизации
   static Date getLastSyncTime()
   {
      try
      {
         // Any missing database, a ClientSyncInfo count other than exactly one, or any exception
         // gives null instead of a date.
         DatabaseConnection cdb = Handler.getClientDatabase();
         if (cdb == null) return null;

         SortableObjectSet set = cdb.query(new ObjectQuery(ClientSyncInfo.class, null));
         if (set.size() != 1) return null;

         ClientSyncInfo si = (ClientSyncInfo) set.getObject(0);
         return si.lastSyncTime;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   static void runUpdateWorker(ResultHandler resultHandler)
   {
      // The UpdateWorker is constructed with the main database and the instance is not kept.
      new UpdateWorker(resultHandler, Handler.getMainDatabase());
   }

   // Запрос времени определенного типа от сервера.
   private static Object requestServerTime(String timeKey)
   {
      // Requests are gzip-format XML, and the keystore path is sent as DSID, as in the other
      // server calls here.
      Properties requestProps = new Properties();
      requestProps.put("Content-type", "xml");
      requestProps.put("Format", "gzip");
      requestProps.put("DSID", AppContext2.getInstance().getKeystorePath2());

      RequestBatch batch = new RequestBatch();
      batch.addRequest("requ_time", timeKey, requestProps, null);
      Hashtable streams = batch.executeAll(null);
      // The batch result under requ_time is returned as is; it may be a Throwable, which
      // parseClientType and the runner handle.
      return streams.get("requ_time");
   }

   static Object checkForUpdate(ResultHandler resultHandler)
   {
      UpdateService updateService = (UpdateService) TransportEngine.getInstance().findTransportByName(UpdateService.class.getName());
      updateService.setEnabled(true);
      Handler.writeLog("[Worker] : isFirstSync() = " + isFirstSync2());
      resultHandler.onResult(ActionRecord.createInfo("CHECKFORUPDATE", Messages.getMessage("CheckForUpdate")));

      ClientType clientType;
      try
      {
         String type;

         // Detects the client type the same way runSync does, but without the follow-up time
         // request for type "1".
         if (isFirstSync2())
         {
            Object answer = requestServerTime("UGET_TIME");
            type = parseClientType(answer);
         }
         else
         {
            DatabaseConnection cdb = Handler.getClientDatabase();
            type = Handler.getClientType(cdb);
         }

         applySinkerMode(type);

         clientType = new ClientType(type);
      }
      catch (Exception e)
      {
         Handler.writeLog(e);
         resultHandler.onResult(ActionRecord.createUpdate("CHECKFORUPDATE", "ERR", Messages.getMessage("Error"), Messages.getMessage("CheckForUpdateError") + ": " + e.getMessage()));
         // Only the message survives in the rethrown RuntimeException; the ERR update has already
         // been sent.
         throw new RuntimeException(e.getMessage());
      }

      // The type's time key also serves as the request name for the update check.
      String timeKey = clientType.getTimeKey();

      Properties requestProps = new Properties();
      requestProps.put("Content-type", "xml");
      requestProps.put("Format", "gzip");
      // Unlike the other requests, this one lists accepted archive types and, below, the local
      // offline version under V.
      requestProps.put("Archive-Types", "lzma;zip");

      String offlineVersion;
      //Если из-за ошибки хранилища не удалось получить offlineVersion
      try
      {
         offlineVersion = getOfflineVersion();
      }
      catch (Exception e)
      {
         Handler.writeLog("Невозможно получить версию офлайна", e);
         resultHandler.onResult(ActionRecord.createUpdate("CHECKFORUPDATE", "ERR", Messages.getMessage("Error"), Messages.getMessage("CheckForUpdateError") + ": " + e.getMessage()));
         // The exception itself is returned rather than thrown, matching the Throwable return used
         // for a failed request.
         return e;
      }
         
      requestProps.put("V", offlineVersion);
      

      requestProps.put("DSID", AppContext2.getInstance().getKeystorePath2());

      RequestBatch batch = new RequestBatch();
      batch.addRequest("requ_update", timeKey, requestProps, null);
      Hashtable streams = batch.executeAll(null);
      Object result = streams.get("requ_update");
    
      // Extra response values come back in the same table under keys prefixed with the request id,
      // such as requ_update-VERSION.
      if (!(result instanceof Throwable))
      {
         String version = (String)streams.get("requ_update-VERSION");
         String size = (String)streams.get("requ_update-UPDATELENGTH");
         String infoMessage = (String)streams.get("requ_update-INFO_MESSAGE");
         String info = null;
         
         // An update is found only when both version and size arrive. Example: version 2.1, size
         // 1000 and no date or forced flag give
         // "V=2.1;SIZE=1000;UPDATE_DATE=null;FORCED_UPDATE=null;", because StringBuilder appends
         // null as the text null.
         if (version != null && size != null)
         {
            StringBuilder signed = new StringBuilder();
            signed.append("V=").append(version).append(";");
            signed.append("SIZE=").append(size).append(";");
            Object updateDate = streams.get("requ_update-UPDATE_DATE");
            signed.append("UPDATE_DATE=").append(updateDate).append(";");
            Object isForcedUpdate = streams.get("requ_update-FORCED_UPDATE");
            signed.append("FORCED_UPDATE=").append(isForcedUpdate).append(";");
            info = signed.toString();
            resultHandler.onResult(ActionRecord.createUpdate("CHECKFORUPDATE", "OK", Messages.getMessage("UpdateFound"), Messages.getMessage("UpdateFoundInfo", version, size)));
         }
         else if(infoMessage != null)
         {
            // A server info message is shown only when no update was found, and then info stays
            // null.
            resultHandler.onResult(ActionRecord.createInfo("INFO_MESSAGE", infoMessage));
         }
         else resultHandler.onResult(ActionRecord.createUpdate("CHECKFORUPDATE", "OK", Messages.getMessage("UpdateNotFound")));
         
         // Non-error outcomes return the info string when an update was found, otherwise null.
         return info;
      }
      else
      {
         Handler.writeLog("Ошибка при поиске обновления ", (Throwable) result);
         resultHandler.onResult(ActionRecord.createUpdate("CHECKFORUPDATE", "ERR", Messages.getMessage("Error"), Messages.getMessage("CheckForUpdateError") + ": " + ((Throwable) result).getMessage()));
         // The request's Throwable is returned, not thrown, so callers must check the type of the
         // result.
         return result;
      }
   }
   
   static byte[] requestData(Object request, String requName, String contentType, ResultHandler resultHandler)
   {
      try
      {
         // Запрашиваем данные
         Properties props = new Properties();

         props.put("Content-type", contentType);

         // sync/multipart bodies are sent without the gzip Format header; every other content type
         // requests gzip.
         if(!"sync/multipart".equals(contentType))
            props.put("Format", "gzip");
         
         // getOfflineVersion throws a RuntimeException when the version is missing; the catch
         // below rethrows it unchanged.
         props.put("version", getOfflineVersion());
         props.put("DSID", AppContext2.getInstance().getKeystorePath2());

         RequestBatch batch = new RequestBatch();
         batch.addRequest("requ", requName, props, request);
         Hashtable streams = batch.executeAll(null);

         // Если в процессе выполнения задания была ошибка...
         Object result = streams.get("requ");
         if (result instanceof Throwable)
         {
            // The handler gets the COMPLETE ERROR message before the Exception carrying only the
            // message is thrown.
            reportError((Throwable)result, resultHandler);
            throw new Exception(((Throwable)result).getMessage());
         }
         
         // A non-error result is assumed to be the raw reply bytes; anything else fails the cast.
         return (byte[])result;
      }
      catch (Throwable e)
      {
         throw sneakyThrow(e);
      }

   }

   public static String getOfflineVersion() throws DocSyncException
   {
      DatabaseConnection mdb = Handler.getMainDatabase();
      SortableObjectSet set = mdb.query(new ObjectQuery(RefsMetaInfo.class, null));

      // Exactly one RefsMetaInfo record must exist in the main database; zero or several throw a
      // RuntimeException without a message, as does a missing OfflineVersion entry.
      if (set.size() != 1)
         throw new RuntimeException();

      if (((RefsMetaInfo)set.getObject(0)).refs.get("OfflineVersion") == null)
         throw new RuntimeException();

      return ((RefsMetaInfo)set.getObject(0)).refs.get("OfflineVersion");
   }

   public static void processSession(ResultHandler resultHandler, ClientType clientType) throws DocSyncException, SinkerException, IOException
   {
      DatabaseConnection mdb = clientType.getDatabase();

      SyncSessionManager sessionManager = new SyncSessionManager(mdb, resultHandler);

      XmlElement request = sessionManager.buildGetSessionRequest();
      // A null request means there is no session to fetch, so the step is marked ready without
      // contacting the server.
      if (request == null)
      {
            resultHandler.onResult(ActionRecord.createUpdate("HANDLESESSION", "OK", Messages.getMessage("Ready")));
            return;
      }

      String snName = clientType.getSynchronizerName();

      // The request goes to the type's synchronizer name; failures are already reported to the
      // handler inside requestData.
      byte[] document = requestData(request, snName, "xml", resultHandler);

      Handler.writeLog("Размер ответа сервера: " + document.length);

      XmlElement response = new XmlElement(new Hashtable(), true, false);

      // The reply must be gzip-compressed XML in the Cp1251 charset; anything else fails here with
      // an IOException.
      BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(document)), "Cp1251"));

      response.load(reader);

      // When the reply asks for the session to be deleted, it is logged and the local session
      // cleared, and no processor runs.
      if (sessionManager.handleDeleteSession(response))
      {
         Handler.writeLog("[Worker]: ОТВЕТ : " + response.toString());
         sessionManager.clearSession();
      }
      else
      {
         ClientRequestCache requests = sessionManager.getRequests();

         // Type "5" replies go to ClientSyncProcessor; every other type goes to
         // SyncAnswerProcessor with the database, the running flag and the session's client id.
         // Neither processor is kept after construction.
         String type = clientType.getType();
         if ("5".equals(type))
            new ClientSyncProcessor(response, resultHandler, requests);
         else
            new SyncAnswerProcessor(response, resultHandler, requests, mdb, type, clientType.isRunning(), sessionManager.getClientId());

         resultHandler.onResult(ActionRecord.createInfo("PROCESSSESSION", Messages.getMessage("CanFindSession")));

         resultHandler.onResult(ActionRecord.createUpdate("PROCESSSESSION", "OK", Messages.getMessage("Ready")));
         resultHandler.onResult(ActionRecord.createUpdate("HANDLESESSION", "OK", Messages.getMessage("Ready")));
         
         // A header/message element in the reply is shown to the user as a WARNING.
         XmlElement message = response.select("header/message");
         if (message != null)
         {
            resultHandler.onResult(ActionRecord.createMessage("WARNING", message.getText()));
         }
      }
   }

   private static void applySinkerMode(final String type)
   {
      OriginatorIdentifier authService = (OriginatorIdentifier) TransportEngine.getInstance().findTransportByName(OriginatorIdentifier.class.getName());
      // If the OriginatorIdentifier transport is absent, no prefix is set.
      if (authService != null)
      {
         if ("5".equals(type))
         { authService.setAppPrefix("msinker"); }
         else if ("1".equals(type))
         {
            authService.setAppPrefix("psinker");
         }
         else
         { authService.setAppPrefix("sinker"); }
      }
   }

   /**
    * Reads the first ClientInfo record of a sub-client database and returns the VAL attribute of
    * its attr element with NAME=NAME; any exception on the way gives an empty string.
    */
   private static String getSubClientName(String id)
   {
      try
      {
         DatabaseConnection db = Handler.getSubDatabase(id);
         SortableObjectSet set = db.query(new ObjectQuery(ClientInfo.class, null));
         ClientInfo info = (ClientInfo)set.getObject(0);
         XmlElement elem = new XmlElement().parse(info.content);
         return elem.select("attr[@NAME=NAME]").getAttribute("VAL");
      }
      catch (Exception e)
      {
         return "";
      }
   }
   
   static void setActiveClient(String appName)
   {
      // Sets the app name on the entity resource transport, looked up by class name.
      EntityResourceService service = (EntityResourceService)TransportEngine.getInstance().findTransportByName(EntityResourceService.class.getName());
      service.setAppName(appName);
   }

   // Пробрасывает любое исключение без объявления в throws
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // Generic erasure turns this cast into a no-op, so checked exceptions are thrown without
      // being declared or wrapped.
      throw (T) thrown;
   }
}
