/*
 * Routes client requests to handler tables chosen by client type, and holds the database
 * connections and logger that those handlers reach through static accessors. Constructing a
 * Handler opens the main object database, fills the company/private handler table and a separate
 * multiclient table, and registers the document types listed in references.xml. setHandler then
 * picks the table that doRequest and getRequestHandler dispatch through. mountClientDB opens a
 * client database after checking its stored password, switches the log to that client and, for a
 * multiclient, opens one sub-database per ClientId record. Static caches hold key-id owners, login
 * types and per-login account rights, and the certificate checks verify a password against a
 * certificate key or a signed digest.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.support.ClientBalanceLoader;
import com.melrinia.util.DocumentContentLoader;
import com.melrinia.util.MulticlientExtractHandler;
import com.melrinia.util.ClientListReport;
import com.melrinia.util.TreeParserFactory;
import com.melrinia.util.PathNode;
import com.melrinia.util.MulticlientReferenceLoader;
import com.melrinia.support.SksOperationLoader;
import com.melrinia.util.ClientKeyIdsLoader;
import com.melrinia.util.DocumentType;
import com.melrinia.util.SignatureContext;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.CurrentBalanceReport;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.AccountCurrencyLoader;
import com.melrinia.util.CcOperationsLoader;
import com.melrinia.util.ErrorHandler;
import com.melrinia.util.StateMonitorCommand;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ClientReferenceItemLoader;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.AppContext;
import com.melrinia.util.AccountSaldoType;

import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ArrayEnumeration;
import com.melrinia.util.DocumentHistoryReader;
import com.melrinia.document.DefaultContent;
import com.melrinia.service.Response;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;
import com.melrinia.security.gepard.SignVerifier;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientId;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SystemProperty;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Главный класс реализующий интерфейс взаимодействия с модулем <b>sinker</b>
 * <p>Под каждую т п стандартных операций с модулем <b>sinker</b> ввечен обработчик
 * <p>Класс управляет обработчиками и даетцентрализованный доступ к часто используемым
 * сервисам таким как: журналирование, доступ к базе данных
 */

public class Handler{
  /**
   * БД iBank'а.
   */
  private static DatabaseConnection mainDatabase;
  /**
   * БД клиента.
   */
  private static DatabaseConnection clientDatabase;

  /**
   * Логгер (класс, используемый для журналирования ошибок).
   */
  private static LogFactory logger = LogFactory.getInstance();

  /**
   * Set to true only after a client database is mounted with the right password, and cleared by
   * down and unmountClientDB. While it is true, mountClientDB keeps the current log instead of
   * switching to a per-client one, and the constructor does not create the default log.
   */
  private static boolean loggerStarted;

  /**
   * БД всех клиентов, подчинённых Мульти-клиенту.
   */
  private static Hashtable subDatabases;

  /**
   * Хэш-тайбл типов клиентов (ключ) и связанный нему мэп обработчиков
   */
  private static Hashtable servicesByClientType;

  /**
   * Хэш-тайбд не разрешённых счетов
   */
  private static Hashtable unallowedAccounts = new Hashtable();

  /**
   * Мэп зависимостей импортируемых документов
   */
  private final static Map documentDependencies;

  /**
   * Хэш-таблица подключенных ODB
   */
  private static Hashtable clientDatabases = new Hashtable();
  /**
   * Идентификаторы ключей и соответствующие им идентификаторы клиентов
   */
  public static Hashtable keyIds = new Hashtable();

  /**
   * Maps a client id to a Boolean. setLoginType fills it directly, and useKeyLogin fills it on its
   * first database lookup, so later calls are answered from this table.
   */
  public static Hashtable loginTypes = new Hashtable();

  /**
   *  ИНП - юр лицо
   */
  public static final String COMPANY_EMPLOYER = "0";

  /**
   * ИНП - физ лицо
   */
  public static final String PRIVATE_CITIZEN = "1";

  /**
   * Мульти-клиент
   */
  public static final String MULTICLIENT = "5";

  static {
    // Each listed type needs e_contracts_utils loaded first, and loadDocumentType walks these
    // lists recursively before fetching the type itself. Both entries share one list object, and
    // the map is made unmodifiable, so the dependencies are fixed once the class is loaded.
    Map tmpMap = new HashMap();
    List dictsList = Arrays.asList(new String[]{"e_contracts_utils"});
    tmpMap.put("deposit_agreement", dictsList);
    tmpMap.put("cash_management_agreement", dictsList);
    documentDependencies = Collections.unmodifiableMap(tmpMap);
  }

  /**
   * Мэп обработчиков запросов.
   * <p>Каждому типу запроса поставлен соответствующий обработчик. Имя типа запроса
   * используется как ключ. При поступлении нового запроса происходит поиск обработчика
   * в этой хеш-таблице.
   */
  private Hashtable requestHandlers;

