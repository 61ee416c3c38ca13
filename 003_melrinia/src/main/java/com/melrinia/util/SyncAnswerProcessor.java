/*
 * Applies a sync server's XML response to the object databases. On a first sync it builds a client
 * database in a temporary file. It then stores profile keys, accounts, rates, certificates,
 * reference books, server document changes, links and answers to operation requests, and ends by
 * updating the sync record, system properties and resource archives. The public constructor runs
 * this sequence, reports OK or ERR on the SAVEDATA status line and clears the request cache
 * however it ends. The request cache resolves answer ids to request types, date ranges and local
 * keys. Two Hashtables map external document ids to internal ids and record keys, and
 * ServerResponseProcessor reads them through the SettingsSource getters.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.LogFactory;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.TrustedRecipientSaver;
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
import com.melrinia.sinker.sync.ClientRequestCache;
import com.melrinia.sinker.sync.StructPayResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

/**
 * Обрабатывает ответ сервера синхронизации и сохраняет полученные данные.
 */
public class SyncAnswerProcessor implements SettingsSource {
	/**
	 * The whole parsed response. Each process method picks its own section out of it by path, and
	 * findIbankCode and getStatementsLimit read it again later, so it must stay unchanged while
	 * processing runs.
	 */
	protected XmlElement xmlSource;
	/**
	 * Request cache filled when the request was built. Every answer carries an "id" attribute that
	 * is looked up here to get the request type, the begin and end dates, and an external or local
	 * key. The public constructor clears it in its finally block, whether processing succeeded or
	 * not.
	 */
	protected ClientRequestCache idResolver;

	/**
	 * Maps an external document id (String) to the internal id (Long). On a repeat sync it is
	 * preloaded from IdMapClass rows. processDocs adds entries for inserted documents and removes
	 * entries for deleted ones. processLinks resolves both ends of a link through it, so it must
	 * be current before links are handled.
	 */
	private final Hashtable externalToInternalIds = new Hashtable();
	/**
	 * Maps the same external document ids to the record key of their mapping row. Preloaded keys
	 * come from the IdMapClass query, and new ones come from DocumentInserter.getLocalId. It is
	 * kept in step with the internal id map on every insert and delete.
	 */
	private final Hashtable externalToRecordIds = new Hashtable();

	/**
	 * Status callback. Most sections first post an info record under a tag such as "REF" or
	 * "PSSP-1", then close it with an update record under the same tag carrying "OK" or "ERR".
	 */
	protected ResultHandler statusReporter;
	/**
	 * Shared database obtained from Handler. It holds the single RefsMetaInfo row, system
	 * properties, the $PROFILE row, rates and the reference books common to all clients.
	 */
	protected DatabaseConnection mainDatabase;
	/**
	 * Per-client database. When the public constructor receives null, this is a first sync and
	 * processSyncResponse creates the database. At the end of a first sync it is replaced by
	 * Handler.getClientDatabase().
	 */
	protected DatabaseConnection clientDatabase;

	/**
	 * Passed to openAttachmentStore for every document insert, update and delete. On a first sync
	 * it is replaced by the client id from the response header parsed as a BigInteger.
	 */
	private BigInteger clientKey;
	/**
	 * When equal to "1", the card operation and card saldo schemas are created and card answers
	 * are stored. equals is called on it directly, so it must not be null whenever those checks
	 * run.
	 */
	private String cardModuleFlag;

	private boolean firstSync = true;
	/**
	 * The three formats parse dates from answer elements. This one also turns request dates back
	 * into the strings used in range queries. SimpleDateFormat keeps mutable state, so these
	 * shared instances tie one processor to one thread at a time.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private ObjectQuery replicationStatusQuery;
	/**
	 * Chooses how a newly created database is mounted and whether the sub database or the main
	 * client database becomes the active one.
	 */
	private boolean useSubDatabase;

	/**
	 * Stays null until processSyncResponse reaches its end. It is then either the database just
	 * written or the one mounted from the renamed file.
	 */
	private DatabaseConnection activeDatabase;

	/**
	 * Создает обработчик ответа.
	 *
	 * @param xmlSource ответ сервера в виде XML-дерева
	 * @param statusReporter callback для вывода сообщений
	 * @param tempIdResolver для сопоставления идентификаторов
	 */
	protected SyncAnswerProcessor(XmlElement xmlSource, ResultHandler statusReporter, ClientRequestCache tempIdResolver) {
		// Only stores collaborators and posts the opening SAVEDATA info record. Reading the
		// response is started by the public constructor, not here.
		this.idResolver = tempIdResolver;
		Handler.writeLog("Синхронизация: разбор ответа");
		this.statusReporter = statusReporter;
		this.xmlSource = xmlSource;
		this.mainDatabase = Handler.getMainDatabase();
		// Opens the SAVEDATA status line. The public constructor closes it with an OK or ERR
		// update under the same tag.
		statusReporter.onResult(ActionRecord.createInfo("SAVEDATA", Messages.getMessage("ProcessServerDocs")));
	}

	/**
	 * Создает обработчик ответа и сразу сохраняет полученные данные.
	 *
	 * @param xmlSource ответ сервера в виде XML-дерева
	 * @param originalStatusReporter callback для вывода сообщений
	 * @param tempIdResolver для сопоставления идентификаторов
	 * @param clientDatabase активная база данных клиента
	 * @param cardModuleFlag флаг подключения модуля пластиковых карт
	 * @param useSubDatabase использовать ли подчиненную базу клиента
	 * @param clientKey ключ EDS
	 */
	public SyncAnswerProcessor(final XmlElement xmlSource, ResultHandler originalStatusReporter, ClientRequestCache tempIdResolver, DatabaseConnection clientDatabase, final String cardModuleFlag, final boolean useSubDatabase, BigInteger clientKey) throws SinkerException {
		this(xmlSource, originalStatusReporter, tempIdResolver);
		// Starts as a first sync and is switched off only when an existing client database is
		// supplied.
		firstSync = true;
		this.cardModuleFlag = cardModuleFlag;
		this.useSubDatabase = useSubDatabase;
		this.clientDatabase = clientDatabase;
		this.clientKey = clientKey;

		try {
			// Repeat sync: both id maps are rebuilt from every IdMapClass row before any document
			// is processed. For example, a row with ExternalId "1200" and InternalId 57 stored
			// under key 9 gives "1200"→57 in the internal map and "1200"→9 in the record map.
			if (clientDatabase != null) {
				firstSync = false;
				int i;
				SortableObjectSet idList = clientDatabase.query(new ObjectQuery(IdMapClass.class, null));
				for (i = 0; i < idList.size(); i++) {
					IdMapClass imc = (IdMapClass) idList.getObject(i);
					externalToInternalIds.put(imc.ExternalId, imc.InternalId);
					externalToRecordIds.put(imc.ExternalId, idList.getKey(i));
				}
				replicationStatusQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
				Handler.writeLog("Служебные таблицы заполнены");
			}

			// Runs every section of the response. When clientDatabase is null, a new database is
			// created first.
			processSyncResponse();
			// Closes the SAVEDATA line opened by the protected constructor. It is reached only if
			// no section threw.
			originalStatusReporter.onResult(ActionRecord.createUpdate("SAVEDATA", "OK", Messages.getMessage("Ready")));
			Handler.writeLog("Синхронизация завершена");
		} catch (SinkerException e) {
			// A SinkerException is reported and rethrown unchanged, so its own code and message
			// reach the caller.
			originalStatusReporter.onResult(ActionRecord.createUpdate("SAVEDATA", "ERR", Messages.getMessage("Error"), Messages.getMessage("SaveDataError") + ": " + e.getMessage()));
			throw e;
		} catch (Exception e) {
			// Any other failure is reported and wrapped in a SinkerException with code 4. This
			// includes checked exceptions that @SneakyThrows helpers throw without declaring them,
			// and parse errors from the number and date helpers.
			originalStatusReporter.onResult(ActionRecord.createUpdate("SAVEDATA", "ERR", Messages.getMessage("Error"), Messages.getMessage("SaveDataError") + ": " + e.getMessage()));
			throw new SinkerException(4, Messages.getMessage("SyncError"), e);
		} finally {
			// Runs after success and after failure alike, so the cache never keeps request data
			// from this response.
			idResolver.clear();
		}
	}

	public DatabaseConnection getClientDatabase() {
		// After a first sync this is Handler's client database, not the temporary one the response
		// was written into.
		return clientDatabase;
	}

	@Override
	public Hashtable getInternalIds() {
		// Returns the live field, so a caller such as ServerResponseProcessor writes straight into
		// the map this class reads later.
		return externalToInternalIds;
	}

	@Override
	public Hashtable getRecordIds() {
		// Also the live field, kept in step with the internal id map.
		return externalToRecordIds;
	}

	@Override
	public long getInternalId(String externalId) {
		// Two-step resolution. If the cache holds an external document id for this request id, the
		// internal id comes from the preloaded map. Otherwise the cache itself supplies the
		// internal id. For example, with the cache giving "1200" and the map holding "1200"→57,
		// the result is 57.
		String replicationStatusKey = idResolver.getExtDocId(externalId);
		if (replicationStatusKey == null) {
			return idResolver.getIntDocId(externalId);
		} else {
			return ((Long)externalToInternalIds.get(replicationStatusKey)).longValue();
		}
	}

	/**
	 * Сохраняет данные из ответов на запросы операций, выписок и прочих сведений.
	 */
	protected void processAnswers() throws DocSyncException, SinkerException, ParseException {
		// Runs after documents and reference books are saved, so every account and card reference
		// these answers are checked against is already present. Each handler returns at once when
		// its section is absent.
		processOperAnswers(xmlSource.getElement("body/answ/oper"));
		processMiniStatements(xmlSource.getElement("body/mini_statement"));
		// The equaring and aquiring sections both go through the same handler. The request type
		// stored for each answer id, not the section name, decides which table receives the rows.
		processEquaringAnswers(xmlSource.getElement("body/answ/equaring"));
		processEquaringAnswers(xmlSource.getElement("body/answ/aquiring"));
		processCreditAnswers(xmlSource.getElement("body/answ/credit_opers"));
		processDepositAnswers(xmlSource.getElement("body/answ/deposit_opers"));
		// Sign counts and structured payments are replaced here alongside the operation answers,
		// before the sync record is updated.
		processDocSignNums(xmlSource.getElement("body/doc_sign_num"));
		processStructPay(xmlSource.getElement("body/struct-pay"));
		processSksAnswers(xmlSource.getElement("body/answ/sks_opers"));
		processCCOperAnswers(xmlSource.getElement("body/answ/cc_opers"));
	}

	/**
	 * Обновляет справочники (результаты запроса REF).
	 */
	protected boolean processRefAnswers() throws DocSyncException, SinkerException, IOException {
		// Uses &= rather than an early exit, so every ref answer is processed even after one
		// fails. The result is false if any single answer was left unrecovered.
		boolean result = true;
		Enumeration refs = xmlSource.getChildren("body/answ/ref");
		while (refs.hasMoreElements()) {
			result &= processRefResponse((XmlElement) refs.nextElement());
		}
		return result;
	}

	/**
	 * При необходимости создает базу клиента и сохраняет в ней все данные
	 * из ответа сервера.
	 */
	protected void processSyncResponse() throws DocSyncException, SinkerException, IOException, ParseException {
		String newClientId;
		boolean newDatabaseCreated = false;
		// First sync: no client database exists yet, so the client id in the header decides which
		// database file will be created.
		if (clientDatabase == null) {
			newClientId = xmlSource.getElement("header/clientId").getText();
			// Throws before anything is written if any registered client database already belongs
			// to this client id.
			ensureClientNotRegistered(newClientId);
			// A fixed temporary file is used. A leftover from an earlier failed run is deleted so
			// that it starts empty.
			clientDatabase = ObjectDatabase.create("tmp.odb");
			if (clientDatabase.exists()) {
				clientDatabase.delete();
			}
			// The header client id must be all digits, or the BigInteger constructor throws
			// NumberFormatException and the sync fails.
			clientKey = new BigInteger(newClientId);
			clientDatabase.initialize();
			// Creates every schema plus the single ClientSyncInfo row that the count check further
			// down requires.
			createClientTables(newClientId);
			newDatabaseCreated = true;
		}
		// Profile keys and client accounts are stored before any answer. Saving the client info
		// also fills the AccountInfo table, which operation and saldo answers are matched against.
		saveProfileKeys(xmlSource.getChildren("body/publicgsl"));
		saveClientInfo(xmlSource.getElement("body/client/*"));
		processRateAnswers(xmlSource.getElement("body/answ/rate"));
		processCertificates(xmlSource.getElement("body/certificates"));
		statusReporter.onResult(ActionRecord.createInfo("REF", Messages.getMessage("ProcessThes")));
		// The REF line is closed with OK only when every ref answer succeeded. A failing answer
		// has already posted its own ERR update under the same tag.
		if (processRefAnswers()) {
			statusReporter.onResult(ActionRecord.createUpdate("REF", "OK", Messages.getMessage("Ready")));
		}
		// Answers to documents the client sent are handled first, then documents changed on the
		// server, then links. Links resolve both ends through the id map that these two steps
		// fill.
		new ServerResponseProcessor(this.idResolver, statusReporter, clientDatabase, clientKey, this).processResponse(xmlSource.getElement("body/answ/doc"));
		processDocs(xmlSource.getElement("body/doc"));
		processLinks(xmlSource.getElement("body/links"));

		SortableObjectSet idList = clientDatabase.query(new ObjectQuery(ClientSyncInfo.class, null));
		// Exactly one sync record must exist. For example, a database holding zero or two records
		// stops the sync with a message carrying that count.
		if (idList.size() != 1) {
			throw new SinkerException(4, Messages.getMessage("SyncInfoNotFound", Integer.toString(idList.size())));
		}

		ClientSyncInfo rec = (ClientSyncInfo) idList.getObject(0);
		// Server reference books are stored with the client id from the sync record, not the one
		// from the header.
		processRefs(xmlSource.getChildren("body/ref"), rec.clientId);
		processAnswers();
		// Both this line and processDocs read body/doc without a null check, so the response must
		// contain that element.
		rec.docsTimestamp = xmlSource.getElement("body/doc").getAttribute("timestamp");
		rec.lastSyncTime = new Date();
		XmlElement el = xmlSource.getElement("body/client/Client/attr[@NAME=USEKEYLOGIN]");
		// A missing USEKEYLOGIN attribute means false. So does a VAL that is neither "true" nor
		// "false", because of the default passed to getBoolean.
		rec.useKeyLogin = (el != null) && el.getBoolean("VAL", "true", "false", false);
		Handler.setLoginType(rec.clientId, rec.useKeyLogin);
		// Pending requests are dropped from the sync record, since their answers have now been
		// processed.
		rec.requests = null;
		Enumeration properties = xmlSource.getChildren("header/property");
		// When the header lists properties, every stored SystemProperty is deleted first, so the
		// header's list fully replaces the old set instead of merging with it.
		if (properties != null) {
			mainDatabase.deleteByQuery(new ObjectQuery(SystemProperty.class, null));
			while (properties.hasMoreElements()) {
				el = (XmlElement) properties.nextElement();
				saveSystemProperty(el.getAttribute("name"), el.getAttribute("value"));
			}
		}
		// Each archive is refreshed only when the server version is newer. The four kinds are
		// handled one after another, and a failure in one stops the rest.
		updateResourceArchive(xmlSource.getElement("header/help"), "help");
		updateResourceArchive(xmlSource.getElement("header/registry"), "registry");
		updateResourceArchive(xmlSource.getElement("header/stamp"), "stamp");
		updateResourceArchive(xmlSource.getElement("header/print-logo"), "print-logo");
		// The sync record is written back after all sections succeed, so a failed sync keeps the
		// previous timestamp and sync time.
		clientDatabase.update(idList.getKey(0), rec);
		Handler.writeLog("Обновлен ClientInfo: " + rec);
		activeDatabase = clientDatabase;
		// The new database is closed before its file is renamed from tmp.odb to <clientId>.odb. It
		// is then mounted through Handler, and both fields are switched to the mounted instances.
		if (newDatabaseCreated) {
			clientDatabase.close();
			new File("tmp.odb").renameTo(new File(rec.clientId + ".odb"));
			mountDatabase(rec.clientId);
			if (useSubDatabase) {
				activeDatabase = Handler.getSubDatabase(rec.clientId);
			} else {
				activeDatabase = Handler.getClientDatabase();
			}
			clientDatabase = Handler.getClientDatabase();
		} else {
			// For an existing database, key ids are reloaded and accounts that are not allowed are
			// cleared after the account list may have changed.
			Handler.loadKeyIds(clientDatabase, rec.clientId);
			Handler.clearUnallowedAccounts(clientDatabase);
		}
	}

