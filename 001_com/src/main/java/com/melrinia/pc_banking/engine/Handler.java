/*
 * Routes Machine and Feeder requests to their handlers and owns the process-wide database and log
 * state they rely on. Each Handler instance maps a request uid string to a RequestHandler, and
 * doRequest looks it up, blocks write handlers while Worker reports a synchronization run, then
 * invokes the handler and logs how long it took. The static side keeps the main iBank.odb store
 * and at most one mounted client store, plus the session map, export-file map and loggers. init
 * must run before request handling, and down commits both stores and closes the logs. Client
 * stores are found by scanning the db directory, mounted with a password check, and switch the
 * active log to a per-client file.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CounterStore;
import serial.CountersException;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.signer.Signer;
import com.melrinia.sinker.core.CladdrCity;
import com.melrinia.sinker.core.CladdrDistrict;
import com.melrinia.sinker.core.CladdrRegion;
import com.melrinia.sinker.core.CladdrSettlement;
import com.melrinia.sinker.core.CladdrStreet;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesCladdrDao;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.ExportDocuments;
import com.melrinia.sinker.export.ExportPaymentList;
import com.melrinia.sinker.export.ExportReport;
import com.melrinia.sinker.export.ExportThesaurus;
import com.melrinia.sinker.export.budget_reports.MachineExportBudgetCashFlowAndCalendarReports;
import com.melrinia.sinker.export.budget_reports.MachineExportBudgetItemReport;
import com.melrinia.sinker.export.budget_reports.MachineExportBudgetReport;
import com.melrinia.sinker.export.counteragents.MachineExportCounteragents;
import com.melrinia.sinker.export.letters.MachineExportLetter;
import com.melrinia.sinker.export.notification_statistic.MachineExportNotificationStatisticReport;
import com.melrinia.sinker.export.salary.ExportSalaryRegistry;
import com.melrinia.sinker.export.salary.employees.MachineExportSalaryEmployees;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.LoggerFileOutputStream;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StatisticUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.log.TraceLog;
import com.melrinia.util.XmlElement;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Главный класс <b>Sinker</b>а. Определяет все обработчики запросов для <b>Machine</b>
 * и <b>Feeder</b>-а. Каждый запрос имеет вид uid=REQUEST_TYPE. Сами обработчики
 * находятся по указанному урлу в соответствующих пакетах разными подклассами класса
 * {@link RequestHandler RequestHandler}.
 */
public class Handler
{
    /**
     * Реализация интерфейс для работы с основной БД <b>Sinker</b>.
     */
    private static IJeevesDao ibankDao;
    /**
     * Реализация интерфейс для работы со справочником КЛАДР.
     */
    private static IJeevesCladdrDao claddrDao;

    /**
     * Таблица обработчиков запросов.
     */
    private Hashtable<String, RequestHandler> handlers = new Hashtable<String, RequestHandler>();
    /**
     * Основная БД <b>Sinker</b>, открытая для чтения и записи.
     */
    private static CounterStore maindb;
    /**
     * Основная БД текущего клиента.
     */
    private static CounterStore clientdb;

    /**
     * Лог работы Sinker-a.
     */
    private static TraceLog log;

    /**
     * Собственно лог iBank.log.
     */
    private static TraceLog ibankLog;
    
    /**
     * Перечень файлов, экспортированных на клиент, но не загруженных еще на сервер.
     */
    private static HashMap<String, String> exportFiles;

    /**
     * Генерация идентификаторов для длительных процессов
     */
    private static final AtomicLong PROCESS_ID_GENERATOR = new AtomicLong(1);

    /**
     * Имя файла БД (без расширения), найденной последним вызовом getClientNameIfDbExist.
     */
    private static String matchedClientDbId;

	
    /**
     * порядок роутинга точек доступа клиента = 0.
     * Для юрлиц и ип
     */
    public static final String COMPANY_EMPLOYER = "0";
    /**
     * порядок роутинга точек доступа клиента = 2.
     * Для клиентов банка 
     */
    public static final String BANK_EMPLOYER = "2";

    /**
     * Уровень логирования по умолчанию.
     */
    private static final int INFO_LEVEL = 2;
    /**
     * Уровень отладочных сообщений лога.
     */
    private static final int DEBUG_LEVEL = 3;
  
	/**
	 * Возвращает основную БД {@link CounterStore CounterStore}.
	 * @return сервис БД.
	 */
    public static CounterStore getMainDatabase() {
        // Null until init has run, and null again after down.
        return maindb;
    }
    
	/**
	 * Возвращает реализацию интерфейса {@link IJeevesDao IJeevesDao} основной БД.
	 * @return DAO основной БД.
	 */
    public static IJeevesDao getIbankDao() {
        // Assigned in init from a DAO built over maindb; down does not reset it.
        return ibankDao;
    }