  /**
   * Конструктор класса.
   * Создаёт логгер, отрывает главную БД. Пишет в лог сведения о системе.
   * Добавляет в обработчики запросов обработчики {@link #requestHandlers}.
   * Если такого обработчика нет тогда него не обрабатываются
   *
   * @throws SinkerException - исключение генерируемое при обнаружении ошибки.
   */
  public Handler() throws SinkerException{
    // The default log is created only when no logger exists and no client log was started. A
    // Handler built while a client is mounted therefore keeps writing to that client's log.
    if( logger.getLogger() == null && !loggerStarted ){
      initLogger("iBank");
    }

    // System information is written before the database is opened, so it reaches the log even when
    // opening fails.
    logSystemInfo();

    try{
      // Each construction replaces the static main connection that all static accessors return.
      // The unique index on externalId plus name is requested right after opening, before any
      // handler can store a Reference.
      mainDatabase = ObjectDatabase.create("iBank.odb");
      mainDatabase.open();
      mainDatabase.addIndexUnique(Reference.class, new String[]{"externalId", "name"}, true);

      printSystemProperties();
    }
    catch( DocSyncException exc ){
      // An opening failure is logged and rethrown, so a Handler never finishes construction
      // without an open main database.
      writeLog("При открытии iBank.odb", exc);
      throw new SinkerException(4, Messages.getMessage("CanNotOpenDatabase"), exc);
    }

    // Keys are request uid strings as carried in ServiceRequest3.uid. doRequest fails with
    // HandlerNotFound for any uid not put into the active table.
    requestHandlers = new Hashtable();

    requestHandlers.put("GET_RESOURCE", new ResourceGetter());
    requestHandlers.put("ServiceList", new ServiceListHandler());
    requestHandlers.put("GET_LAST_SYNC_TIME", new LastSyncTimeLoader());
    requestHandlers.put("CHECK_FOR_UPDATE", new UpdateDownloader2());
    requestHandlers.put("SYNCHRONIZE", new SynchronizeCommand());
    requestHandlers.put("DOWNLOAD_UPDATE", new UpdateDownloader());
    requestHandlers.put("GET_DIAL_CONNECTIONS", new DialConnectionsHandler());
    requestHandlers.put("DIAL_CONNECTION", new DialUpLoader());
    requestHandlers.put("HANG_UP_CONNECTION", new ConnectionHangUpHandler());
    requestHandlers.put("GET_LOGIN_PROPS", new LoginTypeHandler());
    requestHandlers.put("LOAD_PROFILE", new ProfileLoader());
    requestHandlers.put("LOAD_OFFLINE_PROFILE", new OfflineProfileLoader());
    requestHandlers.put("STORE_PROFILE", new ProfileSaver());
    requestHandlers.put("STORE_OFFLINE_PROFILE", new OfflineProfileSaver());
    requestHandlers.put("CLIENT_INFO", new ClientInfoCommand());
    // One loader instance is registered under two uids, so both request types reach the same
    // object. The same sharing is used below for LOAD_DOC/LOAD_CH_DOC and for the four registry
    // uids.
    ReferenceContentsLoader referenceContentsLoader = new ReferenceContentsLoader();
    requestHandlers.put("GET_THESAURUS", referenceContentsLoader);
    requestHandlers.put("GET_TOPIC_LIST", referenceContentsLoader);
    requestHandlers.put("GET_STRUCT_REF", new StructPayLoader());
    requestHandlers.put("GET_TOPIC", new ReferenceLoader());
    requestHandlers.put("SAVE_TOPIC", new ReferenceItemSaver());
    requestHandlers.put("DEL_TOPIC", new ReferenceItemRemover());
    requestHandlers.put("CREATE_DOCUMENT", new IdParser());
    requestHandlers.put("SAVE_DOC", new DocumentSaver());
    requestHandlers.put("SIGN_DOC", new DocumentSigner());
    requestHandlers.put("DEL_DOC", new DocumentRemover());
    DocumentLoader documentLoader = new DocumentLoader();
    requestHandlers.put("LOAD_DOC", documentLoader);
    requestHandlers.put("LOAD_CH_DOC", documentLoader);
    requestHandlers.put("DOC_LIST", new DocumentListLoader());
    requestHandlers.put("CREATE_CARDS_VIP", new CardExtractLoader());
    requestHandlers.put("CREATE_VIP", new AccountOperationsExtractor());
    requestHandlers.put("GET_CC_OPERS", new CCExtractLoader());
    requestHandlers.put("CREATE_PVIP", new AccountOperationsExtractor());
    requestHandlers.put("CREATE_OBR", new AccountBalanceLoader());
    requestHandlers.put("GET_CC_SALDO", new AccountSaldoListView());
    requestHandlers.put("GET_DOC_HIST", new HistoryLoader());
    requestHandlers.put("GET_RECIPIENT_HIST", new RecipientHistoryLoader());
    requestHandlers.put("GET_DOC_RCPT", new DocumentRecipientsLoader());
    requestHandlers.put("SAVE_DOC_RCPT", new DocumentRecipientsSaver());
    requestHandlers.put("DEL_ATTACH", new AttachRemover());
    requestHandlers.put("SAVE_ATTACH", new AttachmentSaver());
    requestHandlers.put("GET_ATTACH", new AttachLoader());
    requestHandlers.put("GET_CURRENCY_LIST", new CurrencyRatesLoader());
    requestHandlers.put("SET_DOC_READED", new SetDocumentReadedHandler());
    requestHandlers.put("STATE_MONITOR", new StateMonitor());
    requestHandlers.put("GET_TIME", new GmtDateFormatter());
    requestHandlers.put("GET_PROPERTIES", new PropertiesLoader());
    requestHandlers.put("CHANGE_DOC_STATE", new StateChanger());
    requestHandlers.put("HANDLE_DOC_LINKS", new DocLinkProcessor());
    requestHandlers.put("STORE_CLIENT_COMMENT", new DocumentCommentSaver());
    requestHandlers.put("DEL_CLIENT_COMMENT", new DocumentCommentDeleter());
    requestHandlers.put("GET_BUDGET_ITEM_OPERATIONS", new BudgetOperationLoader());
    requestHandlers.put("TRANSACTION", new ObjectLoader());
    requestHandlers.put("FDOC_LIST", new DocumentListHandler());
    requestHandlers.put("GET_EQUARING_OPERS", new EquaringLoader());
    requestHandlers.put("GET_AQUIRING_OPERS", new AcquiringOperationsLoader());
    requestHandlers.put("GET_CREDIT_OPERS", new CreditOperationsLoader());
    requestHandlers.put("GET_CLIENTS_LIST", new ClientsListHandler());
    requestHandlers.put("GET_MINI_STATEMENT", new MiniStatementLoader());
    requestHandlers.put("GET_DEPOSIT_OPERS", new DepositOpersLoader());
    requestHandlers.put("GET_SKS_OPERS", new SksLoader());
    requestHandlers.put("SAVE_RECIPIENT", new TrustedRecipientSaver());

    RegistryRequestHandler registryRequestHandler = new RegistryRequestHandler();
    requestHandlers.put("S_SAVE_RECORD", registryRequestHandler);
    requestHandlers.put("S_TEST_KEY", registryRequestHandler);
    requestHandlers.put("S_TEST_OPEN_KEY", registryRequestHandler);
    requestHandlers.put("S_DISTANCE_CHANGE_KEY", registryRequestHandler);

    requestHandlers.put("END_KEY_SESSION", new KeySessionBreaker());

    // Company and private clients map to the very same table object, so setHandler for either of
    // them selects identical handlers. Only the multiclient type gets its own table.
    servicesByClientType = new Hashtable();
    servicesByClientType.put(COMPANY_EMPLOYER, requestHandlers);
    servicesByClientType.put(PRIVATE_CITIZEN, requestHandlers);

    // The key is the literal "5", which equals MULTICLIENT, so setHandler(MULTICLIENT) finds this
    // table.
    Hashtable multiclientHandlers = createMulticlientHandlers();
    servicesByClientType.put("5", multiclientHandlers);

    // Registers every child element of the references.xml resource, found next to the Reference
    // class, as a document type. Any failure here, including a missing resource, is only printed,
    // and construction still succeeds.
    try{
      XmlElement xmlReferences = new XmlElement();
      xmlReferences.readFrom(new BufferedReader(new InputStreamReader(Reference.class.getResourceAsStream("references.xml"))));
      Enumeration references = xmlReferences.children();
      while( references.hasMoreElements() ){
        XmlElement descriptor = (XmlElement)references.nextElement();
        DocumentTypes.register(descriptor);
      }
    }
    catch( Exception e ){
			e.printStackTrace();
    }
  }

  /**
   * Дает доступ к объекту БД iBank'а
   *
   * @return ODB
   */
  public static DatabaseConnection getMainDatabase(){
    return mainDatabase;
  }

  /**
   * Дает доступ к объекту БД клиента
   *
   * @return ODB
   */
  public static DatabaseConnection getClientDatabase(){
    return clientDatabase;
  }

  public static DatabaseConnection getSubDatabase( String clientId ){
    // Returns null for a client id that has no mounted sub-database. subDatabases stays null until
    // mountClientDB mounts a multiclient or mountSubDatabase runs, and a lookup before then throws
    // NullPointerException.
    return (DatabaseConnection)subDatabases.get(clientId);
  }

  public static XmlElement getDocDefenition( String name ){
    try{
      // The first four characters are cut off to get the resource name, so "doc/payment" loads
      // "payment". The full name is then used as the field key inside the loaded content. A name
      // shorter than four characters throws here and ends in the catch block, which returns null.
      com.melrinia.document.ObjectContent objectContent = (com.melrinia.document.ObjectContent)loadDocumentType(name.substring(4));
      XmlElement definition = objectContent != null ? (XmlElement)objectContent.getFieldValue(name) : null;
      if( definition != null && !DocumentTypes.isKnownType(name) ){
        DocumentTypes.register(definition); // the savers and loaders read the type's fields from DocumentTypes
      }
      return definition;
    }
    catch( Exception e ){
      // For pay_sheet and for names starting with struct, a failed load returns null without
      // printing. Every other failure prints its stack trace and also returns null.
      if( name.compareTo("pay_sheet") == 0 || name.startsWith("struct") ){
        return null;
      }
      e.printStackTrace();
      return null;
    }
  }

