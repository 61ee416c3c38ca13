/*
 * Applies a parsed synchronization reply from the server to the local object databases. It covers
 * documents, links, reference lists, account, card and other statements, rates, certificates and
 * client settings. The public constructor drives the whole run: it loads the stored
 * server-to-local id map into internalIds and recordIds, runs processSyncData, reports the overall
 * SAVEDATA result and then releases the IdMapper. processSyncData works on the passed database, or
 * builds a temporary one for a new client and renames and mounts it at the end, and hands each
 * reply section to its handler in a fixed order. The handlers share database, mainDatabase, the
 * two id maps and the reusable replicationStatusQuery, and report progress to the ProgressReporter
 * under string keys.
 */
package com.melrinia.sinker.sync;

import com.melrinia.sinker.util.Messages;
import com.melrinia.util.DocSyncException;
import com.melrinia.crl.DatabaseFactory;
import com.melrinia.crl.DocumentRegistry;
import com.melrinia.crl.DocumentTypeInfo;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.crl.ObjectDatabaseImpl;
import com.melrinia.util.ObjectQuery;
import com.melrinia.crl.ProgressReporter;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.crl.Base64Codec;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentMeta;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.RecipientErrorHandler;
import com.melrinia.sinker.StatusHistoryEntry;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncProgress;
import com.melrinia.sinker.DocStatusMap;
import com.melrinia.sinker.core.Acc2StructPay;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.AquiringOperation;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.CCAccountOperation;
import com.melrinia.sinker.core.CCAccountSaldo;
import com.melrinia.sinker.core.CardOperation;
import com.melrinia.sinker.core.CardSaldo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientRefsRegistry;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CreditOperation;
import com.melrinia.sinker.core.DepositOperation;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.EquaringOperation;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.MiniStatement;
import com.melrinia.sinker.core.Operation;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SksOperation;
import com.melrinia.sinker.core.SksSaldo;
import com.melrinia.sinker.core.StructPay;
import com.melrinia.sinker.core.StructPayRefs;
import com.melrinia.sinker.core.StructPayVersions;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.UARate;

import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The work happens during construction: the public constructor runs the entire sync, and
 * afterwards the instance only serves getDatabase and getActiveDatabase. A subclass that uses the
 * protected constructor must set the database and start processing itself.
 */
public class SyncResponseProcessor
{
	/**
	 * Start and finish events share a key so that a pair refers to one step, for example SAVEDATA
	 * for the whole run, REF for reference answers, or REQU plus the request id for one failed
	 * answer.
	 */
	protected ProgressReporter progressReporter;
    /**
     * Parsed server reply. Handlers read sections by path, for example header/clientId,
     * body/answ/doc or body/doc. findInternalAccountId and getStatementsLimit read it again
     * directly instead of taking a node.
     */
    protected XmlElement xmlResponse;
    /**
     * Client object database. If it is still null when processSyncData starts, the client is new:
     * a temporary tmp.odb is built, and after the rename this field is replaced by
     * Handler.getClientDatabase().
     */
    protected ObjectDatabase database;
    /**
     * Shared database from Handler.getMainDatabase(). In this class it holds SystemProperty rows,
     * the single RefsMetaInfo version row, the $PROFILE Profile, UARate rates and the swift,
     * ua_swift, currency, country and other shared reference lists.
     */
    protected ObjectDatabase mainDatabase;
    /**
     * Maps a server-side document id, as a string, to the local record key (Long) of its
     * PersistentDocument. It is filled from the IdMapClass rows in the constructor and kept
     * current by processInsert, processDocs and the delete paths. A miss means the document is not
     * known locally.
     */
    private final Hashtable internalIds = new Hashtable();
    /**
     * Maps the same server id to the key of its IdMapClass row, so that deleting a document can
     * also delete the mapping row. Entries are added and removed together with internalIds.
     */
    private final Hashtable recordIds = new Hashtable();
    /**
     * Resolves the request ids found in answers: action type, server id, local id, transaction
     * contents, request dates and key id. It is released in the public constructor's finally
     * block, so every use must happen during construction.
     */
    protected IdMapper idMapper;

    /**
     * Set to false when the caller supplies a database. processDocs clears ReplicationStatus for
     * updated documents only while this is false.
     */
    private boolean newDatabase = true;

    /**
     * Compared with "1" through equals, so it must be non-null by the time registerClasses or
     * processAccountOpers runs. A value of "1" registers CardOperation and CardSaldo and lets a
     * coper element replace card statements.
     */
    private String cardFeatureFlag;
    /**
     * Chooses how a newly created client database is mounted, mountSubDatabase or mountClientDB,
     * and which Handler database becomes activeDatabase.
     */
    private boolean subDatabaseMode;
    /**
     * Database that callers should use after the sync. For an existing client it is the working
     * database. For a new client it is the sub database or the client database, depending on
     * subDatabaseMode.
     */
    private ObjectDatabase activeDatabase;

    /**
     * Shared "doc_id=={0}" query that many handlers reuse after setting parameter 0. It is built
     * only when a database is passed to the public constructor and stays null otherwise, so the
     * handlers that touch it depend on that case.
     */
    private ObjectQuery replicationStatusQuery;

    /**
     * Day-precision format used for request dates, range bounds and most date fields.
     * SimpleDateFormat keeps parse state between calls, so these instances belong to this
     * processor and must not be shared across threads.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Minute precision. getDateTimeOnly uses it for operation dates such as OD and T_D.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Second precision. getDateTime uses it for the mini-statement dates OD and SD.
     */
    private final SimpleDateFormat dateTimeSecFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Loads the id map when a database is given, runs processSyncData and reports the SAVEDATA
     * outcome. A SinkerException is reported and rethrown unchanged. Any other exception is
     * reported and wrapped as SinkerException code 4 with the SyncError message. The IdMapper is
     * released in finally after success and after any failure inside the try.
     */
    public SyncResponseProcessor(XmlElement xmlResponse, ProgressReporter progressReporter,
                                 IdMapper idMapper, ObjectDatabase database,
                                 String cardFeatureFlag, boolean subDatabaseMode)
        throws SinkerException
    {
        // Runs first, so mainDatabase is set and the SAVEDATA start event is reported before any
        // step that could report its finish.
        this(xmlResponse, progressReporter, idMapper);
        this.newDatabase = true;
        this.cardFeatureFlag = cardFeatureFlag;
        this.subDatabaseMode = subDatabaseMode;
        this.database = database;
        
        try
        {
	        // An existing database already holds IdMapClass rows. Rebuilding both maps from them
	        // lets later answers and server documents resolve server ids to local keys.
	        if (this.database != null)
	        {
	            this.newDatabase = false;
	
	            // A null filter selects every IdMapClass row. If two rows share an ExternalId, the
	            // later row's values end up in both maps.
	            SortableObjectSet result = database.query(new ObjectQuery(IdMapClass.class, null));
	
	            for (int i=0; i < result.size(); i++)
	            {
	                IdMapClass idm = (IdMapClass) result.getObject(i);
	
	                internalIds.put(idm.ExternalId, idm.InternalId);
	                // The key of the mapping row itself is stored, not the document key, so
	                // removeDeletedDoc and processDocs can delete that row.
	                recordIds.put(idm.ExternalId, result.getKey(i));
	            }
	
	            // The shared status query exists only on this path.
	            this.replicationStatusQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
	            Handler.writeLog("Служебные таблицы заполнены");
	        }
	
	        // All section processing runs inside the try, so any failure in it is reported as
	        // SAVEDATA ERR before it propagates.
	        processSyncData();
        
	        progressReporter.report(SyncProgress.finish("SAVEDATA", "OK", Messages.get("Ready")));
	        Handler.writeLog("Синхронизация завершена");
        }
        catch (SinkerException e)
        {
        	progressReporter.report(
        		SyncProgress.finish("SAVEDATA", "ERR", Messages.get("Error"), Messages.get("SaveDataError") + ": " + e.getMessage()));
        	
        	// Rethrown unchanged, so the caller sees the original code and message.
        	throw e;
        }
        catch (Exception e)
        {
        	progressReporter.report(
            		SyncProgress.finish("SAVEDATA", "ERR", Messages.get("Error"), Messages.get("SaveDataError") + ": " + e.getMessage()));
        	
        	// Every other failure, including ParseException, IOException and unchecked exceptions,
        	// becomes code 4.
        	throw new SinkerException(4, Messages.get("SyncError"), e);
        }
        finally
        {
        	// Runs after success and failure alike; processing is synchronous inside this
        	// constructor, so nothing uses the mapper afterwards.
        	idMapper.release();
        }
    }
    
    /**
     * Only wires the collaborators and reports the SAVEDATA start; it processes nothing itself.
     */
    protected SyncResponseProcessor(
        XmlElement xmlResponse, ProgressReporter progressReporter, IdMapper idMapper)
    {
        this.idMapper = idMapper;
        Handler.writeLog("Синхронизация: разбор ответа");

        this.progressReporter = progressReporter;
        this.xmlResponse = xmlResponse;

        // Fetched once; every main-database read and write in this class goes through this
        // reference.
        mainDatabase = Handler.getMainDatabase();

        progressReporter.report(SyncProgress.start("SAVEDATA", Messages.get("ProcessServerDocs")));
    }

    /**
     * After a new client's sync this returns the mounted client database, not the temporary
     * tmp.odb.
     */
    public ObjectDatabase getDatabase()
    {
        return database;
    }

    /**
     * Handles the remaining answer and data sections after references and documents, in a fixed
     * order. Each handler returns at once when its section is absent, except processStructPay,
     * which passes the node on as it is. The equaring and aquiring sections share one handler, and
     * each answer's action type picks the table it refreshes.
     */
    protected void processResponseBody()
            throws DocSyncException, SinkerException, ParseException
    {
        processOperAnswers(xmlResponse.child("body/answ/oper"));
        processMiniStatements(xmlResponse.child("body/mini_statement"));
        processEquaringAnswers(xmlResponse.child("body/answ/equaring"));
        processEquaringAnswers(xmlResponse.child("body/answ/aquiring"));
        processCreditAnswers(xmlResponse.child("body/answ/credit_opers"));
        processDepositAnswers(xmlResponse.child("body/answ/deposit_opers"));
        saveDocSignNums(xmlResponse.child("body/doc_sign_num"));
        processStructPay(xmlResponse.child("body/struct-pay"));
        processSksAnswers(xmlResponse.child("body/answ/sks_opers"));
        processCCOperAnswers(xmlResponse.child("body/answ/cc_opers"));
    }

    /**
     * Runs processRefItems for every body/answ/ref element. Returns true only if none of them
     * reported an unhandled error. The &= operator does not short-circuit, so later reference
     * lists are still processed after a failing one.
     */
    protected boolean processRefAnswers() throws DocSyncException, SinkerException, IOException
    {
        boolean doLog = true;
        
        Enumeration e = xmlResponse.children("body/answ/ref");
        
        while(e.hasMoreElements())
        {
            XmlElement refOper = (XmlElement)e.nextElement();   
            
            doLog &= processRefItems(refOper);
        }
        
        return doLog;
    }

    /**
     * бизнес-алгоритм обработки ответа на синхронизацию
     */
    protected void processSyncData()
        throws DocSyncException, SinkerException, IOException, ParseException
    {
    	// Order matters here. The client database must exist, with its ClientSyncInfo row, before
    	// any section is written. Answers to earlier requests are applied before new server
    	// documents and links. ClientSyncInfo is rewritten only after every section has succeeded.
    	// For an existing client the key ids are reloaded and unallowed accounts cleared at the
    	// end.
    	boolean newDb = false;
    	
        if (database == null)
        {
            // The client id is needed before any database exists, both to reject a client that
            // already has a local file and to seed ClientSyncInfo.
            String clientID = xmlResponse.child("header/clientId").text();
        	
        	// проверяем, что данного клиента нет в базе
        	checkClientNotExists(clientID);
        	
            // Fixed working file name. It is renamed to the client's file only after every later
            // step has succeeded.
            database = DatabaseFactory.open("tmp.odb");
            
            if (database.hasData())
            {
	            // чистим базу, если в ней остались данные
	            database.clear();
            }
            
            // registerClasses also inserts the single ClientSyncInfo row that the count check
            // below requires.
            database.prepare();
        	registerClasses(clientID);
        	newDb = true;
        }

        // saveClientInfo synchronizes AccountInfo rows first. The statement handlers in
        // processResponseBody later look accounts up in that table, and an unknown account makes
        // them abort or skip the item.
        processRsaKeys(xmlResponse.children("body/publicgsl"));

        saveClientInfo(xmlResponse.child("body/client/*"));

        processRates(xmlResponse.child("body/answ/rate"));

        saveCertificates(xmlResponse.child("body/certificates"));

        // REF finish OK is reported only when every reference answer succeeded. Failed ones have
        // already reported REF ERR inside processRefItems.
        progressReporter.report(SyncProgress.start("REF", Messages.get("ProcessThes")));
        if (processRefAnswers())
        {
        	progressReporter.report(SyncProgress.finish("REF", "OK", Messages.get("Ready")));	
        }

        // Answers to the client's own requests are applied first. processInsert adds new server
        // ids to internalIds, and processDocs and processLinks then resolve documents through that
        // map.
        processDocAnswers(xmlResponse.child("body/answ/doc"));
        processDocs(xmlResponse.child("body/doc"));
        processLinks(xmlResponse.child("body/links"));

        ObjectQuery query = new ObjectQuery(ClientSyncInfo.class, null);
        SortableObjectSet result = database.query(query);

        // Exactly one ClientSyncInfo row is expected. Zero or several rows stop the sync, and the
        // message carries the count.
        if (result.size() != 1)
        {
            throw new SinkerException(4,
                            Messages.get("SyncInfoNotFound", Integer.toString(result.size())));
        }

        ClientSyncInfo sync = (ClientSyncInfo)result.getObject(0);

        // Reference dictionaries need the client id for per-client version keys such as
        // <name>.<clientId>.
        processRefEntries(xmlResponse.children("body/ref"), sync.clientId);
        processResponseBody();

        // Reads body/doc again. processDocs has already called children on it without a null
        // check, so this section must be present in the reply.
        sync.docsTimestamp = xmlResponse.child("body/doc").attr("timestamp");
        sync.lastSyncTime = new Date();
        
        XmlElement xNode = xmlResponse.child("body/client/Client/attr[@NAME=USEKEYLOGIN]");
        // When the USEKEYLOGIN attribute is absent, key login is off; otherwise its VAL attribute
        // decides, with false as the default passed to boolAttr.
        sync.useKeyLogin = xNode == null ? false : xNode.boolAttr("VAL", "true", "false", false);
        Handler.setLoginType(sync.clientId, sync.useKeyLogin);
        
        // The requests field is reset to null on every successful sync.
        sync.requests = null;

        Enumeration e = xmlResponse.children("header/property");

        // When header properties are present, the whole SystemProperty table in the main database
        // is replaced. All rows are deleted first and then each property is inserted, so
        // properties absent from this reply disappear.
        if (e != null)
        {
            mainDatabase.deleteByQuery( new ObjectQuery(com.melrinia.sinker.core.SystemProperty.class, null));

            while(e.hasMoreElements())
            {
            	XmlElement xSysProp = ((XmlElement)e.nextElement());
            	
            	saveSystemProperty(xSysProp.attr("name"), xSysProp.attr("value"));
            }
        }

        // Each resource is refreshed only when the reply carries its node and the server version
        // is newer than the stored one.
        updateResource(xmlResponse.child("header/help"), "help");
        updateResource(xmlResponse.child("header/registry"), "registry");
        updateResource(xmlResponse.child("header/stamp"), "stamp");

        // Written after every section has been processed, so a failure anywhere above leaves the
        // previous timestamp and sync time in this row.
        database.update(result.getKey(0), sync);
        Handler.writeLog("Обновлен ClientInfo: " + sync);

        // Default for an existing client; the new-client branch below replaces it.
        activeDatabase = database;
        
        if (!newDb)
        {
        	// подгружаем идентификаторы ключа
        	Handler.loadKeyIds(database, sync.clientId);
        	
        	Handler.clearUnallowedAccounts(database);
        }
        else
        {
        	// The file must be closed before it can be renamed. mountClientDatabase then opens the
        	// renamed <clientId>.odb by client id.
        	database.close();
        	new File("tmp.odb").renameTo(new File(sync.clientId + ".odb"));
        	
        	mountClientDatabase(sync.clientId);
        	
        	if (subDatabaseMode)
        	{
        		activeDatabase = Handler.getSubDatabase(sync.clientId);
        	}
        	else
        	{
        		activeDatabase = Handler.getClientDatabase();
        	}
        	
        	// From here on, database points at the mounted client database, which getDatabase then
        	// returns.
        	database = Handler.getClientDatabase();
        }
    }
    
    /** подключение базы данных клиента для дальнейшей обработки запросов
     */
    protected void mountClientDatabase(String clientID) throws DocSyncException, SinkerException
    {
    	// Sub-database mode mounts by client id only and does not load key ids here. Otherwise the
    	// client database is mounted with an empty second argument and its key ids are loaded
    	// right away.
    	if (subDatabaseMode)
    	{
    		Handler.mountSubDatabase(clientID);
    	}
    	else
    	{
    		Handler.mountClientDB(clientID, "");
    		// подгружаем идентификаторы ключа
    		Handler.loadKeyIds(Handler.getClientDatabase(), clientID);
    	}
    }
   
    /**
     * Inserts without checking for an existing name. processSyncData deletes all properties just
     * before, so a name appears more than once only if the reply repeats it.
     */
    private void saveSystemProperty(String name, String value) throws DocSyncException
    {
    	SystemProperty sysProp = new com.melrinia.sinker.core.SystemProperty();
        sysProp.name = name;
        sysProp.value = value;

        mainDatabase.insert(sysProp);

        Handler.writeLog("Загружено новое системное свойство " + name + " со значением  " + value);
    }