	/**
	 * Возвращает реализацию интерфейс доступа к БД.
	 * @return сервис БД.
	 */
    public static CounterStore getClientDatabase() {
        // Non-null only between a successful mountClientDB and the next unmountClientDB, down or
        // failed password check.
        return clientdb;
    }

	/**
	 * Возвращает XML-описание для указанного документа, поставляемое машиной.
	 * @param docName имя документа.
     * @return XML-описание.
	 */
    public static XmlElement getDocDefenition(String docName) {

        // Delegates to the JsBridgeProxy singleton; every exception ends in a null result rather
        // than propagating.
        try {
            return JsBridgeProxy.getInstance().getXmlDef(docName);
        }
        catch (Exception ignored) {
            // compareTo returning 0 means exact equality, so only "pay_sheet" and names starting
            // with "struct" fail silently; any other name also prints a stack trace before
            // returning null.
            if (docName.compareTo("pay_sheet") == 0 || docName.startsWith("struct")) {
                return null;
            }
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Хранилище переменных сессии пользователя
     */
    private static final Map<String, Object> SESSION_ATTRIBUTES = new HashMap<String, Object>();

    /**
     * Сохраняет в сессии переменную.
     * @param name имя переменной.
     * @param value значение переменной.
     */
    public static void setSessionAttribute(String name, Object value) {
        // One static map serves every caller, so a later put with the same name replaces the
        // earlier value for everyone.
        SESSION_ATTRIBUTES.put(name, value);
    }
    
	/**
	 * Получает из сессии переменную по имени.
	 * @param name имя переменной.
     * @return значение переменной.
	 */
    public static Object getSessionAttribute(String name) {
        // Returns null both for a name that was never stored and for one stored with a null value.
        return SESSION_ATTRIBUTES.get(name);
    }
    
	/**
	 * Удаляет из сессии переменную по имени.
	 * @param name имя переменной.
	 */
    public static void removeSessionAttribute(String name) {
        SESSION_ATTRIBUTES.remove(name);
    }

	/**
	 * Возвращает словарь по указанному имени.
	 * @param name имя загружаемого словаря.
	 * @param lang языковой код.
	 * @return загруженный словарь.
	 */
    public static Map getResource(String name, String lang) {

        try {
            // Any exception from the bridge is printed and turned into null, so callers must
            // handle a null dictionary.
            return JsBridgeProxy.getInstance().getResource(name, lang);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

	/**
	 * Возвращает строку словаря.
	 * @param name имя ключа в словаре.
	 * @param lang языковой код.
     * @return искомое значение.
	 */
    public static String getResourceAsString(String name, String lang) {

        try {
            // Same error rule as getResource: failures are printed and reported as null.
            return JsBridgeProxy.getInstance().getResourceAsString(name, lang);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

	/**
	 * Возвращает описание указанного документа.
	 * @param docName имя документа.
     * @return описание документа.
	 */
    public static Map getDocMeta(String docName) {
        try {
            // Uses the same quiet-failure rule as getDocDefenition: "pay_sheet" and "struct…"
            // names return null without a stack trace.
            return JsBridgeProxy.getInstance().getMeta(docName);
        }
        catch (Exception ignored) {

            if (docName.compareTo("pay_sheet") == 0 || docName.startsWith("struct")) {
                return null;
            }
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Открывает основную БД, строит индексы и инициализирует системные настройки.
     */
    public static void init()
    {
        // Recreated on every init, so export files registered before a re-init are dropped;
        // addExportFile, getExportFile and removeExportFile all rely on this map existing.
        exportFiles = new HashMap<String, String>();
        try
        {
            // The iBank logger is created once and kept across init calls until down closes it and
            // sets it to null.
            if(ibankLog == null)
            {
                ibankLog = initLogger("iBank");
            }

            // Must follow logger creation, because printEnvironment writes through getLog and its
            // output would be dropped if no log were open.
            printEnvironment();

            String databaseName = "iBank.odb";
            // The main store opens with a transaction that stays open for the whole session; down
            // is the place that commits it.
            maindb = DatabaseManager.getDatabase(databaseName);
            maindb.beginTransaction();
            
            // The DAO is created after beginTransaction, over the store just opened, and is the
            // one returned by getIbankDao.
            ibankDao = (IJeevesDao)DaoFactory.createDao(IJeevesDao.class, maindb);

            // Each index build is timed, and the elapsed milliseconds go to the debug log.
            long cur = System.currentTimeMillis();
            maindb.setIndexed(RussianSWIFTInfo.class, "bic", true);
            long indexed = System.currentTimeMillis();
            long dur = indexed - cur;
            writeDebugLog("Построен индекс по БИК-ам: " + dur + " ms");

            // The SWIFT primary key is built only when a SWIFTInfo schema already exists in the
            // store.
            if (ibankDao.existsSchema(SWIFTInfo.class))
            {
                // Starts from the timestamp taken after the BIC index, so the SWIFT figure also
                // counts the debug write and the existsSchema check.
                cur = indexed;
                ibankDao.createPrimaryKey("bic", true, SWIFTInfo.class);
                dur = System.currentTimeMillis() - cur;
                writeDebugLog("Построен индекс по кодам SWIFT: " + dur + " ms");
            }

            // Runs only after the DAO and indexes exist; SystemProperties receives the DAO and
            // whichever log getLog currently returns, and RefInformator is initialized after it.
            SystemProperties.init(ibankDao, getLog());
            RefInformator.init();
        }
        catch (CountersException ex)
        {
            // Store errors are logged and then rethrown unchecked; SinkerException below is
            // wrapped without a log entry.
            writeLog("При открытии iBank.odb", ex);
            throw new RuntimeException(ex);
        }
        catch (SinkerException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Конструктор. Регистрирует все обработчики запросов.
     * @throws SinkerException в случае ошибки регистрации.
     */
    public Handler() throws SinkerException
    {
        // Each instance builds its own table; keys must match a request's uid exactly for
        // doRequest to find the handler.
        handlers.put("LOAD_PROFILE", new ProfileLoader());
        handlers.put("LOAD_OFFLINE_PROFILE", new OfflineProfileLoader());
        handlers.put("STORE_PROFILE", new ProfileSaver());
        handlers.put("STORE_OFFLINE_PROFILE", new OfflineProfileSaver());
        handlers.put("CLIENT_INFO", new ClientPropertiesLoader());
        handlers.put("REGISTRY_INFO", new RegistryInfoLoader());

        // One ReferenceContentsLoader, created with true, serves three uids, so any state it keeps
        // is shared across all three request types.
        ReferenceContentsLoader thesLoader = new ReferenceContentsLoader(true);
        handlers.put("GET_THESAURUS", thesLoader);
        handlers.put("GET_THESAURUS_NON_BLOCKED", thesLoader);
        handlers.put("GET_TOPIC_LIST", thesLoader);
        handlers.put("GET_TOPIC", new ReferenceItemLoader());
        handlers.put("SAVE_TOPIC", new ReferenceItemSaver());
        handlers.put("DEL_TOPIC", new ReferenceItemRemover());

        handlers.put("CREATE_DOCUMENT", new DocumentCreator());
        handlers.put("SAVE_DOC", new DocumentSaver());
        handlers.put("SIGN_DOC", new DocumentSigner());
        handlers.put("DEL_DOC", new DocumentRemover());
        // The same DocumentLoader instance answers both LOAD_DOC and LOAD_CH_DOC.
        DocumentLoader loader = new DocumentLoader();
        handlers.put("LOAD_DOC", loader);
        handlers.put("LOAD_CH_DOC", loader);
        handlers.put("DOC_LIST", new DocumentListLoader());
        handlers.put("CREATE_VIP", new ExtractLoader());
        handlers.put("GET_DOC_HIST", new HistoryLoader());

        handlers.put("SAVE_ATTACH", new AttachSaver());
        handlers.put("COPY_ATTACH", new AttachCopier());
        handlers.put("DEL_ATTACH", new AttachRemover());
        handlers.put("GET_ATTACH", new AttachLoader());
        handlers.put("FILE_UPLOAD", new FileUploader());
        handlers.put("FILE_DOWNLOAD", new FileDownload());
        handlers.put("ALL_FILE_DOWNLOAD", new AllFileDownload());

        handlers.put("GET_DOC_RCPT", new DocumentRecipientsLoader());
        handlers.put("SAVE_DOC_RCPT", new DocumentRecipientsSaver());
        handlers.put("GET_BANK", new BanksLoader());
        handlers.put("SET_DOC_READED", new SetDocumentReaded());
        handlers.put("GET_TIME", new GetTime());
        handlers.put("GET_PROPERTIES", new PropertiesLoader());
        handlers.put("CHANGE_DOC_STATE", new StateChanger());
        handlers.put("HANDLE_DOC_LINKS", new ProcessDocLinks());
        handlers.put("STORE_CLIENT_COMMENT", new SaveDocumentComment());
        handlers.put("DEL_CLIENT_COMMENT", new DelDocumentComment());

        handlers.put("GET_BUDGET_REPORT", new BudgetReportLoader());
        handlers.put("GET_CASH_FLOW_REPORT", new CashFlowReportLoader());
        handlers.put("GET_BUDGET_CALENDAR_REPORT", new BudgetCalendarReportLoader());
        handlers.put("GET_BUDGET_ITEM_OPERATIONS", new BudgetOperationLoader());
        handlers.put("GET_BUDGET_EXPENSE_ITEMS", new BudgetExpenseListLoader());
        handlers.put("GET_BUDGET_CODES_SECTIONS", new BudgetCodesSectionsLoader());
        handlers.put("TRANSACTION", new ExecuteTransactionEmulator());
        handlers.put("FDOC_LIST", new FDocumentListLoader());
        handlers.put("GET_BUDGET_LIST", new BudgetListLoader());
        handlers.put("GET_CONTRACTS", new ContractsLoader());
        handlers.put("GET_CONTRACT_REPORT", new ContractReportLoader());
        handlers.put("GET_CONTRACT", new GetContract());
        handlers.put("GET_SMS_REPORT", new SmsReportLoader());
        handlers.put("GET_KEYS_INFO", new GetKeysInfo());
        handlers.put("GET_INDEXES", new GetIndexesHandler());
        handlers.put("GET_BANK_RATES", new GetBankCrossRatesInfo());
        handlers.put("FIND_PAYMENT_REQUEST", new FindPaymentRequest());
        handlers.put("GET_ACCEPT_LIMITS", new AcceptLimitsReportLoader());
        handlers.put("CHECK_ACCEPT_BEFORE_SAVE", new CheckAcceptBeforeSaveHandler());
        handlers.put("CHECK_ACCEPT_BEFORE_SIGN", new CheckAcceptBeforeSignHandler());
        handlers.put("GET_DOC_ACCEPT_CRITERIA", new GetDocAcceptCriteria());
        // Export handlers from the export packages are registered the same way and are dispatched
        // like any other RequestHandler.
        handlers.put("EXPORT_DOC", new ExportDocuments());
        handlers.put("EXPORT_REPORT", new ExportReport());
        handlers.put("GET_STATE_CHARGES", new StateChargesLoader());
        handlers.put("GET_INVESTMENT_REFS", new GetInvestmentRefs());
        handlers.put("GET_WORKDAYS", new GetWorkdays());
        handlers.put("MACHINE_EXPORT_COUNTERAGENTS", new MachineExportCounteragents());
        handlers.put("MACHINE_EXPORT_NOTIFICATION_STATISTIC_REPORT", new MachineExportNotificationStatisticReport());
        handlers.put("EXPORT_SALARY_REGISTRY", new ExportSalaryRegistry());
        handlers.put("MACHINE_EXPORT_SALARY_EMPLOYEES", new MachineExportSalaryEmployees());
        handlers.put("MACHINE_EXPORT_LETTER", new MachineExportLetter());
        handlers.put("MACHINE_EXPORT_BUDGET_REPORT", new MachineExportBudgetReport());
        handlers.put("MACHINE_EXPORT_BUDGET_CASH_FLOW_AND_CALENDAR_REPORTS", new MachineExportBudgetCashFlowAndCalendarReports());
        handlers.put("MACHINE_EXPORT_BUDGET_ITEM_REPORT", new MachineExportBudgetItemReport());
        handlers.put("EXPORT_THESAURUS", new ExportThesaurus());
        handlers.put("EXPORT_PAYMENT_LIST", new ExportPaymentList());
        handlers.put("GET_INVESTMENT_OPEN_NUMBER_WITHIN_AGREEMENT", new GetInvestmentOpenNumWithinAgreement());
        handlers.put("GET_INIT_DATES_FOR_EXTRACT", new GetInitDatesForExtract());
        handlers.put("GET_LAST_CLOSED_OPER_DATE", new GetLastClosedOperDate());
        handlers.put("GET_EXPORTED_FILE", new GetExportedFileHandler());
        handlers.put("MACHINE_EXPORT_PAYMENT_REGISTRY", new MachineExportPaymentRegistry());
        handlers.put("IMPORT_UPLOAD", new ImportFilesUploader());
        handlers.put("IMPORT_UPLOAD_DICT", new ImportDctFilesUploader());
        handlers.put("IMPORT_DOCUMENTS", new ImportDocuments());
        handlers.put("GET_CURM_CONTRACT", new GetCurmContractHandler());
        handlers.put("EXPORT_CURM_CONTRACT", new ExportCurmContract());
        handlers.put("GET_WEB_TEXT", new GetWebTextsHandler());
        handlers.put("GET_CLIENT_EMPLOYEES", new GetClientEmployees());

        // As with the thesaurus loader, one instance serves both the blocking and the non-blocking
        // uid.
        GetCurmGtdHandler getCurmGtdHandler = new GetCurmGtdHandler();
        handlers.put("GET_CURM_GTD", getCurmGtdHandler);
        handlers.put("GET_CURM_GTD_NON_BLOCKED", getCurmGtdHandler);

        handlers.put("GET_CURM_GTD_REPORT", new CurmGtdReportLoader());
    }

    /**
     * Закрывает основную БД, основную БД текущего клиента. Пишет в лог о том,
     * что работа Sinker-а завершена.
     */
    public static void down()
    {
        try
        {
            // Each store is closed in its own try, so a failure committing the main store does not
            // stop the client store from being committed. Statistics are updated before the proxy
            // DAOs are removed and the commit runs.
            if(maindb != null)
            {
            	StatisticUtils.updateCommonStatistic();
                DaoFactory.removeAllProxyDao(maindb);
                maindb.commit();
            }
            
        }
        catch (CountersException ex)
        {
            writeLog("При закрытии iBank.odb", ex);

        }

        try
        {
            // Client statistics are written and proxy DAOs dropped before the client store's
            // commit, the same order used when mountClientDB replaces a store.
            if(clientdb != null)
            {
            	StatisticUtils.updateClientStatistic();
                DaoFactory.removeAllProxyDao(clientdb);
                clientdb.commit();
            }
        }
        catch (CountersException ex)
        {
            writeLog("При закрытии clientDb", ex);
        }

        // Both references are cleared even if a commit above threw, so isClientDbMount reports
        // false afterwards.
        maindb = null;
        clientdb = null;

        // The client log is closed before the iBank log; once both are null, getLog returns null
        // and every writeLog call becomes a no-op.
        if(log != null)
        {
            log.write("Конец работы");
            log.close();
            log = null;
        }
        if(ibankLog != null)
        {
        	ibankLog.write("Конец работы");
        	ibankLog.close();
        	ibankLog = null;
        }
    }

    /**
     * Возвращает перечисление установленных в Sinker-е обработчиков.
     * @return перечисление обработчиков.
     */
    public Enumeration getServices()
    {
        // The keys are the request uid strings registered in the constructor.
        return handlers.keys();
    }

    /**
     * Выполняет обработчик указанного запроса.
     * @param rq запрос.
     * @return результат выполнения.
     * @throws SinkerException в случае ошибки.
     * @throws Exception в случае ошибки.
     */
    public Response doRequest(Request rq) throws Exception
    {
        // An unknown uid raises SinkerException with code 4 and the HandlerNotFound message
        // carrying that uid.
        RequestHandler hnd = handlers.get(rq.uid);

        if (hnd == null)
        {
            throw new SinkerException(4,
                Messages.get("HandlerNotFound", rq.uid));
        }

        // During a synchronization run only handlers reporting isReadOnly true may run; any other
        // is refused with RequestDeniedOnSynchTime.
        if(!hnd.isReadOnly() && Worker.isSynchProcess())
        {
            throw new SinkerException(4, Messages.get("RequestDeniedOnSynchTime"));
        }

        // The start time is taken after both checks, so rejected requests are never timed.
        long start = System.currentTimeMillis();

        try
        {
            return hnd.invoke(rq);
        }
        finally
        {
            // Runs from finally, so the duration line is written even when the handler throws.
            writeDebugLog("::: " + rq.uid + " in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Applies the same lookup and synchronization checks as doRequest but returns the handler
     * without invoking or timing it, leaving the call to the caller.
     */
    public RequestHandler getRequestHandler(String uid) throws SinkerException
    {
        RequestHandler hnd = handlers.get(uid);

        if (hnd == null)
        {
            throw new SinkerException(4,
                Messages.get("HandlerNotFound", uid));
        }

        if(!hnd.isReadOnly() && Worker.isSynchProcess())
        {
            throw new SinkerException(4, Messages.get("RequestDeniedOnSynchTime"));
        }

        return hnd;
    }

    /**
     * Возвращает список всех установленных клиентов <b>Sinker</b>a.
     * @return список клиентов.
     * @throws SinkerException в случае ошибки получения списка.
     * @deprecated
     */
    @Deprecated
    public static List<Content> getClients() throws SinkerException {
        /* ID клиента — имя файла БД (без расширения), NAME — имя клиента из его БД.
           Эти значения могут не совпадать.
        */
    	try
        {
            // Client stores are found by listing the "db" directory relative to the working
            // directory; each accepted file produces one Content with ID and NAME.
            List<Content> lst = new ArrayList<Content>();
            File db = new File("db");
            // If "db" is not a directory, list returns null, the loop throws NullPointerException,
            // and the catch below reports GetClientsListError.
            String[] lsFiles = db.list();

            for (String name : lsFiles)
            {
				// Accepts names ending in lowercase ".odb" except tmp.odb, iBank.odb and
				// claddr.odb, which are compared case-insensitively. For example, "acme.odb" is
				// accepted, while "IBANK.ODB" and "acme.ODB" are skipped because endsWith is
				// case-sensitive.
				if(!(!name.endsWith(".odb") || name.equalsIgnoreCase("tmp.odb")
					|| name.equalsIgnoreCase("iBank.odb")
					|| name.equalsIgnoreCase("claddr.odb")))
				{
                	File file2 = new File(name);
                    
                    if (file2.isDirectory())
                    {
                        continue;
                    }
                    
                    // Each client store gets its own transaction, and the finally commits it even
                    // when reading the name throws.
                    CounterStore clientDb = DatabaseManager.getDatabase(name);
                    try
                    {
                        clientDb.beginTransaction();
                        
                        IJeevesDao cd = (IJeevesDao)DaoFactory.createDao(IJeevesDao.class, clientDb);
                        Content cont = new Content();
                        //получение имени клиента из репозитория
                        String clientName = cd.getClientName();
                        // Drops the four-character ".odb" suffix, so "acme.odb" gives ID "acme";
                        // NAME comes from inside the store and can differ.
                        cont.put("ID", name.substring(0,name.length()-4));
                        cont.put("NAME", clientName);
                        lst.add(cont);
                        
                    }
                    finally
                    {
                        clientDb.commit();
                    }
                }
            }

            return lst;
        }
        catch (Exception e)
        {
            // A failure in any single client store aborts the whole listing, not just that entry.
            writeLog("При получении списка клиентов", e);
            throw new SinkerException(4,
                Messages.get("GetClientsListError"), e);
        }
    }

    
    /**
     * Подключает к системе основную БД указанного клиента.
     * @param clientId ID клиента.
     * @param clientDbPassword пароль БД клиента.
     * @throws CountersException в случае ошибки работы со счетчиками.
     * @throws SinkerException в случае ошибки работы Sinker-а.
     */
    public static void mountClientDB(String clientId, String clientDbPassword)
		throws CountersException, SinkerException
    {
    	// Before a new store is opened, the currently mounted one has its statistics written, its
    	// proxy DAOs removed and its transaction committed.
    	StatisticUtils.startTimerMountDb();
        if(clientdb != null)
        {
            StatisticUtils.updateClientStatistic();
        	DaoFactory.removeAllProxyDao(clientdb);
            clientdb.commit();
        }                

        // The store file is the client id plus ".odb", for example "acme" opens "acme.odb".
        clientdb = DatabaseManager.getDatabase(clientId + ".odb");
        clientdb.beginTransaction();

        IJeevesDao cd = (IJeevesDao)DaoFactory.createDao(IJeevesDao.class, clientdb);
        ClientSyncInfo clientInfo = cd.load(ClientSyncInfo.class);

        // When the stored password is null, a null or empty argument passes. Otherwise the match
        // must be exact: stored "x" with "" fails, and stored "x" with null also fails, because
        // equals(null) is false.
        boolean isDbPasswordOk = clientInfo.password == null
        	? StringUtils.isEmpty(clientDbPassword) : clientInfo.password.equals(clientDbPassword);

        if(isDbPasswordOk)
        {
            // The mount note goes to the outgoing log, since getLog still returns it, and that log
            // is then closed before the per-client log replaces it.
            if (log != null)
            {
                writeLog("Монтируется БД клиента " + clientId);
                log.close();
            }

            // The new log file is named after the client id, for example log/acme.log, and from
            // here on getLog routes writes to it.
            log = initLogger(clientId);

            // The doc_id index on ReplicationStatus is requested on every successful mount.
            clientdb.createIndex(ReplicationStatus.class, "doc_id");
            // The mount timer is only ended on success; the failure branch throws before reaching
            // this point.
            StatisticUtils.endTimerMountDb();
        }
        else
        {
            // On a mismatch, the just-opened store is released and committed and clientdb becomes
            // null. The previous store was already committed above, so no client store stays
            // mounted.
            DaoFactory.removeAllProxyDao(clientdb);
        	clientdb.commit();
            clientdb = null;
            // Плохой ПАРОЛЬ
            throw new RuntimeException(Messages.get("InvalidPassword"));
        }
    }
    
    /**
     * Определяет есть ли подключение к основной БД текущего клиента.
     */
    public static boolean isClientDbMount()
    {
    	// True exactly when a client store reference is held.
    	return clientdb != null ? true : false;
    }

    /**
     * Отключает основную БД от системы.
     * @throws CountersException в случае ошибки работы со счетчиками.
     * @throws SinkerException в ошибке работы Sinker-а.
     */
    public static void unmountClientDB()
    	throws CountersException, SinkerException
    {
    	
    	// Unmounting is refused while a synchronization run is active, the same rule doRequest
    	// applies to write handlers.
    	if(Worker.isSynchProcess())
        {
        	throw new SinkerException(4, Messages.get("RequestDeniedOnSynchTime"));
        }

		if(clientdb != null)
        {
            // Client statistics are written before the commit, and the reference is then cleared.
            StatisticUtils.updateClientStatistic();
        	clientdb.commit();
            clientdb = null;            
        }

        // With the client log closed and set to null, getLog falls back to the iBank log.
        if(log != null)
        {
            log.write("Конец работы");
            log.close();
            log = null;
        }

    }

    /**
     * Устанавливает пароль на основную БД Sinker-а.
     * @param password пароль.
     * @throws SinkerException в ошибке изменения пароля.
     */
    public static void setDBPassword(String password) throws SinkerException
    {
        // Despite the javadoc, the password is written into the mounted client store's
        // ClientSyncInfo, the record mountClientDB checks. A client store must already be mounted.
        // Setting null makes later mounts accept a null or empty password.
        try
        {
            IJeevesDao clientDao = (IJeevesDao)DaoFactory.createDao(IJeevesDao.class, clientdb);

            ClientSyncInfo clientInfo = clientDao.load(ClientSyncInfo.class);
            clientInfo.password = password;
            clientdb.put(clientInfo.oid, clientInfo);
        }
        catch (CountersException ex)
        {
            throw new SinkerException(4,
                Messages.get("CanNotChangePassword"), ex);
        }
    }

    /**
     * Replaces the active log with log/update.log; while it is set, getLog sends all writes there
     * instead of the iBank log.
     */
    public static void initUpdateLogger() throws SinkerException
    {
        log = initLogger("update");
    }

    /**
     * Finds the client store whose ClientSyncInfo.clientId matches, mounts it and returns it, or
     * returns null when none matches.
     */
    public static CounterStore mountClientDbIfExists(String clientId) throws Exception {

        // getClientNameIfDbExist sets matchedClientDbId as a side effect, so it is read
        // immediately, before any other call can reset it.
        String clientName = getClientNameIfDbExist(clientId);
        String dbId = matchedClientDbId;
        CounterStore clientDb = null;

        if (clientName != null) {
            try {
                // Tries an empty password first; this succeeds when the stored password is null or
                // empty.
                mountClientDB(dbId, "");
            } catch (RuntimeException e) {
                // A password failure is recognized only by comparing the message with the
                // InvalidPassword text; any other RuntimeException is rethrown unchanged.
                if (Messages.get("InvalidPassword").equals(e.getMessage())) {
                    mountClientDbWithPassDialog(dbId, clientName);
                } else {
                    throw e;
                }
            }

            // Reads the store just mounted, whether it came from the empty-password attempt or the
            // dialog.
            clientDb = getClientDatabase();
        }

        return clientDb;
    }

    private static TraceLog initLogger(String logName) throws SinkerException
    {
        // Log files live in "./log" relative to the working directory; the folder is created when
        // missing, and a failed mkdirs raises CanNotCreateLog.
        File file = new File("." + File.separatorChar + "log");

        if (!file.exists() && !file.mkdirs())
        {
            throw new SinkerException(4,
                Messages.get("CanNotCreateLog"));
        }

        try
        {
            File logFile = new File(file, logName + ".log");
            LoggerFileOutputStream fos = new LoggerFileOutputStream(logFile, 0, 0, 9);
            // The new log starts at INFO_LEVEL, stamps entries as day.month.year
            // hours:minutes:seconds.milliseconds, and writes an opening line.
            TraceLog tmpLog = new TraceLog(fos);
            tmpLog.setLevel(INFO_LEVEL);
            tmpLog.setDateFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS"));
            tmpLog.write("Начало работы");

            return tmpLog;
        }
        catch (IOException ex)
        {
            throw new SinkerException(4,
                                      Messages.get("CanNotCreateLog"), ex);
        }
    }

    /**
     * Возвращает лог работы <b>Sinker</b>а.
     * @return лог.
     */
    public static TraceLog getLog()
    {
        // A client log, or the update log, takes precedence over the iBank log; after down both
        // are null and this returns null.
        if (log != null) {
            return log;
        }

        return ibankLog;
    }

    /**
     * Записывает в лог описание ошибки.
     * @param text поясняющий текст.
     * @param e исключение.
     */
    public static void writeLog(String text, Throwable e)
    {
        // Like the other writeLog variants, this writes nothing when getLog returns null, so
        // logging before init or after down is silently lost.
        TraceLog l = getLog();

        if (l != null)
        {
        	l.write(text);
            l.write(e);
        }
    }

    /**
     * Записывает в лог описание ошибки.
     * @param e исключение.
     */
    public static void writeLog(Throwable e)
    {
        TraceLog l = getLog();

        if (l != null)
        {
            l.write(e);
        }
    }

    /**
     * Записывает в лог указанную строку.
     * @param text строка.
     */
    public static void writeLog(String text)
    {
        TraceLog l = getLog();

        if (l != null)
        {
            l.write(text);
        }
    }

    /**
     * Записывает в лог указанную строку с отладочным уровнем.
     * @param text строка.
     */
    public static void writeDebugLog(String text)
    {
        TraceLog l = getLog();

        if (l != null)
        {
            // Written with DEBUG_LEVEL (3), one above the INFO_LEVEL (2) that initLogger sets.
            l.write(DEBUG_LEVEL, text);
        }
    }

    public static long getNextProcessId()
    {
        // getAndIncrement hands out 1, 2, 3 and so on, and concurrent callers never receive the
        // same id.
        return PROCESS_ID_GENERATOR.getAndIncrement();
    }
    
    public static void addExportFile(String id, String filePathName){
    	// A second registration under the same id replaces the stored path.
    	exportFiles.put(id, filePathName);
    }
    
    public static String getExportFile(String id){
    	return exportFiles.get(id);
    }
    
    public static void removeExportFile(String id){
    	exportFiles.remove(id);
    }

    private static void printEnvironment()
    {
        // Records the OS, JVM vendor and version, Java home and class path at startup.
        writeLog(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
        writeLog(System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        writeLog(System.getProperty("java.home"));
        writeLog(System.getProperty("java.class.path"));

        // In dev mode Signer trace mode is switched on before its information is logged.
        if (AppStore.currentAppStore().isDevMode()) {
            Signer.getInstance().setTraceMode(true);
        }

        writeLog(Signer.getInstance().getInformation().toString());
    }
    
    /**
     * Opens claddr.odb lazily and caches the DAO, keeping one only when the store reports
     * read-only; otherwise null is returned and the next call tries again.
     */
    public static IJeevesCladdrDao getCladdrDao() throws SinkerException
    {
        try
        {
            if (claddrDao == null)
            {
                CounterStore claddrDb = DatabaseManager.getDatabase("claddr.odb");

                // Only when isReadOnly is true are a transaction, the DAO and the code primary
                // keys created.
                if (claddrDb.isReadOnly()){
                    claddrDb.beginTransaction();
                    claddrDao = (IJeevesCladdrDao)DaoFactory.createDao(IJeevesCladdrDao.class, claddrDb);
                    makeCladdrPrimaryKeys(claddrDao);
                }
                else {
                	claddrDao = null;
                }
            }
            else {
                // If the cached DAO's store has closed, a new transaction is started and the
                // primary keys are rebuilt on the same DAO.
                if (!claddrDao.getDatabase().isOpen()) {

                    // реализация на случай, если изменилось состояние claddr.odb
                    claddrDao.getDatabase().beginTransaction();
                    makeCladdrPrimaryKeys(claddrDao);
                }
            }

            return claddrDao;
        }
        catch (CountersException ex)
        {
            writeLog("При открытии claddr.odb", ex);
            throw new SinkerException(4,
                                      Messages.get("CanNotOpenDatabase"), ex);
        }
    }

    /**
     * Creates unique primary keys on "code" for five address classes. Any exception is printed and
     * skips the remaining keys, yet the duration is still logged.
     */
    private static void makeCladdrPrimaryKeys(IJeevesCladdrDao aDao) {

        long cur = System.currentTimeMillis();
        try {
            aDao.createPrimaryKey("code", true, CladdrRegion.class);
            aDao.createPrimaryKey("code", true, CladdrDistrict.class);
            aDao.createPrimaryKey("code", true, CladdrCity.class);
            aDao.createPrimaryKey("code", true, CladdrSettlement.class);
            aDao.createPrimaryKey("code", true, CladdrStreet.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        long dur = System.currentTimeMillis() - cur;
        writeDebugLog("Построены индексы по объектам ФИАС: " + dur + " ms");
    }
    
    private static String getClientNameIfDbExist(String clientId) throws SinkerException, CountersException {
        
        // matchedClientDbId is cleared first, so it stays null when no store matches.
        String res = null;
        matchedClientDbId = null;

        // getClients has already opened every store once for its name; here each is opened again
        // to read ClientSyncInfo.
        for (Content cont : getClients()) {

            CounterStore clientDb = DatabaseManager.getDatabase(cont.get("ID") + ".odb");
            try {
                clientDb.beginTransaction();

                IJeevesDao ibDao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, clientDb);
                ClientSyncInfo clientInfo = ibDao.load(ClientSyncInfo.class);

                // The match is case-sensitive, and the first store that matches wins; the finally
                // still commits that store after break.
                if (clientInfo.clientId.equals(clientId)) {
                    res = cont.get("NAME");
                    matchedClientDbId = cont.get("ID");
                    break;
                }
            }
            finally {
                clientDb.commit();
            }
        }

        return res;
    }

    private static void mountClientDbWithPassDialog(String clientId, String clientName) throws Exception {

        // The password dialog is shown through the bridge with the store id and client name.
        JsBridge bridge = JsBridgeProxy.getInstance();
        Map passDialog = bridge.showDbPassDialog(clientId, clientName);

        // A null dialog result is treated as a wrong password and raises InvalidPassword.
        if (passDialog == null) {
            throw new RuntimeException(Messages.get("InvalidPassword"));
        }

        // The "pass" entry is passed straight to mountClientDB, so a wrong entry throws
        // InvalidPassword again with no retry here.
        String password = (String) passDialog.get("pass");
        mountClientDB(clientId, password);
    }

}