	protected void mountDatabase(String dbName) throws DocSyncException, SinkerException {
		// With the sub database option, Handler mounts it by name. Otherwise the main client
		// database is mounted with an empty second argument and its key ids are loaded right away.
		if (useSubDatabase) {
			Handler.mountSubDatabase(dbName);
		} else {
			Handler.mountClientDB(dbName, "");
			Handler.loadKeyIds(Handler.getClientDatabase(), dbName);
		}
	}

	private void saveSystemProperty(String property, String value) throws DocSyncException {
		// Each property becomes a new row. The caller has already deleted the old rows, so two
		// properties with the same name in one header would both be kept.
		SystemProperty rec = new SystemProperty();
		rec.name = property;
		rec.value = value;
		mainDatabase.insert(rec);
		Handler.writeLog("Загружено новое системное свойство " + property + " со значением  " + value);
	}

	/**
	 * Обновляет архив ресурсов клиента, если на сервере более новая версия.
	 *
	 * @param xe элемент с архивом ресурсов
	 * @param refName тип ресурса
	 */
	@SneakyThrows
	private void updateResourceArchive(XmlElement xe, String refName) {
		// The header carries no archive of this kind, so there is nothing to do.
		if (xe == null) {
			return;
		}

		String locale = xe.getStringAttribute("locale");
		SortableObjectSet idList = mainDatabase.query(new ObjectQuery(RefsMetaInfo.class, null));
		// The single RefsMetaInfo row in the main database stores the installed version of each
		// archive. Any other row count aborts.
		if (idList.size() != 1) {
			throw new RuntimeException(Messages.getMessage("RefMetaNotFound", Integer.toString(idList.size())));
		}

		String versionAttrName = null;
		String destArchiveFile = null;
		String extractTargetPath = null;

		// Chooses the version key, the old directory to remove and the extraction directory. For
		// help, the version key is "help_<locale>" and help/<locale> is removed, but extraction
		// goes into help itself. Registry uses the client directory. An unknown kind returns
		// without touching anything.
		if ("help".equals(refName)) {
			versionAttrName = "help" + '_' + locale;
			destArchiveFile = "help" + File.separator + locale;
			extractTargetPath = refName;
		} else if ("registry".equals(refName)) {
			versionAttrName = refName;
			destArchiveFile = "client";
			extractTargetPath = "client";
		} else if ("stamp".equals(refName)) {
			versionAttrName = refName;
			destArchiveFile = "stamp";
			extractTargetPath = "stamp";
		} else if ("print-logo".equals(refName)) {
			versionAttrName = refName;
			destArchiveFile = "print-logo";
			extractTargetPath = "print-logo";
		} else {
			return;
		}

		RefsMetaInfo rec = (RefsMetaInfo) idList.getObject(0);
		String strVal = rec.refs.get(versionAttrName);
		// A version that was never stored counts as 0, so any positive server version triggers a
		// download. For example, client "5" with server "7" updates, while server "5" returns
		// here.
		long clientResVersion = (strVal != null) ? Long.parseLong(strVal) : 0;

		Handler.writeLog("Версия ресурсов клиента: " + clientResVersion);
		long serverResVersion = Long.parseLong(xe.getStringAttribute("version"));
		Handler.writeLog("Версия ресурсов на сервере: " + serverResVersion);
		if (clientResVersion >= serverResVersion) {
			return;
		}

		Handler.writeLog("Обновление ресурсов...");

		// The archive is written to <kind>.zip in the working directory. The file is created first
		// unless it already exists.
		File destFile = new File(refName + ".zip");
		if (!destFile.isFile() && !destFile.createNewFile()) {
			throw new Exception(Messages.getMessage("CanNotCreateFile", destFile));
		}
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			// The element text is hexadecimal, and it is decoded into the raw zip bytes.
			out.write(CodecUtils.fromHexString(xe.getText()));
		} finally {
			if (out != null) {
				out.close();
			}
		}

		// The old contents are removed before extraction, so files dropped from the new archive do
		// not survive.
		deleteRecursively(new File(destArchiveFile));