  public static XmlElement getDocMeta( String name ){
    try{
      com.melrinia.document.ObjectContent objectContent = (com.melrinia.document.ObjectContent)loadDocumentType(name.substring(4));
      // Reads the "doc/meta" field instead of the field named after the type. checkAccountRights
      // builds its DocumentType from this value.
      return objectContent != null ? (XmlElement)objectContent.getFieldValue("doc/meta") : null;
    }
    catch( Exception e ){
      if( name.compareTo("pay_sheet") == 0 || name.startsWith("struct") ){
        return null;
      }
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Проверяет, зарегистрирован ли тип документа в системе, загружая соответсвующий метафайл
   *
   * @param documentType тип документа
   * @return <code>true</code>, если тип документа зарегистрирован в системе, <code>false</code> - в противном случае
   */
  public static boolean isRegisteredDocType( String documentType ){
    try{
      // True only when loading yields an ObjectContent. A null result, a name shorter than four
      // characters or any load failure all give false.
      return loadDocumentType(documentType.substring(4)) instanceof com.melrinia.document.ObjectContent;
    }
    catch( Exception e ){
      return false;
    }
  }

  private static Object loadDocumentType( final String docName ) throws Exception{
    // Dependencies are loaded first and their results are discarded. A failure in any dependency
    // propagates and stops the load of the requested type.
    List deps = (List)documentDependencies.get(docName);
    if( deps != null ){
      for( Iterator i = deps.iterator(); i.hasNext(); ){
        loadDocumentType(((String)i.next()));
      }
    }
    com.melrinia.harver.core.ObjectCache ocache = com.melrinia.harver.core.ObjectCache.getInstance();
    // The cache is probed with a GET_RESOURCE request whose RID parameter is "entity/" plus the
    // name, for example "entity/deposit_agreement".
    ServiceRequest3 req2 = new ServiceRequest3(null, "GET_RESOURCE", new String[]{"RID", "entity/" + docName}, null);
    if( ocache.getCached(req2) != null ){
      ServiceResponse resp = ocache.getCached(req2);
      // A cached entry that is not ObjectContent gives null; it does not fall through to a fresh
      // fetch.
      return resp.data instanceof com.melrinia.document.ObjectContent ? resp.data : null;
    }
    else{
      // The uid is changed on the same request object after the cache probe, so the network call
      // goes out as GET_RESOURCES with the same RID parameters.
      req2.uid = "GET_RESOURCES";
      ServiceRequest3 request = req2;

      Response response = TransportEngine.getInstance().send(new ServiceRequest(null, request.uid, request.params, request.data));
      Object filedata = null;
      // Only byte-array replies are decoded, as entity content; any other reply data yields null.
      if( response.data instanceof byte[] ){
        byte[] buff = (byte[])response.data;
        filedata = com.melrinia.harver.core.ContentDecoder.readByContentType("entity", (java.io.InputStream)new ByteArrayInputStream(buff));
      }
      return filedata;
    }
  }

  /**
   * Builds the table used after setHandler(MULTICLIENT). Every handler here is a fresh instance,
   * so no object is shared with the company/private table. The set of uids also differs: document
   * saving, signing and removal are absent, while GET_ACCS_CURRENCY, GET_CURRENT_BALANCE,
   * GET_MULTI_OVERTURNS, GET_MULTI_CC_OVERTURNS and GET_CLIENT_KEY_IDS exist only here.
   */
  private static Hashtable createMulticlientHandlers(){
    Hashtable multiclientHandlers = new Hashtable();

    multiclientHandlers.put("GET_RESOURCE", new ResourceGetter());
    multiclientHandlers.put("ServiceList", new ServiceListHandler());
    multiclientHandlers.put("GET_LAST_SYNC_TIME", new LastSyncTimeLoader());
    multiclientHandlers.put("GET_DIAL_CONNECTIONS", new DialConnectionsHandler());
    multiclientHandlers.put("DIAL_CONNECTION", new DialUpLoader());
    multiclientHandlers.put("HANG_UP_CONNECTION", new ConnectionHangUpHandler());
    multiclientHandlers.put("CHECK_FOR_UPDATE", new UpdateDownloader2());
    multiclientHandlers.put("SYNCHRONIZE", new SynchronizeCommand());
    multiclientHandlers.put("GET_PROPERTIES", new PropertiesLoader());
    multiclientHandlers.put("DOWNLOAD_UPDATE", new UpdateDownloader());
    multiclientHandlers.put("GET_LOGIN_PROPS", new LoginTypeHandler());
    multiclientHandlers.put("LOAD_PROFILE", new ProfileLoader());
    multiclientHandlers.put("LOAD_OFFLINE_PROFILE", new OfflineProfileLoader());
    multiclientHandlers.put("STORE_PROFILE", new ProfileSaver());
    multiclientHandlers.put("STORE_OFFLINE_PROFILE", new OfflineProfileSaver());
    multiclientHandlers.put("CLIENT_INFO", new ClientInfoCommand());
    multiclientHandlers.put("STATE_MONITOR", new StateMonitorCommand());
    multiclientHandlers.put("DOC_LIST", new ClientListReport());
    DocumentContentLoader contentLoader = new DocumentContentLoader();
    multiclientHandlers.put("LOAD_DOC", contentLoader);
    multiclientHandlers.put("LOAD_CH_DOC", contentLoader);
    multiclientHandlers.put("GET_DOC_HIST", new DocumentHistoryReader());
    MulticlientReferenceLoader multicRefLoader = new MulticlientReferenceLoader();
    multiclientHandlers.put("GET_THESAURUS", multicRefLoader);
    multiclientHandlers.put("GET_TOPIC_LIST", multicRefLoader);
    multiclientHandlers.put("GET_TOPIC", new ClientReferenceItemLoader());
    multiclientHandlers.put("SAVE_TOPIC", new ReferenceItemSaver());
    multiclientHandlers.put("DEL_TOPIC", new ReferenceItemRemover());
    multiclientHandlers.put("GET_ACCS_CURRENCY", new AccountCurrencyLoader());
    multiclientHandlers.put("GET_CURRENT_BALANCE", new CurrentBalanceReport());
    multiclientHandlers.put("GET_MULTI_OVERTURNS", new ClientBalanceLoader());
    multiclientHandlers.put("GET_MULTI_CC_OVERTURNS", new AccountSaldoType());
    multiclientHandlers.put("CREATE_VIP", new MulticlientExtractHandler());
    multiclientHandlers.put("GET_CC_OPERS", new CcOperationsLoader());
    multiclientHandlers.put("GET_CLIENT_KEY_IDS", new ClientKeyIdsLoader());
    // GET_MULTI_OVERTURNS and CREATE_OBR are both served by ClientBalanceLoader, as two separate
    // instances.
    multiclientHandlers.put("CREATE_OBR", new ClientBalanceLoader());
    multiclientHandlers.put("GET_SKS_OPERS", new SksOperationLoader());
    return multiclientHandlers;
  }

  public static String[] getSubClientIDs() throws SinkerException{
    try{
      // Reads every ClientId record of the mounted client database and returns their numeric ids
      // as decimal strings, in enumeration order. A client database must be mounted first.
      SortableObjectSet clientIds = getClientDatabase().query(new ObjectQuery(ClientId.class, null));
      String[] result = new String[clientIds.size()];
      int index = 0;
      for( Enumeration e = clientIds.enumerate(); e.hasMoreElements(); ){
        ClientId clientId = (ClientId)e.nextElement();
        result[index] = Long.toString(clientId.clientId);
        index++;
      }
      return result;
    }
    catch( DocSyncException dse ){
      writeLog("Ошибка при получении идентификаторов подчиненных клиентов", dse);
      throw new SinkerException(4, "CantGetSubClientIds");
    }
  }

  /**
   * Takes the first ClientInfo object of the database, parses its XML content and returns the val
   * attribute of the first attr element named ID. A null database or a missing ID attribute gives
   * an empty string. A query failure is logged and rethrown as an unchecked exception.
   */
  public static String getClientId( final DatabaseConnection db ){
    try{
      if( db == null ){
        return "";
      }
      SortableObjectSet sos = db.query(new ObjectQuery(ClientInfo.class, null));
      ClientInfo info = (ClientInfo)sos.getObject(0);
      XmlElement infoElement = new XmlElement();
      infoElement.loadContent(info.content);
      Enumeration attrs = infoElement.selectNodes("attr[@name=ID]");
      if( !attrs.hasMoreElements() ){
        return "";
      }
      XmlElement attr = (XmlElement)attrs.nextElement();
      return attr.getAttribute("val");
    }
    catch( DocSyncException ex ){
      Handler.writeLog("При получении идентификатора клиента", ex);
      throw new RuntimeException("Unknown client id");
    }
  }

  public static String getEmplId( final DatabaseConnection db, String key ){
    try{
      if( db == null ){
        return "";
      }
      SortableObjectSet sos = db.query(new ObjectQuery(ClientInfo.class, null));
      ClientInfo info = (ClientInfo)sos.getObject(0);
      XmlElement infoElement = new XmlElement();
      infoElement.loadContent(info.content);
      Enumeration employees = infoElement.selectNodes("Employee");
      while( employees.hasMoreElements() ){
        XmlElement employee = (XmlElement)employees.nextElement();
        Enumeration keys = employee.selectNodes("EmployeeKeys");
        if( keys.hasMoreElements() && ((XmlElement)keys.nextElement()).selectNodes("attr[@val=" + key + "]").hasMoreElements() ){
          return employee.getAttribute("ID");
        }
      }
      return "";
    }
    catch( DocSyncException ex ){
      Handler.writeLog("При получении идентификатора сотрудника", ex);
      throw new RuntimeException("Unknown employee id");
    }
  }

  /**
   * Возвращает тип клиента по баз данных
   */
  public static String getClientType( DatabaseConnection db ){
    // The checks run in a fixed order and the first hit wins. A pclients reference means private
    // and an mclients reference means multiclient. A GENDER attribute in the client info also
    // means private. Otherwise the val of the first TYPE attribute is returned unchanged, with
    // COMPANY_EMPLOYER as the fallback. A TYPE value that is not a key of servicesByClientType
    // makes setHandler and getServicesByClienType throw.
    try{
      if( db.query(new ObjectQuery(Reference.class, "name==\"pclients\"")).size() > 0 ){
        return PRIVATE_CITIZEN;
      }
      if( db.query(new ObjectQuery(Reference.class, "name==\"mclients\"")).size() > 0 ){
        return MULTICLIENT;
      }
      String ret = COMPANY_EMPLOYER;
      SortableObjectSet sos = db.query(new ObjectQuery(ClientInfo.class, null));
      ClientInfo info = (ClientInfo)sos.getObject(0);
      XmlElement infoElement = new XmlElement();
      infoElement.loadContent(info.content);

      if( infoElement.selectFirst("attr[@name=GENDER]") != null ){
        return PRIVATE_CITIZEN;
      }

      Enumeration type = infoElement.selectNodes("attr[@name=TYPE]");
      if( type.hasMoreElements() ){
        XmlElement element = (XmlElement)type.nextElement();
        ret = element.getAttribute("val");
      }
      return ret;
    }
    catch( DocSyncException ex ){
      Handler.writeLog("При получении типа клиента", ex);
      throw new RuntimeException("Unknown client type");
    }
  }

  /**
   * Функция удаляет все записи на конкретные счета из таблицы не разрешенных счетов
   * по конкретной БД.
   */
  public static void clearUnallowedAccounts( DatabaseConnection db ) throws DocSyncException{
    // Removes the entries keyed by each certificate's keyId from the rights cache. The next
    // getUnallowedAccounts call for such a key then rebuilds its table from the database.
    SortableObjectSet sos = db.query(new ObjectQuery(CertificateInfo.class, null));
    for( Enumeration keys = sos.enumerate(); keys.hasMoreElements(); ){
      CertificateInfo ci = (CertificateInfo)keys.nextElement();
      unallowedAccounts.remove(ci.keyId);
    }
  }

  /**
   * Печатает в лог параметры iBank.odb
   *
   * @throws DocSyncException
   */
  public void printSystemProperties() throws DocSyncException{
    // Logs every SystemProperty of the main database as name=value. The constructor calls it right
    // after opening the database.
    SortableObjectSet sos = mainDatabase.query(new ObjectQuery(SystemProperty.class, null));

    if( sos != null ){
      for( int i = 0 ; i < sos.size() ; i++ ){
        SystemProperty sp = (SystemProperty)sos.getObject(i);
        Handler.writeLog(sp.name + "=" + sp.value);
      }
    }
  }

  /**
   * Закрывает главную БД и БД клиента, завершает журналирование.
   */
  public static void down(){
    // Each close is attempted separately, so a failure closing the main database still lets the
    // client database close. Both references are set to null afterwards, whatever errors occurred.
    try{
      if( mainDatabase != null ){
        mainDatabase.close();
      }
    }
    catch( DocSyncException ex ){
      Handler.writeLog("При закрытии iBank.odb", ex);
    }

    try{
      if( clientDatabase != null ){
        clientDatabase.close();
      }
    }
    catch( DocSyncException ex ){
      Handler.writeLog("При закрытии clientDb", ex);
    }

    mainDatabase = null;
    clientDatabase = null;

    // The logger is released only if one exists, and loggerStarted is cleared only in that case.
    ErrorHandler logger2 = logger.getLogger();

    if( logger2 != null ){
      logger2.log("Конец работы");
      logger.releaseLogger();
      loggerStarted = false;
    }
  }

  /**
   * Возвращает перечисление типов запросов, для которых есть обработчики
   *
   * @return Enumeration типов запросов
   */
  public Enumeration getServices(){
    // Reflects whichever table setHandler selected last. Before any setHandler call this is the
    // company/private table.
    return requestHandlers.keys();
  }

  public Enumeration getServicesByClienType( String clientType ){
    // Unlike getServices, this reads the table for the given type without changing the active one.
    // An unknown type throws IllegalArgumentException.
    Hashtable services = (Hashtable)servicesByClientType.get(clientType);
    if( services == null ){
      throw new IllegalArgumentException("Unsupported client type:" + clientType);
    }
    return services.keys();
  }

  /**
   * Выполняет запрос не типу
   * <p>Извлекает нужный обработчик из хэ-таблицы всех обработчиков {@link #requestHandlers}
   *
   * @param request - запрос
   * @return ServiceResponce
   * @throws SinkerException исключения возникающие обработчиками запросов
   */
  public ServiceResponse doRequest( ServiceRequest3 request ) throws SinkerException{
    // Dispatch looks up request.uid in the active table only. After setHandler(MULTICLIENT), a uid
    // such as SAVE_DOC is therefore reported as HandlerNotFound.
    DataLoader handler = (DataLoader)requestHandlers.get(request.uid);
    if( handler == null ){
      throw new SinkerException(4, Messages.getMessage("HandlerNotFound", request.uid));
    }
    // Handlers that report themselves as not reusable are refused while SinkerSync reports a
    // synchronization running. Reusable handlers run at any time.
    if( !handler.isReusable() && SinkerSync.isSyncRunning() ){
      throw new SinkerException(4, Messages.getMessage("RequestDeniedOnSynchTime"));
    }
    return handler.load(request);
  }

  /**
   * Возвращает обработчик запроса по типу запроса
   * Если не удалось найти обработчик по типу запроса генерируется {@link SinkerException}
   *
   * @param requestUid тип запроса
   * @return DataLoader  обработчик запроса
   * @throws SinkerException - исключение генерируемое при отсутствии обработчика для данного типа запроса
   */
  public DataLoader getRequestHandler( final String requestUid ) throws SinkerException{
    // Performs the same lookup and sync check as doRequest, but returns the handler instead of
    // running it, so the caller decides when to call load.
    final DataLoader handler = (DataLoader)requestHandlers.get(requestUid);
    if( handler == null ){
      throw new SinkerException(4,
          Messages.getMessage("HandlerNotFound", requestUid));
    }
    if( !handler.isReusable() && SinkerSync.isSyncRunning() ){
      throw new SinkerException(4,
          Messages.getMessage("RequestDeniedOnSynchTime"));
    }
    return handler;
  }

  public void setHandler( final String clientType ){
    // Replaces the active table for all later doRequest, getRequestHandler and getServices calls
    // on this instance. The previous table stays reachable through servicesByClientType, so
    // switching back restores it.
    final Hashtable services = (Hashtable)servicesByClientType.get(clientType);
    if( services == null ){
      throw new IllegalArgumentException("Unsupported client type:" + clientType);
    }
    requestHandlers = services;
  }

  public static java.util.Vector getClients() throws SinkerException{
    try{
      java.util.Vector result = new java.util.Vector();
      // Every .odb file name in the working directory is treated as a client database. For
      // example, "12345.odb" gives the ID "12345" once the last four characters are dropped.
      String[] clientList = getClientDbNameList();
      for( int i = 0, clientListLength = clientList.length; i < clientListLength; i++ ){
        String name = clientList[i];
        DatabaseConnection db = ObjectDatabase.create(name);
        try{
          db.open();
          DefaultContent child = new DefaultContent("");
          String clientId = name.substring(0, name.length() - 4);
          String clientName = getClientName(db);
          child.add("ID", clientId);
          child.add("NAME", clientName);
          // Registers this connection in clientDatabases and maps each of its certificate key ids
          // to the client id before the finally block closes it. loadCertByKeyId later reopens
          // such closed connections when it needs them.
          loadKeyIds(db, clientId);
          result.addElement(child);
        }
        finally{
          db.close();
        }
      }
      return result;
    }
    catch( Exception dse ){
      writeLog("При получении списка клиентов", dse);
      throw new SinkerException(4,
          Messages.getMessage("GetClientsListError"), dse);
    }
  }

  /**
   * Lookup order: no Reference schema gives null. Next come the NAME_CLN field of a clients
   * reference and the NAME field of an mclients reference. For pclients the name is last, first
   * and middle name, with the middle part left out when absent, so LAST_NAME Smith and FIRST_NAME
   * Ann with no MIDDLE_NAME give "Smith Ann". The last resort is the val of the NAME attr in the
   * first ClientInfo record.
   */
  public static String getClientName( DatabaseConnection db ) throws DocSyncException{
    if( !db.listSchemas().contains(Reference.class.getName()) ){
      return null;
    }
    SortableObjectSet sos = db.query(new ObjectQuery(Reference.class, "name==\"clients\""));
    if( sos.size() > 0 ){
      return (String)((Reference)sos.getObject(0)).getFieldByName("NAME_CLN");
    }
    sos = db.query(new ObjectQuery(Reference.class, "name==\"mclients\""));
    if( sos.size() > 0 ){
      return (String)((Reference)sos.getObject(0)).getFieldByName("NAME");
    }
    sos = db.query(new ObjectQuery(Reference.class, "name==\"pclients\""));
    if( sos.size() > 0 ){
      Reference pc = (Reference)sos.getObject(0);
      Object middleName = pc.getFieldByName("MIDDLE_NAME");
      return pc.getFieldByName("LAST_NAME") + " " + pc.getFieldByName("FIRST_NAME") + (middleName == null ? "" : " " + middleName);
    }
    SortableObjectSet clienInfoSos = db.query(new ObjectQuery(ClientInfo.class, null));
    ClientInfo info = (ClientInfo)clienInfoSos.getObject(0);
    PathNode root = TreeParserFactory.getInstance().parse(info.content);
    PathNode attr = root.getChild("attr[@name=NAME]");
    return attr.getAttribute("val");
  }

  public static String getClientOKPO( DatabaseConnection db ) throws DocSyncException{
    // Only a clients reference supplies OKPO here; other client kinds give null.
    SortableObjectSet sos = db.query(new ObjectQuery(Reference.class, "name==\"clients\""));
    if( sos.size() > 0 ){
      return (String)((Reference)sos.getObject(0)).getFieldByName("OKPO");
    }
    return null;
  }

  /**
   * Mounting always closes the previously mounted client database first, so a failed password
   * check leaves no client database mounted.
   */
  public static void mountClientDB( String clientName, String password ) throws DocSyncException, SinkerException{
    if( clientDatabase != null ){
      clientDatabase.close();
    }
    clientDatabase = ObjectDatabase.create(clientName + ".odb");
    clientDatabase.open();

    SortableObjectSet sos = clientDatabase.query(new ObjectQuery(ClientSyncInfo.class, null));
    ClientSyncInfo info = ((ClientSyncInfo)sos.getObject(0));
    // Passwords match when both are null or when they are equal strings. A stored null password
    // accepts only a null argument.
    boolean correctPassword = info.password == null ? password == null : info.password.equals(password);
    if( correctPassword ){
      // The log switches to a file named after the client only when no client log is active. The
      // old log gets a final entry before it is released.
      if( !loggerStarted ){
        ErrorHandler logger2 = logger.getLogger();
        if( logger2 != null ){
          logger2.log("Монтируется БД клиента " + clientName);
          logger.releaseLogger();
        }
        initLogger(clientName);
      }

      final String clientType = getClientType(clientDatabase);
      // For a multiclient, earlier sub-databases are closed and one sub-database is mounted per
      // ClientId record. Other client types instead get an index on ReplicationStatus.doc_id in
      // their own database.
      if( "5".equals(clientType) ){
        if( subDatabases == null ){
          subDatabases = new Hashtable();
        }
        else closeAllSubDatabase();

        sos = clientDatabase.query(new ObjectQuery(ClientId.class, null));
        for( Enumeration enumeration = sos.enumerate(); enumeration.hasMoreElements(); ){
          ClientId clientId = (ClientId)enumeration.nextElement();
          mountSubDatabase(Long.toString(clientId.clientId));
        }
      }
      else{
        clientDatabase.addIndex(ReplicationStatus.class, new String[]{"doc_id"});
      }
      // Set only on the success path, so a wrong password leaves the earlier log state as it was.
      loggerStarted = true;
    }
    else{
      // On a wrong password the database is closed and unmounted, and an unchecked exception with
      // the InvalidPassword message is thrown.
      clientDatabase.close();
      clientDatabase = null;
      throw new RuntimeException(Messages.getMessage("InvalidPassword"));
    }
  }

  /**
   * Reads the stored password through the shared clientDatabase slot. Any mounted client database
   * is closed first, and the finally block closes and nulls the slot, so after this call no client
   * database is mounted.
   */
  public static String getClientDBPassword( String clientName ){
    try{
      try{
        if( clientDatabase != null && clientDatabase.isOpen() ){
          clientDatabase.close();
          clientDatabase = null;
        }
        clientDatabase = ObjectDatabase.create(clientName + ".odb");
        clientDatabase.open();

        SortableObjectSet sos = clientDatabase.query(new ObjectQuery(ClientSyncInfo.class, null));
        ClientSyncInfo info = ((ClientSyncInfo)sos.getObject(0));
        return info.password;
      }
      finally{
        if( clientDatabase != null ){
          clientDatabase.close();
          clientDatabase = null;
        }
      }
    }
    catch( DocSyncException ex ){
      throw new RuntimeException(Messages.getMessage("internal.error"));
    }
  }

  /**
   * Registers db under clientId in clientDatabases and maps every certificate keyId in it to
   * clientId in keyIds. A key id found in several databases ends up mapped to the client loaded
   * last.
   */
  public static void loadKeyIds( DatabaseConnection db, String clientId ) throws DocSyncException{
    clientDatabases.put(clientId, db);
    SortableObjectSet sos = db.query(new ObjectQuery(CertificateInfo.class, null));
    for( Enumeration enumeration = sos.enumerate(); enumeration.hasMoreElements(); ){
      CertificateInfo certInfo = (CertificateInfo)enumeration.nextElement();
      keyIds.put(certInfo.keyId, clientId);
    }
  }

  /**
   * Searches the mounted client database first, then each connection registered by loadKeyIds.
   * Closed connections are opened for the search, and those that are not the mounted one are
   * closed again afterwards. The search stops at the first database that holds the key id. If none
   * holds it, a SinkerException with code 1 and an empty message is thrown; query failures use
   * code 4 instead.
   */
  public static CertificateInfo loadCertByKeyId( String keyId ) throws SinkerException{
    DatabaseConnection clientDb = getClientDatabase();
    CertificateInfo result;
    try{
      result = findCertificate(clientDb, keyId);
      if( result != null ){
        return result;
      }
      Enumeration enumeration = clientDatabases.elements();
      while( enumeration.hasMoreElements() ){
        DatabaseConnection con = (DatabaseConnection)enumeration.nextElement();
        if( !con.isOpen() )
          con.open();
        result = findCertificate(con, keyId);
        if( !con.equals(clientDb)){
          con.close();
        }
        if( result != null ){
          break;
        }
      }
    }
    catch( DocSyncException ex ){
      Handler.writeLog("[Handler] : " + Messages.getMessage("internal.error"), ex);
      throw new SinkerException(4, Messages.getMessage("internal.error"), ex);
    }
    //сертификат не найден ни в одной из БД
    if( result == null ){
      throw new SinkerException(1, "");
    }
    return result;
  }

  /**
   * Returns the first CertificateInfo whose keyId equals the parameter, or null when there is no
   * match or the database is null.
   */
  private static CertificateInfo findCertificate( DatabaseConnection db, String keyId ) throws DocSyncException{
    if( db == null ){
      return null;
    }
    CertificateInfo result = null;
    SortableObjectSet sos = db.query(new ObjectQuery(CertificateInfo.class, "keyId=={0}").
        setParameter(0, keyId));
    for( Enumeration enumeration = sos.enumerate(); enumeration.hasMoreElements(); ){
      result = (CertificateInfo)enumeration.nextElement();
      break;
    }
    return result;
  }

  public static void mountSubDatabase( String clientId ) throws DocSyncException{
    if( subDatabases == null ){
      subDatabases = new Hashtable();
    }
    DatabaseConnection subDatabase = (DatabaseConnection)subDatabases.get(clientId);
    // An earlier connection for the same id is closed before reopening, so remounting replaces the
    // connection instead of adding a second one.
    if( subDatabase != null ){
      subDatabase.close();
    }
    Handler.writeLog("Монтируется БД подчиненного клиента " + clientId);
    File clientDB = new File(clientId + ".odb");
    // A missing file is only logged, and the method returns without opening anything or throwing.
    if( !clientDB.exists() ){
      Handler.writeLog("БД подчиненного клиента " + clientDB.getName() + " не найдена");
      return;
    }
    subDatabase = ObjectDatabase.create(clientId + ".odb");
    subDatabase.open();
    // Sub-databases get the same ReplicationStatus.doc_id index that mountClientDB adds to a
    // non-multiclient database.
    subDatabase.addIndex(ReplicationStatus.class, new String[]{"doc_id"});
    subDatabases.put(clientId, subDatabase);
  }

  /**
   * Смонтирована ли БД клиента
   */
  public static boolean isClientDbMount(){
    // True from a successful mountClientDB until unmountClientDB, down or getClientDBPassword,
    // each of which leaves it false.
    return clientDatabase != null;
  }

  public static void unmountClientDB() throws SinkerException{
    // Refused while a synchronization runs, before anything is closed.
    if( SinkerSync.isSyncRunning() ){
      throw new SinkerException(4, Messages.getMessage("RequestDeniedOnSynchTime"));
    }

    if( clientDatabase != null ){
      try{
        clientDatabase.close();
      }
      catch( DocSyncException ex ){
        Handler.writeLog("При закрытии clientDb", ex);
      }
      clientDatabase = null;
    }
    ErrorHandler logger2 = logger.getLogger();
    if( logger2 != null ){
      logger2.log("Конец работы");
      logger.releaseLogger();
    }

    // After the client log is released, a default log is started again, so writeLog still has a
    // target.
    initLogger("iBank");

    closeAllSubDatabase();
    loggerStarted = false;
  }

  public static void closeAllSubDatabase(){
    if( subDatabases == null ){
      return;
    }

    // Closes only the connections that are still open and logs close errors per key without
    // stopping, then empties the map. A null map means nothing was ever mounted.
    Enumeration enumeration = subDatabases.keys();
    while( enumeration.hasMoreElements() ){
      Object key = enumeration.nextElement();
      DatabaseConnection db = (DatabaseConnection)subDatabases.get(key);
      if( db.isOpen() ){
        try{
          db.close();
        }
        catch( DocSyncException ex ){
          Handler.writeLog("При закрытии " + key, ex);
        }
      }
    }
    subDatabases.clear();
  }

  public static void setDBPassword( String newDBPassword ) throws SinkerException{
    try{
      // Overwrites the password of the first ClientSyncInfo record of the mounted client database
      // and stores it under that record's key. mountClientDB compares against this value.
      SortableObjectSet sos = clientDatabase.query(new ObjectQuery(ClientSyncInfo.class, null));
      ClientSyncInfo info = (ClientSyncInfo)sos.getObject(0);
      info.password = newDBPassword;
      clientDatabase.update(sos.getKey(0), info);
    }
    catch( DocSyncException ex ){
      throw new SinkerException(4, Messages.getMessage("CanNotChangePassword"), ex);
    }
  }

  public static void initUpdateLogger() throws SinkerException{
    initLogger("update");
  }

  public static void initLogger( String clientFileName ) throws SinkerException{
    // Creates the logger for the given file name and writes a start entry to it.
    ErrorHandler handler = logger.createLogger(clientFileName);
    handler.log("Начало работы");
  }

  /**
   * Запись в лог
   *
   * @param description запись которая пишется в лог
   * @param exception - Exception с котом какой была связана запись в лог
   */
  public static void writeLog( String description, Throwable exception ){
    // Without a current logger the entry is silently dropped; the other two overloads behave the
    // same way.
    ErrorHandler logger2 = logger.getLogger();

    if( logger2 != null ){
      logger2.log(description, exception);
    }
  }

  public static void writeLog( Throwable exception ){
    ErrorHandler logger2 = logger.getLogger();

    if( logger2 != null ){
      logger2.log(exception);
    }
  }

  public static void writeLog( String description ){
    ErrorHandler logger2 = logger.getLogger();

    if( logger2 != null ){
      logger2.log(description);
    }
  }

  private static void logSystemInfo(){
    // Writes the OS name, architecture and version, the JVM vendor and version, java.home and the
    // class path as separate entries.
    writeLog(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
    writeLog(System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
    writeLog(System.getProperty("java.home"));
    writeLog(System.getProperty("java.class.path"));
  }

  /**
   * A null clientId gets a fresh empty table, which is not cached. Otherwise the rights table for
   * that login is built once by fillUnallowedAccounts and reused until clearUnallowedAccounts
   * removes it.
   */
  public static Hashtable getUnallowedAccounts( final String clientId, final DatabaseConnection db ) throws SinkerException{
    if( clientId == null ){
      return new Hashtable();
    }
    if( unallowedAccounts.get(clientId) == null ){
      fillUnallowedAccounts(clientId, db);
    }
    return (Hashtable)unallowedAccounts.get(clientId);
  }

  /**
   * Метод читает с клиентской базы из objeckContent/BANK/ACCOUNT значения атрибутов
   * для счетов на которые воможны права. Сохраняет значения в переменную unallowedAccounts
   *
   * @param dbTmp - база клиента
   */
  private static void fillUnallowedAccounts( final String login, final DatabaseConnection dbTmp ) throws SinkerException{
    // Two registries are built: one with no LOGIN property, since allAccounts stays null, and one
    // for this login. Every account of the first is then looked up in the second.
    String allAccounts = null;
    com.melrinia.harver.core.AccountRegistry registry = loadClientInfo(dbTmp, allAccounts);
    com.melrinia.harver.core.AccountRegistry analyzerRegistry = loadClientInfo(dbTmp, login);
    // Before the rights are built, the application context gets a resources section with a
    // documentBrowser entry, made from the documentBrowser type plus every field of sys_res. This
    // is done only when the entry is missing, and load failures are logged and ignored.
    AppContext appContext = AppContext.getInstance();
    ConfigSection cs = appContext.lookup("resources");
    if( cs == null ){
      cs = new ConfigSection("resources");
      appContext.register(cs);
    }
    if( cs.getEntry("documentBrowser") == null ){
      try{
        ConfigEntry ce = new ConfigEntry("documentBrowser", (com.melrinia.document.FieldContainer)loadDocumentType("documentBrowser"));
        com.melrinia.document.FieldContainer fc2 = ((com.melrinia.document.FieldContainer)loadDocumentType("sys_res"));
        Enumeration enum2 = fc2.keys();
        while( enum2.hasMoreElements() ){
          String key = (String)enum2.nextElement();
          ce.setValue(key, fc2.getFieldValue(key), fc2.getFieldType(key));
        }
        cs.addEntry(ce);
        appContext.register(cs);
      }
      catch( java.lang.Exception e ){
        writeLog(e);
      }
    }

    // Banks come from the registry built without a login, and each bank's BIC_CODE selects its
    // accounts.
    Hashtable accounts = new Hashtable();
    for( ArrayEnumeration enumeration = registry.getBanks(); enumeration.hasMoreElements(); ){
      com.melrinia.document.ObjectContent bank = (com.melrinia.document.ObjectContent)enumeration.nextElement();
      String bic = (String)bank.getFieldValue("BIC_CODE");
      addAccountRights(accounts, bic, registry, analyzerRegistry);
    }
    // The table is stored under the login even when it is empty, so it is not rebuilt on the next
    // call.
    unallowedAccounts.put(login, accounts);
  }

  /**
   * Entries are keyed by BIC, then NUMBER, then CURRENCY; BIC 044525000, number 40702810 and
   * currency RUR give 04452500040702810RUR. An account missing from the login's registry gets
   * "-1". If EMPLOYEE_STATE is present, its value is stored unless it is "2". Otherwise "0" is
   * stored unless STATE is "2". An account whose governing state is "2" gets no entry, so
   * checkAccountRights finds null for it and matches none of the listed types.
   */
  private static void addAccountRights( Hashtable accounts, String bic, com.melrinia.harver.core.AccountRegistry registry, com.melrinia.harver.core.AccountRegistry analyzerRegistry ){
    ArrayEnumeration accountsEnum = registry.getAccounts(bic, "BIC", "", true);
    while( accountsEnum.hasMoreElements() ){
      DefaultContent aobj = (DefaultContent)accountsEnum.nextElement();
      String key = (String)aobj.getFieldValue("NUMBER") + aobj.getFieldValue("CURRENCY");
      com.melrinia.document.ObjectContent loginAccount =
          analyzerRegistry.findAccountByNumberAndBank(aobj.getValue("NUMBER"),
              "CUR=" + aobj.getValue("CURRENCY"),
              bic, "BIC");
      if( loginAccount == null ){
        accounts.put(bic + key, "-1"); // на аккаунт нет прав
        continue;
      }
      String empState = (String)loginAccount.getFieldValue("EMPLOYEE_STATE");
      String accState = (String)loginAccount.getFieldValue("STATE");
      if( empState != null ){
        if( !"2".equals(empState) ){
          accounts.put(bic + key, empState);
        }
      }
      else{
        if( !"2".equals(accState) ){
          accounts.put(bic + key, "0");
        }
      }
    }
  }

  public static com.melrinia.harver.core.AccountRegistry loadClientInfo( DatabaseConnection db, final String login ) throws SinkerException{
    return new com.melrinia.harver.core.AccountRegistry(loadXMLClientInfo(db, login));
  }

  /**
   * Runs ClientInfoCommand directly, without going through the handler tables or the sync check.
   * The database is passed as the $client_db property, LOGIN is added only when login is non-null,
   * and the response data is cast to XmlElement.
   */
  public static XmlElement loadXMLClientInfo( final DatabaseConnection db, final String login ) throws SinkerException{
    java.util.Properties props = new java.util.Properties();
    props.put("$client_db", db);
    if( login != null ){
      props.put("LOGIN", login);
    }
    return (XmlElement)new ClientInfoCommand()
        .load(new ServiceRequest3(null, "CLIENT_INFO", props, null)).data;
  }

  public static void setLoginType( String clientID, boolean useKey ){
    // Overrides whatever useKeyLogin cached or would read from the database for this client.
    loginTypes.put(clientID, new Boolean(useKey));
  }

  /**
   * функция возвращает признак входа клиента по ключу
   */
  public static boolean useKeyLogin( String clientID ) throws DocSyncException{
    // A cached flag is returned without touching the database. Otherwise the client's .odb file is
    // opened, its first ClientSyncInfo record is read and the flag is cached.
    Boolean val = (Boolean)loginTypes.get(clientID);
    if( val != null ){
      return val.booleanValue();
    }

    DatabaseConnection db = ObjectDatabase.create(clientID + ".odb");
    db.open();
    SortableObjectSet sos = db.query(new ObjectQuery(ClientSyncInfo.class, null));
    db.close();

    ClientSyncInfo info = (ClientSyncInfo)sos.getObject(0);

    loginTypes.put(clientID, new Boolean(info.useKeyLogin));
    return info.useKeyLogin;
  }

  public static String getClientIdByKey( String keyID ){
    // Only key ids seen by loadKeyIds are known; any other key id gives null.
    return (String)keyIds.get(keyID);
  }

  public static String getOfflineVersion() throws DocSyncException{
    return SinkerSync.getOfflineVersion();
  }

  /**
   * метод генерирует {@link SinkerException}, если по счетам документа нет нужных прав
   *
   * @param document - документ
   * @param db       - БД клиента
   * @param leafID   - логин
   * @param types    - запрещённые состояния прав
   */
  public static void checkAccountRights( com.melrinia.document.DocumentData document,
                                         DatabaseConnection db,
                                         String leafID, String[] types ) throws SinkerException{
    // A null login skips the rights check entirely.
    if( leafID == null ){
      return;
    }
    // getDocMeta strips the first four characters of the document type, so the type is expected in
    // a prefixed form such as doc/....
    DocumentType dt = new DocumentType(getDocMeta(document.getType()));
    // Only types whose meta defines all three of the account, currency and BIC checks are checked.
    // The three arrays are read index by index, so position i of each array belongs to the same
    // account.
    if( dt.hasCheckAccounts() && dt.hasCheckCurrencies() && dt.hasCheckBics() ){
      String[] numbers = dt.formatCheckAccounts(document);
      String[] currencies = dt.formatCheckCurrencies(document);
      String[] bics = dt.formatCheckBics(document);

      for( int i = 0 ; i < numbers.length ; i++ ){
        String num = numbers[i];
        String currency = currencies[i];
        // Rows with a missing or empty number or currency are skipped.
        if( num == null || currency == null
            || num.length() == 0 || currency.length() == 0 ){
          continue;
        }
        String bic = bics[i];
        // For example, types {"-1", "0"} and a stored right "0" for this BIC, number and currency
        // throw with the ViewOnly message. A stored "1", or no entry at all, passes.
        String type = (String)getUnallowedAccounts(leafID, db).get(bic + num + currency);

        for( int j = 0 ; j < types.length ; j++ ){
          if( types[j].equals(type) ){
            throw new SinkerException(4, getRightsErrorMessage(types[j], currency));
          }
        }
      }
    }
  }

  /**
   * Maps a right code to its message key: "-1" to NoRightsForAccount, "0" to ViewOnly and "1" to
   * NoRightsToSign. Any other code gives null.
   */
  private static String getRightsErrorMessage( String right, String currency ){
    if( "-1".equals(right) ){
      return Messages.getMessage("NoRightsForAccount", currency);
    }
    if( "0".equals(right) ){
      return Messages.getMessage("ViewOnly", currency);
    }
    if( "1".equals(right) ){
      return Messages.getMessage("NoRightsToSign", currency);
    }
    return null;
  }

  public static String getCertOwner( String certificate ){
    // Parses the certificate XML and returns the text of the subject CN element, or an empty
    // string when that element is missing.
    XmlElement cert = XmlElement.fromString(certificate);
    XmlElement subject = cert.selectFirst("BIFITCERT/SUBJECT/CN");
    if( subject == null ){
      return "";
    }
    return subject.getText();
  }

  public static void setDocumentSign( final DatabaseConnection db, final Long doc_id, final String sign_info_id,
                                      final byte[] signValue, final String timestamp ) throws DocSyncException{
    // Inserts a new DocumentSign record that links the document id, key id, raw signature bytes
    // and timestamp; each call adds one record.
    DocumentSign documentSign = new DocumentSign();
    documentSign.docId = doc_id;
    documentSign.keyId = sign_info_id;
    documentSign.sign = signValue;
    documentSign.timestamp = timestamp;
    db.insert(documentSign);
  }

  public static void checkCertificateStreamMode( final String certificate, final String password ) throws SinkerException{
    // Compares the certificate's public key with the password, both read as hexadecimal numbers,
    // so letter case and leading zeros do not matter: "0A" and "a" both give 10 and match. A
    // missing key element or unequal values throw, and text that is not hexadecimal makes
    // BigInteger throw NumberFormatException.
    XmlElement cert = XmlElement.fromString(certificate);
    XmlElement keyElement = cert.selectFirst("BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY");

    if( keyElement == null ){
      throw new SinkerException(4, Messages.getMessage("MissingCertificateKey"));
    }
    String key = keyElement.getText();
    BigInteger certificateKey = new BigInteger(key, 16);
    BigInteger passFactor = new BigInteger(password, 16);
    if( certificateKey.compareTo(passFactor) != 0 ){
      throw new SinkerException(4, Messages.getMessage("WrongPassword"));
    }
  }

  public static void checkCertificateNetworkMode( final String certificate, final PersistentDocument document, final byte[] signValue, final String password ) throws SinkerException{
    // Checks that signValue verifies, under the certificate's key, against a digest built in this
    // order: the document encoding, then the CONTENT string of each ATTACHES entry in list order
    // for doc/recall and doc/letter, then the password's ASCII bytes. Any difference in these
    // bytes or their order makes verification fail, which is reported as WrongPassword.
    CryptoFactory cryptoFactory = CryptoFactory.getInstance();
    SignatureContext certContext = new SignatureContext();
    certContext.setCertificate(XmlElement.fromString(certificate));
    certContext.prepare();
    SignVerifier signChecker = cryptoFactory.getSignEngine(certContext.getSignParams());

    com.melrinia.document.DocumentData dc = document.getDocumentContent();

    int attachCount = 0;
    if( document.getType().equals("doc/recall") || document.getType().equals("doc/letter") ){
      attachCount = dc.getListSize("ATTACHES");
    }

    try{
      // The certificate key goes into the verifier first; the digest and the signature follow in
      // verify.
      signChecker.update(certContext.getKey());
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(dc.getEncoded());
      for( int i = 0 ; i < attachCount ; i++ ){
        // Attachment text is encoded with the platform default charset, while the password is
        // encoded as ASCII.
        stream.write(dc.getNestedString("ATTACHES", i, "CONTENT").getBytes());
        stream.flush();
      }
      stream.write(password.getBytes("ASCII"));
      stream.flush();
      Digest digest = cryptoFactory.getDigestEngine();
      digest.update(stream.toByteArray());
      stream.close();

      if( !signChecker.verify(digest.doFinal(), signValue) ){
        throw new SinkerException(4, Messages.getMessage("WrongPassword"));
      }
    }
    catch( java.io.IOException e ){
      writeLog("DocumentSigner: " + Messages.getMessage("CanNotSignDocument"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotSignDocument"), e);
    }
  }

  public static String[] getClientDbNameList(){
    // Lists the files in the current working directory that OdbFileFilter accepts; getClients
    // turns each name into a client entry.
    return new File(".").list(new OdbFileFilter());
  }

  public static void checkCertificateNetworkModeForTrustedRecipient( final String certificate, final Reference recipient, final byte[] signValue, final String password ) throws SinkerException{
    // Same check as checkCertificateNetworkMode, but the digest covers the recipient reference's
    // encoded content followed by the password's ASCII bytes, with no attachments.
    CryptoFactory cryptoFactory = CryptoFactory.getInstance();
    SignatureContext certContext = new SignatureContext();
    certContext.setCertificate(XmlElement.fromString(certificate));
    certContext.prepare();
    SignVerifier signChecker = cryptoFactory.getSignEngine(certContext.getSignParams());

    com.melrinia.document.DocumentData dc = recipient.toDocumentContent();

    try{
      signChecker.update(certContext.getKey());
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(dc.getEncoded());
      stream.write(password.getBytes("ASCII"));
      stream.flush();

      Digest digest = cryptoFactory.getDigestEngine();
      digest.update(stream.toByteArray());
      stream.close();

      if( !signChecker.verify(digest.doFinal(), signValue) ){
        throw new SinkerException(4, Messages.getMessage("WrongPassword"));
      }
    }
    catch( java.io.IOException e ){
      writeLog("TrustedRecipientSaver: " + Messages.getMessage("CanNotSignDocument"), e);
      throw new SinkerException(4, Messages.getMessage("CanNotSignDocument"), e);
    }
  }


  public static String getTopicExternalId( String topicId, String clientId ) throws DocSyncException{
    Reference ref;
    // With a client id the topic is loaded from that client's sub-database, otherwise from the
    // mounted client database. topicId must be a decimal number for Long.valueOf. Returns the
    // reference's externalId, or null when no object has that key.
    if( clientId != null ){
      ref = (Reference)Handler.getSubDatabase(clientId).load(Long.valueOf(topicId));
    }
    else{
      ref = (Reference)getClientDatabase().load(Long.valueOf(topicId));
    }
    if( ref != null )return ref.externalId;
    return null;
  }
}