    @SneakyThrows
    private void updateResource(XmlElement node, String name)
    {
        if (node == null)
        {
            return;
        }

        String locale = node.attrValue("locale");

        ObjectQuery query = new ObjectQuery(RefsMetaInfo.class, null);

        SortableObjectSet result = mainDatabase.query(query);

        // The main database must hold exactly one RefsMetaInfo row; otherwise an unchecked
        // exception stops the sync.
        if (result.size() != 1)
        {
            throw new RuntimeException(
                            Messages.get("RefMetaNotFound",	Integer.toString(result.size())));
        }

        String path;
        File directory;
        String key;

        // help is versioned per locale: both the key and the folder deleted below include the
        // locale. Extraction, however, resolves entries against help itself, so an entry named
        // en/a.html lands in help/en/a.html.
        if ("help".equals(name))
        {
            key = name + '_' + locale;
            directory = new File("help" + File.separator + locale);
            path = name;
        }
        else if ("registry".equals(name))
        {
            key = name;
            directory = new File("client");
            path = "client";
        }
        else if ("stamp".equals(name))
        {
            key = name;
            directory = new File("stamp");
            path = "stamp";
        }
        else
        {
            // Any other name is ignored, though the metadata check above has already run.
            return;
        }

        RefsMetaInfo meta = (RefsMetaInfo)result.getObject(0);
        // A missing key counts as version 0, so the first bundle with any positive version is
        // installed.
        long clientVersion = 0;

        String version = (String)meta.refs.get(key);

        if (version != null)
        {
            clientVersion = Long.parseLong(version);
        }

        Handler.writeLog("Версия ресурсов клиента: " + clientVersion);

        long serverVersion = Long.parseLong(node.attrValue("version"));

        Handler.writeLog("Версия ресурсов на сервере: " + serverVersion);

        // Equal or older server versions are skipped. For example, a stored 7 against a server 7
        // does nothing, while a server 8 installs.
        if (clientVersion >= serverVersion)
        {
            return;
        }

        Handler.writeLog("Обновление ресурсов...");
        // The decoded bytes go to <name>.zip in the working directory, which is deleted again
        // after extraction.
        File zip = new File(name + ".zip");

        if (!zip.isFile() && !zip.createNewFile())
        {
            throw new Exception(Messages.get("CanNotCreateFile",	zip));
        }

        BufferedOutputStream out = null;

        try
        {
            out = new BufferedOutputStream(new FileOutputStream(zip));
            out.write(Base64Codec.decode(node.text()));
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }

        // The old content is removed completely before extraction, so files dropped from the new
        // bundle do not stay behind.
        deleteRecursively(directory);

        directory = new File(path);

        // registry and stamp need their just-deleted folder created again. mkdirs returns false if
        // the folder still exists, and that is treated as an error.
        if ("registry".equals(name) || "stamp".equals(name))
        {
            if (! directory.mkdirs())
            {
                throw new Exception(
                        Messages.get("CanNotCreateDirectory", directory));
            }
        }

        ZipFile zipFile = null;

        try
        {
            zipFile = new ZipFile(zip);

            for (Enumeration iter= zipFile.entries(); iter.hasMoreElements();)
            {
                ZipEntry entry = (ZipEntry)iter.nextElement();
                // Each entry name is resolved under the target folder and checked before anything
                // is created. A name whose canonical path leaves the folder, for example through
                // ../ segments, aborts the update.
                File file = new File(directory, entry.getName());

                if (!isInsideDirectory(directory, file))
                {
                    throw new Exception(
                                    Messages.get("CanNotCreateFile", file));
                }

                // A folder entry fails if the folder already exists, so each folder may be listed
                // only once. A file entry needs its parent folder made by an earlier entry,
                // because createNewFile does not create parent folders.
                if (entry.isDirectory())
                {
                    if (!file.mkdirs())
                    {
                        throw new Exception(
                                        Messages.get("CanNotCreateDirectory", file));
                    }
                }
                else
                {
                    // createNewFile returns false when the file already exists, so duplicate file
                    // entries abort the update.
                    if (!file.createNewFile())
                    {
                        throw new Exception(
                                        Messages.get("CanNotCreateFile", file));
                    }

                    InputStream is = null;
                    BufferedOutputStream bos = null;

                    try
                    {
                        is = zipFile.getInputStream(entry);
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        int r;
                        byte[] bytes = new byte[1024];
                        // Copies in 1 KB chunks; read returns -1 at the end of the entry.
                        while ((r = is.read(bytes)) != -1)
                        {
                            bos.write(bytes, 0, r);
                        }

                    }
                    finally
                    {
                        if (is != null)
                        {
                            is.close();
                        }
                        if (bos != null)
                        {
                            bos.close();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Logged and rethrown. The zip file remains, and RefsMetaInfo keeps the old version.
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (zipFile != null)
            {
                zipFile.close();
            }
        }

        // The version is stored only after the zip has been deleted, so any failure up to this
        // point leaves the old version and the next sync with the same server version downloads
        // again.
        if (!zip.delete())
        {
            throw new Exception(
                            Messages.get("CanNotDeleteFile", zip));
        }

        meta.refs.set(key, node.attrValue("version"));
        mainDatabase.update(result.getKey(0), meta);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended to the base so that a sibling with a longer name does not pass. With
     * base /data/client, the paths /data/client and /data/client/x are accepted but
     * /data/client2/x is not.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException
    {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;

        return target.equals(base) || target.startsWith(prefix);
    }

    @SneakyThrows
    private void deleteRecursively(File directory)
    {
        if (!directory.exists())
        {
            return;
        }

        File[] files = directory.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            File child = files[i];

            if (child.isDirectory())
            {
                deleteRecursively(child);
            }
            else
            {
                if (!child.delete())
                {
                    throw new Exception(
                            Messages.get("CanNotDeleteFile", child));
                }
            }
        }

        if (!directory.delete())
        {
            throw new Exception(
                            Messages.get("CanNotDeleteDirectory", directory));
        }
    }

    /**
     * Applies the server's answers to document requests the client sent earlier. Each answer's id
     * resolves through IdMapper to an action. A non-zero code reverts or annotates the local state
     * and reports an ERR entry for that request. Code 0 confirms the action: the local document is
     * updated and its pending replication status removed. Confirmed actions are counted and
     * reported at the end.
     */
    private void processDocAnswers(XmlElement node)
        throws DocSyncException, SinkerException, IOException
    {
    	Handler.writeLog("[ServerResp] : processAnswDoc answers [XML] = " + node);
    	
        progressReporter.report(SyncProgress.start("PSSP-Answ", Messages.get("ProcessServerResp")));
        
        // The request-state cleanup runs before any answer is applied, so it sees the replication
        // state as it was before this reply.
        RequestStateCleaner cleaner = new RequestStateCleaner(database, null);
        cleaner.clean(false);

        int inserted = 0;
        int updated = 0;
        int deleted = 0;
        int signed = 0;
        int statesChanged = 0;
        int badges = 0;

        XmlElement answers = node;

        // An absent section is handled like an empty one, so the summary still reports zeros.
        Enumeration e = (answers == null) ? null : answers.children();
        
        while ( e != null && e.hasMoreElements() )
        {
            XmlElement current = (XmlElement)e.nextElement();

            String id = current.attr("id");
            String name = idMapper.getActionType(id);
            Handler.writeLog("[ServerResp] : processAnswDoc name --> " + name);

            // Any code other than "0", including a missing code, counts as a failure.
            if(!"0".equals(current.attr("code")))
            {
                String d = "";
                String docNumber = "";
                String docDate = "";
                String docDefDesc = null;
                
                // A failed transaction answer covers several objects. The message lists each
                // document in the transaction and is written back into the answer's message
                // attribute, which the ERR report below then shows.
                if ("true".equals(current.rawAttr("transaction")))
                {
                    d = Messages.get("SaveTransaction");
                    
                    String message = "";
                    String transactionId = current.attrValue("transaction_id");
                    XmlElement transaction = idMapper.getTransaction(transactionId);
                    
                    // An unknown transaction id yields an empty element, so the loop below runs
                    // zero times and only the server's own message is reported.
                    if (transaction == null)
                    {
                    	transaction = new XmlElement();
                    }

                    Enumeration objects = transaction.children();
                    
                    while (objects.hasMoreElements())
                    {
                        XmlElement obj = (XmlElement)objects.nextElement();
                        
                        String docID = obj.attr("id");
                        
                        // A null server id means the object never reached the server, so its local
                        // key comes straight from IdMapper; otherwise the server id is looked up
                        // in internalIds.
                        String external = idMapper.getInternalId(docID);
                        String action = ((XmlElement)obj.childList().elementAt(0)).name();

                        Long recID = null;

                        if (external == null)
                        {
                            recID = idMapper.getLocalId(docID);
                        }
                        else
                        {
                            recID = (Long)internalIds.get(external);
                        }

                        docNumber = null;
                        docDate = null;

                        // Only objects stored as PersistentDocument add a line. Links and other
                        // records have a different schema id and are passed over.
                        if (database.extractSchemaId(recID) == database.getSchemaId(PersistentDocument.class.getName()))
                        {
                            PersistentDocument doc = (PersistentDocument)database.load(recID);
                            docDefDesc = Handler.getDocDefenition(doc.getType()).attrValue("desc", "?");
                            
                            DocumentMeta meta = DocumentRegistry.getMeta(doc.getType());
                            String numberName = meta.getFieldName("NUM_DOC");
                            String dateName = meta.getFieldName("DATE_DOC");
                            DefaultContent dc = doc.getDefaultCont();

                            // A document type may lack a number or date field; the value then
                            // stays null in the message.
                            if ((numberName != null) && (numberName.length() > 0))
                            {
                                docNumber = dc.getValue(numberName);
                            }

                            if ((dateName != null) && (dateName.length() > 0))
                            {
                                docDate = dc.getValue(dateName);
                            }
                            
                            if (action.equals("delete_doc") ||
                                action.equals("insert_doc") ||
                                action.equals("import_doc") ||
                                action.equals("update_doc"))
                            {
                                message += Messages.get("DocumentOperation", new Object[]{docDefDesc, docNumber, docDate});
                            }
                            else if (action.equals("sign_doc"))
                            {
                                message += Messages.get("DocumentOperation", new Object[]{docDefDesc, docNumber, docDate});
                                // Signature rollback is skipped for doc/channels_settings and for
                                // any type containing delivery, so those keep their local signing
                                // state after a failed transaction.
                                if (!"doc/channels_settings".equals(doc.getType()) &&
                                        doc.getType().indexOf("delivery") < 0)
                                {
                            	    resetDocumentSign(obj.attr("id"));
                                }
                            }
                            else if (action.equals("change_doc_state"))
                            {
                                message +=
                                    Messages.get("ChangeDocumentState", new Object[]{docDefDesc, docNumber, docDate});
                            }
                            else
                            {
                                // An action not listed above, inside a failed transaction, aborts
                                // the whole sync with code 4.
                                Handler.writeLog(Messages.get("ServerRespError") + current);
                                
                                throw new SinkerException(
                                			4, Messages.get("ServerRespError"));
                            }
                            message += "<p>";
                        }
                    }
                    message += "<p>";
                    // Joins the per-document lines, each ending in <p>, with the server's own
                    // message into one text. For example, two documents give two lines followed by
                    // the server's reason.
                    message = Messages.get("ErrorTransaction", new Object[]{message, current.attr("message")});
                    
                    current.setAttr("message", message);
                    Handler.writeLog("Сохранение документов в транзакции. Ошибка. " + current);
                }
                else if (name.equals("link") || name.equals("unlink")) // линки
                {
                    // A failed link deletes the local link record, while a failed unlink keeps it
                    // and resets xstatus to 0. In both cases the link's ReplicationStatus rows are
                    // deleted below.
                    String external = idMapper.getInternalId(id);
                    Long recID = null;

                    if (external == null)
                    {
                        recID = idMapper.getLocalId(id);
                    }
                    else
                    {
                        recID = (Long)internalIds.get(external);
                    }
                    
                    DocLinks dl = ((DocLinks) database.load(recID));
                    
                    // The description comes from the linked document, so the message names the
                    // document that was being linked.
                    PersistentDocument pd = (PersistentDocument) database.load(new Long(dl.linkedId));
                    docDefDesc = Handler.getDocDefenition(pd.getType()).attrValue("desc", "?");
                    
                    d = Messages.get("LinkingDocuments") + " \"" + docDefDesc + "\"";
                    
                    if (name.equals("link"))
                    {
                    	Handler.writeLog("Прилинковка документов(" + docDefDesc + "). Ошибка. " + current);
                        database.delete(recID);
                    }
                    else if (name.equals("unlink"))
                    {
                    	Handler.writeLog("Отлинковка документов(" + docDefDesc + "). Ошибка. " + current);
                        // линк не удаляем, сбрасываем его статус
                        dl.xstatus = (long) 0;
                        database.update(recID, dl);
                    }
                    
                    ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                    query.setParameter(0, recID);

                    database.deleteByQuery(query);
                }
                else
                {
                    String external = idMapper.getInternalId(id);
                    Long recID = null;

                    if (external == null)
                    {
                        recID = idMapper.getLocalId(id);
                    }
                    else
                    {
                        recID = (Long)internalIds.get(external);
                    }

                    // Description fields are filled only for PersistentDocument records. For any
                    // other record, docDefDesc stays null and number and date stay empty strings.
                    if (database.extractSchemaId(recID) == database.getSchemaId(PersistentDocument.class.getName()))
                    {
                        PersistentDocument doc = (PersistentDocument)database.load(recID);
                        docDefDesc = Handler.getDocDefenition(doc.getType()).attrValue("desc", "?");

                        DocumentMeta meta = DocumentRegistry.getMeta(doc.getType());
                        String numberName = meta.getFieldName("NUM_DOC");
                        String dateName = meta.getFieldName("DATE_DOC");
                        DefaultContent dc = doc.getDefaultCont();

                        if ((numberName != null) && (numberName.length() > 0))
                        {
                            docNumber = dc.getValue(numberName);
                        }

                        if ((dateName != null) && (dateName.length() > 0))
                        {
                            docDate = dc.getValue(dateName);
                        }
                    }
                    d = Messages.get("DocumentOperation", new Object[]{docDefDesc, docNumber, docDate});

                    // Each failed action has its own recovery. delete_doc restores the status the
                    // document had before deletion, sign_doc undoes the signing, and
                    // change_doc_state drops the local signatures. readed, insert_doc, import_doc
                    // and update_doc only log and report.
                    if (name.equals("delete_doc"))
                    {
                    	Handler.writeLog("Удаление док-та. Ошибка. " + current);
                        processCancelDelete(recID, id);
                    }
                    else if (name.equals("readed"))
                    {
                        d = Messages.get("ChangeDocumentReadState", new Object[]{docDefDesc, docNumber, docDate});
                    	Handler.writeLog("Изменение статуса прочитанности док-та. Ошибка. " + current);
                    }
                    else if (name.equals("insert_doc") || name.equals("import_doc"))
                    {
                    	Handler.writeLog("Вставка док-та. Ошибка. " + current);
                    }
                    else if (name.equals("update_doc"))
                    {
                    	Handler.writeLog("Обновление док-та. Ошибка. " + current);
                    }
                    else if (name.equals("sign_doc"))
                    {
                    	Handler.writeLog("Подпись док-та. Ошибка. " + current);
                        resetDocumentSign(id);
                    }
                    else if (name.equals("change_doc_state"))
                    {
                        d = Messages.get("ChangeDocumentState", new Object[]{docDefDesc, docNumber, docDate});
                        deleteDocumentSigns(recID);
                        Handler.writeLog("Изменение статуса док-та. Ошибка. " + current);
                    }
                    else
                    {
                    	 Handler.writeLog(Messages.get("ServerRespError") + current);
                    	 throw new SinkerException(4, Messages.get("ServerRespError"));
                    }

                }

                // Start and finish are reported one after the other under REQU plus the request
                // id, so each failed request appears as its own finished ERR entry.
                progressReporter.report(SyncProgress.start("REQU" + id, d));
                progressReporter.report(SyncProgress.finish("REQU" + id, "ERR", Messages.get("Error"), d + ": " + current.attr("message")));

                continue;
            }

            // Success branch: the confirmed action is applied locally. update_doc and sign_doc
            // return the new status, and a status of 3004 also counts toward badges.
            if (name.equals("delete_doc"))
            {
                removeDeletedDoc(current);
                deleted++;
            }
            else if (name.equals("readed"))
            {
                processReaded(current);
            }
            else if (name.equals("insert_doc") || name.equals("import_doc"))
            {
                processInsert(current);
                inserted++;
            }
            else if (name.equals("update_doc"))
            {
                int visa = processUpdate(current);

                if (visa == 3004)
                {
                    badges++;
                }

                updated++;
            }
            else if (name.equals("sign_doc"))
            {
                int status = processSign(current);

                if (status == 3004)
                {
                    badges++;
                }

                signed++;
            }
            else if (name.equals("save_rcpt"))
            {
                // save_rcpt, readed, link and unlink are applied but not counted in the summary.
                processSaveRcpt(current);
            }
            else if (name.equals("change_doc_state"))
            {
                processChangeDocState(current);
                statesChanged++;
            }
            else if (name.equals("link"))
            {
                processLink(current);
                Handler.writeLog(idMapper.toString(id));
            }
            else if (name.equals("unlink"))
            {
                processUnlink(current);
            }
            else
            {            	
                // An unknown action type aborts the sync with code 4, and the counts gathered so
                // far are never reported.
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }
        }

        String text = Messages.get("SyncStateInfo_2", 
    			new Object[]{ Integer.toString(inserted), Integer.toString(updated), 
    			  Integer.toString(deleted), Integer.toString(signed)});
        
        // The compact summary holds six slash-separated counts in the order inserted, updated,
        // deleted, signed, statesChanged, badges, for example "2/1/0/3/0/1". The text message uses
        // only the first four.
        progressReporter.report(SyncProgress.finish("PSSP-Answ", 
        							"OK", 
        							"" + inserted + "/" + updated + "/" + deleted + "/" + signed + "/" + statesChanged + "/" + badges, 
        							text));
        
        Handler.writeLog("На сервере добавлено: " + inserted + ", обновлено: " + updated + 
        		", удалено: " + deleted + ", подписано: " + signed + ", изменено статусов у : " + statesChanged + " документов");
    }

    
    /**
     * Replaces links between documents with the server's list. Each entry names two documents by
     * server id, and both must be known locally through internalIds, or the entry is skipped.
     * Existing links for the pair are deleted, except those with xstatus 9002. A link element is
     * then inserted with local keys, while any other element name only counts as a deletion.
     */
    protected void processLinks(XmlElement node)
        throws DocSyncException
    {
        if (node == null)
        {
            return;
        }

        int got = 0;
        int deleted = 0;

        Enumeration e = node.children();

        while (e.hasMoreElements())
        {
            XmlElement linkNode = (XmlElement)e.nextElement();
            String name = linkNode.name();

            DocLinks link = DocLinks.fromXML(linkNode);
            
            // internalIds is keyed by string, so the numeric server ids are converted first;
            // server id 501 is looked up as "501".
            Long linkedId = (Long)internalIds.get(Long.toString(link.linkedId));
            Long targetId = (Long)internalIds.get(Long.toString(link.targetId));
            
            if (linkedId == null || targetId == null)
            {
            	// документы линка не найдены
            	continue;
            }
            
            // The xstatus!={2} clause keeps links with status 9002 through the replacement.
            ObjectQuery query = new ObjectQuery(DocLinks.class, "linkedId=={0} && targetId=={1} && xstatus!={2}");
            query.setParameter(0, linkedId);
            query.setParameter(1, targetId);
            query.setParameter(2, new Long(9002));
            
            // удаляем существующие линки между этими документами
            database.deleteByQuery(query);
            
            if ("link".equals(name))
            {
                // подставляем внутренние id документов
                link.linkedId = linkedId.longValue();
                link.targetId = targetId.longValue();

                database.insert(link);
                got++;
            }
            else
            {
                deleted++;
            }
        }
        
        Handler.writeLog("Линков получено - " + got);
        Handler.writeLog("Линков удалено - " + deleted);
    }
    
    
    /**
     * Handles account statement answers. A failed answer is reported under REQUOpers and skipped.
     * A successful one must have the opers action type, or the sync aborts with code 4, and its
     * content then replaces the stored statement for the requested period.
     */
    private void processOperAnswers(XmlElement node) 
    										throws DocSyncException, SinkerException, ParseException
    {
    	Handler.writeLog("[ServerResp] : processAnswOper answers [XML] = " + node);
    	
        if (node == null)
        {
        	return;
        }

        Enumeration e = node.children();

        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();

            if (!"0".equals(current.attr("code")))
            {
                progressReporter.report(SyncProgress.finish("REQUOpers", "ERR", Messages.get("Error"), current.attr("message")));
                continue;
            }

            String id = current.attr("id");

			String name = idMapper.getActionType(id);

            if (!"opers".equals(name))
            {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }

            processAccountOpers(current);
        }
    }

    /**
     * Same pattern for credit card account statements. Failures are reported under REQUCCOpers;
     * successes must carry the cc_opers action type and go to processCCOpers.
     */
    private void processCCOperAnswers(XmlElement node)
            throws DocSyncException, SinkerException, ParseException
    {
        Handler.writeLog("[ServerResp] : processAnswCCOpers answers [XML] = " + node);

        if (node == null)
        {
            return;
        }

        Enumeration e = node.children();

        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();

            if (!"0".equals(current.attr("code")))
            {
                progressReporter.report(SyncProgress.finish("REQUCCOpers", "ERR", Messages.get("Error"), current.attr("message")));
                continue;
            }

            String id = current.attr("id");

            String name = idMapper.getActionType(id);

            if (!"cc_opers".equals(name))
            {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }

            processCCOpers(current);
        }
    }

    
    /**
     * Handles exchange rate answers. Unlike the other answer handlers, an answer whose id has no
     * known action type ends the loop, so later rate answers in the section are ignored. Failed
     * answers are reported and skipped, and an action type other than rates aborts the sync.
     */
    private void processRates(XmlElement node)
        throws DocSyncException, SinkerException, IOException, ParseException
    {
        if (node == null)
        {
        	return;
        }

        Enumeration e = node.children();

        while(e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();

            String id = current.attr("id");
            String name = idMapper.getActionType(id);
            
            if (name == null)
            {
            	return;
            }
            
            if(!"0".equals(current.attr("code")))
            {
                progressReporter.report(SyncProgress.finish("REQURates", "ERR", Messages.get("Error"), current.attr("message")));
                continue;
            }

            if (!name.equals("rates"))
            {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }

            processRatesBody(current);
        }
    }

    /**
     * Serves both the equaring and the aquiring sections. Each answer's action type, not the
     * section it came from, decides which table is refreshed. Failures of either kind are reported
     * under the same REQUEquaring key.
     */
    private void processEquaringAnswers(XmlElement node)
            throws DocSyncException, SinkerException, ParseException
    {
        if (node == null)
        {
        	return;
        }

        Enumeration e = node.children();

        while(e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();

            String id = current.attr("id");
            String name = idMapper.getActionType(id);
            
            if(!"0".equals(current.attr("code")))
            {
                progressReporter.report(SyncProgress.finish("REQUEquaring", "ERR", Messages.get("Error"), current.attr("message")));
                continue;
            }

            if ("equaring".equals(name))
            {
                processEquaringOpers(current, false);
            } else if ("aquiring".equals(name)) {
                processEquaringOpers(current, true);
            } else
            {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }
        }
    }

    /**
     * The action type is looked up only after the code check, so a failed answer is reported even
     * if IdMapper does not know its id; successes must be credit_opers.
     */
    private void processCreditAnswers(XmlElement node)
            throws DocSyncException, SinkerException, ParseException
    {
        if (node == null)
        {
        	return;
        }

        Enumeration e = node.children();

        while(e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();

            String id = current.attr("id");
			

            if(!"0".equals(current.attr("code")))
            {
                progressReporter.report(SyncProgress.finish("REQUCreditOpers", "ERR", Messages.get("Error"), current.attr("message")));
                continue;
            }

            String name = idMapper.getActionType(id);

            if (!"credit_opers".equals(name))
            {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }

            processCreditOpers(current);
        }
    }

    /**
     * Same order as processCreditAnswers: code check first, then the action type must be
     * deposit_opers.
     */
    private void processDepositAnswers(XmlElement node)
            throws DocSyncException, SinkerException, ParseException
    {
        if (node == null)
        {
        	return;
        }

        Enumeration e = node.children();

        while(e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();

            String id = current.attr("id");


            if(!"0".equals(current.attr("code")))
            {
                progressReporter.report(SyncProgress.finish("REQUDepositOpers", "ERR", Messages.get("Error"), current.attr("message")));
                continue;
            }

            String name = idMapper.getActionType(id);

            if (!"deposit_opers".equals(name))
            {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }

            processDepositOpers(current);
        }
    }

    /**
     * Replaces the whole MiniStatement table with the reply's items. The table is cleared before
     * parsing, so every reply that carries this section starts from empty. A card number that is
     * not among the client's card references throws and stops the remaining items. A section code
     * of "1" reports an error, but the items are still stored and counted.
     */
    @SneakyThrows
    private void processMiniStatements(XmlElement node)
    {
        if (node == null)
        {
        	return;
        }

        progressReporter.report(SyncProgress.start("REQUMiniStatements", Messages.get("MiniStatementRequest")));
        
        database.deleteByQuery(new ObjectQuery(MiniStatement.class, null));

        Enumeration e = node.children();
        int count = 0;
        
        while (e.hasMoreElements())
        {
        	XmlElement current = (XmlElement)e.nextElement();

            
            // The card is checked against the client's card references before anything is stored
            // for it.
            String cardNumber = getString(current, "CN");
            
            if (!cardExists(cardNumber))
            {
            	
            	throw new Exception( "Указанная карта с номером " + cardNumber + " не принадлежит клиенту");
            }

            MiniStatement ms = new MiniStatement();

            ms.cardNumber = cardNumber;
            ms.amountCurrency = getString(current, "AC");
            // The amount must be present and numeric; BigDecimal throws on null or malformed text.
            ms.amount = new BigDecimal(getString(current, "A"));
            ms.operType = getString(current, "OT");
            // Operation and statement dates here carry seconds.
            ms.operDate = getDateTime(current, "OD");
            ms.statementDate = getDateTime(current, "SD");
            database.insert(ms);
            count++;
        }
        
        // Only "1" counts as a server error; any other code, or none, reports OK with the count.
        if (!"1".equals(node.attr("code")))
        {
            progressReporter.report(
            	SyncProgress.finish("REQUMiniStatements", "OK", Messages.get("MiniStatementCount", Integer.toString(count))));
        }
        else
        {
            progressReporter.report(
                	SyncProgress.finish(
                			"REQUMiniStatements", "ERR", 
                			Messages.get("MiniStatementCount", Integer.toString(count)), 
                			Messages.get("ServerErrorMiniStatement")));
        }
        
        Handler.writeLog("Обновлено " + count + " операции по мини-выписке ");
    }
    
    /**
     * Replaces all CertificateInfo rows with the listed certificates. signGroup is a 1-based group
     * number that resetDocumentSign later turns into a bit, so group 3 becomes mask 4. The public
     * key info is Base64-decoded only when it is present.
     */
    private void saveCertificates(XmlElement node) throws DocSyncException
    {
        if (node == null)
        {
        	return;
        }
        
        ObjectQuery query = new ObjectQuery(CertificateInfo.class, null);
        database.deleteByQuery(query);
        
        for (Enumeration e = node.children("cert"); e.hasMoreElements();)
        {
            XmlElement current = (XmlElement)e.nextElement();

			CertificateInfo value = new CertificateInfo();
            value.keyId = current.attr("id");
            value.signGroup = Integer.parseInt(current.attr("signGroup"));
            // A non-numeric signGroup or keyStatus throws and stops the sync.
            value.statusKey = Integer.valueOf(current.attrValue("keyStatus"));
		    // Stores the toString output of the CERTIFICATE child, not its text().
		    value.cert = current.child("CERTIFICATE").toString();

            XmlElement pubKeyInfo = current.child("SUBJ_PUB_KEY_INFO");
            
		    if (pubKeyInfo != null)
		    {
                value.subjPubKeyInfo=Base64Codec.decode(pubKeyInfo.text());
            }

		    Handler.writeLog("DATA "+current.toString());
		    
		    database.insert(value);
        }
    }
    
    /**
     * Replaces the required signature count for each document type. A sign_num that is not an
     * integer throws and stops the sync.
     */
    private void saveDocSignNums(XmlElement node) throws DocSyncException
    {
        if (node == null)
        {
            return;
        }

        ObjectQuery query = new ObjectQuery(DocSignNum.class, null);
        database.deleteByQuery(query);

        for (Enumeration e = node.children("doc"); e.hasMoreElements();)
        {
            XmlElement current = (XmlElement)e.nextElement();

            DocSignNum signNumInfo = new DocSignNum();

            signNumInfo.docType = current.attr("type");
            signNumInfo.count = Integer.parseInt(current.attr("sign_num"));
            database.insert(signNumInfo);

        }
    }
    
    /**
     * Hands structured payment data to StructPayProcessor together with the client database. The
     * node may be null when the section is absent.
     */
    private void processStructPay(XmlElement node) throws DocSyncException
    {
        StructPayProcessor processor = new StructPayProcessor(database, node);
        processor.process();
    }

    /**
     * SKS operations follow the statement pattern: failures are reported under REQUSksOpers, and
     * successes must carry the sks_opers action type.
     */
    private void processSksAnswers(XmlElement node)
        throws DocSyncException, SinkerException, ParseException
    {
    	Handler.writeLog("[ServerResp] : processAnswSksOper answers [XML] = " + node);
    	
        if (node == null)
        {
        	return;
        }

        Enumeration e = node.children();

        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();

            if (!"0".equals(current.attr("code")))
            {
                progressReporter.report(SyncProgress.finish("REQUSksOpers", "ERR", Messages.get("Error"), current.attr("message")));
                continue;
            }

            String id = current.attr("id");
            String name = idMapper.getActionType(id);
            
            if (!"sks_opers".equals(name))
            {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }

            processSksOpers(current);
        }
    }
    
    
    /**
     * Applies the answers for one reference list, named by the ref element's name attribute. The
     * value IdMapper returns as the internal id depends on the action: for add it is the local
     * record key, parsed as a Long; for update it is matched against externalId. Returns false
     * when any failure was reported, which suppresses the REF OK message in processSyncData.
     */
    private boolean processRefItems(XmlElement ref)
        throws DocSyncException, SinkerException, IOException
    {
    	boolean doLog = true;
    			
        if (ref == null)
        {
            return doLog;
        }

        String refName = ref.attrValue("name");
        Enumeration e = ref.children();

        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement) e.nextElement();

            String id = current.attr("id");
            String name = idMapper.getActionType(id);
            String internalId = idMapper.getInternalId(id);
            
            String code = current.attr("code");
            
            if(!"0".equals(code))
            {
                // Some failures are consumed here without a report; they leave doLog unchanged.
                if(handleRecipientError(refName, code, internalId))
                {
                	continue;
                }
                
                progressReporter.report(SyncProgress.finish("REF", "ERR", Messages.get("Error"), current.attr("message")));
                
                doLog = false;

                // взависимости от типа справочника разный функционал
                if("trusted_recipients".equals(refName))
                {
                    // trusted_recipients failures get their own handling and skip the
                    // delete-status step below.
                    RecipientErrorHandler.handle(database, current, internalId, name);
                    continue;
                }
                
                // For a failed delete, the pending delete status is dropped as well.
                if (name.equals("delete"))
                {
                    addDeleteStatus(internalId, refName);
                }
                continue;
            }

            if (name.equals("add"))
            {
                // The answer text is a Cp1251-encoded record; its ID and V fields give the server
                // id and the version.
                InputStream is = new ByteArrayInputStream(current.text().getBytes("Cp1251"));
                DefaultContent dc = new DefaultContent(is, null);

                // The local record receives its new server id and version, and its
                // ReplicationStatus rows are then cleared so it is no longer pending.
                Reference record = (Reference)database.load(new Long(internalId));
                record.setExternalId((String)dc.getFieldValue("ID"));
                
                if ("trusted_recipients".equals(refName))
                {
  					record.setzHistory(current.attrValue("H"));
                }
                
                record.setVersion(Integer.parseInt((String)dc.getFieldValue("V")));

                database.update(new Long(internalId), record);

                ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                query.setParameter(0, new Long(internalId));

                database.deleteByQuery(query);
            }
            else if (name.equals("update"))
            {
                InputStream is = new ByteArrayInputStream(current.text().getBytes("Cp1251"));
                DefaultContent dc = new DefaultContent(is, null);
                
                ObjectQuery query = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}");
                query.setParameter(0, internalId);
                query.setParameter(1, refName);
                
                // Only the first matching record is updated; if none matches, the answer changes
                // nothing.
                SortableObjectSet result = database.query(query);
                
                if (result.size() > 0)
                {
                    Reference node = (Reference) result.getObject(0);
                    node.setExternalId(internalId);
                    node.setVersion(Integer.parseInt((String)dc.getFieldValue("V")));
                    
                    if ("trusted_recipients".equals(refName))
                    {
    					node.setzHistory(current.attrValue("H"));
                    }

                    database.update(result.getKey(0), node);

                    query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                    query.bind(0, result.getKey(0));
                    
                    database.deleteByQuery(query);
                }
            }
            else if (name.equals("delete"))
            {
                addDeleteStatus(internalId, refName);
            }
            else
            {
                // Any other action type aborts the sync with code 4.
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }
        }
        
        return doLog;
    }

    /**
     * Code "5" on ua_recipients or ua_mrecipients, in any letter case, removes the record and its
     * ReplicationStatus and returns true, so the caller skips reporting. Here internalId is taken
     * as the local record key. Any other combination returns false and changes nothing.
     */
    private boolean handleRecipientError(String refName, String code, String internalId)
    	throws DocSyncException
    {
    	if("5".equals(code) && ("ua_recipients".equalsIgnoreCase(refName) || "ua_mrecipients".equalsIgnoreCase(refName)))
        {
            ObjectQuery statusQuery =
                    new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, new Long(internalId));

            database.deleteByQuery(statusQuery);
            
            // удаляем запись справочника
            database.delete(Long.parseLong(internalId));
            
            return true;
        }
        
    	return false;
    }
    
    /**
     * A pending delete is tracked by a ReplicationStatus whose status text encodes the key and the
     * list. Internal id 42 in ua_recipients gives "delete/42;ua_recipients", and every row with
     * exactly that text is removed.
     */
    private void addDeleteStatus(String internalId, String refName)
        throws DocSyncException
    {
        ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "status=={0}");
        query.setParameter(0, "delete/"+internalId+";"+refName);
        database.deleteByQuery(query);
    }

    /**
     * A confirmed read-state change only clears the document's pending status; the document itself
     * is not touched. The request id is translated to the server id, and that to the local key
     * through internalIds.
     */
    private void processReaded(XmlElement node)
        throws DocSyncException
    {
        Long id = (Long)internalIds.get(idMapper.getInternalId(node.attr("id")));

        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);

        Handler.writeLog("Изменен статус прочитанности док-та по запросу c id: "
                        + node.attr("id") + " и ответу: " + node);
    }

    /**
     * A confirmed deletion removes the document, its ReplicationStatus rows and its IdMapClass
     * row, then both map entries. The maps are updated last because the IdMapClass row key is read
     * from recordIds.
     */
    private void removeDeletedDoc(XmlElement node)
        throws DocSyncException
    {
        String lid = idMapper.getInternalId(node.attr("id"));
        Long id = (Long)internalIds.get(lid);

        database.delete(id);
        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);
        database.delete((Long)recordIds.get(lid));
        internalIds.remove(lid);
        recordIds.remove(lid);

        Handler.writeLog("Удален док-т по запросу c id: "
                        + node.attr("id") + " и ответу: " + node);
    }

    /**
     * A confirmed insert gives the local document its server id and the server-side state. Until
     * this answer the document has no server id, so it is found through the local id IdMapper kept
     * for the request. The new server id then goes into internalIds and a new IdMapClass row, so
     * later answers, server documents in this reply and the next sync can resolve it.
     */
    private void processInsert(XmlElement node)
        throws DocSyncException, IOException
    {
        Handler.writeLog("[ServerResp] : INSERT");
        InputStream is = new ByteArrayInputStream(node.text().getBytes("Cp1251"));

        DefaultContent dc = new DefaultContent(is, null);

        Long id = idMapper.getLocalId(node.attr("id"));
        PersistentDocument pd = (PersistentDocument)database.load(id);

        String external = dc.getValue("ID");

        pd.setExternalID(external);
        pd.setStatus(Integer.parseInt(dc.getValue("ST")));
        pd.setVersion(Integer.parseInt(dc.getValue("V")));
        pd.setAttribule("H", dc.getValue("H"));
        pd.setAttribule("SGS", dc.getValue("SGS"));
        pd.setAttribule("M", dc.getValue("M"));
        pd.setAttribule("BID", dc.getValue("BID"));
        
        // Delivery documents copy a non-blank CHID into default content field 1. A blank or
        // missing CHID leaves that field as it was.
        if (pd.getType().startsWith("doc/delivery"))
        {
            String chid = dc.getValue("CHID");
            if (chid != null && chid.trim().length() != 0)
            	pd.getDefaultCont().set("1", chid);
        }
        
        database.update(id, pd);

        internalIds.put(external, id);
        IdMapClass map = new IdMapClass(external, id);
        // сохраняем мапинг ид в отдельной таблице
        Long rdid = database.insert(map);
        recordIds.put(external, rdid);

        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);

        Handler.writeLog("Добавлен док-т по запросу c id: " + node.attr("id")
                        + " и ответу: " + node);
    }

    /**
     * A confirmed update copies status, version, H, SGS, M, C, CC and BID from the answer into the
     * stored document, which is found by server id. SGM replaces the sign groups only when it is
     * present and non-empty. Returns the new status so that the caller can count 3004.
     */
    private int processUpdate(XmlElement node)
        throws DocSyncException, IOException
    {
        Handler.writeLog("[ServerResp] : UPDATE");
        
        InputStream is = new ByteArrayInputStream(node.text().getBytes("Cp1251"));
        DefaultContent dc = new DefaultContent(is, null);

        String externalId = idMapper.getInternalId(node.attr("id"));

        Long id = (Long)internalIds.get(externalId);

        PersistentDocument pd = (PersistentDocument)database.load(id);
        pd.setStatus(Integer.parseInt(dc.getValue("ST")));
        Handler.writeLog("[ServerResp] : UPDATE-->ST = " + dc.getValue("ST"));
        
        pd.setVersion(Integer.parseInt(dc.getValue("V")));
        pd.setAttribule("H",dc.getValue("H"));
        pd.setAttribule("SGS", dc.getValue("SGS"));
        String SGM = dc.getValue("SGM");
        
        if (SGM!=null && SGM.length()!=0)
        {
       	   pd.setSignGroups(Integer.parseInt(SGM));
        }
        
        pd.setAttribule("M",dc.getValue("M"));
        pd.setAttribule("C",dc.getValue("C"));
        pd.setAttribule("CC",dc.getValue("CC"));
        pd.setAttribule("BID",dc.getValue("BID"));
        
        database.update(id, pd);

        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);

        Handler.writeLog("Обновлен док-т по запросу c id: " + node.attr("id")
                        + " и ответу: " + node);
        return pd.getStatus();
    }
    
    /**
     * Works like processUpdate, with two differences: a document without a server id is found by
     * its local id, and all its DocumentSign rows are deleted after the state change.
     */
    private void processChangeDocState(XmlElement node)
        throws DocSyncException, IOException
    {
        Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE");
        
        InputStream is = new ByteArrayInputStream(node.text().getBytes("Cp1251"));
        DefaultContent dc = new DefaultContent(is, null);

        Long id = null;
        String externalId = idMapper.getInternalId(node.attr("id"));
        
        if (externalId == null)
        {
        	id = idMapper.getLocalId(node.attr("id"));
        }
        else
        {
        	id = (Long)internalIds.get(externalId);
        }

        PersistentDocument pd = (PersistentDocument)database.load(id);
        pd.setStatus(Integer.parseInt(dc.getValue("ST")));
        Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE-->ST = " + dc.getValue("ST"));
        
        pd.setVersion(Integer.parseInt(dc.getValue("V")));
        pd.setAttribule("H",dc.getValue("H"));
        pd.setAttribule("SGS", dc.getValue("SGS"));
        String SGM = dc.getValue("SGM");
        
        if (SGM!=null && SGM.length()!=0)
        {
       	   pd.setSignGroups(Integer.parseInt(dc.getValue("SGM")));
        }
        
        pd.setAttribule("M",dc.getValue("M"));
        pd.setAttribule("C",dc.getValue("C"));
        pd.setAttribule("CC",dc.getValue("CC"));
        pd.setAttribule("BID",dc.getValue("BID"));
        
        database.update(id, pd);

        deleteDocumentSigns(id);
        
        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);

        Handler.writeLog("Изменен статус док-та по запросу c id: "
        			            + node.attr("id") + " и ответу: " + node);
    }
    
    /**
     * Removes all stored signatures of one document, given its local key.
     */
    private void deleteDocumentSigns(Long id) throws DocSyncException
    {
        ObjectQuery query = new ObjectQuery(DocumentSign.class, "docId=={0}");
        query.setParameter(0, id);
        database.deleteByQuery(query);
    }
    
    /**
     * A confirmed signing copies the server's status and attributes. For agreement documents the
     * server's SGM is ORed with the local sign groups, so local groups are kept: local 1 and
     * server 2 give 3. Other document types take the server value as it is. M and AGD are applied
     * only when present. Afterwards the pending status and all local signatures are removed.
     */
    private int processSign(XmlElement node) throws DocSyncException, IOException
    {
        InputStream is = new ByteArrayInputStream(node.text().getBytes("Cp1251"));
        DefaultContent dc = new DefaultContent(is, null);

        Long id = null;
        String externalId = idMapper.getInternalId(node.attr("id"));
        
        if (externalId == null)
        {
        	id = idMapper.getLocalId(node.attr("id"));
        }
        else
        {
        	id = (Long)internalIds.get(externalId);
        }

        PersistentDocument pd = (PersistentDocument)database.load(id);
        pd.setStatus(Integer.parseInt(dc.getValue("ST")));
        pd.setVersion(Integer.parseInt(dc.getValue("V")));
        pd.setAttribule("H",dc.getValue("H"));
        pd.setAttribule("SGS", dc.getValue("SGS"));
        String SGM = dc.getValue("SGM");
        
        if (SGM!=null && SGM.length()!=0)
        {
        	int signGroups=Integer.parseInt(SGM);
        	
        	if (isAgreementDoc(pd))
            {
            	signGroups|=pd.getSignGroups();
            }
            pd.setSignGroups(signGroups);

        }
        
        pd.setAttribule("C",dc.getValue("C"));
        pd.setAttribule("CC",dc.getValue("CC"));
        pd.setAttribule("BID",dc.getValue("BID"));
        
        if (dc.getValue("M")!=null)
        {
            pd.setAttribule("M",dc.getValue("M"));
        }
        
        if (dc.getValue("AGD")!=null)
        {
           	pd.xcont.set("2",dc.getValue("AGD"));
        }
        
        database.update(id, pd);
        
        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);

        ObjectQuery query = new ObjectQuery(DocumentSign.class, "docId=={0}", new Object[]{id});
        database.deleteByQuery(query);

        Handler.writeLog("Подписан док-т по запросу c id: "
                        + node.attr("id") + " и ответу: " + node);
        return pd.getStatus();
    }
    
    /**
     * Undoes a failed signing. With one sign group set, all groups and SGS are cleared and the
     * status is rolled back. With several groups, only the group of the request's key is cleared
     * and SGS entries containing t=@ are dropped. Afterwards insert.sign and update.sign become
     * insert and update, any other pending status except insert or update is deleted, and local
     * signatures are removed.
     */
    private void resetDocumentSign(String requestId) throws DocSyncException
    {
        String internalId = idMapper.getInternalId(requestId);
        Long id = null;

        if (internalId == null)
        {
            id = idMapper.getLocalId(requestId);
        }
        else
        {
            id = (Long)internalIds.get(internalId);
        }

        PersistentDocument pd = (PersistentDocument)database.load(id);
        
        boolean isAgreementDoc = isAgreementDoc(pd);

        int signGroups = pd.getSignGroups();

        // With zero sign groups the document itself is left as it was; only the status handling
        // below applies.
        if (signGroups != 0)
        {
            // bitCount separates the single-group case from partial removal; groups 0b100 have one
            // bit set, groups 0b101 have two.
            int n = bitCount(signGroups);

            if(n == 1)
            {
                pd.setSignGroups(0);

                // A document without a server id gets a new SAVE history entry with status 9000
                // instead of a rollback to an earlier status.
                if(pd.getExternalID() == null)
                {
                    String action = pd.getAttribule("H");
                    StatusHistoryEntry status = new StatusHistoryEntry();

                    status.setDate(new Date());
                    status.setStatus(9000);// черновик
                    status.setAction(DocStatusMap.actionCodeByType("SAVE"));

                    pd.setAttribule("H", action + "\n" + status.format());
                    pd.setStatus(9000);
                }
                else
                {
                	// A document known to the server goes back to its last status other than 9003
                	// for agreements, or other than 9001 for everything else.
                	appendStatusHistory(pd, isAgreementDoc ? 9003 : 9001);
                }

                // With no group left, the whole signature list is dropped.
                pd.setAttribule("SGS", null);
            }
            else
            {   String certKeyId =idMapper.getKeyId(requestId);
		        // The request's key must belong to one of the stored certificates; otherwise the
		        // rollback stops with an IllegalStateException.
		        ObjectQuery query = new ObjectQuery(CertificateInfo.class, "keyId=={0}");
		        query.setParameter(0, certKeyId);
		        SortableObjectSet res = database.query(query);
		        if (res.size()==0)
	            {
	                Handler.writeLog("Ошибка при сбросе подписи док-та по запросу: "+ requestId +". Ключ не принадлежит клиенту.");
	                throw new IllegalStateException("Ключ не принадлежит клиенту. Запрос: "+ requestId);
	            }
		        CertificateInfo cerInfo=(CertificateInfo) res.getObject(0);
		        int signGroup=cerInfo.signGroup;
		        // Group numbers start at 1, so group n maps to bit n-1. signGroup 2 gives the mask
		        // ~0b10, which turns groups 0b111 into 0b101.
		        signGroup= 1 << (signGroup-1);
		        int mask = ~signGroup;
		        
                pd.setSignGroups(pd.getSignGroups() & mask);

                query = new ObjectQuery(DocumentSign.class, "docId=={0}", new Object[]{id});
		        res = database.query(query);

                // Signatures are counted before deleteDocumentSigns runs at the end of the method.
                // More than one stored signature sets 9003 or 9001; one or none sets 1003 or 1.
                if (res.size() > 1)
                {
                	pd.setStatus(isAgreementDoc ? 9003 : 9001);
                }
                else
                {
                	pd.setStatus(isAgreementDoc ? 1003 : 1);
                }
                
                String rawSigns = pd.getAttribule("SGS");
               
                if (rawSigns !=null)
                {
                    // чистим список ЭЦП
                    StringBuffer sb = new StringBuffer();
                    // Keeps only the SGS entries without t=@ and joins them again with #, so
                    // "a#t=@x#b" becomes "a#b". j tracks whether a separator is needed.
                    StringTokenizer st = new StringTokenizer(rawSigns,"#");
                    int j=0;
                    
                    while (st.hasMoreTokens())
                    {
                        String temp= st.nextToken();
                    	
                    	if (temp.indexOf("t=@")==-1)
                    	{
	                    	if (j!=0)
	                    	{
	                    	    sb.append('#');	
	                        }
                    	
                    		sb.append(temp);
                    		j++;
                    	}
                    }
                    
                    rawSigns=sb.toString();
                    pd.setAttribule("SGS",rawSigns);
                }
            }
        }

        database.update(id, pd);

        ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
        query.setParameter(0, id);
        SortableObjectSet result=database.query(query);

	    // Only the first ReplicationStatus row of the document is examined.
	    if (result.size() != 0)
	    {
	        ReplicationStatus rs=(ReplicationStatus) result.getObject(0);
            if ("insert.sign".equals(rs.status))
            {
            	rs.status = "insert";
                database.update(result.getKey(0), rs);
            }
            else if ("update.sign".equals(rs.status))
            {
            	rs.status = "update";
                database.update(result.getKey(0), rs);
            }
            else if (!("insert".equals(rs.status) || "update".equals(rs.status)))
            {
            	// Any pending status other than insert, update or their .sign forms is deleted.
            	replicationStatusQuery.setParameter(0, id);
                database.deleteByQuery(replicationStatusQuery);
            }
	    }

        deleteDocumentSigns(id);
        
        Handler.writeLog("Сброшена подпись док-та по запросу: " + requestId);
    }

    /**
     * Restores the most recent status that differs from the given one. H holds one history line
     * per newline, with tab-separated fields, and the status sits in a field starting with 4=; a
     * line without that field counts as 0. Scanning from the newest line, statuses 1, 9001, 9001
     * with status 9001 give 1. That status is appended as a SAVE entry and set on the document; if
     * no line differs, 0 is used.
     */
    private void appendStatusHistory(PersistentDocument pd, int status)
    {
         String action = pd.getAttribule("H");
         
         StringTokenizer  statuses = new StringTokenizer(action,"\n");
         Vector statusList = new Vector();
         
         while (statuses.hasMoreTokens())
         {
             String buf = statuses.nextToken();
             StringTokenizer fields = new StringTokenizer(buf,"\t");
             // Placeholder 0 for this line, replaced if a 4= field is found.
             statusList.addElement(new Integer(0));
            
             while (fields.hasMoreTokens())
             {
                 String field = fields.nextToken();
                
                 if (field.startsWith("4="))
                 {
					field = field.substring(2).trim();
					statusList.setElementAt(new Integer(field), statusList.size()-1);
                    break;
                 }
             }
         }
         
         int oldStatus = 0;
         if (statusList.size()>0)
         {
	         for (int j=statusList.size()-1; j>=0; j--)
	         {
	            if (((Integer)statusList.elementAt(j)).intValue()!=status)
	            {
	               oldStatus = ((Integer)statusList.elementAt(j)).intValue();
	               break;
	            }
	         }
         }

         StatusHistoryEntry entry = new StatusHistoryEntry();

         entry.setDate(new Date());
         entry.setStatus(oldStatus);
         entry.setAction(DocStatusMap.actionCodeByType("SAVE"));
         pd.setAttribule("H", action + "\n" + entry.format());
         pd.setStatus(oldStatus);
    }

    /**
     * A rejected deletion returns the document to its last status other than 9002 and clears its
     * pending status.
     */
    private void processCancelDelete(Long id, String requestId)
									        throws DocSyncException
    {
         PersistentDocument pd = (PersistentDocument)database.load(id);
         
         appendStatusHistory(pd, 9002);
         database.update(id, pd);
        
         replicationStatusQuery.setParameter(0, id);
         database.deleteByQuery(replicationStatusQuery);
        
         Handler.writeLog("Отменено локальное удаление документа по запросу: "
                                 + requestId);
    }

    /**
     * A confirmed receipt save sets RCPT_CH to "0" on the document, which is found by server id
     * or, when it has none, by local id.
     */
    private void processSaveRcpt(XmlElement response)
        throws DocSyncException
    {
        String externalId = idMapper.getInternalId(response.attr("id"));
        Long id = null;

        if (externalId == null)
        {
            id = idMapper.getLocalId(response.attr("id"));
        }
        else
        {
            id = (Long)internalIds.get(externalId);
        }

        PersistentDocument pd = (PersistentDocument)database.load(id);
        pd.setAttribule("RCPT_CH", "0");
        database.update(id, pd);
    }

    /**
     * A confirmed unlink deletes the local link record, found through the local id stored for the
     * request, together with its pending status.
     */
    private void processUnlink(XmlElement response)
        throws DocSyncException
    {
        Long id = idMapper.getLocalId((String)response.rawAttr("id"));

        database.delete(id);

        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);
    }

    /**
     * A confirmed link only clears the pending status; the link record stays.
     */
    private void processLink(XmlElement response)
        throws DocSyncException
    {
        Long id = idMapper.getLocalId((String)response.rawAttr("id"));

        replicationStatusQuery.setParameter(0, id);
        database.deleteByQuery(replicationStatusQuery);
    }

    /**
     * Collects every link in which the document takes part, whether as linkedId or as targetId.
     */
    private Vector findLinks(ObjectDatabase DB, Long id)
        throws DocSyncException
    {
        Vector linkList = new Vector();

        ObjectQuery query = new ObjectQuery(DocLinks.class, "linkedId=={0} || targetId=={1}");
        query.setParameter(0, id);
        query.setParameter(1, id);

        SortableObjectSet result = DB.query(query);

        for (int j = 0; j < result.size(); j++)
        {
            linkList.addElement(result.getObject(j));
        }

        return linkList;
    }

    /**
     * Applies documents pushed by the server. A delete element removes a known document together
     * with its links, mapping rows and pending statuses. An update element builds a new
     * PersistentDocument from the record, then either inserts it with a new id mapping or
     * overwrites the stored one. Types with no definition, or with fields that fail to parse, are
     * reported as REJECT entries and skipped.
     */
    protected void processDocs(XmlElement docs)
        throws DocSyncException, SinkerException, IOException
    {
        progressReporter.report(SyncProgress.start("PSSP-1", Messages.get("ProcessServerDocs")));
        
        int deleted = 0;
        int updated = 0;
        int inserted = 0;
        int visas = 0;

        Enumeration e = docs.children();

        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();
            String name = current.name();
            
            Handler.writeLog("[ServerResp] : processDocs (Обработка новых документов) : " + name);
            
            if (name.equals("delete"))
            {
                String rid = current.attr("id");
                Long id = (Long)internalIds.get(rid);
                
                // A document the client never had is ignored.
                if (id == null)
                {
                	continue;
                }

                Handler.writeLog(" Удаление: " + current);
                
                
                ObjectQuery delLinks;

                // Runs one pass per link found. Each pass deletes every link on the matching side,
                // so later passes for the same side find nothing more to delete.
                Vector deleteList =findLinks(database, id);

                for (int j = 0; j < deleteList.size(); j++)
                {
                    DocLinks temp= (DocLinks) deleteList.elementAt(j);
                    
                    // The Long key is unboxed for the comparison, which decides whether the
                    // document is the linked side or the target side of this link.
                    if(temp.linkedId == id)
                    {
                        Handler.writeLog(" Удаление линка linkedId = " + temp.linkedId);
                        delLinks = new ObjectQuery(DocLinks.class, "linkedId=={0}").setParameter(0, id);
                    }
                    else
                    {
                        Handler.writeLog(" Удаление линка targetId = " + temp.targetId);
                        delLinks = new ObjectQuery(DocLinks.class, "targetId=={0}").setParameter(0, id);
                    }
                    
                    SortableObjectSet getLinkStatus = database.query(delLinks);
                    
                    // Each link's pending status is deleted before the link itself, because it is
                    // looked up by the link's key.
                    for (int k = 0; k < getLinkStatus.size(); k++)
                    {
                    	Long linkId = getLinkStatus.getKey(k);
                    	
		                ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
		               	query.setParameter(0, linkId);
		               
		                SortableObjectSet result = database.query(query);
		               
		                if (result.size() != 0)
		                {
		                    database.delete(result.getKey(0));
		                }
                    }

                    database.deleteByQuery(delLinks);
                }
                

                // The document, its pending statuses and its IdMapClass row are deleted before the
                // map entries, because the mapping row key comes from recordIds.
                database.delete(id);
                Handler.writeLog(" Удален документ");
                database.deleteBy(replicationStatusQuery.setParameter(0, id));
                database.delete((Long)recordIds.get(rid));

                Handler.writeLog(" Удалены ссылки");
                internalIds.remove(rid);
                recordIds.remove(rid);
                
                deleted++;
            }
            else if (name.equals("update"))
            {
            	Handler.writeLog(" Обновление: " + current);
            	
                InputStream is = new ByteArrayInputStream(current.text()
                                .getBytes("Cp1251"));
                // metaDC is the content given to meta.loadFields; the rejection and inbox messages
                // below read their field values back from meta.
                DefaultContent dc = new DefaultContent(is, null);
                
                DefaultContent metaDC = new DefaultContent(is, null);
                
                PersistentDocument pd;
                DocumentMeta meta;

                String type = current.attr("type");
                
                // A type without a document definition is reported as rejected and skipped, not
                // treated as an error.
                if (Handler.getDocDefenition(type)==null)
                {
	                Handler.writeLog("Документ номер "+current.attr("id")+" пропущен."+
						                "Не найдено описание для документа типа "+type+".");
                    
                    progressReporter.report(
                        SyncProgress.finish("REJECT" + current.attr("id"), 
                            "OK", "", Messages.get("NotDocDefenition",new Object[]{type})));
                    
                    continue;
                }
                
                meta = DocumentRegistry.getMeta(current.attr("type"));
                
                // A type without registry meta is skipped without any report.
                if (meta == null)
                {
                	continue;
                }
                try
                {
                   
	                // A field parsing error arrives as a RuntimeException and skips only this
	                // document.
	                meta.loadFields(metaDC);
	                pd = new PersistentDocument();
	                pd.setType(meta.getType());
	                pd.setDefaultContent(meta.newDefaultContent());
	            }
                catch (RuntimeException em)
                {
                	Handler.writeLog("Документ номер "+current.attr("id")+" пропущен."+
   			                " Ошибка при разборе полей документа:"+em.getMessage());
                    
                    progressReporter.report(
						            SyncProgress.finish("REJECT" + current.attr("id"), 
						            		"OK", "", Messages.get("DocParsError",new Object[]{type})));
                    continue;
                }

                // For server documents the element id is the server id, and it is the key into
                // internalIds.
                String external = current.attr("id");
                pd.setExternalID(external);
                
                int status = Integer.parseInt(dc.getValue("ST"));
                
                pd.setStatus(status);
                Handler.writeLog("[ServerResp] : processDocs (Новый документ) [ST] --> " + dc.getValue("ST"));
               
                pd.setVersion(Integer.parseInt(dc.getValue("V")));
                pd.setAttribule("H", dc.getValue("H"));
                pd.setAttribule("SGS",dc.getValue("SGS"));
                
                // R is carried over only for these four types and only when its value is "1".
                if ((pd.getType().equals("doc/letter") || 
                		pd.getType().equals("doc/bank_ua_payment_request") || 
                		pd.getType().equals("doc/deposit_agreement") ||
                		pd.getType().equals("doc/cash_management_agreement")) && 
                		"1".equals(dc.getValue("R")))
                {
                	pd.setAttribule("R","1");
                }
                
                String SGM = dc.getValue("SGM");
              
                if (SGM!=null && SGM.length()!=0)
                {
                   	pd.setSignGroups(Integer.parseInt(SGM));
                }
                
                pd.setAttribule("M", dc.getValue("M"));
                pd.setAttribule("C", dc.getValue("C"));
                pd.setAttribule("CC",dc.getValue("CC"));
                pd.setAttribule("OWN",dc.getValue("OWN"));
                pd.setAttribule("RCPT",dc.getValue("RCPT"));
                pd.setAttribule("BID",dc.getValue("BID"));
                
                Handler.writeLog("[ServerResp] : ST = " + dc.getValue("ST"));
                
                // Status 6 reports a rejection built from the title, plus the number and date
                // where the type has them, and the value of M. Status 11 on a letter reports its
                // subject as an INBOX entry. Any other status reports nothing.
                switch (status)
                {
	                case 6:
	                	DocumentTypeInfo dti = DocumentRegistry.getTypeInfo(meta.getType());
	               	
	                    String message = meta.getTitle();
	                    
	                    if (dti.hasNumber())
	                   	 message = message + " N " + meta.getFieldValue("NUM_DOC");
	                    
	                    if (dti.hasDate())
	                   	 message = message + " " + Messages.get("DocFrom",meta.getFieldValue("DATE_DOC"));
	                    
	                   	message = message + ": " + dc.getValue("M");
	                   	
	                    progressReporter.report(SyncProgress.finish("REJECT" + external, "OK", "", message));
	                    break;
	                case 11:
	                   
	                	if ("doc/letter".equals(pd.getType()))
	                   	 	progressReporter.report(SyncProgress.finish("INBOX" + external, "OK","", meta.getFieldValue("SUBJ_LETTER")));
	                    
	             }

                // Inserts when the server id is unknown, otherwise overwrites the stored record.
                Long id = (Long)internalIds.get(external);

                if (id == null)
                {
                    // если не существует то добавляем
                    Long did = database.insert(pd);

                    // The mapping is saved as an IdMapClass row and mirrored in both maps, so
                    // later elements in this reply, later answers and the next sync can all find
                    // the document.
                    IdMapClass map = new IdMapClass(external, did);
                    // сохраняем мапинг ид в отдельной таблице
                    Long rdid = database.insert(map);
                    internalIds.put(external, did);
                    recordIds.put(external, rdid);
                    inserted++;

                    if (pd.getStatus() == 3004)
                    {
                        visas++;
                    }

                    Handler.writeLog(" Документ вставлен");
                }
                else
                {
                	// The stored copy is loaded first so that its attribute A carries over into
                	// the new record and its version can be compared.
                	PersistentDocument pdFind1 =  (PersistentDocument) (database.load(id));
					pd.setAttribule("A",pdFind1.getAttribule("A"));  
                    // обновляем если уже есть
                    database.update(id, pd);
                    
                    Handler.writeLog("[ServerResp] : processDocs (Документ существует-обновляем)[old ST] --> "+pdFind1.getStatus() );
                    Handler.writeLog("[ServerResp] : processDocs (Документ существует-обновляем)[per ST] --> "+pd.getStatus() );

                    // An update counts only when the version changed, so a document resent
                    // unchanged does not raise the count.
                    if (pdFind1.getVersion() != 
                    			                        pd.getVersion())
                    {
                        updated++;

                        if (pd.getStatus() == 3004)
                        {
                            visas++;
                        }
                    }

                    // The pending status is cleared only for a database that existed before this
                    // sync.
                    if (!newDatabase)
                    {
                        database.deleteBy(replicationStatusQuery.setParameter(0, id));
                    }

                    Handler.writeLog(" Документ обновлен");
                }
            }
            else
            {
                // Any element other than delete or update aborts the sync with code 4.
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }
        }

        String text = Messages.get("SyncStateInfo_3", new Object[]{Integer.toString(inserted), 
        						Integer.toString(updated), Integer.toString(deleted)});
        
        progressReporter.report(SyncProgress.finish("PSSP-1", "OK", "" + inserted + "/" + updated + "/" + deleted + "/" + 0 + "/" + 0 + "/" + visas,text));
        Handler.writeLog("На клиенте добавлено: " + inserted + ", обновлено: " + updated + ", удалено: " + deleted + " документов");
    }

    /**
     * Processes each body/ref dictionary in reply order.
     */
    private void processRefEntries(Enumeration e, String clientId)
        throws DocSyncException, SinkerException, IOException
    {
        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();
            processRefDictionary(current, clientId);
        }
    }

    /**
     * Updates one reference dictionary, with its version kept in the main database's single
     * RefsMetaInfo row. swift, ua_swift, currency and country replace entries in the main database
     * and record the new version. factoring_agreements and sales_contracts do the same but record
     * no version. The listed shared names apply a diff to the main database, and types known to
     * the registry go into the client database. Any other name aborts the sync with code 4.
     */
    protected void processRefDictionary(XmlElement node, String clientId) throws DocSyncException, SinkerException, IOException
    {
        String name = node.attr("name");

        Handler.writeLog("Обновление справочника: " + name);

        ObjectQuery query = new ObjectQuery(RefsMetaInfo.class, null);
        SortableObjectSet result = mainDatabase.query(query);

        if (result.size() != 1)
        {
            throw new RuntimeException(Messages.get("RefMetaNotFound", Integer.toString(result.size())));
        }

        RefsMetaInfo mi = (RefsMetaInfo)result.getObject(0);

        XmlElement diff;
        
        if ("swift".equals(name))
        {
            updateSwiftRefs(node.child("*"));
            mi.refs.set("swift", node.attr("version"));
        }
        else if ("ua_swift".equals(name))
        {
            updateUaSwiftRefs(node.child("*"));
            mi.refs.set("ua_swift", node.attr("version"));
        }
        else if ("currency".equals(name))
        {
            updateRefList(node.child("*"), "currency");
            mi.refs.set("currency", node.attr("version"));
        }
        else if ("country".equals(name))
        {
            updateRefList(node.child("*"), "country");
            mi.refs.set("country", node.attr("version"));
        }
        else if ("factoring_agreements".equals(name))
        {
            updateRefList(node.child("*"), "factoring_agreements");
        }
        else if ("sales_contracts".equals(name))
        {
        	updateRefList(node.child("*"), "sales_contracts");
        }
        else if ("deposit_oper_types".equals(name) || 
        		 "doc_statuses".equals(name) ||
        		 "bank_branches".equals(name) ||
        		 "mini_statement_oper_type".equals(name) ||
        		 "ru_swift".equals(name) ||
        		 "tp2scp".equals(name) ||
        		 "currency_pairs".equals(name) ||
        		 "instant_transfer_types".equals(name) ||
        		 "interest_payment".equals(name) ||
        		 "deposit_terms".equals(name) || 
        		 "branch_props".equals(name) ||
        		 "deposit_interest_payment".equals(name) ||
        		 "deposit_order_rates".equals(name) ||
        		 "cc_notice".equals(name) ||
        		 "cc_statuses".equals(name) ||
        		 "card_limit_types".equals(name) ||
        		 "card_limit_cycles".equals(name) || 
        		 "deposit_interest_rates".equals(name) ||
        		 "ua_payment_payments_kinds".equals(name) || 
        		 "universal_request_templates".equals(name) || 
        		 "pay_sheet_transfer_types".equals(name) || 
        		 "e_contracts_templates".equals(name) ||
        		 "signers_details".equals(name) ||
        		 "paysheet_payment_priority".equals(name))
        {
            // The shared lists accept only diffs; a refresh element for them is ignored.
            diff = node.child("diff");
            
	        if (diff != null)
	        {
                applyRefDiff(diff, name, mainDatabase);
            }
        }
        else if (DocumentRegistry.hasRefType(name))
        {
            // A refresh reloads the client's list, then the version key <name>.<clientId> is set
            // to an empty string. A diff may follow in the same node.
            XmlElement refresh = node.child("refresh");

            if (refresh != null)
            {
                processRefUpdate(refresh, name);
                mi.refs.set(name+"."+clientId,"");
            }

            diff = node.child("diff");

            if (diff != null)
            {
                applyRefDiff(diff, name, database);
            }
        }
        else
        {
            throw new SinkerException(4, Messages.get("ServerRespError"));
        }
        
        // The metadata row is written even when only a diff was applied.
        mainDatabase.update(result.getKey(0), mi);
        
        Handler.writeLog("Информация о справочнике обновлена");
    }

    protected void onRefsProcessed(XmlElement refListNode) throws DocSyncException
    {
    }
    
    /**
     * Re-registers the Reference class on the client database, then inserts every item of the
     * refresh. database must be an ObjectDatabaseImpl, because it is cast without a check.
     */
    protected void processRefUpdate(XmlElement node, String refName) throws DocSyncException, SinkerException, IOException
    {
    	ObjectDatabaseImpl impl = (ObjectDatabaseImpl) database;
    	
    	if(impl.registeredClassNames().contains(Reference.class.getName()))
    	{
    		impl.unregisterClass(Reference.class.getName());
    	}
    	
    	
    	impl.registerClassName(Reference.class.getName()); 
    	
        for (Enumeration e = node.children("item"); e.hasMoreElements();)
        {
            Reference ref = parseReference((XmlElement)e.nextElement(), refName);
            
            impl.insert(ref);
        }
    }

    /**
     * Applies deletes, then adds, then updates to destDb. Because deletes run first, a diff that
     * deletes and re-adds the same id ends with the added row. Adds insert without looking for an
     * existing row, and updates change only rows that exist. trusted_recipients entries also take
     * their history from attribute H.
     */
    protected void applyRefDiff(XmlElement diff, String refName, ObjectDatabase destDb) throws DocSyncException, SinkerException, IOException
    {
        int added = 0;
        int updated = 0;
        int deleted = 0;

        Enumeration e = diff.children("delete");

        while (e.hasMoreElements())
        {
            deleteRef((XmlElement)e.nextElement(), refName, destDb);
            deleted++;
        }

        e = diff.children("add");

        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();
            Reference value = parseReference(current, refName);
            
            if ("trusted_recipients".equals(value.getName()))
            {
				value.setzHistory(current.attrValue("H"));
            }
            
            destDb.insert(value);

            added++;
        }

        e = diff.children("update");

        while (e.hasMoreElements())
        {
            XmlElement current = (XmlElement)e.nextElement();
            Reference value = parseReference(current, refName);

            SortableObjectSet result = destDb.query(
                            new ObjectQuery(Reference.class, "externalId=={0} && name=={1}")
                                                .setParameter(0, value.getExternalId()).bind(1, refName));

            if (result.size() > 0)
            {
                Long oid = result.getKey(0);

            	if ("trusted_recipients".equals(value.getName()))
                {
					value.setzHistory(current.attrValue("H"));
                }
            	
                destDb.update(oid, value);
                updated++;
            }
        }

        Handler.writeLog("Добавлено: " + added + ", обновлено: " +
                            updated + ", удалено: " + deleted);
    }

    /**
     * Builds a Reference from a Cp1251 record. The id and version fields are required, and a
     * version that is not an integer throws. The type must be known to DocumentRegistry, or the
     * sync aborts with code 4.
     */
    protected Reference parseReference(XmlElement node, String refName)
        throws SinkerException, IOException
    {
        if (!DocumentRegistry.hasRefType(refName))
        {
            throw new SinkerException(4, Messages.get("ServerRespError"));
        }

        Reference ref = new Reference();
        ref.setName(refName);

        DefaultContent content = new DefaultContent(new ByteArrayInputStream(
                        node.text().getBytes("Cp1251")), "Cp1251");

        ref.setExternalId((String)content.getFieldValue("id"));
        ref.setVersion(Integer.parseInt((String)content.getFieldValue("version")));
        ref.fromDefaultContent(content);

        return ref;
    }

    /**
     * Deletes by server id within one list; a missing id attribute falls back to "0".
     */
    protected void deleteRef(XmlElement node, String refName, ObjectDatabase destDb) throws DocSyncException
    {
        String id = node.attr("id", "0");

        destDb.deleteBy(new ObjectQuery(Reference.class, "externalId=={0} && name=={1}")
                            .setParameter(0, id).bind(1, refName));
    }

    /**
     * Wraps a simple diff of the swift list in the main database with progress events.
     */
    protected void updateSwiftRefs(XmlElement node)
        throws DocSyncException, SinkerException, IOException
    {
        Handler.writeLog("Обновление справочника SWIFT");

        progressReporter.report(SyncProgress.start("RESPUpdSwift", Messages.get("RefreshSwiftRef")));

        applySimpleRefDiff(node, "swift");

        progressReporter.report(SyncProgress.finish("RESPUpdSwift", "OK", "OK"));
    }

    /**
     * Parses a line-based record. The first line is skipped and the next five go to fields 3, 0,
     * 2, 4 and 1 in that order, with empty lines becoming null. The server id is field 0, taken
     * from the third line. The text needs at least six lines, because each line read is
     * dereferenced.
     */
    private Reference parseSwiftRef(String value)
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new StringReader(value));
        String current;

        current = reader.readLine();

        DefaultContent content = new DefaultContent(null);

        current = reader.readLine();
        content.add("3", (current.length() == 0) ? null : current);

        current = reader.readLine();
        content.add("0", (current.length() == 0) ? null : current);

        current = reader.readLine();
        content.add("2", (current.length() == 0) ? null : current);

        current = reader.readLine();
        content.add("4", (current.length() == 0) ? null : current);

        current = reader.readLine();
        content.add("1", (current.length() == 0) ? null : current);

        Reference ref = new Reference();
        ref.setName("swift");
        ref.setExternalId(content.getValue("0"));
        ref.fromDefaultContent(content);

        return ref;
    }

    /**
     * Same as updateSwiftRefs, for the ua_swift list.
     */
    protected void updateUaSwiftRefs(XmlElement node)
        throws DocSyncException, SinkerException, IOException
    {
        progressReporter.report(SyncProgress.start("RESPUpdMfo", Messages.get("RefreshMFORef")));
        
        applySimpleRefDiff(node, "ua_swift");
        
        progressReporter.report(SyncProgress.finish("RESPUpdMfo", "OK", "OK"));
    }

    /**
     * Puts the code and name attributes into fields 0 and 1; the code also serves as the server
     * id.
     */
    private Reference parseUaSwiftRef(XmlElement node)
    {
        DefaultContent content = new DefaultContent(null);

        content.add("0", node.attrValue("code"));
        content.add("1", node.attrValue("name"));

        Reference ref = new Reference();
        ref.setName("ua_swift");
        ref.setExternalId(content.getValue("0"));
        ref.fromDefaultContent(content);

        return ref;
    }
    
    /**
     * Applies delete-item and save-item entries to a list in the main database. save-item inserts
     * when no row has that id and updates otherwise. A node that is not a diff changes nothing,
     * but progress is still reported, and an unknown entry aborts with code 4. refName is written
     * into the filter text in quotes.
     */
    private void updateRefList(XmlElement diff , String refName) throws DocSyncException, SinkerException, IOException
    {
        Handler.writeLog("Обновление справочника");

        progressReporter.report(SyncProgress.start("RESPUpdCur", Messages.get("RefreshCurRef")));

        if ("diff".equals(diff.name()))
        {
            Enumeration e = diff.children();

            Reference value = null;
            XmlElement current = null;

            while (e.hasMoreElements())
            {
                current = (XmlElement)e.nextElement();

                if (current.name().equals("delete-item"))
                {
                    ObjectQuery query = null;

                    query = new ObjectQuery(Reference.class, "externalId=={0} && name==\""+refName+"\"");
                    query.bind(0, current.attrValue("id"));

                    mainDatabase.deleteByQuery(query);

                    Handler.writeLog("Удалена запись с id " + current.attrValue("id"));
                }
                else if (current.name().equals("save-item"))
                {
                	value = parseRefByType(current.text(), refName);

                    ObjectQuery query = new ObjectQuery(Reference.class, "externalId=={0} && name==\""+refName+"\"");
                    query.setParameter(0, value.getExternalId());

                    SortableObjectSet result = mainDatabase.query(query);

                    if (result.size() != 0)
                    {
                        mainDatabase.update(result.getKey(0), value);
                        // content[2] is used only for the log line.
                        Handler.writeLog("Обновлен " + value.content[2]);
                    }
                    else
                    {
                        mainDatabase.insert(value);
                        Handler.writeLog("Вставлен " + value.content[2]);
                    }
                }
                else
                {
                    throw new SinkerException(4, Messages.get("ServerRespError"));
                }
            }
        }

        progressReporter.report(SyncProgress.finish("RESPUpdCur", "OK", "OK"));
    }

    /**
     * Parses a line-based record: the first line is skipped and the second is the server id. The
     * following lines fill fields 0 onward: 9 of them for factoring_agreements, 14 for
     * sales_contracts and 5 otherwise. currency reads five more lines into fields 5, 6, 9, 8 and
     * 7, where an empty field 6 becomes "2". Empty lines become null, and too few lines make
     * readLine return null and the length call throw.
     */
    private Reference parseRefByType(String value, String refName) throws IOException
    {
    	BufferedReader reader = new BufferedReader(new StringReader(value));
        String current;
        DefaultContent content = new DefaultContent(null);
        
        int valInc = 0;
        
        current = reader.readLine();
        current = reader.readLine();
        String externalID = current;
        
        int baseCount = "factoring_agreements".equals(refName) ? 9 : 
        				"sales_contracts".equals(refName) ? 14 : 5; 
        
        // Fields are numbered from 0 in line order.
        for (int i = 0; i < baseCount; i++)
        {
        	current = reader.readLine();
            content.add((i+valInc)+"", (current.length() == 0) ? null : current);
        }
        
        if ("currency".equals(refName))
        {
            current = reader.readLine();
            content.add("5", (current.length() == 0) ? null : current);
            
            current = reader.readLine();
            content.add("6", (current.length() == 0) ? "2" : current);
            
            current = reader.readLine();
            content.add("9", (current.length() == 0) ? null : current);
            
            current = reader.readLine();
            content.add("8", (current.length() == 0) ? null : current);
            
            current = reader.readLine();
            content.add("7", (current.length() == 0) ? null : current);
        }
        
        Reference ref = new Reference();
        ref.setName(refName);
        ref.setExternalId(externalID);
        ref.fromDefaultContent(content);
		
        return ref;
    }
    
    /**
     * Used for the swift and ua_swift lists. delete removes the row whose server id equals the
     * element's text; add and update both insert or update by server id. A node that is not a
     * diff, or any other entry, aborts with code 4.
     */
    private void applySimpleRefDiff(XmlElement diff, String refName)
        throws DocSyncException, SinkerException, IOException
    {
        if ("diff".equals(diff.name()))
        {
            Enumeration e = diff.children();

            Reference value = null;
            XmlElement current = null;

            while (e.hasMoreElements())
            {
                current = (XmlElement)e.nextElement();

                if (current.name().equals("delete"))
                {
                    ObjectQuery query = null;

                    query = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}");
                    query.bind(0, current.text()).bind(1, refName) ;

                    if (mainDatabase.deleteByQuery(query) > 0)
                    {
                        Handler.writeLog("Удален " + current.text());
                    }
                }
                else if ( (current.name().equals("add")) || (current.name().equals("update")))
                {
                    value = parseRefForType(current, refName);

                    ObjectQuery query = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}");
                    query.setParameter(0, value.getExternalId()).bind(1, refName);

                    SortableObjectSet result = mainDatabase.query(query);

                    if (result.size() != 0)
                    {
                        mainDatabase.update(result.getKey(0), value);
                        Handler.writeLog("Обновлен " + value.getExternalId());
                    }
                    else
                    {
                        mainDatabase.insert(value);
                        Handler.writeLog("Вставлен " + value.getExternalId());
                    }
                }
                else
                {
                    throw new SinkerException(4, Messages.get("ServerRespError"));
                }
            }
        }
        else
        {
            throw new SinkerException(4, Messages.get("ServerRespError"));
        }
    }

    /**
     * Handles only swift and ua_swift; any other name yields null.
     */
    private Reference parseRefForType(XmlElement node, String refName) throws IOException
    {
    	Reference reference = null;
    	
    	if ("swift".equals(refName))
    	{
    		reference = parseSwiftRef(node.text());
    	}
    	else if ("ua_swift".equals(refName))
    	{
    		reference = parseUaSwiftRef(node);
    	}
    	
    	return reference;
    }

    /**
     * Replaces the stored statement for the requested period with the answer's data. The period
     * runs from IdMapper's database-format start date up to, but not including, the day after the
     * request date, so the request day is covered. With cardFeatureFlag "1" and a coper element,
     * only card operations and saldos are replaced and the method returns. Otherwise account
     * operations, saldos and account details are processed and the count is reported.
     */
    private void processAccountOpers(XmlElement node)
        throws DocSyncException, ParseException
    {
        String id = node.attrValue("id");
        String begDate = idMapper.getDbDate(id);

        // tempDate is moved one day forward through Date's lenient setter, which rolls over month
        // ends: day 31 of a 31-day month becomes day 1 of the next month. requestDate keeps the
        // unshifted day for the message.
        Date tempDate = dateFormat.parse(idMapper.getDateString(id));
        Date requestDate = (Date) tempDate.clone();
        tempDate.setDate(tempDate.getDate()+1);
        String endDate = dateFormat.format(tempDate);

        Enumeration cardOpersList = node.children("coper");

        if (cardFeatureFlag.equals("1") && cardOpersList.hasMoreElements())
        {
            XmlElement cardOpers = (XmlElement)cardOpersList.nextElement();

            // The date bounds are spliced into the filter as quoted strings.
            ObjectQuery query = new ObjectQuery(CardOperation.class, "operDate>='" +
                                                begDate + "' && operDate<'" + endDate + "'");

            database.deleteByQuery(query);

            ObjectQuery querySaldo = new ObjectQuery(CardSaldo.class, "date>='" +
                                                begDate + "' && date<'" + endDate + "'");

            database.deleteByQuery(querySaldo);

            Enumeration opers = cardOpers.children("card_oper");

            while (opers.hasMoreElements())
            {
                saveCardOper((XmlElement)opers.nextElement());
            }

            Enumeration saldos = cardOpers.children("card_saldo");

            while (saldos.hasMoreElements())
            {
                saveCardSaldo((XmlElement)saldos.nextElement());
            }

            return;
        }

        // начало периода выписки может прийти от сервера
        Enumeration reportBegin = node.children("BRD");
        String reportBegDate;

        // The server may send an earlier statement start. Operations are then deleted from that
        // date, while saldos still use the requested start.
        if (reportBegin.hasMoreElements())
        {
            reportBegDate = getString((XmlElement)reportBegin.nextElement(), "BEGIN_REPORT_DATE");
        }
        else
        {
            reportBegDate = begDate;
        }

        ObjectQuery query = new ObjectQuery(AccountOperation.class, "date>='" +
                                                reportBegDate + "' && date<'" + endDate + "'");

        database.deleteByQuery(query);

        ObjectQuery querySaldo = new ObjectQuery(AccountSaldo.class, "date>='" +
                                                begDate + "' && date<'" + endDate + "'");

        database.deleteByQuery(querySaldo);

        for (Enumeration e = node.children("account_details"); e.hasMoreElements();)
        {
            XmlElement current = (XmlElement)e.nextElement();

            String dt = getString(current, "D");
            // An account detail dated after the end bound is reported as an error but does not
            // stop processing.
            if (dateFormat.parse(dt).after(tempDate))
            {
                progressReporter.report(SyncProgress.finish("REQUOpers", "ERR", Messages.get("Error"),
                        MessageFormat.format(Messages.get("AccDateError"),getString(current, "A"),getString(current, "C"))));
            }
        }

        int count = 0;
        Enumeration items = node.children("item");

        while (items.hasMoreElements())
        {
            saveAccountOper((XmlElement)items.nextElement());
            count++;
        }

        Enumeration itms = node.children("saldo");

        while (itms.hasMoreElements())
        {
            saveAccountSaldo((XmlElement)itms.nextElement(), "saldo");
        }

        Enumeration ddls = node.children("account_details");

        while (ddls.hasMoreElements())
        {
            updateAccountInfo((XmlElement)ddls.nextElement());
        }

        String text;

        // A positive statements limit, from the client attributes or the header properties, adds a
        // note that names the period actually covered.
        if (getStatementsLimit(xmlResponse) > 0)
        {
            text = "<html>" + Messages.get("OpersCount", Integer.valueOf(count))
                    + Messages.get("OpersCountExceeded", reportBegDate, dateFormat.format(requestDate)) + "</html>";
        }
        else
        {
            text = Messages.get("OpersCount", Integer.toString(count));
        }

        progressReporter.report(SyncProgress.finish("REQUOpers", "OK", text));
        Handler.writeLog("Обновлено " + count + " операции по запросу: " + idMapper.toString(id));
    }

    /**
     * Replaces the main database's rates for the request's date range, inclusive at both ends. It
     * then reads consecutive records from the Cp1251 text until a record with no keys appears.
     * Empty buy or sale rates are stored as 0.0.
     */
    protected void processRatesBody(XmlElement node)
        throws DocSyncException, IOException, ParseException
    {
    	String id = node.attrValue("id");
		ObjectQuery query = createRatesQuery(
							idMapper.getDbDate(id),idMapper.getDateString(id));

        mainDatabase.deleteByQuery(query);

        InputStream is = new ByteArrayInputStream(node.text().getBytes("Cp1251"));
        int count = 0;
        UARate value = new UARate();
        
        DefaultContent content = new DefaultContent(is, null);
        
        // Each pass reads the next record from the same stream; a record without keys ends the
        // loop.
        while(content.getNumKeys() != 0)
        {
            value.currencyDate = dateFormat.parse((String) content.getFieldValue("CURRENCY_DATE"));
            value.currency = (String) content.getFieldValue("CURRENCY");
            value.nbuRate = (String) content.getFieldValue("NBU_RATE");

            String rate = (String) content.getFieldValue("BUY_RATE");
            // Empty rate text would not parse as a number, so it becomes 0.0.
            value.buyRate = new BigDecimal(rate.length() != 0 ? rate:"0.0");

            rate = (String) content.getFieldValue("SALE_RATE");
            value.saleRate =new BigDecimal(rate.length() != 0 ? rate:"0.0");

            mainDatabase.insert(value);
            content = new DefaultContent(is, null);
            count++;
        }

        progressReporter.report(SyncProgress.finish("REQURates", "OK", Messages.get("RatesCount", Integer.toString(count))));
        
        Handler.writeLog("Получено " + count + " курсов по запросу: " + idMapper.toString(id));
    }

    /**
     * Inclusive at both ends, unlike the half-open ranges used for statements.
     */
    protected ObjectQuery createRatesQuery(String begDate, String endDate)
            throws DocSyncException
    {
        ObjectQuery query = new ObjectQuery(UARate.class, "currencyDate>='" + begDate + "' && currencyDate<='" + endDate + "'");

        return query;
    }

    /**
     * Replaces aquiring or equaring operations in the half-open range from the request start to
     * the day after the request date. Aquiring rows are matched on transDate, equaring rows on
     * operDate.
     */
    private void processEquaringOpers(XmlElement node, boolean isAcquiring)
        throws DocSyncException, ParseException
    {
        String id = node.attrValue("id");
        String begDate = idMapper.getDbDate(id);

        Date tempDate = dateFormat.parse(idMapper.getDateString(id));
        tempDate.setDate(tempDate.getDate()+1);
        String endDate = dateFormat.format(tempDate);

        ObjectQuery query; 

        if (isAcquiring)
        {
	           query = new ObjectQuery(AquiringOperation.class, "transDate>='" +
	                                            begDate + "' && transDate<'" + endDate + "'");
	    
	           database.deleteByQuery(query);
        }
        else
        {
	           query = new ObjectQuery(EquaringOperation.class, "operDate>='" +
	                                        begDate + "' && operDate<'" + endDate + "'");
	    
	           database.deleteByQuery(query);

        }

        int count = 0;
        Enumeration items = node.children("item");

        while (items.hasMoreElements())
        {
            if (isAcquiring)
            {
                saveAquiringOper((XmlElement) items.nextElement());
            } else {
                saveEquaringOper((XmlElement) items.nextElement());
            }
            count++;
        }

        progressReporter.report(SyncProgress.finish("REQUEquaring", "OK", Messages.get("EquaringOpersCount", Integer.toString(count))));
        Handler.writeLog("Обновлено " + count + " операции по запросу: " + idMapper.toString(id));
    }

    /**
     * ID is required. Amounts, percentages and compensation fields are optional and stay null when
     * absent, and compensNum defaults to 0.
     */
    private void saveEquaringOper(XmlElement item)
        throws DocSyncException, ParseException
    {
        EquaringOperation eo = new EquaringOperation();

        eo.operId = new BigDecimal(getString(item, "ID"));
        eo.shopId = getString(item, "SID");
        eo.terminalId = getString(item, "TID");
        eo.operDate = getDateTimeOnly(item, "OD");
        eo.cycleDate = getDate(item, "CD");
        eo.slipNumber = getString(item, "SN");
        eo.binCode = getString(item, "BC");
        eo.cardNumber = getString(item, "CN");
        eo.operCode = getString(item, "OC");
        eo.amount = getString(item, "A") == null ? null : new BigDecimal(getString(item, "A"));
        eo.feeAmount = getString(item, "FA") == null ? null : new BigDecimal(getString(item, "FA"));
        eo.compensAmount = getString(item, "C_A") == null ? null : new BigDecimal(getString(item, "C_A"));
        eo.operationId = getString(item, "OID");
        eo.cycleCode = getString(item, "CC");
        eo.compensDate = getDate(item, "C_D");
        eo.feePercent = getString(item, "FP") == null ? null : new BigDecimal(getString(item, "FP"));
        eo.compensNum = getString(item, "C_N") == null ? 0 : new Integer(getString(item, "C_N")).intValue();

        database.insert(eo);
    }

    /**
     * Amount, fee percent and fee amount are required, since BigDecimal throws on a null string. A
     * missing card bank code becomes 0.
     */
    private void saveAquiringOper(XmlElement item)
        throws DocSyncException, ParseException
    {
        AquiringOperation aq = new AquiringOperation();
        
        aq.terminalId = getString(item, "T_ID");
        aq.transDate = getDateTimeOnly(item,"T_D");
        aq.xprocDate = getDate(item, "P_D");
        aq.cardNumber = getString(item, "C_N");
        aq.transCode = getString(item, "T_C");
        aq.amount = new BigDecimal(getString(item, "A"));
        aq.feePercent = new BigDecimal(getString(item, "F_P"));
        aq.feeAmount = new BigDecimal(getString(item, "F_A"));
        aq.xcardBnk = getInt(item, "C_B");
        
        database.insert(aq);
    }

    /**
     * Replaces credit operations by operDate in the half-open request range and reports the count.
     */
    private void processCreditOpers(XmlElement node)
        throws DocSyncException, ParseException
    {
        String id = node.attrValue("id");
        String begDate = idMapper.getDbDate(id);

        Date tempDate = dateFormat.parse(idMapper.getDateString(id));
        tempDate.setDate(tempDate.getDate()+1);
        String endDate = dateFormat.format(tempDate);

        ObjectQuery query = new ObjectQuery(CreditOperation.class, "operDate>='" +
                                                begDate + "' && operDate<'" + endDate + "'");

        database.deleteByQuery(query);

        int count = 0;
        Enumeration items = node.children("item");

        while (items.hasMoreElements())
        {
            saveCreditOper((XmlElement)items.nextElement());
            count++;
        }

        progressReporter.report(SyncProgress.finish("REQUCreditOpers", "OK", Messages.get("CreditOpersCount", Integer.toString(count))));
        Handler.writeLog("Обновлено " + count + " операции по запросу: " + idMapper.toString(id));
    }

    /**
     * Only ID is required; a missing operation type becomes 0, and missing amounts stay null.
     */
    private void saveCreditOper(XmlElement item)
        throws DocSyncException, ParseException
    {
        CreditOperation co = new CreditOperation();

        co.creditId = new BigDecimal(getString(item, "ID"));
        co.operType = (getString(item, "OT") == null) ? 0 : new Integer(getString(item, "OT")).intValue();
        co.operCurrency = getString(item, "CUR");
        co.operDate = getDate(item, "OD");
        co.amountDebt = getString(item, "DBT") == null ? null : new BigDecimal(getString(item, "DBT"));
        co.uahAmountDebt = getString(item, "DBT_UAH") == null ? null : new BigDecimal(getString(item, "DBT_UAH"));
        co.amountPercent = getString(item, "PER") == null ? null : new BigDecimal(getString(item, "PER"));
        co.uahAmountPercent = getString(item, "PER_UAH") == null ? null : new BigDecimal(getString(item, "PER_UAH"));
        co.amountCommiss = getString(item, "COM") == null ? null : new BigDecimal(getString(item, "COM"));
        co.amountPenalty = getString(item, "PEN") == null ? null : new BigDecimal(getString(item, "PEN"));

        database.insert(co);
    }

    /**
     * Replaces deposit operations by operDate in the half-open request range and reports the
     * count.
     */
    private void processDepositOpers(XmlElement node)
        throws DocSyncException, ParseException
    {
        String id = node.attrValue("id");
        String begDate = idMapper.getDbDate(id);

        Date tempDate = dateFormat.parse(idMapper.getDateString(id));
        tempDate.setDate(tempDate.getDate()+1);
        String endDate = dateFormat.format(tempDate);

        ObjectQuery query = new ObjectQuery(DepositOperation.class, "operDate>='" +
                                                begDate + "' && operDate<'" + endDate + "'");

        database.deleteByQuery(query);

        int count = 0;
        Enumeration items = node.children("item");

        while (items.hasMoreElements())
        {
            saveDepositOper((XmlElement)items.nextElement());
            count++;
        }

        progressReporter.report(SyncProgress.finish("REQUDepositOpers", "OK", Messages.get("DepositOpersCount", Integer.toString(count))));
        Handler.writeLog("Обновлено " + count + " операции по запросу: " + idMapper.toString(id));
    }

    /**
     * ID, OT and AM are required; other numbers, including percentDays, stay null when absent.
     */
    private void saveDepositOper(XmlElement item)
        throws DocSyncException, ParseException
    {
        DepositOperation dp = new DepositOperation();

        dp.accountId = new BigDecimal(getString(item, "ID"));
        dp.operType = new Integer(getString(item, "OT"));
        dp.operDate = getDate(item, "OD");
        dp.amount = new BigDecimal(getString(item, "AM"));
        dp.amountUAH = getString(item, "AMU") == null ? null : new BigDecimal(getString(item, "AMU"));
        dp.rate = getString(item, "RT") == null ? null : new BigDecimal(getString(item, "RT"));
        dp.operDetails = getString(item, "DT");
        dp.percentDateFrom = getDate(item, "PDF");
        dp.percentDateTo = getDate(item, "PDT");
        dp.percentDays = getString(item, "PD") == null ? null : new Integer(getString(item, "PD"));

        database.insert(dp);
    }

    /**
     * Replaces SKS operations by transDate and SKS saldos by saldoDate over the same half-open
     * range.
     */
    private void processSksOpers(XmlElement node)
        throws DocSyncException, ParseException
    {
        String id = node.attrValue("id");
        String begDate = idMapper.getDbDate(id);

        Date tempDate = dateFormat.parse(idMapper.getDateString(id));
        tempDate.setDate(tempDate.getDate()+1);
        String endDate = dateFormat.format(tempDate);

        ObjectQuery query = new ObjectQuery(SksOperation.class, "transDate>='" +
                                                begDate + "' && transDate<'" + endDate + "'");

        database.deleteByQuery(query);

        ObjectQuery querySaldo = new ObjectQuery(SksSaldo.class, "saldoDate>='" +
                begDate + "' && saldoDate<'" + endDate + "'");

        database.deleteByQuery(querySaldo);

        int count = 0;
        Enumeration items = node.children("oper");

        while (items.hasMoreElements())
        {
            saveSksOper((XmlElement)items.nextElement());
            count++;
        }

        Enumeration itms = node.children("saldo");

        while(itms.hasMoreElements())
        {
            saveSksSaldo((XmlElement)itms.nextElement());
        }

        progressReporter.report(SyncProgress.finish("REQUSksOpers", "OK", Messages.get("SksOpersCount", Integer.toString(count))));
        Handler.writeLog("Обновлено " + count + " операции по запросу: " + idMapper.toString(id));
    }

    /**
     * S_ID, TA and OA are required; the commission amount is optional.
     */
    private void saveSksOper(XmlElement item)
        throws DocSyncException, ParseException
    {
        SksOperation sko = new SksOperation();

        sko.sksId = Long.parseLong(getString(item,"S_ID"));
        sko.transDate = getDate(item, "TD");
        sko.transAmount = new BigDecimal(getString(item, "TA"));
        sko.transCurrency = getString(item, "TC");
        sko.transType = getString(item,"TT");
        sko.operDate = getDate(item,"OD");
        sko.operAmount = new BigDecimal(getString(item,"OA"));
        sko.commissionAmount = getString(item,"CA") == null ? null : new BigDecimal(getString(item,"CA"));
        sko.commissionCode = getString(item,"CC");
        sko.commission = getString(item,"C");
        sko.cardNumber = getString(item,"CN");
        sko.cardHolder = getString(item,"CH");
        sko.cardType = getString(item,"CT");
        sko.transDetails = getString(item,"T_D");
        sko.slip = getString(item,"S");

        database.insert(sko);
    }

    /**
     * S_ID and the remainder R are required; the debit and credit amounts are optional.
     */
    private void saveSksSaldo(XmlElement item)
        throws DocSyncException, ParseException
    {
        SksSaldo sks = new SksSaldo();

        sks.sksId = Long.parseLong(getString(item,"S_ID"));
        sks.saldoDate = getDate(item,"SD");
        sks.debetAmount = getString(item,"DA") == null ? null : new BigDecimal(getString(item,"DA"));
        sks.creditAmount = getString(item,"CA") == null ? null : new BigDecimal(getString(item,"CA"));
        sks.remainder = new BigDecimal(getString(item,"R"));

        database.insert(sks);
    }

    /**
     * Statement refresh for credit card accounts. The end bound is built with Calendar, which also
     * handles month and year rollover. Date errors in account details are reported under
     * REQUOpers, like those of regular accounts. Saldos come from cc_saldo elements and are stored
     * as CCAccountSaldo.
     */
    private void processCCOpers(XmlElement node)
            throws DocSyncException, ParseException
    {
        String id = node.attrValue("id");
        String begDate = idMapper.getDbDate(id);

        Calendar ca = Calendar.getInstance();
        ca.setTime(dateFormat.parse(idMapper.getDateString(id)));
        ca.add(Calendar.DAY_OF_YEAR, 1); // день запроса также должен быть включен в выборку
        Date tempDate = ca.getTime();
        String endDate = dateFormat.format(tempDate);

        ObjectQuery query = new ObjectQuery(CCAccountOperation.class, "transactionDate>='" +
                begDate + "' && transactionDate<'" + endDate + "'");

        database.deleteByQuery(query);

        ObjectQuery querySaldo = new ObjectQuery(CCAccountSaldo.class, "date>='" +
                begDate + "' && date<'" + endDate + "'");

        database.deleteByQuery(querySaldo);

        for (Enumeration e = node.children("account_details"); e.hasMoreElements();)
        {
            XmlElement current = (XmlElement)e.nextElement();

            String dt = getString(current, "D");
            if (dateFormat.parse(dt).after(tempDate)) // проверка, как в обычных счетах
            {
                progressReporter.report(SyncProgress.finish("REQUOpers", "ERR", Messages.get("Error"),
                        MessageFormat.format(Messages.get("AccDateError"),getString(current, "A"),getString(current, "C"))));
            }
        }

        int count = 0;
        Enumeration items = node.children("item");

        while (items.hasMoreElements())
        {
            saveCCAccountOper((XmlElement)items.nextElement());
            count++;
        }

        Enumeration itms = node.children("cc_saldo");

        while(itms.hasMoreElements())
        {
            saveAccountSaldo((XmlElement)itms.nextElement(), "cc_saldo");
        }

        Enumeration ddls = node.children("account_details");

        while (ddls.hasMoreElements())
        {
            updateAccountInfo((XmlElement)ddls.nextElement());
        }

        progressReporter.report(SyncProgress.finish("REQUCCOpers", "OK", Messages.get("CCOpersCount", Integer.toString(count))));
        Handler.writeLog("Обновлено " + count + " операции по запросу: " + idMapper.toString(id));
    }


    /**
     * Synchronizes account rows from the Bank elements first. It then stores the whole client node
     * as text in the single ClientInfo row, inserting that row when none exists.
     */
    protected void saveClientInfo(XmlElement node) throws DocSyncException
    {
        processBanks(node);

        SortableObjectSet result = database.query(new ObjectQuery(ClientInfo.class, null));
        
        ClientInfo info = new ClientInfo();
        info.content = node.toString();

        if (result.size() == 0)
        {
            database.insert(info);
        }
        else
        {
            database.update(result.getKey(0), info);
        }
        
        Handler.writeLog("Сохранен ClientInfo: " + info);
    }

    protected void processBanks(XmlElement node) throws DocSyncException
    {
        for (Enumeration e = node.children("Bank"); e.hasMoreElements();)
        {
            processBank((XmlElement)e.nextElement());		 
        }
    }

    /**
     * Aligns the AccountInfo rows for one bank with the reply. Accounts are matched by number, BIC
     * and currency. New accounts are saved with their IBANK_CODE as id, known ones are renumbered
     * when the code differs, and stored accounts of this BIC that the reply does not list are
     * deleted. A bank without ClientAccounts is left untouched.
     */
    private void processBank(XmlElement node) throws DocSyncException
    {
        String BIC = node.child("BIC[@TYPE=BIC]").attr("CODE");

        if (node.child("ClientAccounts"	) == null)
        {
            Handler.writeLog("Не найдено счетов для банка с БИКом " + BIC);
            return;
        }

        ObjectQuery query = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}");

        Vector idList = new Vector();

        for (Enumeration e = node.children("ClientAccounts/*"); e.hasMoreElements();)
        {
            XmlElement current = (XmlElement)e.nextElement();
            String accNumber = current.attrValue("NUMBER");
            String accCurrency = current.attrValue("CURRENCY");

            //ищем есть ли такой счет в базе
            query.setParameter(0, accNumber);
            query.setParameter(1, BIC);
            query.setParameter(2,accCurrency);

            SortableObjectSet result = database.query(query);

            if (result.size() == 0)
            {
                AccountInfo info = new AccountInfo();

                info.id = current.intAttr("IBANK_CODE");
                info.account = accNumber;
                info.currency = accCurrency;
                info.bic = BIC;

                saveAccountInfo(info);

                Handler.writeLog("Сохранен AccountInfo со счетом: " + accNumber);
            }
            else
            {
                AccountInfo info = (AccountInfo)result.getObject(0);
                int swiftCode = current.intAttr("IBANK_CODE");

                if (swiftCode != info.id)
                {
                    info.id = swiftCode;
                    saveAccountInfo(info);
                }
            }

            // Keys are BIC, number and currency concatenated, so "B1", "A7" and "USD" give
            // "B1A7USD"; the cleanup below compares the same concatenation.
            idList.addElement(BIC + accNumber + accCurrency);
        }

        // а теперь удаляем все неизвестные номера
        ObjectQuery all = new ObjectQuery(AccountInfo.class, "bic=={0}").setParameter(0, BIC);
        SortableObjectSet info = database.query(all);

        for (int i = 0; i < info.size(); i++)
        {
            AccountInfo item = (AccountInfo)info.getObject(i);

            // Only rows of this BIC are considered; other banks' accounts are handled by their own
            // element.
            if (!idList.contains(item.bic + item.account + item.currency))
            {
                database.delete(info.getKey(i));
                Handler.writeLog("Удален AccountInfo со счетом: "
                                + item.account + " и валютой: " + item.currency);
            }
        }
    }

    /**
     * Frees the id before storing. If another row already uses info.id, that row is first given
     * the id the reply assigns to its own account, recursively. A row whose account the reply does
     * not list keeps its id. mergeAccountInfo then stores info.
     */
    private void saveAccountInfo(AccountInfo info) throws DocSyncException
    {
        ObjectQuery query1 = new ObjectQuery(AccountInfo.class, "id =={0}", new Object[]{new Integer(info.id)});
        SortableObjectSet result = database.query(query1);

        if (result.size() != 0)
        {
            // счет с таким id уже есть - переназначаем ему id из ответа
            AccountInfo dis = (AccountInfo) result.getObject(0);
            String id = findInternalAccountId(dis);

            if (id != null)
            {
                dis.id = Integer.valueOf(id).intValue();
                saveAccountInfo(dis);
            }
        }
        
        mergeAccountInfo(info);
    }

    /**
     * Searches the reply's banks that have the same BIC for an account with matching number and
     * currency, and returns its IBANK_CODE text, or null. Only the inner loop breaks, so a match
     * in a later bank with the same BIC overrides an earlier one.
     */
    private String findInternalAccountId(AccountInfo info)
    {
    	String res = null;
    	
        Enumeration bankNodes = xmlResponse.child("body/client/*").children("Bank");
        
        while (bankNodes.hasMoreElements())
        {
            XmlElement currentNode = (XmlElement) bankNodes.nextElement();

			if (!(currentNode.child("BIC[@TYPE=BIC]").attrValue("CODE").equals(info.bic)))
            {
            	continue;
            }

                Enumeration banks = currentNode.children("ClientAccounts/*");

                while (banks.hasMoreElements())
                {
                    XmlElement current = (XmlElement)banks.nextElement();

                    String identifier = current.attrValue("IBANK_CODE");
                    String number =current.attrValue("NUMBER");
                    String currency =current.attrValue("CURRENCY");

                    if (number.equals(info.account) && currency.equals(info.currency))
                    {
                        res = identifier;
                        break;
                    }
                }
        }

        return res;
    }

    /**
     * Updates the id on the row for the same account, BIC and currency, then repoints AccountSaldo
     * and AccountOperation rows from the old id to the new one. When no row matches, info is
     * inserted. Errors from ensureTable are ignored.
     */
    private void mergeAccountInfo(AccountInfo info) throws DocSyncException
    {
        // проверяем таблицу AccountInfo, ошибка игнорируется
      	try 
       	{
			database.ensureTable("AccountInfo");
      	}
      	catch (DocSyncException e)
      	{
      	}

        ObjectQuery query = new ObjectQuery(AccountInfo.class, 
                "account=={0} && bic=={1} && currency=={2}", info.account, info.bic, info.currency);
        SortableObjectSet result = database.query(query);

       if (result.size() > 0)
        {
                AccountInfo temp = (AccountInfo)result.getObject(0);

            // старый id нужен для обновления ссылок в сальдо и операциях
            Integer oldID = new Integer(temp.id);
            temp.id = info.id;
            database.update(result.getKey(0), temp);


            // Both tables are repointed from the old id; if id 5 changes to 12, every saldo and
            // operation with accountId 5 moves to 12.
            ObjectQuery queryAS = new ObjectQuery(AccountSaldo.class, "accountId=={0}", new Object[]{oldID});
            SortableObjectSet result1 = database.query(queryAS);
            

            for (int j=0; j<result1.size();j++)
            {
                AccountSaldo as=(AccountSaldo) result1.getObject(j);
                as.accountId = info.id;
                database.update(result1.getKey(j), as);
            }
            
            ObjectQuery queryAO = new ObjectQuery(AccountOperation.class, "accountId=={0}", new Object[]{oldID});
            SortableObjectSet result2 = database.query(queryAO);
            
            for (int j=0; j<result2.size();j++)
            {
                AccountOperation as = (AccountOperation) result2.getObject(j);
                as.accountId = info.id;
                database.update(result2.getKey(j), as);
            }
            
            
        }
        else
        {
            database.insert(info);
        }
    }

    /**
     * Registers the stored types in a new database and inserts its initial ClientSyncInfo with the
     * client id and an empty password. processSyncData later requires this to be the only such
     * row. CardOperation and CardSaldo are registered only when cardFeatureFlag is "1".
     */
    protected void registerClasses(String clientID) throws DocSyncException
    {
    	ObjectDatabaseImpl impl = (ObjectDatabaseImpl)database;
    	
        impl.registerClass(ClientInfo.class);
        impl.registerClass(ReplicationStatus.class);
        impl.registerClass(IdMapClass.class);
        impl.registerClass(Reference.class);
        impl.registerClass(Operation.class);
        impl.registerClass(AccountInfo.class);
        impl.registerClass(AccountOperation.class);
        impl.registerClass(AccountSaldo.class);
        impl.registerClass(CCAccountSaldo.class);
        impl.registerClass(CCAccountOperation.class);
        impl.registerClass(PersistentDocument.class);
        impl.registerClass(Attachment.class);
        impl.registerClass(DocumentSign.class);
        impl.registerClass(CertificateInfo.class);
        impl.registerClass(DocSignNum.class);
        impl.registerClass(Acc2StructPay.class);
        impl.registerClass(StructPay.class);
        impl.registerClass(StructPayVersions.class);
        impl.registerClass(StructPayRefs.class);
        impl.registerClass(ClientRefsRegistry.class);
        impl.registerClass(DocLinks.class);
        impl.registerClass(Profile.class);
        impl.registerClass(UARate.class);
        impl.registerClass(EquaringOperation.class);
        impl.registerClass(AquiringOperation.class);
        impl.registerClass(CreditOperation.class);
        impl.registerClass(DepositOperation.class);
        impl.registerClass(MiniStatement.class);
        impl.registerClass(ClientSyncInfo.class);
        
    	if (cardFeatureFlag.equals("1"))
    	{
	        impl.registerClass(CardOperation.class);
	        impl.registerClass(CardSaldo.class);
    	}
    	
        impl.registerClass(SksOperation.class);
        impl.registerClass(SksSaldo.class);
        
        ClientSyncInfo sync = new ClientSyncInfo();
        sync.docsTimestamp = null;
        sync.lastSyncTime = null;
        sync.clientId = clientID;
        sync.password = "";

        database.insert(sync);
    }

    /**
     * Opens each known client's file, named <ID>.odb, and compares the client id of its first
     * ClientSyncInfo row. A match aborts with ClientDataAlreadyExists. Each database is closed in
     * finally, including when the match throws. Every such file must contain at least one
     * ClientSyncInfo row.
     */
    protected void checkClientNotExists(String clientID) throws DocSyncException, SinkerException
    {
    	Vector clients = Handler.getClients();
    	
    	for (int i=0; i<clients.size(); i++)
    	{
    		DefaultContent content = (DefaultContent) clients.elementAt(i);
    		ObjectDatabase clientDb = DatabaseFactory.open(content.getValue("ID") + ".odb");
    		
    		try
    		{
    			clientDb.init();
    		
	    		SortableObjectSet result = clientDb.query(new ObjectQuery(ClientSyncInfo.class, null));
	    		
	    		ClientSyncInfo info = (ClientSyncInfo) result.getObject(0);
	    		
	    		if (info.clientId.equals(clientID))
	    		{
	    			throw new SinkerException(4, Messages.get("ClientDataAlreadyExists"));
	    		}
    		}
    		finally
    		{
    			clientDb.close();
    		}
    	}
    }
    
    /**
     * Copies the server's RSA exponent and modulus into the transport element of the main
     * database's $PROFILE profile. Nothing happens unless there is exactly one publicgsl element,
     * both attributes are non-empty and exactly one such profile exists. The profile XML must
     * contain a transport element.
     */
    protected void processRsaKeys(Enumeration e) throws DocSyncException
    {
        if (!e.hasMoreElements())
        {
            return;
        }

        XmlElement current = (XmlElement) e.nextElement();

        // Two or more key elements leave the profile unchanged.
        if (e.hasMoreElements())
        {
            return;
        }

        String exp = current.attr("RSAPublicExponent");
        String mod = current.attr("RSAModulus");

        if (exp == null || exp.length() == 0 || mod == null || mod.length() == 0)
        {
            return;
        }

        SortableObjectSet result = mainDatabase.query(
                        new ObjectQuery(Profile.class, "name==\"$PROFILE\""));

        if (result.size() != 1)
        {
            return;
        }

        Profile profile = (Profile) result.getObject(0);

        XmlElement p = new XmlElement();
        // The profile content is XML text: it is parsed, changed and written back as a string.
        p.parse(profile.content);

        XmlElement transport = p.child("transport");
        transport.setAttr("RSAPUBLICEXPONENT", exp);
        transport.setAttr("RSAMODULUS", mod);
        profile.content = p.toString();

        mainDatabase.update(result.getKey(0), profile);
    }
    
    /**
     * Null until processSyncData has finished.
     */
    public ObjectDatabase getActiveDatabase()
    {
    	return activeDatabase;
    }

    /**
     * Agreement documents get ORed sign groups in processSign and their own rollback statuses in
     * resetDocumentSign.
     */
    private boolean isAgreementDoc(PersistentDocument pd)
    {
        boolean agreementDoc = "doc/deposit_agreement".equals(pd.getType()) ||
                "doc/cash_management_agreement".equals(pd.getType());
        return agreementDoc;
    }

    /**
     * Counts the set bits by summing neighbouring bit groups in parallel; 0b1011 gives 3. The
     * final mask keeps the six low bits, which is enough for counts up to 32.
     */
    private static int bitCount(int i)
    {
        i = i - ((i >>> 1) & 0x55555555);
        i = (i & 0x33333333) + ((i >>> 2 ) & 0x33333333);
        i = (i + (i >>> 4)) & 0x0F0F0F0F;
        i = i + (i >>> 8);
        i = i + (i >>> 16);
        return i & 0x3F;
    }
    
    /**
     * Returns the attribute of the child at the given path, or null when that child is absent.
     */
    private String getXmlValue(XmlElement parent, String address, String attiributeName)
    {
        String result = null;

        XmlElement node = parent.child(address);

        if (node != null)
        {
            result = node.attrValue(attiributeName);
        }

        return result;
    }

    /**
     * Null or non-numeric input gives 0, because Integer.parseInt throws NumberFormatException for
     * both.
     */
    private int parseIntOrZero(String value)
    {
        int result = 0;

        try
        {
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
        }

        return result;
    }

    /**
     * The client attribute PCBANKING.STATEMENTS_NUMBER takes priority. The header property is read
     * only when that attribute is absent, zero or not a number.
     */
    private int getStatementsLimit(XmlElement node)
    {
        int result = parseIntOrZero(
                getXmlValue(node, "body/client/Client/attr[@NAME=PCBANKING.STATEMENTS_NUMBER]", "VAL"));

        if (result == 0)
        {
            result = parseIntOrZero(
                    getXmlValue(node, "header/property[@name=pcbanking.statements_number]", "value"));
        }

        return result;
    }

    /**
     * True when a card reference has field 1 equal to the number, which is written into the filter
     * text in quotes.
     */
    private boolean cardExists(String cardNumber) throws DocSyncException
    {
        ObjectQuery query = new ObjectQuery(Reference.class, "name==\"card\" && content.1==\"" + cardNumber + "\"");
        SortableObjectSet result = database.query(query);
        return (result.size() > 0);
    }

    /**
     * Builds the filter only from non-null arguments: the account number is matched against field
     * 1 and the card number against field 0, both written without quotes. With both arguments
     * null, any card_accounts row matches.
     */
    private boolean cardAccountExists(String carAccountNumber, String cardNumber) throws DocSyncException
    {
        String query = "name==\"card_accounts\"";

        if (carAccountNumber != null)
            query +=  " && content.1==" + carAccountNumber;

        if (cardNumber != null)
            query+=" && content.0==" + cardNumber;

        ObjectQuery q = new ObjectQuery(Reference.class, query);
        SortableObjectSet result = database.query(q);
        return (result.size() > 0);
    }

    /**
     * Rejects an operation whose card account is not among the client's card_accounts references.
     * ACC_ID, CARD_ID, OA and OT are required, and missing details become an empty string.
     */
    @SneakyThrows
    private void saveCardOper(XmlElement item)
    {
        String ACC_ID = getString(item, "ACC_ID");
        
        if (!cardAccountExists(ACC_ID, null))
        {
        	throw new Exception("Указанный карточный счет с номером " + 
        			ACC_ID + " не принадлежит клиенту");
        }

        CardOperation co = new CardOperation();

        co.xAccId = Long.parseLong(getString(item, "ACC_ID"));
        co.xCardId = Long.parseLong(getString(item, "CARD_ID"));
        co.operDate = getDate(item, "OD");
        co.paymentDate = getDate(item, "PD");
        co.currency = getString(item, "CUR");
        co.operAmount = new BigDecimal(getString(item, "OA"));
        co.cardAmount = getString(item, "CA") == null ? null : new BigDecimal(getString(item, "CA"));
        co.operFee = getString(item, "OF") == null ? null : new BigDecimal(getString(item, "OF"));
        co.operDetails = getString(item, "ODT") == null ? "" : getString(item, "ODT");
        co.xOperType = Integer.parseInt(getString(item, "OT"));

        database.insert(co);
    }

    /**
     * Rejects a saldo whose card number is not found in card_accounts; D and A are required.
     */
    @SneakyThrows
    private void saveCardSaldo(XmlElement item)
    {
        String cardNumber = getString(item, "N");
        
        if (!cardAccountExists(null, cardNumber))
        {
        	throw new Exception("Указанный карточный счет с номером " + 
        			cardNumber + " не принадлежит клиенту");
        }
        
        CardSaldo cs = new CardSaldo();
        cs.number = cardNumber;
        cs.date = getDate(item, "D");
        cs.amount = new BigDecimal(getString(item, "A"));

        database.insert(cs);
    }

    /**
     * Finds the single AccountInfo row for the operation and stores the operation under that row's
     * id. The value read into bic (IC) is compared with the currency column, and bicBank (IB) with
     * the bic column; when IC is empty, only account and bank are used. Zero or several matching
     * rows abort the sync. OD is parsed to the minute, and optional amounts stay null.
     */
    @SneakyThrows
    private void saveAccountOper(XmlElement item)
    {
        String account = getString(item, "AC");
        String bic = getString(item, "IC");
        String bicBank = getString(item, "IB");
        ObjectQuery query = null;
        SortableObjectSet result = null;
        if (bic == null || bic.length() == 0)
            query=new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}", account, bicBank);
        else
            query=new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", account, bicBank, bic);

        result = database.query(query);
        
        if (result == null || result.size() != 1)
        {
        	throw new Exception("Указанный счет не принадлежит клиенту");
        }

        int id = ((AccountInfo)result.getObject(0)).id;

        AccountOperation  ao = new AccountOperation ();

        ao.zzOperId = getString(item, "OPERID");
        ao.accountId = id;
        ao.operationCode = getString(item, "OC");
        ao.date = getDateTimeOnly(item, "OD");
        ao.documentDate = getDate(item, "DD");
        ao.valueDate = getDate(item, "VD");
        ao.documentNumber = getString(item, "ND");
        ao.debit = getString(item, "D") == null ? null : new BigDecimal(getString(item, "D"));
        ao.credit = getString(item, "C") == null ? null : new BigDecimal(getString(item, "C"));
        ao.corrAcc = getString(item, "CA");
        ao.corrName = getString(item, "CN");
        ao.corrInn = getString(item, "CI");
        ao.corrBankBic = getString(item, "CBB");
        ao.corrBankName = getString(item, "CBN");
        ao.paymentPurpose = getString(item, "NP");
        ao.rurOperAmount = getString(item, "RP");
        ao.rezField = getString(item, "RF");
        ao.zInn = getString(item, "UI");
        ao.zName = getString(item, "UN");
        ao.zBankBic = getString(item, "UBB");
        ao.zBankAcc = getString(item, "UBA");
        ao.zBankName = getString(item, "UBN");
        ao.zzBudgetCode=getString(item,"BC");

        database.insert(ao);
    }

    /**
     * Uses the same account lookup as saveAccountOper. Missing integers become 0 and missing
     * decimals stay null, through getInt and getDecimal.
     */
    @SneakyThrows
    private void saveCCAccountOper(XmlElement item)
    {
        String account = getString(item, "AC");
        String bic = getString(item, "IC");
        String bicBank = getString(item, "IB");
        ObjectQuery query = null;
        if (bic == null || bic.length() == 0)
            query=new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}", account, bicBank);
        else
            query=new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", account, bicBank, bic);

        SortableObjectSet result = database.query(query);
        
        if (result == null || result.size() != 1)
        {
        	throw new Exception("Указанный счет не принадлежит клиенту");
        }

        int id = ((AccountInfo)result.getObject(0)).id;
        
        CCAccountOperation  ao = new CCAccountOperation ();

        ao.accountId = id;
        ao.cardId = getInt(item, "CARD_ID");
        ao.transactionDate = getDate(item, "TD");
        ao.date = getDateTimeOnly(item, "OD");
        ao.documentDate = getDate(item, "DD");
        ao.valueDate = getDate(item, "VD");
        ao.documentNumber = getString(item, "ND");
        ao.debit = getDecimal(item, "D");
        ao.credit = getDecimal(item, "C");
        ao.corrAcc = getString(item, "CA");
        ao.corrName = getString(item, "CN");
        ao.corrInn = getString(item, "CI");
        ao.corrBankBic = getString(item, "CBB");
        ao.corrBankName = getString(item, "CBN");
        ao.paymentPurpose = getString(item, "NP");
        ao.cardNumber = getString(item, "CNUM");
        ao.cardHolderName = getString(item, "CHN");
        ao.fee = getDecimal(item, "FEE");
        ao.operAuthCode = getString(item, "OAC");
        ao.operCurrency = getString(item, "OPC");
        ao.operDescription = getString(item, "ODESC");
        ao.operType = getString(item, "OT");
        ao.operInCur = getDecimal(item, "OIC");
        ao.xOperAmount = getDecimal(item, "OPER_AMOUNT");

        database.insert(ao);
    }

    /**
     * Trimmed text of the child, or null when the child is absent.
     */
    private String getString(XmlElement node, String address)
    {
        String result = null;
        XmlElement child = node.child(address);

        if(child != null)
        {
            result = child.text().trim();
        }

        return result;
    }

    /**
     * 0 when the child is absent; text that is present but not numeric throws
     * NumberFormatException.
     */
    private int getInt(XmlElement node, String address)
    {
        int result = 0;
        XmlElement child = node.child(address);

        if(child != null)
        {
            result = Integer.parseInt(child.text().trim());
        }

        return result;
    }

    /**
     * Null when the child is absent; text that is present must be a valid decimal.
     */
    private BigDecimal getDecimal(XmlElement node, String address)
    {
        BigDecimal result = null;
        XmlElement child = node.child(address);

        if(child != null)
        {
            result = new BigDecimal(child.text().trim());
        }

        return result;
    }

    /**
     * The three date readers differ only in pattern: getDate parses to the day, getDateTimeOnly to
     * the minute and getDateTime to the second. Each returns null for an absent child and throws
     * ParseException for text that does not match.
     */
    private Date getDate(XmlElement node, String address)
            throws ParseException
    {
        Date result = null;
        XmlElement child = node.child(address);

        if(child != null)
        {
            result = dateFormat.parse(child.text().trim());
        }

        return result;
    }

    private Date getDateTimeOnly(XmlElement node, String address)
            throws ParseException
    {
        Date result = null;
        XmlElement child = node.child(address);

        if(child != null)
        {
            result = dateTimeFormat.parse(child.text().trim());
        }

        return result;
    }

    private Date getDateTime(XmlElement node, String address)
            throws ParseException
    {
        Date result = null;
        XmlElement child = node.child(address);

        if(child != null)
        {
            result = dateTimeSecFormat.parse(child.text().trim());
        }

        return result;
    }

    /**
     * Stores the opening date, opening saldo, optional RN saldo and type on the account matching
     * number, bank and currency. Every child except RN is required. An account not found exactly
     * once is only logged, whereas operations in the same situation abort the sync.
     */
    private void updateAccountInfo(XmlElement item)
        throws DocSyncException, ParseException
    {
        String account = item.child("A").text();
        Date open = dateFormat.parse(item.child("D").text());
        String bicBank = item.child("B").text();
        String currency = item.child("C").text();
        String type = item.child("T").text();
        BigDecimal openSaldo = new BigDecimal(item.child("R").text());
        BigDecimal openSaldoN = null;

        if (item.child("RN") != null)
        {
            openSaldoN = new BigDecimal(item.child("RN").text());
        }

        ObjectQuery query = null;
        SortableObjectSet result = null;

        query = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", account, bicBank, currency);
        result = database.query(query);
        
        if (result == null || result.size() != 1)
        {
        	Handler.writeLog("Указанный счет не принадлежит клиенту");
            return;
        }

        AccountInfo ai = (AccountInfo)result.getObject(0);

        ai.openDate = open;
        ai.openSaldo = openSaldo;
        ai.openSaldoN = openSaldoN;
        ai.type = Integer.parseInt(type);

        database.update(result.getKey(0), ai);
    }

    private void saveAccountSaldo(XmlElement item, String type)
        throws DocSyncException, ParseException
    {
        String account = item.child("A").text();
        String bicBank = item.child("B").text();
        String currency = item.child("C").text();
        Date date = dateFormat.parse(item.child("D").text());
        BigDecimal inSaldo = new BigDecimal(item.child("I").text());
        BigDecimal outSaldo = new BigDecimal(item.child("O").text());

        ObjectQuery query = null;
        SortableObjectSet result = null;


        query = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", account, bicBank, currency);
        result = database.query(query);
        
        if (result == null || result.size() != 1)
        {
        	Handler.writeLog("Указанный счет не принадлежит клиенту");
            return;
        }

        int id = ((AccountInfo)result.getObject(0)).id;

        AccountSaldo as;

        if ("saldo".equals(type))
        {
            as = new AccountSaldo ();
        }
        else                                // else { cc_saldo }
        {
            as = new CCAccountSaldo();
        }

        as.accountId = id;
        as.date = date;
        as.inSaldo = inSaldo;
        as.saldoInN = item.child("IN") != null ? new BigDecimal(item.child("IN").text()) : null;
        as.sDebit = item.child("VD") != null ? new BigDecimal(item.child("VD").text()) : null;
        as.sDebitN = item.child("VDN") != null ? new BigDecimal(item.child("VDN").text()) : null;
        as.sCredit = item.child("VC") != null ? new BigDecimal(item.child("VC").text()) : null;
        as.sCreditN = item.child("VCN") != null ? new BigDecimal(item.child("VCN").text()) : null;
        as.outSaldo = outSaldo;
        as.outSaldoN = item.child("ON") != null ? new BigDecimal(item.child("ON").text()) : null;

        database.insert(as);
    }
}