		File destPath = new File(extractTargetPath);
		// For these three kinds, the extraction directory has the same name as the one just
		// deleted, so mkdirs must create it. A false return means it could not.
		if ("registry".equals(refName) || "stamp".equals(refName) || "print-logo".equals(refName)) {
			if (!destPath.mkdirs()) {
				throw new Exception(Messages.getMessage("CanNotCreateDirectory", destPath));
			}
		}

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(destFile);
			ZipEntry entry;
			Enumeration e = zipFile.entries();
			while (e.hasMoreElements()) {
				entry = (ZipEntry) e.nextElement();
				File subFile = new File(destPath, entry.getName());
				// Compares canonical paths, so an entry named like "../x" that would land outside
				// the target directory stops extraction with an IOException.
				if (!isWithinDirectory(destPath, subFile)) {
					throw new IOException("Недопустимый путь в архиве: " + entry.getName());
				}
				if (entry.isDirectory()) {
					// mkdirs returns false when the directory already exists, so a repeated
					// directory entry fails. createNewFile below needs its parent to exist, so the
					// archive must list each directory before the files inside it.
					if (!subFile.mkdirs()) {
						throw new Exception(Messages.getMessage("CanNotCreateDirectory", subFile));
					}
					continue;
				}

				if (!subFile.createNewFile()) {
					throw new Exception(Messages.getMessage("CanNotCreateFile", subFile));
				}

				InputStream in = null;
				BufferedOutputStream o = null;
				try {
					// Copies each entry in 1024-byte chunks until read returns -1. Both streams
					// are closed even if the copy fails.
					byte[] buf = new byte[1024];
					int readBytes;
					in = zipFile.getInputStream(entry);
					o = new BufferedOutputStream(new FileOutputStream(subFile));
					while ((readBytes = in.read(buf)) != -1) {
						o.write(buf, 0, readBytes);
					}
				} finally {
					if (in != null) {
						in.close();
					}
					if (o != null) {
						o.close();
					}
				}
			}
		} catch (Exception ex) {
			// The stack trace is printed and the same exception is rethrown. The zip file is still
			// closed by the finally block.
			ex.printStackTrace();
			throw ex;
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}

		// The temporary zip is deleted only after extraction succeeded. If deletion fails, the
		// version is not recorded.
		if (!destFile.delete()) {
			throw new Exception(Messages.getMessage("CanNotDeleteFile", destFile));
		}

		// The new version is saved last, so any earlier failure leaves the old version in place
		// and the next sync downloads the archive again.
		rec.refs.set(versionAttrName, xe.getStringAttribute("version"));
		mainDatabase.update(idList.getKey(0), rec);
	}

	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		// Appending a separator before the prefix test keeps sibling names out. With dir
		// /app/stamp, the file /app/stamp/a.png passes, /app/stampX/a.png fails, and /app/stamp
		// itself passes through the equals test.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(dirPath) || filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	@SneakyThrows
	private void deleteRecursively(File dir) {
		// Depth first: files are deleted, subdirectories recurse, and the now empty directory is
		// deleted last. The first file or directory that cannot be deleted throws.
		if (!dir.exists()) {
			return;
		}

		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i ++) {
			File currFile = files[i];
			if (currFile.isDirectory()) {
				deleteRecursively(currFile);
			} else if (!currFile.delete()){
				throw new Exception(Messages.getMessage("CanNotDeleteFile", currFile));
			}
		}

		if (!dir.delete()) {
			throw new Exception(Messages.getMessage("CanNotDeleteDirectory", dir));
		}
	}

	protected void processLinks(XmlElement xmlLinks) throws DocSyncException {
		// Each child's element name is the command. "link" replaces the stored link, and any other
		// name only deletes it. Both ends arrive as external ids.
		if (xmlLinks == null) {
			return;
		}
		int newLinks = 0;
		int deletedLinks = 0;
		Enumeration cmd = xmlLinks.getChildren();
		while (cmd.hasMoreElements()) {
			XmlElement linkCmd = (XmlElement) cmd.nextElement();
			String act = linkCmd.getName();
			DocLinks link = DocLinks.fromXML(linkCmd);
			// Both ends are translated to internal ids through the shared map. Link ids are longs
			// while the map keys are strings, hence Long.toString.
			Long linkedInternalId = (Long) externalToInternalIds.get(Long.toString(link.linkedId));
			Long targetInternalId = (Long) externalToInternalIds.get(Long.toString(link.targetId));
			// Ссылки на неизвестные локально документы пропускаются
			if (linkedInternalId == null || targetInternalId == null) {
				continue;
			}
			// Matches the existing link between the same two documents, leaving rows whose xstatus
			// is 9002 untouched.
			ObjectQuery q = new ObjectQuery(DocLinks.class, "linkedId=={0} && targetId=={1} && xstatus!={2}");
			q.setParameter(0, linkedInternalId);
			q.setParameter(1, targetInternalId);
			q.setParameter(2, new Long(9002L));
			// Старая ссылка удаляется всегда, для команды link затем сохраняется новая
			clientDatabase.deleteByQuery(q);
			// The link object parsed from XML is reused: its external ids are overwritten with the
			// internal ones before it is inserted. For example, "1200"→57 and "1300"→61 store a
			// link 57→61.
			if ("link".equals(act)) {
				link.linkedId = linkedInternalId.longValue();
				link.targetId = targetInternalId.longValue();
				clientDatabase.insert(link);
				newLinks++;
			} else {
				deletedLinks++;
			}
		}
		Handler.writeLog("Линков получено - " + newLinks);
		Handler.writeLog("Линков удалено - " + deletedLinks);
	}

	/**
	 * Вызывает необходимые методы для сохранения данных об операциях, полученные в ответе после запроса OPER.
	 * @param xmlOper XML-структура ответа с информацией об операциях.
	 * @throws DocSyncException
	 * @throws SinkerException
	 */
	private void processOperAnswers(final XmlElement xmlOper) throws DocSyncException, SinkerException, ParseException {
		// Logged before the null check, so an absent section still leaves a log line.
		Handler.writeLog("[ServerResp] : processAnswOper answers [XML] = " + xmlOper);
		if (xmlOper == null) {
			return;
		}
		for (Enumeration answers = xmlOper.getChildren(); answers.hasMoreElements();) {
			XmlElement answ = (XmlElement) answers.nextElement();
			// A nonzero code reports the server's message under REQUOpers and skips that answer
			// only. An answer whose id maps to a type other than "opers" aborts the whole sync.
			if (!"0".equals(answ.getAttribute("code"))) {
				statusReporter.onResult(ActionRecord.createUpdate("REQUOpers", "ERR", Messages.getMessage("Error"), answ.getAttribute("message")));
				continue;
			}
			if (!"opers".equals(idResolver.getType(answ.getAttribute("id")))) {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
			processAccountOpers(answ);
		}
	}

	private void processCCOperAnswers(final XmlElement xmlCCOper) throws DocSyncException, SinkerException, ParseException {
		Handler.writeLog("[ServerResp] : processAnswCCOpers answers [XML] = " + xmlCCOper);
		if (xmlCCOper == null) {
			return;
		}
		// Same pattern as the plain operation answers, with the "cc_opers" request type and the
		// REQUCCOpers status tag.
		for (Enumeration answers = xmlCCOper.getChildren(); answers.hasMoreElements();) {
			XmlElement answ = (XmlElement) answers.nextElement();
			if (!"0".equals(answ.getAttribute("code"))) {
				statusReporter.onResult(ActionRecord.createUpdate("REQUCCOpers", "ERR", Messages.getMessage("Error"), answ.getAttribute("message")));
				continue;
			}
			if (!"cc_opers".equals(idResolver.getType(answ.getAttribute("id")))) {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
			processCCOpers(answ);
		}
	}

	/**
	 * Вызывает необходимые методы для сохранения данных о курсах валют, полученных в ответе после запроса RATE.
	 * @param xmlRates XML-структура ответа с информацией о курсах.
	 * @throws DocSyncException
	 * @throws SinkerException
	 * @throws IOException
	 */
	protected void processRateAnswers(final XmlElement xmlRates) throws DocSyncException, SinkerException, IOException, ParseException {
		if (xmlRates == null) {
			return;
		}
		for (Enumeration answers = xmlRates.getChildren(); answers.hasMoreElements();) {
			XmlElement answ = (XmlElement) answers.nextElement();
			// The type is looked up before the code check. An answer whose id the cache does not
			// know returns from the method, so later rate answers in the same section are not
			// processed.
			String type = idResolver.getType(answ.getAttribute("id"));
			if (type == null) {
				return;
			}
			// A nonzero code reports an error and moves on. A known type other than "rates" aborts
			// the sync.
			if (!"0".equals(answ.getAttribute("code"))) {
				statusReporter.onResult(ActionRecord.createUpdate("REQURates", "ERR", Messages.getMessage("Error"), answ.getAttribute("message")));
				continue;
			}
			if (!type.equals("rates")) {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
			processRates(answ);
		}
	}

	/**
	 * Вызывает необходимые методы для сохранения данных об операциях эквайринга, полученные в ответе после запроса EQUARING/AQUIRING.
	 * @param xmlEquaring XML-структура ответа с информацией об операциях эквайринга.
	 * @throws DocSyncException
	 * @throws SinkerException
	 */
	private void processEquaringAnswers(final XmlElement xmlEquaring) throws DocSyncException, SinkerException, ParseException {
		if (xmlEquaring == null) {
			return;
		}
		for (Enumeration answers = xmlEquaring.getChildren(); answers.hasMoreElements();) {
			XmlElement answ = (XmlElement) answers.nextElement();
			// The stored request type picks the table: "equaring" and "aquiring" go to their own
			// savers, and any other type aborts. Error codes are checked first, so a failed answer
			// with an unknown type is only reported.
			String type = idResolver.getType(answ.getAttribute("id"));
			if (!"0".equals(answ.getAttribute("code"))) {
				statusReporter.onResult(ActionRecord.createUpdate("REQUEquaring", "ERR", Messages.getMessage("Error"), answ.getAttribute("message")));
				continue;
			}
			if ("equaring".equals(type)) {
				processEquaringOpers(answ, false);
			} else if ("aquiring".equals(type)) {
				processEquaringOpers(answ, true);
			} else {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
		}
	}

	/**
	 * Вызывает необходимые методы для сохранения данных по кредитам, полученных в ответе после запроса CREDIT_OPERS.
	 * @param xmlOperCredit XML-структура ответа с информацией по кредитам.
	 * @throws DocSyncException
	 * @throws SinkerException
	 */
	private void processCreditAnswers(final XmlElement xmlOperCredit) throws DocSyncException, SinkerException, ParseException {
		if (xmlOperCredit == null) {
			return;
		}
		for (Enumeration answers = xmlOperCredit.getChildren(); answers.hasMoreElements();) {
			XmlElement answ = (XmlElement) answers.nextElement();
			// A failed answer is reported under REQUCreditOpers and skipped. A successful answer
			// must belong to a "credit_opers" request.
			if (!"0".equals(answ.getAttribute("code"))) {
				statusReporter.onResult(ActionRecord.createUpdate("REQUCreditOpers", "ERR", Messages.getMessage("Error"), answ.getAttribute("message")));
				continue;
			}
			if (!"credit_opers".equals(idResolver.getType(answ.getAttribute("id")))) {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
			processCreditOpers(answ);
		}
	}

	/**
	 * Вызывает необходимые методы для сохранения данных по вкладу, полученных в ответе после запроса DEPOSIT_OPERS.
	 * @param xmlOperDeposit XML-структура ответа с информацией по вкладу.
	 * @throws DocSyncException
	 * @throws SinkerException
	 */
	private void processDepositAnswers(final XmlElement xmlOperDeposit) throws DocSyncException, SinkerException, ParseException {
		if (xmlOperDeposit == null) {
			return;
		}
		for (Enumeration answers = xmlOperDeposit.getChildren(); answers.hasMoreElements();) {
			XmlElement answ = (XmlElement) answers.nextElement();
			// Same rule for deposit answers: a nonzero code is reported and skipped, and a type
			// other than "deposit_opers" aborts.
			if (!"0".equals(answ.getAttribute("code"))) {
				statusReporter.onResult(ActionRecord.createUpdate("REQUDepositOpers", "ERR", Messages.getMessage("Error"), answ.getAttribute("message")));
				continue;
			}
			if (!"deposit_opers".equals(idResolver.getType(answ.getAttribute("id")))) {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
			processDepositOpers(answ);
		}
	}

	/**
	 * Сохраняет данные по мини-выписке.
	 * @param xmlMiniStatements XML-структура ответа с информацией по мини-выписке.
	 */
	@SneakyThrows
	private void processMiniStatements(final XmlElement xmlMiniStatements) {
		if (xmlMiniStatements == null) {
			return;
		}
		// @SneakyThrows lets the card ownership exception escape undeclared. The public
		// constructor's catch wraps it.
		statusReporter.onResult(ActionRecord.createInfo("REQUMiniStatements", Messages.getMessage("MiniStatementRequest")));
		// Перед обновлением таблицы мини-выписок полностью очищаем
		clientDatabase.deleteByQuery(new ObjectQuery(MiniStatement.class, null));
		Enumeration items = xmlMiniStatements.getChildren();
		int count = 0;
		while (items.hasMoreElements()) {
			XmlElement xmlStatement = (XmlElement) items.nextElement();
			String cardNumber = readString(xmlStatement, "CN");
			// Each statement's card number must match a "card" reference of this client, otherwise
			// the sync is aborted.
			if (!cardExists(cardNumber)) {
				throw new Exception("Указанная карта с номером " + cardNumber + " не принадлежит клиенту");
			}
			MiniStatement object = new MiniStatement();
			object.cardNumber = cardNumber;
			object.amountCurrency = readString(xmlStatement, "AC");
			// The amount and both timestamps are required: a missing element makes BigDecimal or
			// the parser throw. Timestamps use the seconds format.
			object.amount = new BigDecimal(readString(xmlStatement, "A"));
			object.operType = readString(xmlStatement, "OT");
			object.operDate = readDateTimeSeconds(xmlStatement, "OD");
			object.statementDate = readDateTimeSeconds(xmlStatement, "SD");
			clientDatabase.insert(object);
			count++;
		}
		// Code "1" on the section marks a server-side error. Rows already stored are kept, and the
		// count is still shown with an ERR status.
		if (!"1".equals(xmlMiniStatements.getAttribute("code"))) {
			statusReporter.onResult(ActionRecord.createUpdate("REQUMiniStatements", "OK", Messages.getMessage("MiniStatementCount", Integer.toString(count))));
		} else {
			statusReporter.onResult(ActionRecord.createUpdate("REQUMiniStatements", "ERR", Messages.getMessage("MiniStatementCount", Integer.toString(count)), Messages.getMessage("ServerErrorMiniStatement")));
		}
		Handler.writeLog("Обновлено " + count + " операции по мини-выписке ");
	}

	/**
	 * Сохраняет сертификаты ключей ЭП.
	 * @param xmlCertificates информация о сертификатах
	 */
	private void processCertificates(final XmlElement xmlCertificates) throws DocSyncException {
		if (xmlCertificates == null) {
			return;
		}
		ObjectQuery query = new ObjectQuery(CertificateInfo.class, null);
		// Certificates are replaced wholesale, so one that is no longer listed disappears.
		clientDatabase.deleteByQuery(query);
		Enumeration itCerts = xmlCertificates.getChildren("cert");
		while (itCerts.hasMoreElements()) {
			XmlElement xmlCert = (XmlElement) itCerts.nextElement();
			CertificateInfo cert = new CertificateInfo();
			cert.keyId = xmlCert.getAttribute("id");
			// signGroup and keyStatus must be integers. The CERTIFICATE element is kept as
			// serialized XML, and the public key info is optional and stored as bytes decoded from
			// hex.
			cert.signGroup = Integer.parseInt(xmlCert.getAttribute("signGroup"));
			cert.statusKey = Integer.valueOf(xmlCert.getStringAttribute("keyStatus"));
			cert.cert = xmlCert.getElement("CERTIFICATE").toString();
			XmlElement xmlSPKI = xmlCert.getElement("SUBJ_PUB_KEY_INFO");
			if (xmlSPKI != null) {
				cert.subjPubKeyInfo = CodecUtils.fromHexString(xmlSPKI.getText());
			}
			Handler.writeLog("DATA " + xmlCert.toString());
			clientDatabase.insert(cert);
		}
	}

	/**
	 * Сохраняет количество необходимых подписей документа.
	 * @param xmlDocs информация о подписях документов.
	 */
	private void processDocSignNums(final XmlElement xmlDocs) throws DocSyncException {
		if (xmlDocs == null) {
			return;
		}
		ObjectQuery query = new ObjectQuery(DocSignNum.class, null);
		// All sign counts are dropped and rebuilt from the list. For example, <doc type="X"
		// sign_num="2"/> stores a row saying type X needs two signatures.
		clientDatabase.deleteByQuery(query);
		Enumeration it = xmlDocs.getChildren("doc");
		while (it.hasMoreElements()) {
			XmlElement xmlDoc = (XmlElement) it.nextElement();
			DocSignNum doc = new DocSignNum();
			doc.docType = xmlDoc.getAttribute("type");
			doc.signNum = Integer.parseInt(xmlDoc.getAttribute("sign_num"));
			clientDatabase.insert(doc);
		}
	}

	/**
	 * Обновляет данные по структурным платежам.
	 * @param xmlStructPay информация о структурных платежах.
	 */
	private void processStructPay(final XmlElement xmlStructPay) throws DocSyncException {
		// Unlike the other sections there is no null check here. The element is passed on as-is,
		// and StructPayResponse does its own processing.
		new StructPayResponse(clientDatabase, xmlStructPay).process();
	}

	/**
	 * Вызывает необходимые методы для сохранения данных по СКС, полученных в ответе после запроса SKS_OPERS.
	 * @param xmlOperSksOpers XML-структура ответа с информацией СКС.
	 * @throws DocSyncException
	 * @throws SinkerException
	 */
	private void processSksAnswers(final XmlElement xmlOperSksOpers) throws DocSyncException, SinkerException, ParseException {
		// Logged before the null check, like the other operation sections. A failed answer is
		// reported under REQUSksOpers, and a type other than "sks_opers" aborts.
		Handler.writeLog("[ServerResp] : processAnswSksOper answers [XML] = " + xmlOperSksOpers);
		if (xmlOperSksOpers == null) {
			return;
		}
		for (Enumeration answers = xmlOperSksOpers.getChildren(); answers.hasMoreElements();) {
			XmlElement answ = (XmlElement) answers.nextElement();
			if (!"0".equals(answ.getAttribute("code"))) {
				statusReporter.onResult(ActionRecord.createUpdate("REQUSksOpers", "ERR", Messages.getMessage("Error"), answ.getAttribute("message")));
				continue;
			}
			if (!"sks_opers".equals(idResolver.getType(answ.getAttribute("id")))) {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
			processSksOpers(answ);
		}
	}

	/**
	 * Разбирает ответ сервера на запросы вида REF
	 * @param refResponse ответ из XML-дерева
	 */
	private boolean processRefResponse(final XmlElement refResponse) throws DocSyncException, SinkerException, IOException {
		// Returns false when at least one child failed and was not recovered, so the caller leaves
		// the REF line unclosed by OK. An absent element counts as success.
		boolean refUpdated = true;
		if (refResponse == null) {
			return refUpdated;
		}
		final String refName = refResponse.getStringAttribute("name");
		Enumeration resps = refResponse.getChildren();
		while (resps.hasMoreElements()) {
			XmlElement ref = (XmlElement) resps.nextElement();
			// The cached request type is "add", "update" or "delete". The cached key is a local
			// record key for add, and it is matched against externalId for update.
			String type = idResolver.getType(ref.getAttribute("id"));
			String key = idResolver.getExtDocId(ref.getAttribute("id"));
			String status = ref.getAttribute("code");
			// Обработка кода ошибки (если есть)
			if (!"0".equals(status)) {
				// Only the ua_recipients and ua_mrecipients status 5 case is recovered. Any other
				// error reports ERR and marks the result false. A trusted_recipients failure is
				// passed to TrustedRecipientSaver, and a failed delete still drops its pending
				// marker.
				if (!recoverRefError(refName, status, key)) {
					statusReporter.onResult(ActionRecord.createUpdate("REF", "ERR", Messages.getMessage("Error"), ref.getAttribute("message")));
					refUpdated = false;
					if ("trusted_recipients".equals(refName)) {
						TrustedRecipientSaver.processReplicationAction(clientDatabase, ref, key, type);
					} else if (type.equals("delete")) {
						queueRefDeletion(key, refName);
					}
				}
			} else if (type.equals("add")) {
				// The answer text is Cp1251-encoded field data. Its "ID" field carries the
				// server's external id, and "V" carries the version as an integer.
				ByteArrayInputStream bais = new ByteArrayInputStream(ref.getText().getBytes("Cp1251"));
				DefaultContent cnt = new DefaultContent(bais, null);
				// Обработка добавления справочной записи с возвратом идентификатора
				Reference r = (Reference) clientDatabase.load(new Long(key));
				r.setExternalId((String) cnt.getFieldValue("ID"));
				if ("trusted_recipients".equals(refName)) {
					r.setzHistory(ref.getStringAttribute("H"));
				}
				r.setVersion(Integer.parseInt((String) cnt.getFieldValue("V")));
				clientDatabase.update(new Long(key), r);
				// Удаляем статус обработки этой записи, т.к. она уже сохранена
				ObjectQuery myQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, new Long(key));
				clientDatabase.deleteByQuery(myQuery);
			} else if (type.equals("update")) {
				ByteArrayInputStream bais = new ByteArrayInputStream(ref.getText().getBytes("Cp1251"));
				DefaultContent cnt = new DefaultContent(bais, null);
				// Обработка обновления справочной записи
				ObjectQuery rq = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}").setParameter(0, key).setParameter(1, refName);
				SortableObjectSet qr = clientDatabase.query(rq);
				if (qr.size() > 0) {
					Reference r = (Reference) qr.getObject(0);
					r.setExternalId(key);
					r.setVersion(Integer.parseInt((String) cnt.getFieldValue("V")));
					if ("trusted_recipients".equals(refName)) {
						r.setzHistory(ref.getStringAttribute("H"));
					}
					clientDatabase.update(qr.getKey(0), r);
					// The pending status is cleared by the local key of the matched record.
					ObjectQuery myQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, qr.getKey(0));
					clientDatabase.deleteByQuery(myQuery);
				}
			} else if (type.equals("delete")) {
				queueRefDeletion(key, refName);
			} else {
				// A request type other than add, update or delete aborts the sync.
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
		}
		return refUpdated;
	}

	private boolean recoverRefError(String refName, String status, String key) throws DocSyncException {
		// Ошибка #5 для ua_recipients/ua_mrecipients считается успешной: запись удаляется локально
		if ("5".equals(status) && ("ua_recipients".equalsIgnoreCase(refName) || "ua_mrecipients".equalsIgnoreCase(refName))) {
			// удаляем все данные о репликации
			clientDatabase.deleteByQuery(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, new Long(key)));
			clientDatabase.delete(Long.valueOf(Long.parseLong(key)));
			return true;
		} else {
			return false;
		}
	}

	private void queueRefDeletion(String key, String refName) throws DocSyncException {
		ObjectQuery myQuery;
		// Deletes the ReplicationStatus rows whose status string encodes this deletion. For
		// example, key 42 in the "currency" book matches status "delete/42;currency".
		myQuery = new ObjectQuery(ReplicationStatus.class, "status=={0}").setParameter(0, "delete/" + key + ";" + refName);
		clientDatabase.deleteByQuery(myQuery);
	}

	/**
	 * Обрабатывает добавленные, обновленные и удаленные на сервере документы.
	 * @param docResponse ответ в виде XML-дерева
	 */
	protected void processDocs(final XmlElement docResponse) throws DocSyncException, SinkerException, IOException {
		// Each child element is a command, either "delete" or "update"; any other name aborts.
		// Counters feed the final PSSP-1 report, and a document skipped for an unknown type or
		// parse error does not stop the loop.
		statusReporter.onResult(ActionRecord.createInfo("PSSP-1", Messages.getMessage("ProcessServerDocs")));
		int nDeleted = 0;
		int nUpdated = 0;
		int nInserted = 0;
		int thisStatusCount = 0;

		for (Enumeration resps = docResponse.getChildren(); resps.hasMoreElements();) {
			XmlElement resp = (XmlElement) resps.nextElement();
			final String cmd = resp.getName();
			Handler.writeLog("[ServerResp] : processDocs (Обработка новых документов) : " + cmd);

			if (cmd.equals("delete")) {
				//Обработка удаления документа
				String docId = resp.getAttribute("id");
				// A delete for a document with no local mapping is skipped. Otherwise
				// DocumentDeleter removes it and both id maps drop the entry.
				Long internalId = (Long) externalToInternalIds.get(docId);
				if (internalId == null) {
					continue;
				}
				Handler.writeLog(" Удаление: " + resp);
				AttachmentStore store = null;
				try {
					// An attachment store is opened for every single delete and stopped in
					// finally, even when deletion throws.
					store = SessionFactory.getInstance().openAttachmentStore(clientKey, clientDatabase);
					DocumentDeleter deleter = new DocumentDeleter(store, clientDatabase);
					deleter.deleteDocument(internalId.longValue());
				} finally {
					if (store != null) {
						store.stop();
					}
				}
				externalToInternalIds.remove(docId);
				externalToRecordIds.remove(docId);
				nDeleted++;
			} else if (cmd.equals("update")) {
				//Обработка добавления или обновления документа
				Handler.writeLog(" Обновление: " + resp);
				XmlElement xmlDoc, attElement = null;
				// An element without children carries the document text directly. Otherwise the
				// text is in doc_content and the attachment list in att.
				if (resp.getChildNames().isEmpty()) { //иначе дочерние элементы doc_content и att
					xmlDoc = resp;
				} else {
					xmlDoc = resp.getElement("doc_content");
					attElement = resp.getElement("att");
				}
				// The text is encoded as Cp1251 before parsing. cnt1 supplies the service fields
				// such as ST, V and H, and cnt2 fills the typed DocumentData.
				ByteArrayInputStream bais = new ByteArrayInputStream(xmlDoc.getText().getBytes("Cp1251"));
				DefaultContent cnt1 = new DefaultContent(bais, null);
				DefaultContent cnt2 = new DefaultContent(bais, null);
				String type = resp.getStringAttribute("type");
				String docId = resp.getStringAttribute("id");
				DocumentData data = DocumentTypes.getDocumentData(type);
				PersistentDocument d;
				// An unknown document type is not an error for the sync. A REJECT line is posted
				// with status OK and the document is skipped.
				if (data == null) {
					Handler.writeLog("Документ номер " + docId + " пропущен." + "Не найдено описание для документа типа " + type + ".");
					statusReporter.onResult(ActionRecord.createUpdate(("REJECT" + docId), "OK", "", Messages.getMessage("NotDocDefenition", new Object[]{type})));
					continue;
				}
				// Формируем объект
				try {
					// A RuntimeException while mapping fields skips only this document, again with
					// a REJECT line instead of aborting.
					data.applyContent(cnt2);
					d = new PersistentDocument();
					d.setType(data.getType());
					d.setDefaultContent(data.toContent());
				} catch (RuntimeException e) {
					Handler.writeLog("Документ номер " + docId + " пропущен." + " Ошибка при разборе полей документа:" + e.getMessage());
					statusReporter.onResult(ActionRecord.createUpdate(("REJECT" + docId), "OK", "", Messages.getMessage("DocParsError", new Object[]{type})));
					continue;
				}
				String docKey = resp.getAttribute("id");
				d.setExternalID(docKey);
				// ST and V must be integers. A non-numeric value throws NumberFormatException and
				// aborts the sync.
				int statusVal = Integer.parseInt(cnt1.getValue("ST"));
				d.setStatus(statusVal);
				Handler.writeLog("[ServerResp] : processDocs (Новый документ) [ST] --> " + cnt1.getValue("ST"));
				d.setVersion(Integer.parseInt(cnt1.getValue("V")));
				d.setAttribule("H", cnt1.getValue("H"));
				d.setAttribule("SGS", cnt1.getValue("SGS"));

				// The R flag is copied only for these four document types, and only when its value
				// is "1".
				if (d.getType().equals("doc/letter") || d.getType().equals("doc/bank_ua_payment_request") || d.getType().equals("doc/deposit_agreement") || d.getType().equals("doc/cash_management_agreement")) {
					if ("1".equals(cnt1.getValue("R"))) {
						d.setAttribule("R", "1");
					}
				}

				// SGM is optional. An empty or missing value keeps the document's default sign
				// groups.
				String signGroup = cnt1.getValue("SGM");
				if (signGroup != null && signGroup.length() != 0) {
					d.setSignGroups(Integer.parseInt(signGroup));
				}
				d.setAttribule("M", cnt1.getValue("M"));
				d.setAttribule("C", cnt1.getValue("C"));
				d.setAttribule("CC", cnt1.getValue("CC"));
				d.setAttribule("OWN", cnt1.getValue("OWN"));
				d.setAttribule("RCPT", cnt1.getValue("RCPT"));
				d.setAttribule("BID", cnt1.getValue("BID"));

				Handler.writeLog("[ServerResp] : ST = " + cnt1.getValue("ST"));
				// Status 6 posts a REJECT line built from the document description and the M text.
				// Status 11 on a letter posts an INBOX line with the letter subject. Other
				// statuses post nothing.
				switch (statusVal) {
					// Уведомление об отклоненном документе
					case 6: {
						String docType = describeDocument(data);
						String reason = docType + ": " + cnt1.getValue("M");
						statusReporter.onResult(ActionRecord.createUpdate(("REJECT" + docKey), "OK", "", reason));
						break;
					}
					// Уведомление о входящем письме
					case 11: {
						if ("doc/letter".equals(d.getType())) {
							statusReporter.onResult(ActionRecord.createUpdate(("INBOX" + docKey), "OK", "", data.getStringField("SUBJ_LETTER")));
						}
						break;
					}
				}
				// Presence in the id map decides the path: an unmapped external id is inserted, a
				// mapped one is updated in place.
				Object key = externalToInternalIds.get(docKey);
				if (key == null) {//добавление
					AttachmentStore store = null;
					try {
						store = SessionFactory.getInstance().openAttachmentStore(clientKey, clientDatabase);
						DocumentInserter inserter = new DocumentInserter(store, clientDatabase);
						if (attElement != null) {
							List attInfos = parseAttachments(attElement);
							// With an att element, the attachment descriptions and a key made of
							// external id and type are passed in, so the inserter can fetch the
							// attachments.
							inserter.setAttachments(attInfos);
							inserter.setAttachmentStore(new AttachmentKey(docKey, type));
						}
						Long internalID = inserter.insertDocument(d);
						// The new internal id and record key are registered immediately, so later
						// links and answers in this response can find the document.
						externalToInternalIds.put(docKey, internalID);
						externalToRecordIds.put(docKey, inserter.getLocalId());
						nInserted++;
						// Documents arriving with status 3004 are counted separately and reported
						// as the last number of the status string.
						if (d.getStatus() == 3004) {
							thisStatusCount++;
						}
						Handler.writeLog(" Документ вставлен");
					} catch (AttachmentException e) {
						reportAttachError(e, data);
						throw e;
					} finally {
						if (store != null) {
							store.stop();
						}
					}
				} else {//обновление
					PersistentDocument old = (PersistentDocument) clientDatabase.load((Long) key);
					// Attribute A is local and never sent by the server, so it is carried over
					// from the stored copy before the update overwrites it.
					d.setAttribule("A", old.getAttribule("A"));
					Handler.writeLog("[ServerResp] : processDocs (Документ существует-обновляем)[old ST] --> " + old.getStatus());
					Handler.writeLog("[ServerResp] : processDocs (Документ существует-обновляем)[per ST] --> " + d.getStatus());
					AttachmentStore store = null;
					try {
						store = SessionFactory.getInstance().openAttachmentStore(clientKey, clientDatabase);
						DocumentSyncService syncer = new DocumentSyncService(store, clientDatabase);
						if (attElement == null) {
							syncer.updateDocument(((Long) key).longValue(), d);
						} else {
							List attInfos = parseAttachments(attElement);
							AttachmentKey attManag = new AttachmentKey(docKey, type);
							syncer.updateDocument(((Long) key).longValue(), d, attInfos, attManag);
						}
						// The update is always written, but it counts as updated only when the
						// version changed. A resend of an unchanged version adds nothing to the
						// totals.
						if (old.getVersion() != d.getVersion()) {
							nUpdated++;
							if (d.getStatus() == 3004) {
								thisStatusCount++;
							}
						}
					} catch (AttachmentException e) {
						reportAttachError(e, data);
						throw e;
					} finally {
						if (store != null) {
							store.stop();
						}
					}
				}
			} else {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
		}

		// The status string lists inserted/updated/deleted, two fixed zeros, then the 3004 count.
		// For example, 2 inserted, 1 updated, 0 deleted and one 3004 document give "2/1/0/0/0/1".
		String stateParams = Messages.getMessage("SyncStateInfo_3", new Object[]{Integer.toString(nInserted), Integer.toString(nUpdated), Integer.toString(nDeleted)});
		String statusInfo = nInserted + "/" + nUpdated + "/" + nDeleted + "/" + 0 + "/" + 0 + "/" + thisStatusCount;
		statusReporter.onResult(ActionRecord.createUpdate("PSSP-1", "OK", statusInfo, stateParams));
		Handler.writeLog("На клиенте добавлено: " + nInserted + ", обновлено: " + nUpdated + ", удалено: " + nDeleted + " документов");
	}

	private List parseAttachments(final XmlElement attElement) {
		List attInfos = new ArrayList();
		// Each item becomes a DefaultContent holding EXT_ID, NAME and SIZE exactly as strings from
		// the attributes.
		for (Enumeration e = attElement.getItems(); e.hasMoreElements();) {
			XmlElement att = (XmlElement) e.nextElement();
			DefaultContent attContent = new DefaultContent("");
			attContent.set("EXT_ID", att.getStringAttribute("id"));
			attContent.set("NAME", att.getStringAttribute("name"));
			attContent.set("SIZE", att.getStringAttribute("size"));
			attInfos.add(attContent);
		}
		return attInfos;
	}

	private void reportAttachError(AttachmentException e, DocumentData data) {
		// A missing attachment name becomes an empty string, and a present one is wrapped in
		// quotes. The cause's message is appended, so the exception must carry a cause.
		String attachName = e.getAttachmentName() == null ? "" : "\"" + e.getAttachmentName() + "\"";
		String desc = describeDocument(data);
		String errorMessage = Messages.getMessage("AttachDownloadError", new Object[]{attachName, desc, e.getErrorOffset(), e.getErrorLength()}) + ": " + e.getCause().getMessage();
		// The enriched message is stored on the exception itself, so the rethrown error shows it
		// to the caller.
		e.setMessage(errorMessage);
		ErrorHandler handler = LogFactory.getInstance().getLogger();
		if (handler != null) {
			handler.handleError(errorMessage, e);
		}
	}

	private String describeDocument(DocumentData data) {
		// Starts from the description and appends " N <number>" and a "from <date>" phrase only
		// when the type's metadata defines those fields. For example, a type with a number but no
		// date gives "<description> N 15".
		DocumentType type = new DocumentType(Handler.getDocMeta(data.getType()));
		String result = data.getDescription();
		if (type.hasNumber()) {
			result += " N " + type.formatNumber(data);
		}
		if (type.hasDate()) {
			result += " " + Messages.getMessage("DocFrom", type.formatDate(data));
		}
		return result;
	}

	/**
	 * Обновляет справочник по внешним данным после выгрузки с сервера.
	 * @param refs все DOM-деревья, описывающие обновленные справочники
	 * @param clientId идентификатор абонента
	 */
	private void processRefs(final Enumeration refs, final String clientId) throws DocSyncException, SinkerException, IOException {
		// Each ref element is applied in order. The first one that fails aborts the remaining ones
		// and the sync.
		while (refs.hasMoreElements()) {
			updateReference((XmlElement) refs.nextElement(), clientId);
		}
	}

	/**
	 * Обновляет справочник по внешним данным после выгрузки с сервера.
	 * @param ref DOM-дерево, описывающее обновленный справочник.
	 * @param clientId идентификатор абонента
	 */
	protected void updateReference(final XmlElement ref, final String clientId) throws DocSyncException, SinkerException, IOException {
		String refName = ref.getAttribute("name");
		Handler.writeLog("Обновление справочника: " + refName);
		// The version bookkeeping lives in the single RefsMetaInfo row, and it is saved after
		// every ref even when no version changed.
		SortableObjectSet idList = mainDatabase.query(new ObjectQuery(RefsMetaInfo.class, null));
		if (idList.size() != 1) {
			throw new RuntimeException(Messages.getMessage("RefMetaNotFound", Integer.toString(idList.size())));
		}
		RefsMetaInfo rec = (RefsMetaInfo) idList.getObject(0);

		// swift and ua_swift are replaced entry by entry in the main database, and their version
		// is recorded. currency and country use the line-based format, also with a version.
		if ("swift".equals(refName)) {
			updateSwiftRef(ref.getElement("*"));
			rec.refs.set("swift", ref.getAttribute("version"));
		} else if ("ua_swift".equals(refName)) {
			updateUaSwiftRef(ref.getElement("*"));
			rec.refs.set("ua_swift", ref.getAttribute("version"));
		} else if ("currency".equals(refName)) {
			updateRefList(ref.getElement("*"), "currency");
			rec.refs.set("currency", ref.getAttribute("version"));
		} else if ("country".equals(refName)) {
			updateRefList(ref.getElement("*"), "country");
			rec.refs.set("country", ref.getAttribute("version"));
		} else if ("factoring_agreements".equals(refName)) {
			updateRefList(ref.getElement("*"), "factoring_agreements");
		} else if ("sales_contracts".equals(refName)) {
			updateRefList(ref.getElement("*"), "sales_contracts");
		} else if ("deposit_oper_types".equals(refName) || "doc_statuses".equals(refName) || "bank_branches".equals(refName) || "mini_statement_oper_type".equals(refName) || "ru_swift".equals(refName) || "tp2scp".equals(refName) || "currency_pairs".equals(refName) || "instant_transfer_types".equals(refName) || "interest_payment".equals(refName) || "deposit_terms".equals(refName) || "branch_props".equals(refName) || "deposit_interest_payment".equals(refName) || "deposit_order_rates".equals(refName) || "cc_notice".equals(refName) || "cc_statuses".equals(refName) || "card_limit_types".equals(refName) || "card_limit_cycles".equals(refName) || "deposit_interest_rates".equals(refName) || "ua_payment_payments_kinds".equals(refName) || "universal_request_templates".equals(refName) || "pay_sheet_transfer_types".equals(refName) || "e_contracts_templates".equals(refName) || "signers_details".equals(refName) || "paysheet_payment_priority".equals(refName)) {
			XmlElement xe = ref.getElement("diff");
			if (xe != null)
				applyRefDiff(xe, refName, mainDatabase);
		} else {
			// Any other known type is a client-specific book. A refresh element rebuilds it and
			// records the key "<name>.<clientId>" with an empty value, and a diff is then applied
			// to the client database. An unknown name aborts.
			if (DocumentTypes.isKnownType(refName)) {
				XmlElement xe = ref.getElement("refresh");
				if (xe != null) {
					refreshReferenceItems(xe, refName);
					rec.refs.set(refName+"."+clientId, "");
				}
				xe = ref.getElement("diff");
				if (xe != null)
					applyRefDiff(xe, refName, clientDatabase);
			} else {
				throw new SinkerException(4, Messages.getMessage("ServerRespError"));
			}
		}

		mainDatabase.update(idList.getKey(0), rec);
		Handler.writeLog("Информация о справочнике обновлена");
	}

	// Точка расширения для подклассов
	protected void afterRefUpdate(XmlElement ref) throws DocSyncException {

	}

	protected void refreshReferenceItems(XmlElement ref, String refName) throws DocSyncException, SinkerException, IOException {
		// Dropping and recreating the Reference schema empties every reference book in the client
		// database, not only refName, before the refreshed items are inserted.
		DatabaseSession ds = (DatabaseSession) clientDatabase;
		if (ds.listSchemas().contains(Reference.class.getName())) {
			ds.removeSchema(Reference.class.getName());
		}
		ds.addSchema(Reference.class.getName());
		for (Enumeration items = ref.getChildren("item"); items.hasMoreElements();) {
			ds.insert(parseReference((XmlElement) items.nextElement(), refName));
		}
	}

	protected void applyRefDiff(final XmlElement xe, String refName, DatabaseConnection con) throws DocSyncException, SinkerException, IOException {
		// Deletes run first, then adds, then updates. An id that appears in both delete and add
		// ends up freshly inserted.
		int added = 0, updated = 0, deleted = 0;
		Enumeration deleteElements = xe.getChildren("delete");
		while (deleteElements.hasMoreElements()) {
			deleteReference((XmlElement) deleteElements.nextElement(), refName, con);
			deleted++;
		}
		Enumeration addElements = xe.getChildren("add");
		while (addElements.hasMoreElements()) {
			XmlElement element = (XmlElement) addElements.nextElement();
			// Adds are inserted without checking for an existing row, so a repeated add produces a
			// duplicate record.
			Reference itm = parseReference(element, refName);
			if ("trusted_recipients".equals(itm.getName())) {
				itm.setzHistory(element.getStringAttribute("H"));
			}
			con.insert(itm);
			added++;
		}
		Enumeration updateElements = xe.getChildren("update");
		while (updateElements.hasMoreElements()) {
			XmlElement element = (XmlElement) updateElements.nextElement();
			Reference itm = parseReference(element, refName);
			// Updates only touch a row already present with the same external id and book name.
			// The first match is overwritten and unmatched updates are skipped.
			ObjectQuery rq = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}").setParameter(0, itm.getExternalId()).setParameter(1, refName);
			SortableObjectSet qr = con.query(rq);
			if (qr.size() > 0) {
				Long qrkey = qr.getKey(0);
				if ("trusted_recipients".equals(itm.getName())) {
					itm.setzHistory(element.getStringAttribute("H"));
				}
				con.update(qrkey, itm);
				updated++;
			}
		}
		Handler.writeLog("Добавлено: " + added + ", обновлено: " + updated + ", удалено: " + deleted);
	}

	protected Reference parseReference(XmlElement element, String refName) throws SinkerException, IOException {
		// The book name must be a known document type, otherwise the sync aborts. Fields are read
		// from Cp1251 text, where lowercase "id" becomes the external id and "version" must be an
		// integer.
		if (!DocumentTypes.isKnownType(refName)) {
			throw new SinkerException(4, Messages.getMessage("ServerRespError"));
		}
		Reference reference = new Reference();
		reference.setName(refName);
		DefaultContent dc = new DefaultContent(new ByteArrayInputStream(element.getText().getBytes("Cp1251")), "Cp1251");
		reference.setExternalId((String) dc.getFieldValue("id"));
		reference.setVersion(Integer.parseInt((String) dc.getFieldValue("version")));
		reference.fromDefaultContent(dc);
		return reference;
	}

	protected void deleteReference(final XmlElement reference, String refName, DatabaseConnection con) throws DocSyncException {
		// A delete element without an id attribute uses "0" as the external id.
		String refId = reference.getAttribute("id", "0");
		ObjectQuery rq = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}").setParameter(0, refId).setParameter(1, refName);
		con.deleteByQuery(rq);
	}

	/**
	 * Обновляет справочник по SWIFT.
	 * @param xmlSwift DOM-дерево, описывающее обновленный справочник.
	 */
	protected void updateSwiftRef(final XmlElement xmlSwift) throws DocSyncException, SinkerException, IOException {
		Handler.writeLog("Обновление справочника SWIFT");
		// The RESPUpdSwift line is closed with OK only if the whole diff applied. A failure leaves
		// it open and propagates.
		statusReporter.onResult(ActionRecord.createInfo("RESPUpdSwift", Messages.getMessage("RefreshSwiftRef")));
		applySimpleRefDiff(xmlSwift, "swift");
		statusReporter.onResult(ActionRecord.createUpdate("RESPUpdSwift", "OK", "OK"));
	}

	private Reference parseSwiftRef(final String text) throws IOException {
		// Text layout: the first line is skipped, then address, BIC, name, second address and
		// country code, in that order. Empty lines become null. Each line must be present, since a
		// missing one makes readLine return null and length() throws.
		BufferedReader br = new BufferedReader(new StringReader(text));
		br.readLine();
		DefaultContent content = new DefaultContent(null);
		String address1 = br.readLine();
		content.add("3", address1.length() == 0 ? null : address1);
		String bic = br.readLine();
		content.add("0", bic.length() == 0 ? null : bic);
		String counterpartyName = br.readLine();
		content.add("2", counterpartyName.length() == 0 ? null : counterpartyName);
		String address2 = br.readLine();
		content.add("4", address2.length() == 0 ? null : address2);
		String countryCode = br.readLine();
		content.add("1", countryCode.length() == 0 ? null : countryCode);
		Reference element = new Reference();
		element.setName("swift");
		// The BIC, stored under field "0", becomes the external id used to find the record on
		// later updates.
		element.setExternalId(content.getValue("0"));
		element.fromDefaultContent(content);
		return element;
	}

	/**
	 * Обновляет справочник по кодам МФО Украины.
	 * @param xmlUaSwift DOM-дерево, описывающее обновленный справочник.
	 */
	protected void updateUaSwiftRef(final XmlElement xmlUaSwift) throws DocSyncException, SinkerException, IOException {
		statusReporter.onResult(ActionRecord.createInfo("RESPUpdMfo", Messages.getMessage("RefreshMFORef")));
		applySimpleRefDiff(xmlUaSwift, "ua_swift");
		statusReporter.onResult(ActionRecord.createUpdate("RESPUpdMfo", "OK", "OK"));
	}

	private Reference parseUaSwiftRef(XmlElement ref) {
		DefaultContent dc = new DefaultContent(null);
		// Code and name come from attributes, not from text. The code becomes both field "0" and
		// the external id.
		dc.add("0", ref.getStringAttribute("code"));
		dc.add("1", ref.getStringAttribute("name"));
		Reference element = new Reference();
		element.setName("ua_swift");
		element.setExternalId(dc.getValue("0"));
		element.fromDefaultContent(dc);
		return element;
	}

	/**
	 * Обновляет справочники по валютам, странам и договорам.
	 * @param xmlCurr DOM-дерево, описывающее обновленный справочник.
	 * @param type имя справочника
	 */
	private void updateRefList(XmlElement xmlCurr, String type)
	    throws DocSyncException, SinkerException, IOException {
		Handler.writeLog("Обновление справочника");
		statusReporter.onResult(ActionRecord.createInfo("RESPUpdCur", Messages.getMessage("RefreshCurRef")));
		// Only a diff element is applied. Any other root leaves the book unchanged, yet the status
		// is still closed with OK.
		if ("diff".equals(xmlCurr.getName())) {
			for (Enumeration iter = xmlCurr.getChildren(); iter.hasMoreElements();) {
				XmlElement itm = (XmlElement) iter.nextElement();
				if (itm.getName().equals("delete-item")) {
					// The book name is written into the query string while the id is bound as a
					// parameter.
					ObjectQuery rq = new ObjectQuery(Reference.class, "externalId=={0} && name==\"" + type + "\"");
					rq.setParameter(0, itm.getStringAttribute("id"));
					mainDatabase.deleteByQuery(rq);
					Handler.writeLog("Удалена запись с id " + itm.getStringAttribute("id"));
				} else if (itm.getName().equals("save-item")) {
					// save-item is an upsert: it inserts when no record with that id exists in
					// this book, and otherwise overwrites the first match.
					Reference element = parseRefRecord(itm.getText(), type);
					ObjectQuery rq = new ObjectQuery(Reference.class, "externalId=={0} && name==\"" + type + "\"");
					rq.setParameter(0, element.getExternalId());
					SortableObjectSet qr = mainDatabase.query(rq);
					if (qr.size() == 0) {
						mainDatabase.insert(element);
						// Logs content slot 2 of the parsed record, which must hold at least three
						// slots.
						Handler.writeLog("Вставлен " + element.content[2]);
					} else {
						mainDatabase.update(qr.getKey(0), element);
						Handler.writeLog("Обновлен " + element.content[2]);
					}
				} else {
					throw new SinkerException(4, Messages.getMessage("ServerRespError"));
				}
			}
		}
		statusReporter.onResult(ActionRecord.createUpdate("RESPUpdCur", "OK", "OK"));
	}

	private Reference parseRefRecord(String text, String name) throws IOException {
		BufferedReader br = new BufferedReader(new StringReader(text));
		// Layout: the first line is skipped and the second is the external id. Then follow 9 field
		// lines for factoring_agreements, 14 for sales_contracts and 5 for the other books, stored
		// under keys "0" upward.
		br.readLine();
		DefaultContent dc = new DefaultContent(null);
		int i;
		String temp = br.readLine();
		String id = temp;
		final int fieldCount = "factoring_agreements".equals(name) ? 9 : "sales_contracts".equals(name) ? 14 : 5; 
		for (i = 0; i < fieldCount; ++i) {
			temp = br.readLine();
			dc.add(i + "", temp.length() == 0 ? null : temp);
		}
		// Currency records carry five more lines stored in the order 5, 6, 9, 8, 7. An empty line
		// becomes null, except key 6, which defaults to "2". A currency record therefore needs
		// twelve lines.
		if ("currency".equals(name)) {
			temp = br.readLine();
			dc.add("5", temp.length() == 0 ? null : temp);
			temp = br.readLine();
			dc.add("6", temp.length() == 0 ? "2" : temp);
			temp = br.readLine();
			dc.add("9", temp.length() == 0 ? null : temp);
			temp = br.readLine();
			dc.add("8", temp.length() == 0 ? null : temp);
			temp = br.readLine();
			dc.add("7", temp.length() == 0 ? null : temp);
		}
		Reference element = new Reference();
		element.setName(name);
		element.setExternalId(id);
		element.fromDefaultContent(dc);
		return element;
	}

	private void applySimpleRefDiff(XmlElement xmlRef, String refType) throws DocSyncException, SinkerException, IOException {
		// Only a diff root is accepted, otherwise the sync aborts. A delete child carries the bare
		// external id as text.
		if ("diff".equals(xmlRef.getName())) {
			Reference itm;
			for (Enumeration iter = xmlRef.getChildren(); iter.hasMoreElements();) {
				XmlElement ref = (XmlElement) iter.nextElement();
				if (ref.getName().equals("delete")) {
					ObjectQuery rq = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}");
					rq.setParameter(0, ref.getText());
					rq.setParameter(1, refType);
					if (mainDatabase.deleteByQuery(rq) > 0) {
						Handler.writeLog("Удален " + ref.getText());
					}
				} else if (ref.getName().equals("add") || ref.getName().equals("update")) {
					itm = parseRefByType(ref, refType);
					ObjectQuery rq = new ObjectQuery(Reference.class, "externalId=={0} && name=={1}");
					rq.setParameter(0, itm.getExternalId());
					rq.setParameter(1, refType);
					SortableObjectSet qr = mainDatabase.query(rq);
					if (qr.size() == 0) {
						mainDatabase.insert(itm);
						Handler.writeLog("Вставлен " + itm.getExternalId());
					} else {
						mainDatabase.update(qr.getKey(0), itm);
						Handler.writeLog("Обновлен " + itm.getExternalId());
					}
				} else {
					throw new SinkerException(4, Messages.getMessage("ServerRespError"));
				}
			}
		} else {
			throw new SinkerException(4, Messages.getMessage("ServerRespError"));
		}
	}

	private Reference parseRefByType(XmlElement ref, String refType) throws IOException {
		Reference itm = null;

		// Returns null for any book other than swift and ua_swift. Its only caller passes just
		// those two.
		if ("swift".equals(refType)) {
			itm = parseSwiftRef(ref.getText());
		} else if ("ua_swift".equals(refType)) {
			itm = parseUaSwiftRef(ref);
		}

		return itm;
	}

	/**
	 * Обрабатывает ответ на запрос OPER.
	 * @param xmlAccount XML-структура ответа с информацией об операциях.
	 */
	private void processAccountOpers(final XmlElement xmlAccount) throws DocSyncException, ParseException {
		String id = xmlAccount.getStringAttribute("id");
		// The request end day is moved forward by one, so queries use a half-open range that
		// covers the whole last day. Date.setDate past a month's end rolls into the next month.
		// fRealEndDate keeps the unshifted end for the status message.
		String beginInterval = idResolver.getBeginDate(id);
		Date endDate = dateFormat.parse(idResolver.getEndDate(id));
		Date fRealEndDate = (Date) endDate.clone();
		endDate.setDate(endDate.getDate() + 1);
		String endInterval = dateFormat.format(endDate);

		String opersBeginInterval;
		Enumeration cardAccounts = xmlAccount.getChildren("coper");
		// The card branch runs only with the card module on and at least one coper element. Only
		// the first coper is read, and its operations and saldos replace the stored ones for the
		// request range.
		if (cardModuleFlag.equals("1") && cardAccounts.hasMoreElements()) {
			// Определение интервала для удаления операций по карт-счетам
			XmlElement xmlAccounts = (XmlElement) cardAccounts.nextElement();

			ObjectQuery myQuery = new ObjectQuery(CardOperation.class, "operDate>='" + beginInterval + "' && operDate<'" + endInterval + "'");
			clientDatabase.deleteByQuery(myQuery);
			myQuery = new ObjectQuery(CardSaldo.class, "date>='" + beginInterval + "' && date<'" + endInterval + "'");
			clientDatabase.deleteByQuery(myQuery);

			for (Enumeration xmlCardOperators = xmlAccounts.getChildren("card_oper"); xmlCardOperators.hasMoreElements();) {
				saveCardOperation((XmlElement) xmlCardOperators.nextElement());
			}
			for (Enumeration xmlCardSaldos = xmlAccounts.getChildren("card_saldo"); xmlCardSaldos.hasMoreElements();) {
				saveCardSaldo((XmlElement) xmlCardSaldos.nextElement());
			}
		} else {
			// Определение интервала для удаления операций по счетам
			Enumeration xmlBRD = xmlAccount.getChildren("BRD");
			// A BRD element can move the start of the operation range: the deletion of
			// AccountOperation rows then begins at BEGIN_REPORT_DATE, while saldos still use the
			// request's begin date.
			if (xmlBRD.hasMoreElements()) {
				opersBeginInterval = readString((XmlElement) xmlBRD.nextElement(), "BEGIN_REPORT_DATE");
			} else {
				opersBeginInterval = beginInterval;
			}

			ObjectQuery myQuery = new ObjectQuery(AccountOperation.class, "date>='" + opersBeginInterval + "' && date<'" + endInterval + "'");
			clientDatabase.deleteByQuery(myQuery);
			myQuery = new ObjectQuery(AccountSaldo.class, "date>='" + beginInterval + "' && date<'" + endInterval + "'");
			clientDatabase.deleteByQuery(myQuery);

			// Each account whose opening date falls after the shifted end date gets an ERR line
			// naming its account and currency. Processing continues anyway.
			for (Enumeration xmlAccountOpenings = xmlAccount.getChildren("account_details"); xmlAccountOpenings.hasMoreElements();) {
				XmlElement xmlAccountOpening = (XmlElement) xmlAccountOpenings.nextElement();
				String openingDate = readString(xmlAccountOpening, "D");
				if (dateFormat.parse(openingDate).after(endDate)) {
					String errFormat = Messages.getMessage("AccDateError");
					statusReporter.onResult(ActionRecord.createUpdate("REQUOpers", "ERR", Messages.getMessage("Error"), MessageFormat.format(errFormat, readString(xmlAccountOpening, "A"), readString(xmlAccountOpening, "C"))));
				}
			}

			int count = 0;
			for (Enumeration xmlOpers = xmlAccount.getChildren("item"); xmlOpers.hasMoreElements();) {
				// Each operation must belong to exactly one known account, otherwise
				// saveAccountOperation throws and the sync aborts.
				saveAccountOperation((XmlElement) xmlOpers.nextElement());
				count++;
			}
			for (Enumeration xmlSaldos = xmlAccount.getChildren("saldo"); xmlSaldos.hasMoreElements();) {
				saveAccountSaldo((XmlElement) xmlSaldos.nextElement(), "saldo");
			}
			// Opening data is applied after operations and saldos, and accounts not found locally
			// are only logged.
			for (Enumeration xmlAccountOpenings = xmlAccount.getChildren("account_details"); xmlAccountOpenings.hasMoreElements();) {
				updateAccountOpening((XmlElement) xmlAccountOpenings.nextElement());
			}
			String mesStr;
			// A positive statements limit adds a note that the result was capped for the given
			// range, wrapped in HTML for the status line.
			if (getStatementsLimit(xmlSource) > 0) {
				mesStr = Messages.getMessage("OpersCount", Integer.valueOf(count));
				mesStr = "<html>" + mesStr + Messages.getMessage("OpersCountExceeded", opersBeginInterval, dateFormat.format(fRealEndDate)) + "</html>";
			} else {
				mesStr = Messages.getMessage("OpersCount", Integer.toString(count));
			}
			statusReporter.onResult(ActionRecord.createUpdate("REQUOpers", "OK", mesStr));
			Handler.writeLog("Обновлено " + count + " операции по запросу: " + idResolver.toString(id));
		}
	}

	private int getStatementsLimit(final XmlElement xmlBankspace) {
		// The client attribute wins. When it is missing, not a number or zero, the header property
		// is tried, and if that fails too the limit is 0.
		String value = readNodeValue(xmlBankspace, "body/client/Client/attr[@NAME=PCBANKING.STATEMENTS_NUMBER]", "VAL");
		int result = parseIntOrZero(value);
		if (result == 0) {
			value = readNodeValue(xmlBankspace, "header/property[@name=pcbanking.statements_number]", "value");
			result = parseIntOrZero(value);
		}
		return result;
	}

	private String readNodeValue(XmlElement xmlBankspace, String path, String attrName) {
		XmlElement xmlAttr = xmlBankspace.getElement(path);
		if (xmlAttr != null) {
			return xmlAttr.getStringAttribute(attrName);
		} else {
			return null;
		}
	}

	private int parseIntOrZero(String value) {
		try {
			// A null or non-numeric value makes parseInt throw NumberFormatException, which is
			// turned into 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Проверяет принадлежность карты клиенту.
	 * @param cardNumber номер карты
	 * @return true, если карта принадлежит клиенту	 
	 */
	private boolean cardExists(String cardNumber) throws DocSyncException {
		// A card belongs to the client when a "card" reference has the number in content slot 1.
		ObjectQuery rq = new ObjectQuery(Reference.class, "name==\"card\" && content.1==\"" + cardNumber + "\"");
		SortableObjectSet qr = clientDatabase.query(rq);
		return (qr.size() > 0);
	}

	/**
	 * Проверяет принадлежность карт. счета клиенту.
	 * @param cardAccountId номер карт. счета
	 * @param cardNumber номер карты
	 * @return true, если карт. счет принадлежит клиенту
	 */
	private boolean cardAccountExists(String cardAccountId, String cardNumber) throws DocSyncException {
		// Each null argument drops its condition. With both null, any card_accounts record
		// satisfies the check.
		String query = "name==\"card_accounts\"";
		if (cardAccountId != null) {
			query += " && content.1==" + cardAccountId;
		}
		if (cardNumber != null) {
			query += " && content.0==" + cardNumber;
		}

		ObjectQuery rq = new ObjectQuery(Reference.class, query);
		SortableObjectSet qr = clientDatabase.query(rq);
		return (qr.size() > 0);
	}

	/**
	 * Сохраняет данные по операциям по карт-счету.
	 * @param xmlOper XML-структура с данными по операции.
	 */
	@SneakyThrows
	private void saveCardOperation(final XmlElement xmlOper) {
		// Определяется счет, к которому принадлежит операция
		String AC_ID = readString(xmlOper, "ACC_ID");
		// The account id must belong to a card_accounts reference, otherwise the sync aborts.
		// ACC_ID and CARD_ID must also parse as longs.
		if (!cardAccountExists(AC_ID, null)) {
			throw new Exception("Указанный карточный счет с номером " + AC_ID + " не принадлежит клиенту");
		}
		CardOperation rec = new CardOperation();
		rec.xAccId = Long.parseLong(readString(xmlOper, "ACC_ID"));
		rec.xCardId = Long.parseLong(readString(xmlOper, "CARD_ID"));
		rec.operDate = readDate(xmlOper, "OD");
		rec.paymentDate = readDate(xmlOper, "PD");
		rec.currency = readString(xmlOper, "CUR");
		rec.operAmount = new BigDecimal(readString(xmlOper, "OA"));
		// CA and OF are optional and become null when absent. Missing details become an empty
		// string, and OT is a required integer.
		rec.cardAmount = (readString(xmlOper, "CA") == null) ? null : new BigDecimal(readString(xmlOper, "CA"));
		rec.operFee = (readString(xmlOper, "OF") == null) ? null : new BigDecimal(readString(xmlOper, "OF"));
		rec.operDetails = (readString(xmlOper, "ODT") == null) ? "" : readString(xmlOper, "ODT");
		rec.xOperType = Integer.parseInt(readString(xmlOper, "OT"));
		clientDatabase.insert(rec);
	}

	/**
	 * Сохраняет данные по остаткам на карт-счете.
	 * @param xmlSaldo XML-структура с данными по остаткам.
	 */
	@SneakyThrows
	private void saveCardSaldo(final XmlElement xmlSaldo) {
		// Проверяется соответствие счета клиенту
		String xCardNumber = readString(xmlSaldo, "N");
		// The saldo's N value is matched against the card number slot of card_accounts before the
		// row is stored.
		if (!cardAccountExists(null, xCardNumber)) {
			throw new Exception("Указанный карточный счет с номером " + xCardNumber + " не принадлежит клиенту");
		}
		CardSaldo rec = new CardSaldo();
		rec.number = xCardNumber;
		rec.date = readDate(xmlSaldo, "D");
		rec.amount = new BigDecimal(readString(xmlSaldo, "A"));
		clientDatabase.insert(rec);
	}

	/**
	 * Сохраняет данные по операциям по расчетному счету.
	 * @param xmlOper XML-структура с данными по операции.
	 */
	@SneakyThrows
	private void saveAccountOperation(final XmlElement xmlOper) {
		String xAccount = readString(xmlOper, "AC");
		String xCurrency = readString(xmlOper, "IC");
		String xBic = readString(xmlOper, "IB");
		int xId;

		SortableObjectSet qr = null;
		// Without an IC currency, the account is matched on number and BIC alone. Exactly one
		// match is required, so an account held in two currencies needs IC to be resolved.
		if (xCurrency == null || xCurrency.length() == 0) {
			ObjectQuery rq = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}", xAccount, xBic);
			qr = clientDatabase.query(rq);
		} else {
			ObjectQuery rq = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", xAccount, xBic, xCurrency);
			qr = clientDatabase.query(rq);
		}

		if (qr == null || qr.size() != 1) {
			throw new Exception("Указанный счет не принадлежит клиенту");
		}

		// The operation is linked by AccountInfo.id, the bank code that mergeAccountInfo keeps in
		// sync on existing operations.
		xId = ((AccountInfo) qr.getObject(0)).id;

		AccountOperation rec = new AccountOperation();
		rec.zzOperId = readString(xmlOper, "OPERID");
		rec.accountId = xId;
		rec.operationCode = readString(xmlOper, "OC");
		rec.date = readDateTime(xmlOper, "OD");
		rec.documentDate = readDate(xmlOper, "DD");
		rec.valueDate = readDate(xmlOper, "VD");
		rec.documentNumber = readString(xmlOper, "ND");
		// Debit and credit are each optional and become null when absent. The remaining text
		// fields are stored as read, already trimmed.
		rec.debit = (readString(xmlOper, "D") == null) ? null : new BigDecimal(readString(xmlOper, "D"));
		rec.credit = (readString(xmlOper, "C") == null) ? null : new BigDecimal(readString(xmlOper, "C"));
		rec.corrAcc = readString(xmlOper, "CA");
		rec.corrName = readString(xmlOper, "CN");
		rec.corrInn = readString(xmlOper, "CI");
		rec.corrBankBic = readString(xmlOper, "CBB");
		rec.corrBankName = readString(xmlOper, "CBN");
		rec.paymentPurpose = readString(xmlOper, "NP");
		rec.rurOperAmount = readString(xmlOper, "RP");
		rec.rezField = readString(xmlOper, "RF");
		rec.zInn = readString(xmlOper, "UI");
		rec.zName = readString(xmlOper, "UN");
		rec.zBankBic = readString(xmlOper, "UBB");
		rec.zBankAcc = readString(xmlOper, "UBA");
		rec.zBankName = readString(xmlOper, "UBN");
		rec.zzBudgetCode = readString(xmlOper, "BC");
		clientDatabase.insert(rec);
	}

	@SneakyThrows
	private void saveCCAccountOperation(final XmlElement xmlOper) {
		String xAccount = readString(xmlOper, "AC");
		String xCurrency = readString(xmlOper, "IC");
		String xBic = readString(xmlOper, "IB");
		int xId;

		SortableObjectSet qr;
		ObjectQuery rq;
		// Same account resolution as for plain operations: the currency condition is added only
		// when IC is present, and exactly one match is required.
		if (xCurrency == null || xCurrency.length() == 0) {
			rq = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}", xAccount, xBic);
		} else {
			rq = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", xAccount, xBic, xCurrency);
		}

		qr = clientDatabase.query(rq);

		if (qr == null || qr.size() != 1) {
			throw new Exception("Указанный счет не принадлежит клиенту");
		}

		xId = ((AccountInfo) qr.getObject(0)).id;

		CCAccountOperation rec = new CCAccountOperation();
		rec.accountId = xId;
		// Uses the helpers, so a missing CARD_ID becomes 0 and missing amounts become null, while
		// a present but malformed value throws.
		rec.cardId = readInt(xmlOper, "CARD_ID");
		rec.transactionDate = readDate(xmlOper, "TD");
		rec.date = readDateTime(xmlOper, "OD");
		rec.documentDate = readDate(xmlOper, "DD");
		rec.valueDate = readDate(xmlOper, "VD");
		rec.documentNumber = readString(xmlOper, "ND");
		rec.debit = readDecimal(xmlOper, "D");
		rec.credit = readDecimal(xmlOper, "C");
		rec.corrAcc = readString(xmlOper, "CA");
		rec.corrName = readString(xmlOper, "CN");
		rec.corrInn = readString(xmlOper, "CI");
		rec.corrBankBic = readString(xmlOper, "CBB");
		rec.corrBankName = readString(xmlOper, "CBN");
		rec.paymentPurpose = readString(xmlOper, "NP");
		rec.cardNumber = readString(xmlOper, "CNUM");
		rec.cardHolderName = readString(xmlOper, "CHN");
		rec.fee = readDecimal(xmlOper, "FEE");
		rec.operAuthCode = readString(xmlOper, "OAC");
		rec.operCurrency = readString(xmlOper, "OPC");
		rec.operDescription = readString(xmlOper, "ODESC");
		rec.operType = readString(xmlOper, "OT");
		rec.operInCur = readDecimal(xmlOper, "OIC");
		rec.xOperAmount = readDecimal(xmlOper, "OPER_AMOUNT");

		clientDatabase.insert(rec);
	}

	private String readString(XmlElement xmlOper, String path) {
		// Returns trimmed text, or null when the element is absent. An empty element gives "",
		// which the BigDecimal callers cannot parse.
		XmlElement xmlData = xmlOper.getElement(path);
		return (xmlData == null) ? null : xmlData.getText().trim();
	}

	private int readInt(XmlElement xmlOper, String path) {
		XmlElement xmlData = xmlOper.getElement(path);
		return (xmlData == null) ? 0 : Integer.parseInt(xmlData.getText().trim());
	}

	private BigDecimal readDecimal(XmlElement xmlOper, String path) {
		XmlElement xmlData = xmlOper.getElement(path);
		return (xmlData == null) ? null : new BigDecimal(xmlData.getText().trim());
	}

	private Date readDate(XmlElement xmlOper, String path) throws ParseException {
		XmlElement xmlData = xmlOper.getElement(path);
		return (xmlData == null) ? null : dateFormat.parse(xmlData.getText().trim());
	}

	private Date readDateTime(XmlElement xmlOper, String path) throws ParseException {
		// Expects "dd.MM.yyyy HH:mm". The seconds variant below expects "dd.MM.yyyy HH:mm:ss".
		XmlElement xmlData = xmlOper.getElement(path);
		return (xmlData == null) ? null : dateTimeFormat.parse(xmlData.getText().trim());
	}

	private Date readDateTimeSeconds(XmlElement xmlOper, String path) throws ParseException {
		XmlElement xmlData = xmlOper.getElement(path);
		return (xmlData == null) ? null : timestampFormat.parse(xmlData.getText().trim());
	}

	private void updateAccountOpening(final XmlElement xmlAccountVal) throws DocSyncException, ParseException {
		// A, D, B, C, T and R are required here: a missing element throws NullPointerException. RN
		// is optional.
		String xAccount = xmlAccountVal.getElement("A").getText();
		Date xOpenDate = dateFormat.parse(xmlAccountVal.getElement("D").getText());
		String xBic = xmlAccountVal.getElement("B").getText();
		String xCurrency = xmlAccountVal.getElement("C").getText();
		String xType = xmlAccountVal.getElement("T").getText();
		BigDecimal xOpenSaldo = new BigDecimal(xmlAccountVal.getElement("R").getText());
		BigDecimal xOpenSaldoN = null;
		if (xmlAccountVal.getElement("RN") != null) {
			xOpenSaldoN = new BigDecimal(xmlAccountVal.getElement("RN").getText());
		}
		SortableObjectSet qr = null;

		ObjectQuery rq = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", xAccount, xBic, xCurrency);
		qr = clientDatabase.query(rq);
		// Проверка корректности счета
		if (qr == null || qr.size() != 1) {
			Handler.writeLog("Указанный счет не принадлежит клиенту");
			return;
		}
		AccountInfo record = (AccountInfo) qr.getObject(0);
		record.openDate = xOpenDate;
		record.openSaldo = xOpenSaldo;
		record.openSaldoN = xOpenSaldoN;
		record.type = Integer.parseInt(xType);
		clientDatabase.update(qr.getKey(0), record);
	}

	private void saveAccountSaldo(final XmlElement xmlSaldo, String objectName) throws DocSyncException, ParseException {
		String xAccount = xmlSaldo.getElement("A").getText();
		String xBic = xmlSaldo.getElement("B").getText();
		String xCurrency = xmlSaldo.getElement("C").getText();
		Date xDate = dateFormat.parse(xmlSaldo.getElement("D").getText());
		BigDecimal xSaldoIn = new BigDecimal(xmlSaldo.getElement("I").getText());
		BigDecimal xSaldoOut = new BigDecimal(xmlSaldo.getElement("O").getText());
		int xId;

		SortableObjectSet qr;

		ObjectQuery rq = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", xAccount, xBic, xCurrency);
		qr = clientDatabase.query(rq);
		// Проверка корректности счета
		if (qr == null || qr.size() != 1) {
			Handler.writeLog("Указанный счет не принадлежит клиенту");
			return;
		}
		xId = ((AccountInfo) qr.getObject(0)).id;

		AccountSaldo rec;
		// "saldo" stores an AccountSaldo, and any other name stores a CCAccountSaldo with the same
		// fields.
		if ("saldo".equals(objectName)) {
			rec = new AccountSaldo();
		} else {
			rec = new CCAccountSaldo();
		}
		rec.accountId = xId;
		rec.date = xDate;
		rec.inSaldo = xSaldoIn;
		// Each of IN, VD, VDN, VC, VCN and ON is optional and becomes null when absent.
		rec.saldoInN = (xmlSaldo.getElement("IN") != null) ? new BigDecimal(xmlSaldo.getElement("IN").getText()) : null;
		rec.sDebit = (xmlSaldo.getElement("VD") != null) ? new BigDecimal(xmlSaldo.getElement("VD").getText()) : null;
		rec.sDebitN = (xmlSaldo.getElement("VDN") != null) ? new BigDecimal(xmlSaldo.getElement("VDN").getText()) : null;
		rec.sCredit = (xmlSaldo.getElement("VC") != null) ? new BigDecimal(xmlSaldo.getElement("VC").getText()) : null;
		rec.sCreditN = (xmlSaldo.getElement("VCN") != null) ? new BigDecimal(xmlSaldo.getElement("VCN").getText()) : null;
		rec.outSaldo = xSaldoOut;
		rec.outSaldoN = (xmlSaldo.getElement("ON") != null) ? new BigDecimal(xmlSaldo.getElement("ON").getText()) : null;
		clientDatabase.insert(rec);
	}

	/**
	 * Распаковывает полученные с сервера данные о курсах, и сохраняет их на
	 * локальной стороне в ODB
	 *
	 * @param xmlRate
	 *            XML-структура со списком курсов.
	 */
	protected void processRates(final XmlElement xmlRate) throws DocSyncException, IOException, ParseException {
		String id = xmlRate.getStringAttribute("id");
		// Rates in the request range are deleted first. This range includes both end days, unlike
		// the operation ranges.
		ObjectQuery myQuery = rateQuery(idResolver.getBeginDate(id),
		    idResolver.getEndDate(id));
		mainDatabase.deleteByQuery(myQuery);
		ByteArrayInputStream bais = new ByteArrayInputStream(xmlRate.getText().getBytes("Cp1251"));
		int count = 0;
		UARate rate = new UARate();
		DefaultContent cnt = new DefaultContent(bais, null);
		// The text holds consecutive records read from one stream. Reading stops at the first
		// record with no keys. Empty buy or sale rates are stored as 0.0, and CURRENCY_DATE is
		// required.
		while (cnt.getNumKeys() != 0) {
			rate.currencyDate = dateFormat.parse((String) cnt.getFieldValue("CURRENCY_DATE"));
			rate.currency = (String) cnt.getFieldValue("CURRENCY");
			rate.nbuRate = (String) cnt.getFieldValue("NBU_RATE");
			String s = (String) cnt.getFieldValue("BUY_RATE");
			rate.buyRate = new BigDecimal((s.length() != 0) ? s : "0.0");
			s = (String) cnt.getFieldValue("SALE_RATE");
			rate.saleRate = new BigDecimal((s.length() != 0) ? s : "0.0");
			mainDatabase.insert(rate);
			cnt = new DefaultContent(bais, null);
			count++;
		}
		statusReporter.onResult(ActionRecord.createUpdate("REQURates", "OK",
		    Messages.getMessage("RatesCount", Integer.toString(count))));
		Handler.writeLog("Получено " + count + " курсов по запросу: " + this.idResolver.toString(id));
	}

	protected ObjectQuery rateQuery(String begin, String end) throws DocSyncException {
		// Protected so that a subclass can change which stored rates count as the request range.
		return new ObjectQuery(UARate.class, "currencyDate>='" + begin + "' && currencyDate<='" + end + "'");
	}

	/**
	 * Сохраняет данные по операциям эквайринга, полученные в ответе на запрос EQUARING/AQUIRING.
	 */
	private void processEquaringOpers(final XmlElement xmlOper, final boolean isAquiring) throws DocSyncException, ParseException {
		String id = xmlOper.getStringAttribute("id");
		String begin = idResolver.getBeginDate(id);
		// The end day is shifted by one to make the range half-open. Aquiring rows are filtered on
		// transDate and equaring rows on operDate.
		Date endDate = dateFormat.parse(idResolver.getEndDate(id));
		endDate.setDate(endDate.getDate() + 1);
		String end = dateFormat.format(endDate);
		// Удаление операций за период запроса
		ObjectQuery myQuery;
		if (isAquiring) {
			myQuery = new ObjectQuery(AquiringOperation.class, "transDate>='" + begin + "' && transDate<'" + end + "'");
		} else {
			myQuery = new ObjectQuery(EquaringOperation.class, "operDate>='" + begin + "' && operDate<'" + end + "'");
		}
		clientDatabase.deleteByQuery(myQuery);
		int count = 0;
		for (Enumeration xmlOperators = xmlOper.getChildren("item"); xmlOperators.hasMoreElements();) {
			XmlElement xmlOperator = (XmlElement) xmlOperators.nextElement();
			if (isAquiring) {
				saveAquiringOper(xmlOperator);
			} else {
				saveEquaringOper(xmlOperator);
			}
			count++;
		}
		statusReporter.onResult(ActionRecord.createUpdate("REQUEquaring", "OK", Messages.getMessage("EquaringOpersCount", Integer.toString(count))));
		Handler.writeLog("Обновлено " + count + " операции по запросу: " + this.idResolver.toString(id));
	}

	private void saveEquaringOper(final XmlElement xmlOper) throws DocSyncException, ParseException {
		EquaringOperation rec = new EquaringOperation();
		// ID is a required decimal. Amounts, fee and percentage are optional, and C_N becomes 0
		// when absent.
		rec.operId = new BigDecimal(readString(xmlOper, "ID"));
		rec.shopId = readString(xmlOper, "SID");
		rec.terminalId = readString(xmlOper, "TID");
		rec.operDate = readDateTime(xmlOper, "OD");
		rec.cycleDate = readDate(xmlOper, "CD");
		rec.slipNumber = readString(xmlOper, "SN");
		rec.binCode = readString(xmlOper, "BC");
		rec.cardNumber = readString(xmlOper, "CN");
		rec.operCode = readString(xmlOper, "OC");
		rec.amount = (readString(xmlOper, "A") == null) ? null : new BigDecimal(readString(xmlOper, "A"));
		rec.feeAmount = (readString(xmlOper, "FA") == null) ? null : new BigDecimal(readString(xmlOper, "FA"));
		rec.compensAmount = (readString(xmlOper, "C_A") == null) ? null : new BigDecimal(readString(xmlOper, "C_A"));
		rec.operationId = readString(xmlOper, "OID");
		rec.cycleCode = readString(xmlOper, "CC");
		rec.compensDate = readDate(xmlOper, "C_D");
		rec.feePercent = (readString(xmlOper, "FP") == null) ? null : new BigDecimal(readString(xmlOper, "FP"));
		rec.compensNum = (readString(xmlOper, "C_N") == null) ? 0 : new Integer(readString(xmlOper, "C_N")).intValue();
		clientDatabase.insert(rec);
	}

	private void saveAquiringOper(final XmlElement xmlOper) throws DocSyncException, ParseException {
		AquiringOperation rec = new AquiringOperation();
		rec.terminalId = readString(xmlOper, "T_ID");
		rec.transDate = readDateTime(xmlOper, "T_D");
		rec.xprocDate = readDate(xmlOper, "P_D");
		rec.cardNumber = readString(xmlOper, "C_N");
		rec.transCode = readString(xmlOper, "T_C");
		// Amount, fee percent and fee amount are required. C_B becomes 0 when absent.
		rec.amount = new BigDecimal(readString(xmlOper, "A"));
		rec.feePercent = new BigDecimal(readString(xmlOper, "F_P"));
		rec.feeAmount = new BigDecimal(readString(xmlOper, "F_A"));
		rec.xcardBnk = readInt(xmlOper, "C_B");
		clientDatabase.insert(rec);
	}

	/**
	 * Сохраняет данные по кредитным операциям, полученные в ответе на запрос CREDIT_OPERS.
	 */
	private void processCreditOpers(final XmlElement xmlOper) throws DocSyncException, ParseException {
		String id = xmlOper.getStringAttribute("id");
		String begin = idResolver.getBeginDate(id);
		// Same half-open range on operDate. All credit operations in it are replaced by the
		// response items.
		Date endDate = dateFormat.parse(idResolver.getEndDate(id));
		endDate.setDate(endDate.getDate() + 1);
		String end = dateFormat.format(endDate);
		// Удаление операций за период запроса
		ObjectQuery myQuery = new ObjectQuery(CreditOperation.class, "operDate>='" + begin + "' && operDate<'" + end + "'");
		clientDatabase.deleteByQuery(myQuery);
		int count = 0;
		for (Enumeration xmlOperators = xmlOper.getChildren("item"); xmlOperators.hasMoreElements();) {
			XmlElement xmlOperator = (XmlElement) xmlOperators.nextElement();
			saveCreditOper(xmlOperator);
			count++;
		}
		statusReporter.onResult(ActionRecord.createUpdate("REQUCreditOpers", "OK", Messages.getMessage("CreditOpersCount", Integer.toString(count))));
		Handler.writeLog("Обновлено " + count + " операции по запросу: " + this.idResolver.toString(id));
	}

	private void saveCreditOper(final XmlElement xmlOper) throws DocSyncException, ParseException {
		CreditOperation rec = new CreditOperation();
		rec.creditId = new BigDecimal(readString(xmlOper, "ID"));
		// OT defaults to 0 and the debt, percent, commission and penalty amounts to null when
		// absent. ID is required.
		rec.operType = (readString(xmlOper, "OT") == null) ? 0 : new Integer(readString(xmlOper, "OT")).intValue();
		rec.operCurrency = readString(xmlOper, "CUR");
		rec.operDate = readDate(xmlOper, "OD");
		rec.amountDebt = (readString(xmlOper, "DBT") == null) ? null : new BigDecimal(readString(xmlOper, "DBT"));
		rec.uahAmountDebt = (readString(xmlOper, "DBT_UAH") == null) ? null : new BigDecimal(readString(xmlOper, "DBT_UAH"));
		rec.amountPercent = (readString(xmlOper, "PER") == null) ? null : new BigDecimal(readString(xmlOper, "PER"));
		rec.uahAmountPercent = (readString(xmlOper, "PER_UAH") == null) ? null : new BigDecimal(readString(xmlOper, "PER_UAH"));
		rec.amountCommiss = (readString(xmlOper, "COM") == null) ? null : new BigDecimal(readString(xmlOper, "COM"));
		rec.amountPenalty = (readString(xmlOper, "PEN") == null) ? null : new BigDecimal(readString(xmlOper, "PEN"));
		clientDatabase.insert(rec);
	}

	/**
	 * Сохраняет данные по операциям по вкладам, полученные в ответе на запрос DEPOSIT_OPERS.
	 */
	private void processDepositOpers(final XmlElement xmlOper) throws DocSyncException, ParseException {
		String id = xmlOper.getStringAttribute("id");
		String begin = idResolver.getBeginDate(id);
		// Deposit operations in the half-open request range are replaced by the response items.
		Date endDate = dateFormat.parse(idResolver.getEndDate(id));
		endDate.setDate(endDate.getDate() + 1);
		String end = dateFormat.format(endDate);
		// Удаление операций за период запроса
		ObjectQuery myQuery = new ObjectQuery(DepositOperation.class, "operDate>='" + begin + "' && operDate<'" + end + "'");
		clientDatabase.deleteByQuery(myQuery);
		int count = 0;
		for (Enumeration xmlOperators = xmlOper.getChildren("item"); xmlOperators.hasMoreElements();) {
			XmlElement xmlOperator = (XmlElement) xmlOperators.nextElement();
			saveDepositOper(xmlOperator);
			count++;
		}
		statusReporter.onResult(ActionRecord.createUpdate("REQUDepositOpers", "OK", Messages.getMessage("DepositOpersCount", Integer.toString(count))));
		Handler.writeLog("Обновлено " + count + " операции по запросу: " + this.idResolver.toString(id));
	}

	private void saveDepositOper(XmlElement xmlOper) throws DocSyncException, ParseException {
		DepositOperation rec = new DepositOperation();
		// ID, OT and AM are required. AMU, RT and PD are optional and become null.
		rec.accountId = new BigDecimal(readString(xmlOper, "ID"));
		rec.operType = new Integer(readString(xmlOper, "OT"));
		rec.operDate = readDate(xmlOper, "OD");
		rec.amount = new BigDecimal(readString(xmlOper, "AM"));
		rec.amountUAH = (readString(xmlOper, "AMU") == null) ? null : new BigDecimal(readString(xmlOper, "AMU"));
		rec.rate = (readString(xmlOper, "RT") == null) ? null : new BigDecimal(readString(xmlOper, "RT"));
		rec.operDetails = readString(xmlOper, "DT");
		rec.percentDateFrom = readDate(xmlOper, "PDF");
		rec.percentDateTo = readDate(xmlOper, "PDT");
		rec.percentDays = (readString(xmlOper, "PD") == null) ? null : new Integer(readString(xmlOper, "PD"));
		clientDatabase.insert(rec);
	}

	/**
	 * Сохраняет данные по операциям по СКС, полученные в ответе после запроса по SKS_OPERS.
	 */
	private void processSksOpers(final XmlElement xmlSksOper) throws DocSyncException, ParseException {
		String id = xmlSksOper.getStringAttribute("id");
		String begin = idResolver.getBeginDate(id);
		// beginDate here holds the request end date moved forward one day, which is used as the
		// exclusive upper bound.
		Date beginDate = dateFormat.parse(idResolver.getEndDate(id));
		beginDate.setDate(beginDate.getDate() + 1);
		String end = dateFormat.format(beginDate);

		// Удаление операций за тот же период, что и запрос
		ObjectQuery operQuery = new ObjectQuery(SksOperation.class,
		    "transDate>='" + begin + "' && transDate<'" + end + "'");
		clientDatabase.deleteByQuery(operQuery);
		// Удаление остатков за тот же период, что и запрос
		ObjectQuery saldoQuery = new ObjectQuery(SksSaldo.class,
		    "saldoDate>='" + begin + "' && saldoDate<'" + end + "'");
		// Saldos in the same range are removed as well, and both tables are refilled from oper and
		// saldo children.
		clientDatabase.deleteByQuery(saldoQuery);

		int count = 0;
		for (Enumeration xmlOperators = xmlSksOper.getChildren("oper"); xmlOperators.hasMoreElements();) {
			XmlElement xmlOperator = (XmlElement) xmlOperators.nextElement();
			saveSksOper(xmlOperator);
			count++;
		}

		for (Enumeration xmlSaldos = xmlSksOper.getChildren("saldo"); xmlSaldos.hasMoreElements();) {
			saveSksSaldo((XmlElement) xmlSaldos.nextElement());
		}

		statusReporter.onResult(ActionRecord.createUpdate("REQUSksOpers", "OK", Messages.getMessage("SksOpersCount", Integer.toString(count))));
		Handler.writeLog("Обновлено " + count + " операции по запросу: " + this.idResolver.toString(id));
	}

	private void saveSksOper(final XmlElement xmlOper) throws DocSyncException, ParseException {
		SksOperation rec = new SksOperation();
		// S_ID must parse as a long. TA and OA are required amounts, and CA is optional.
		rec.sksId = Long.parseLong(readString(xmlOper, "S_ID"));
		rec.transDate = readDate(xmlOper, "TD");
		rec.transAmount = new BigDecimal(readString(xmlOper, "TA"));
		rec.transCurrency = readString(xmlOper, "TC");
		rec.transType = readString(xmlOper, "TT");
		rec.operDate = readDate(xmlOper, "OD");
		rec.operAmount = new BigDecimal(readString(xmlOper, "OA"));
		rec.commissionAmount = (readString(xmlOper, "CA") == null) ? null : new BigDecimal(readString(xmlOper, "CA"));
		rec.commissionCode = readString(xmlOper, "CC");
		rec.commission = readString(xmlOper, "C");
		rec.cardNumber = readString(xmlOper, "CN");
		rec.cardHolder = readString(xmlOper, "CH");
		rec.cardType = readString(xmlOper, "CT");
		rec.transDetails = readString(xmlOper, "T_D");
		rec.slip = readString(xmlOper, "S");
		clientDatabase.insert(rec);
	}

	private void saveSksSaldo(final XmlElement xmlSaldo) throws DocSyncException, ParseException {
		SksSaldo rec = new SksSaldo();
		// The remainder R is required, while debit and credit amounts are optional.
		rec.sksId = Long.parseLong(readString(xmlSaldo, "S_ID"));
		rec.saldoDate = readDate(xmlSaldo, "SD");
		rec.debetAmount = (readString(xmlSaldo, "DA") == null) ? null : new BigDecimal(readString(xmlSaldo, "DA"));
		rec.creditAmount = (readString(xmlSaldo, "CA") == null) ? null : new BigDecimal(readString(xmlSaldo, "CA"));
		rec.remainder = new BigDecimal(readString(xmlSaldo, "R"));
		clientDatabase.insert(rec);
	}

	/**
	 * Обрабатывает ответ на запрос CC_OPER.
	 */
	private void processCCOpers(final XmlElement xmlOper) throws DocSyncException, ParseException {
		String id = xmlOper.getStringAttribute("id");
		String beginInterval = idResolver.getBeginDate(id);
		// Calendar.add gives the same one-day shift as the other handlers. Here fRealEndDate is
		// the shifted date, and it also serves as the bound for the opening date warning.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFormat.parse(idResolver.getEndDate(id)));
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		Date fRealEndDate = calendar.getTime();
		String endInterval = dateFormat.format(fRealEndDate);

		ObjectQuery myQuery = new ObjectQuery(CCAccountOperation.class, "transactionDate>='" + beginInterval + "' && transactionDate<'" + endInterval + "'");
		clientDatabase.deleteByQuery(myQuery);
		myQuery = new ObjectQuery(CCAccountSaldo.class, "date>='" + beginInterval + "' && date<'" + endInterval + "'");
		clientDatabase.deleteByQuery(myQuery);

		// Opening date warnings are posted under the REQUOpers tag, not REQUCCOpers.
		for (Enumeration xmlAccountOpenings = xmlOper.getChildren("account_details"); xmlAccountOpenings.hasMoreElements();) {
			XmlElement xmlAccountOpening = (XmlElement) xmlAccountOpenings.nextElement();
			String openingDate = readString(xmlAccountOpening, "D");
			if (dateFormat.parse(openingDate).after(fRealEndDate)) {
				String errFormat = Messages.getMessage("AccDateError");
				statusReporter.onResult(ActionRecord.createUpdate("REQUOpers", "ERR", Messages.getMessage("Error"), MessageFormat.format(errFormat, readString(xmlAccountOpening, "A"), readString(xmlAccountOpening, "C"))));
			}
		}

		int count = 0;
		for (Enumeration xmlOpers = xmlOper.getChildren("item"); xmlOpers.hasMoreElements();) {
			saveCCAccountOperation((XmlElement) xmlOpers.nextElement());
			count++;
		}
		for (Enumeration xmlSaldos = xmlOper.getChildren("cc_saldo"); xmlSaldos.hasMoreElements();) {
			// Card account saldos go through the shared saldo saver with "cc_saldo", so they are
			// stored as CCAccountSaldo.
			saveAccountSaldo((XmlElement) xmlSaldos.nextElement(), "cc_saldo");
		}
		for (Enumeration xmlAccountOpenings = xmlOper.getChildren("account_details"); xmlAccountOpenings.hasMoreElements();) {
			updateAccountOpening((XmlElement) xmlAccountOpenings.nextElement());
		}

		statusReporter.onResult(ActionRecord.createUpdate("REQUCCOpers", "OK", Messages.getMessage("CCOpersCount", Integer.toString(count))));
		Handler.writeLog("Обновлено " + count + " операции по запросу: " + this.idResolver.toString(id));
	}

	protected void saveClientInfo(XmlElement clientInfo) throws DocSyncException {
		// Account rows are synchronized first. The single ClientInfo row then stores the whole
		// client element as XML text, inserting on first use and overwriting afterwards.
		processBanks(clientInfo);
		SortableObjectSet qr = clientDatabase.query(new ObjectQuery(ClientInfo.class, null));
		ClientInfo rec = new ClientInfo();
		rec.content = clientInfo.toString();
		if (qr.size() == 0) {
			clientDatabase.insert(rec);
		} else {
			clientDatabase.update(qr.getKey(0), rec);
		}
		Handler.writeLog("Сохранен ClientInfo: " + rec);
	}

	protected void processBanks(XmlElement client) throws DocSyncException {
		// Each Bank element keeps its own account list, identified by its BIC.
		for (Enumeration banks = client.getChildren("Bank"); banks.hasMoreElements();) {
			XmlElement bank = (XmlElement) banks.nextElement();
			processBankAccounts(bank);
		}
	}

	private void processBankAccounts(XmlElement bankDesr) throws DocSyncException {
		AccountInfo accountInfo;
		// Every bank must have a BIC element of TYPE BIC. A bank without ClientAccounts is only
		// logged, and its stored accounts are left as they are.
		String bic = bankDesr.getElement("BIC[@TYPE=BIC]").getAttribute("CODE");

		XmlElement accounts = bankDesr.getElement("ClientAccounts");
		if (accounts == null) {
			Handler.writeLog("Не найдено счетов для банка с БИКом " + bic);
			return;
		}
		// One query object is reused: its three parameters are reset for every account in the
		// list.
		ObjectQuery myQuery = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}");
		SortableObjectSet qr;
		Enumeration accDescs = bankDesr.getChildren("ClientAccounts/*");
		Vector accountCodes = new Vector();

		while (accDescs.hasMoreElements()) {
			XmlElement accDesr = (XmlElement) accDescs.nextElement();

			String account = accDesr.getStringAttribute("NUMBER");
			String currency = accDesr.getStringAttribute("CURRENCY");

			myQuery.setParameter(0, account);
			myQuery.setParameter(1, bic);
			myQuery.setParameter(2, currency);
			qr = clientDatabase.query(myQuery);

			// A new account is saved with its IBANK_CODE as id. For a known account, only a
			// changed code is saved again.
			if (qr.size() == 0) {
				accountInfo = new AccountInfo();
				accountInfo.id = accDesr.getIntAttribute("IBANK_CODE");
				accountInfo.account = account;
				accountInfo.currency = currency;
				accountInfo.bic = bic;
				saveAccountInfo(accountInfo);
				Handler.writeLog("Сохранен AccountInfo со счетом: " + account);
			} else {
				accountInfo = (AccountInfo) qr.getObject(0);
				int ibankCode = accDesr.getIntAttribute("IBANK_CODE");
				if (ibankCode != accountInfo.id) {
					accountInfo.id = ibankCode;
					saveAccountInfo(accountInfo);
				}
			}
			// The concatenated key of BIC, number and currency records which accounts the server
			// still lists.
			accountCodes.addElement(bic + account + currency);
		}

		// Stored accounts of this BIC that the server did not list are deleted from the client
		// database.
		SortableObjectSet qr2 = clientDatabase.query(new ObjectQuery(AccountInfo.class, "bic=={0}").setParameter(0, bic));
		for (int i = 0; i < qr2.size(); i++) {
			accountInfo = (AccountInfo) qr2.getObject(i);
			if (!accountCodes.contains(accountInfo.bic + accountInfo.account + accountInfo.currency)) {
				clientDatabase.delete(qr2.getKey(i));
				Handler.writeLog("Удален AccountInfo со счетом: " + accountInfo.account + " и валютой: " + accountInfo.currency);
			}
		}
	}

	private void saveAccountInfo(AccountInfo accountInfo) throws DocSyncException {
		// If another account already holds this id, it is moved first to the code the response
		// gives it, recursively. It keeps the id when the response has no code for it.
		ObjectQuery myQuery = new ObjectQuery(AccountInfo.class, "id =={0}", new Object[]{new Integer(accountInfo.id)});
		SortableObjectSet qr = clientDatabase.query(myQuery);

		// Поиск нового id счета, уже занявшего этот id
		if (qr.size() != 0) {
			AccountInfo currentInfo = (AccountInfo) qr.getObject(0);
			String newId = findIbankCode(currentInfo);
			if (newId != null) {
				currentInfo.id = Integer.valueOf(newId);
				saveAccountInfo(currentInfo);
			}
		}

		mergeAccountInfo(accountInfo);
	}

	private String findIbankCode(AccountInfo currentInfo) {
		String result = null;
		// Searches only banks with the same BIC for an entry with equal number and currency, and
		// returns its IBANK_CODE as a string, or null.
		XmlElement client = xmlSource.getElement("body/client/*");
		for (Enumeration banks = client.getChildren("Bank"); banks.hasMoreElements();) {
			XmlElement bank = (XmlElement) banks.nextElement();
			String bic = bank.getElement("BIC[@TYPE=BIC]").getStringAttribute("CODE");
			if (!bic.equals(currentInfo.bic)) {
				continue;
			}
			for (Enumeration accDescs = bank.getChildren("ClientAccounts/*"); accDescs.hasMoreElements();) {
				XmlElement accDesr = (XmlElement) accDescs.nextElement();
				String newId = accDesr.getStringAttribute("IBANK_CODE");
				String account = accDesr.getStringAttribute("NUMBER");
				String currency = accDesr.getStringAttribute("CURRENCY");
				if (account.equals(currentInfo.account) && currency.equals(currentInfo.currency)) {
					result = newId;
					break;
				}
			}
		}
		return result;
	}

	// Обновление записи, если она уже была, или вставка новой. Попутно
	// обновляются все остатки и операции, которые на нее ссылаются.
	private void mergeAccountInfo(AccountInfo info) throws DocSyncException {
		// Перестройка индекса, ошибки игнорируются
		try {
			// Any DocSyncException from compacting the AccountInfo index is swallowed, so the
			// merge goes ahead either way.
			clientDatabase.compactIndex("AccountInfo");
		} catch (DocSyncException e) {
		}

		ObjectQuery myQuery = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", info.account, info.bic, info.currency);
		SortableObjectSet qr = clientDatabase.query(myQuery);

		// An existing row gets the new id, and every row found by the AccountSaldo and
		// AccountOperation queries under the old id is moved to the new id. For example, codes
		// changing from 7 to 12 move all saldos and operations of 7 to 12.
		if (qr.size() > 0) {
			AccountInfo accountInfo = (AccountInfo) qr.getObject(0);
			Integer oldId = new Integer(accountInfo.id);
			accountInfo.id = info.id;
			clientDatabase.update(qr.getKey(0), accountInfo);

			myQuery = new ObjectQuery(AccountSaldo.class, "accountId=={0}", new Object[]{oldId});
			qr = clientDatabase.query(myQuery);
			for (int i = 0; i < qr.size(); i++) {
				AccountSaldo saldo = (AccountSaldo) qr.getObject(i);
				saldo.accountId = info.id;
				clientDatabase.update(qr.getKey(i), saldo);
			}

			myQuery = new ObjectQuery(AccountOperation.class, "accountId=={0}", new Object[]{oldId});
			qr = clientDatabase.query(myQuery);
			for (int i = 0; i < qr.size(); i++) {
				AccountOperation oper = (AccountOperation) qr.getObject(i);
				oper.accountId = info.id;
				clientDatabase.update(qr.getKey(i), oper);
			}
		} else {
			clientDatabase.insert(info);
		}
	}

	protected void createClientTables(final String clientId) throws DocSyncException {
		// The fixed set of schemas is created. The card tables are added only with the card module
		// flag set to "1".
		DatabaseSession ods = (DatabaseSession) clientDatabase;

		ods.addSchema(ClientInfo.class);
		ods.addSchema(ReplicationStatus.class);
		ods.addSchema(IdMapClass.class);
		ods.addSchema(Reference.class);
		ods.addSchema(Operation.class);
		ods.addSchema(AccountInfo.class);
		ods.addSchema(AccountOperation.class);
		ods.addSchema(AccountSaldo.class);
		ods.addSchema(CCAccountSaldo.class);
		ods.addSchema(CCAccountOperation.class);
		ods.addSchema(PersistentDocument.class);
		ods.addSchema(Attachment.class);
		ods.addSchema(DocumentSign.class);
		ods.addSchema(CertificateInfo.class);
		ods.addSchema(DocSignNum.class);
		ods.addSchema(Acc2StructPay.class);
		ods.addSchema(StructPay.class);
		ods.addSchema(StructPayVersions.class);
		ods.addSchema(StructPayRefs.class);
		ods.addSchema(ClientRefsRegistry.class);
		ods.addSchema(DocLinks.class);
		ods.addSchema(Profile.class);
		ods.addSchema(UARate.class);
		ods.addSchema(EquaringOperation.class);
		ods.addSchema(AquiringOperation.class);
		ods.addSchema(CreditOperation.class);
		ods.addSchema(DepositOperation.class);
		ods.addSchema(MiniStatement.class);
		ods.addSchema(ClientSyncInfo.class);
		if (cardModuleFlag.equals("1")) {
			ods.addSchema(CardOperation.class);
			ods.addSchema(CardSaldo.class);
		}
		ods.addSchema(SksOperation.class);
		ods.addSchema(SksSaldo.class);

		// The only ClientSyncInfo row starts with no timestamp, no sync time and an empty
		// password, and it is filled at the end of the first sync.
		ClientSyncInfo rec = new ClientSyncInfo();
		rec.docsTimestamp = null;
		rec.lastSyncTime = null;
		rec.clientId = clientId;
		rec.password = "";
		clientDatabase.insert(rec);
	}

	protected void ensureClientNotRegistered(String theClientId) throws DocSyncException, SinkerException {
		// Each registered client has a database file named after its ID. The first ClientSyncInfo
		// row in each is compared with the new client id.
		Vector dbIds = Handler.getClients();
		for (int i = 0; i < dbIds.size(); i++) {
			DefaultContent dc = (DefaultContent) dbIds.elementAt(i);

			DatabaseConnection db = ObjectDatabase.create(dc.getValue("ID") + ".odb");
			try {
				db.open();
				SortableObjectSet qr = db.query(new ObjectQuery(ClientSyncInfo.class, null));
				ClientSyncInfo rec = (ClientSyncInfo) qr.getObject(0);
				if (rec.clientId.equals(theClientId)) {
					throw new SinkerException(4, Messages.getMessage("ClientDataAlreadyExists"));
				}
			} finally {
				// Every opened database is closed, including the one whose match throws.
				db.close();
			}
		}
	}

	/**
	 * Сохраняет первый ключ профиля из списка. Если ключей несколько, или все
	 * ключи пустые, то ничего не делает.
	 *
	 * @param keys
	 *            ключи профиля
	 */
	protected void saveProfileKeys(Enumeration keys) throws DocSyncException {
		// Acts only when exactly one key element is present. Zero or several keys return without
		// change.
		if (!keys.hasMoreElements()) {
			return;
		}
		XmlElement key = (XmlElement) keys.nextElement();
		if (keys.hasMoreElements()) {
			return;
		}

		String exp = key.getAttribute("RSAPublicExponent");
		String modulus = key.getAttribute("RSAModulus");
		// Both RSA attributes must be non-empty, otherwise nothing is written.
		if ((exp == null) || (exp.length() == 0) || (modulus == null)
		    || (modulus.length() == 0)) {
			return;
		}

		SortableObjectSet qr = mainDatabase.query(new ObjectQuery(
		    Profile.class, "name==\"$PROFILE\""));
		// The main database must hold exactly one $PROFILE row. Its XML must contain a transport
		// element, which receives both values as upper-case attributes.
		if (qr.size() != 1) {
			return;
		}
		Profile profile = (Profile) qr.getObject(0);
		XmlElement element = new XmlElement();
		element.loadText(profile.content);
		XmlElement el = element.getElement("transport");
		el.setAttribute("RSAPUBLICEXPONENT", exp);
		el.setAttribute("RSAMODULUS", modulus);
		profile.content = element.toString();
		mainDatabase.update(qr.getKey(0), profile);
	}

	public DatabaseConnection getActiveDatabase() {
		// Null until processSyncResponse finishes. After that it is the sub database or the
		// mounted client database on a first sync, and the existing client database otherwise.
		return activeDatabase;
	}

	public void setClientKey(BigInteger clientKey) {
		this.clientKey = clientKey;
	}
}
