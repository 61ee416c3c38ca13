/*
 * SinkerServer routes named service requests to handler objects and manages static database
 * sessions and a trace log shared across the process. The constructor opens iBank.odb, builds
 * bank-code indexes, registers handlers by query name, and loads record type descriptions from
 * classpath XML into RecordConverter. dispatch and getHandler look a handler up by name and refuse
 * it while a sync runs unless it uses the client database. Client databases are other .odb files
 * in the working directory; mountClientDb opens one after a password check and moves logging to a
 * file named after it, and resetToIbank or closeDatabases undo that. claddr.odb is opened only
 * when getCladdrDb is first called.
 */
package com.melrinia.sinker;

import com.melrinia.util.log.TraceLog;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.DocumentListLoader;
import com.melrinia.ui.ReferenceContentsLoader;
import com.melrinia.ui.ReferenceItemRemover;
import com.melrinia.ui.DocumentRemover;
import com.melrinia.ui.DocumentLoader;
import com.melrinia.ui.DocumentSaver;
import com.melrinia.ui.DocumentSigner;
import com.melrinia.ui.StateChanger;
import com.melrinia.ui.DocumentRecipientsSaver;
import com.melrinia.ui.DocumentRecipientsLoader;
import com.melrinia.ui.HistoryLoader;
import com.melrinia.ui.AttachRemover;
import com.melrinia.ui.OfflineProfileLoader;
import com.melrinia.ui.OfflineProfileSaver;
import com.melrinia.ui.ProfileLoader;
import com.melrinia.ui.ProfileSaver;
import com.melrinia.ui.CounteragentExporter;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.ui.DocumentExporter;
import com.melrinia.ui.JasperReportExporter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.LetterExportHandler;
import com.melrinia.ui.BudgetReportExporter;
import com.melrinia.ui.CurrencyHandler;
import com.melrinia.ui.OperationsExportHandler;
import com.melrinia.ui.MachineOperationsWithEdsExporter;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.OperationDocumentsHandler;
import com.melrinia.ui.OperationExporter;
import com.melrinia.ui.OperationsExporter;
import com.melrinia.ui.PaymentListExporter;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ReportExporter2;
import com.melrinia.ui.ReportFileExporter;
import com.melrinia.service.ObjectContent;
import com.melrinia.ui.ResourceNode;
import com.melrinia.ui.RolloverLog;
import com.melrinia.ui.SalaryEmployeesExporter;
import com.melrinia.ui.SalaryRegistryExporter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.ServicesLoader;
import com.melrinia.ui.StatementExporter2;
import com.melrinia.ui.ThesaurusExportHandler;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.XmlElement;
import com.melrinia.ui.ParserFactory;
import com.melrinia.sinker.core.CladdrCity;
import com.melrinia.sinker.core.CladdrDistrict;
import com.melrinia.sinker.core.CladdrRegion;
import com.melrinia.sinker.core.CladdrSettlement;
import com.melrinia.sinker.core.CladdrStreet;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SystemProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Всегда существует iBank.odb. Он предоставляет доступ к
 * словарям, системным настройкам.
 * Базы данных клиентов хранятся в отдельных файлах .odb.
 */

public class SinkerServer
{
  /**
   * Maps query name strings to handler objects and is filled only by the constructor. One instance
   * can sit under several keys, as with rcl and dl, so those commands share one object.
   */
  private Hashtable handlers;
  /**
   * These are static, so every instance and every static method sees the same sessions, and each
   * new SinkerServer replaces ibankDb. clientDb is null while no client is mounted, and claddrDb
   * stays null until getCladdrDb finds its file.
   */
  private static DatabaseSession ibankDb, clientDb, claddrDb;
  /**
   * This is null until openLog succeeds. The logError and logMessage helpers write nothing while
   * it is null.
   */
  private static TraceLog log;
  /**
   * mountClientDb sets this once a password is accepted and the log has been moved to the client's
   * file. While it is true, later mounts keep the current log. resetToIbank clears it, and
   * closeDatabases clears it only when a log was open.
   */
  private static boolean clientDbSynced;
  public static final String CODE_0 = "0";
  public static final String CODE_2 = "2";

  /**
   * Returns null before the constructor has run and after closeDatabases.
   */
  public static DatabaseSession getIbankDb()
  {
    return ibankDb;
  }

  /**
   * Returns null until mountClientDb accepts a password, and again after resetToIbank,
   * closeDatabases or a rejected password.
   */
  public static DatabaseSession getClientDb()
  {
    return clientDb;
  }


  /**
   * Sends a GET_RESOURCE request whose RID is "entity/" plus the name from its fifth character on,
   * so "abcdinvoice" asks for "entity/invoice". It then reads the entry stored under the full name
   * from the returned content. Any exception gives null, including the
   * StringIndexOutOfBoundsException thrown for names shorter than four characters.
   */
  public static XmlElement getEntityResource(String name)
  {
    try {
      ObjectContent ctx = (ObjectContent)TransportEngine.getInstance().send(
              new ServiceRequest(null, "GET_RESOURCE", new String[]{"RID", "entity/"+name.substring(4)}, null)).data;
      return (XmlElement)ctx.get(name);
    }
    catch (Exception e) {
      // For "pay_sheet" and names starting with "struct", a failure returns null without printing
      // a stack trace; every other name has its trace printed first.
      if (name.compareTo("pay_sheet") == 0 || name.startsWith("struct")) {
        return null;
      }
      e.printStackTrace();
      return null;
    }
  }

  public SinkerServer()
      throws ServiceException
  {
    // Начало работы.
    if (log == null && clientDbSynced == false) {
      // iBank.log is opened only when no log exists and no client database has been mounted, so
      // constructing again keeps the current log.
      openLog("iBank");
    }
    // This runs after the log is opened, so the system lines go into it. If log is still null,
    // nothing is written.
    logSystemInfo();
    try {
      // If opening fails with a ChainedException, the error is logged and turned into
      // ServiceException code 4, and no handlers or record types are registered.
      ibankDb = ObjectDatabase.createDatabase("iBank.odb");
      ibankDb.open();

      // This only queries the BankSystem property and logs a message when there is not exactly one
      // match. It changes no state.
      checkBankSystemProperty(ibankDb);
      long t1 = System.currentTimeMillis();
      // Build times go to standard output, not to the trace log.
      ibankDb.addIndexUnique(RussianSWIFTInfo.class, new String[]{"bic"}, true);
      long t2 = System.currentTimeMillis();
      System.out.println("\u041f\u043e\u0441\u0442\u0440\u043e\u0435\u043d \u0438\u043d\u0434\u0435\u043a\u0441 \u043f\u043e \u0411\u0418\u041a-\u0430\u043c: "+(t2-t1)+" ms");
      // The SWIFTInfo index is built only when that schema is in the database. Its timing starts
      // at t2, so it covers this index alone.
      if (ibankDb.listSchemas().contains(SWIFTInfo.class.getName())) {
	ibankDb.addIndexUnique(SWIFTInfo.class, new String[]{"bic"}, true);
	System.out.println("\u041f\u043e\u0441\u0442\u0440\u043e\u0435\u043d \u0438\u043d\u0434\u0435\u043a\u0441 \u043f\u043e \u043a\u043e\u0434\u0430\u043c SWIFT: "+(System.currentTimeMillis()-t2)+" ms");
      }
      logSystemProperties();
    }
    catch (ChainedException e) {
      logError("\u041f\u0440\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0438 iBank.odb", e);
      throw new ServiceException(4,
          Messages.getMessage("CanNotOpenDatabase"), e);
    }

    // Keys must match the queryName that requests carry. Adding a command takes one put here, and
    // putting an existing key again replaces the earlier handler, because Hashtable.put
    // overwrites.
    handlers = new Hashtable();
    handlers.put("LOAD_PROFILE", new ProfileLoader());
    handlers.put("LOAD_OFFLINE_PROFILE", new OfflineProfileLoader());
    handlers.put("STORE_PROFILE", new ProfileSaver());
    handlers.put("STORE_OFFLINE_PROFILE", new OfflineProfileSaver());
    handlers.put("CLIENT_INFO", new ClientInfoLoader());

    // The same instance receives both GET_THESAURUS and GET_TOPIC_LIST requests.
    ReferenceContentsLoader rcl = new ReferenceContentsLoader();
    handlers.put("GET_THESAURUS", rcl);
    handlers.put("GET_TOPIC_LIST", rcl);
    handlers.put("GET_TOPIC", new ReferenceItemLoader());
    handlers.put("SAVE_TOPIC", new ReferenceSaveHandler());
    handlers.put("DEL_TOPIC", new ReferenceItemRemover());

    handlers.put("CREATE_DOCUMENT", new DocumentCreator());
    handlers.put("SAVE_DOC", new DocumentSaver());
    handlers.put("SIGN_DOC", new DocumentSigner());
    handlers.put("DEL_DOC", new DocumentRemover());
    // LOAD_DOC and LOAD_CH_DOC go to this single DocumentLoader instance.
    DocumentLoader dl = new DocumentLoader();
    handlers.put("LOAD_DOC", dl);
    handlers.put("LOAD_CH_DOC", dl);
    handlers.put("DOC_LIST", new DocumentListLoader());
    handlers.put("CREATE_VIP", new ExtractLoader());
    handlers.put("CREATE_OBR", new BalanceLoader());
    handlers.put("GET_DOC_HIST", new HistoryLoader());

    handlers.put("SAVE_ATTACH", new AttachmentImporter());
    handlers.put("COPY_ATTACH", new AttachmentUploader());
    handlers.put("DEL_ATTACH", new AttachRemover());
    handlers.put("GET_ATTACH", new AttachmentLoader());

    handlers.put("GET_DOC_RCPT", new DocumentRecipientsLoader());
    handlers.put("SAVE_DOC_RCPT", new DocumentRecipientsSaver());

    handlers.put("GET_RATES", new RatesLoader());
    handlers.put("GET_BANK", new BanksLoader());
    handlers.put("SET_DOC_READED", new SetDocumentReadedCommand());
    handlers.put("STATE_MONITOR", new DocumentCountsLoader());
    handlers.put("GET_TIME", new SyncTimeLoader());
    handlers.put("GET_PROPERTIES", new BankConfigXmlLoader());
    handlers.put("CHANGE_DOC_STATE", new StateChanger());
    handlers.put("HANDLE_DOC_LINKS", new ProcessDocLinks());
    handlers.put("STORE_CLIENT_COMMENT", new SaveCommentCommand());
    handlers.put("DEL_CLIENT_COMMENT", new DeleteDocumentCommentCommand());

    // обработчики для работы с бюджетом
    handlers.put("GET_BUDGET_REPORT", new BudgetReportLoader());

    handlers.put("GET_CASH_FLOW_REPORT", new CashFlowReportLoader());
    handlers.put("GET_BUDGET_CALENDAR_REPORT", new BudgetCalendarCalculator());

        handlers.put("GET_BUDGET_ITEM_OPERATIONS", new BudgetOperationLoader2());
    // Unlike its neighbours, this loader is registered through a DataLoaderHandler wrapper rather
    // than directly.
    handlers.put("GET_BUDGET_EXPENSE_ITEMS", new DataLoaderHandler(new BudgetOperationLoader()));
    handlers.put("GET_BUDGET_CODES_SECTIONS", new BudgetCodesSectionsLoader());

    handlers.put("TRANSACTION", new ExecuteTransactionEmulator());

    handlers.put("FDOC_LIST", new FDocumentListLoader());
    handlers.put("GET_BUDGET_LIST", new BudgetListLoader());
    handlers.put("GET_CERTIFICATE", new CertificateLoader());

    handlers.put("GET_CONTRACTS", new ContractListLoader());
    handlers.put("GET_CONTRACT_REPORT", new ContractReportLoader());
    handlers.put("IMPORT_CONTRACT_PAYMENT", new ContractPaymentImporter());
    handlers.put("GET_CONTRACT", new GetContract());

    handlers.put("GET_WELCOME_INFO", new WelcomeInfoLoader());

    handlers.put("GET_SMS_REPORT", new SmsReportLoader());
    handlers.put("GET_KEYS_INFO", new GetKeysInfo());
    handlers.put("GET_OTP_TOKEN_INFO", new VascoTokenListLoader());
    handlers.put("GET_SMS_TOKEN_INFO", new SmsTokenInfoLoader());

    handlers.put("FIND_CLADDR_CODE", new CladdrCodeLoader());

    handlers.put("GET_BANK_RATES", new BankCrossRatesLoader());
    // ServicesLoader is the only handler here built with a reference to this server.
    handlers.put("GET_SERVICES", new ServicesLoader(this));

    handlers.put("GET_XLS_TEMPLATE", new XlsTemplateLoader());

    handlers.put("FIND_PAYMENT_REQUEST", new FindPaymentRequestHandler());
    handlers.put("GET_ACCEPT_LIMITS", new AcceptLimitsReportLoader());
    handlers.put("CHECK_ACCEPT_BEFORE_SAVE", new DocumentListProvider());
    handlers.put("CHECK_ACCEPT_BEFORE_SIGN", new DocumentItemsLoader());
    handlers.put("GET_DOC_ACCEPT_CRITERIA", new AcceptCriteriaLoader());

    handlers.put("EXPORT_DOC", new DocumentExporter());
    handlers.put("EXPORT_REPORT", new ReportExporter2());

    handlers.put("GET_STATE_CHARGES", new StateChargesLoader());
    handlers.put("GET_CURRENCY", new CurrencyHandler());
    handlers.put("GET_INVESTMENT_REFS", new InvestmentRefsLoader());
    handlers.put("GET_WORKDAYS", new WorkdaysLoader());
    handlers.put("EXPORT_OPERATIONS", new OperationsExporter());

    handlers.put("MACHINE_EXPORT_OPERATIONS", new OperationsExportHandler());
    handlers.put("MACHINE_EXPORT_OPERATIONS_WITH_EDS", new MachineOperationsWithEdsExporter());
    handlers.put("MACHINE_EXPORT_SINGLE_OPERATION", new OperationExporter());
    handlers.put("EXPORT_OPERATION_DOCUMENTS", new OperationDocumentsHandler());
    handlers.put("MACHINE_EXPORT_COUNTERAGENTS", new CounteragentExporter());

    handlers.put("MACHINE_EXPORT_NOTIFICATION_STATISTIC_REPORT", new ReportFileExporter());
    handlers.put("EXPORT_SALARY_REGISTRY", new SalaryRegistryExporter());
    handlers.put("MACHINE_EXPORT_SALARY_EMPLOYEES", new SalaryEmployeesExporter());
    handlers.put("MACHINE_EXPORT_ENCLOSURE", new StatementExporter2());
    handlers.put("MACHINE_EXPORT_LETTER", new LetterExportHandler());
    handlers.put("MACHINE_EXPORT_BUDGET_REPORTS", new BudgetReportExporter());
    handlers.put("EXPORT_THESAURUS", new ThesaurusExportHandler());
    handlers.put("EXPORT_IMAGE_FORM", new JasperReportExporter());
    handlers.put("EXPORT_PAYMENT_LIST", new PaymentListExporter());

    handlers.put("GET_INVESTMENT_OPEN_NUMBER_WITHIN_AGREEMENT", new AgreementImporter());
    handlers.put("GET_INIT_DATES_FOR_EXTRACT", new PeriodDatesExtractor());
    handlers.put("GET_LAST_CLOSED_OPER_DATE", new GetLastClosedOperDate());

    // Each block loads one descriptor from the core/ package next to this class and registers it
    // with RecordConverter. All blocks share one try, so the first failure stops every later
    // registration. A missing resource makes getResourceAsStream return null and InputStreamReader
    // throw NullPointerException. The error is only printed, and construction still succeeds.
    try {
      XmlElement recipientTypes = new XmlElement();
      recipientTypes.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/recipient.xml"))));
      RecordConverter.registerType(recipientTypes);

      XmlElement salaryEmployeesTypes = new XmlElement();
      salaryEmployeesTypes.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/salary_employees.xml"))));
      RecordConverter.registerType(salaryEmployeesTypes);

      XmlElement salary_transit_accounts_types = new XmlElement();
      salary_transit_accounts_types.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/salary_transit_accounts.xml"))));
      RecordConverter.registerType(salary_transit_accounts_types);

      XmlElement salary_payment_types_types = new XmlElement();
      salary_payment_types_types.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/salary_payment_types.xml"))));
      RecordConverter.registerType(salary_payment_types_types);

      XmlElement salary_card_types_types = new XmlElement();
      salary_card_types_types.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/salary_card_types.xml"))));
      RecordConverter.registerType(salary_card_types_types);

      XmlElement common_card_types_types = new XmlElement();
      common_card_types_types.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/common_card_types.xml"))));
      RecordConverter.registerType(common_card_types_types);

      XmlElement card_types_currency_types = new XmlElement();
      card_types_currency_types.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/card_types_currency.xml"))));
      RecordConverter.registerType(card_types_currency_types);

      XmlElement beneficiarTypes = new XmlElement();
      beneficiarTypes.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/beneficiar.xml"))));
      RecordConverter.registerType(beneficiarTypes);

      XmlElement staffTypes = new XmlElement();
      staffTypes.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/staff.xml"))));
      RecordConverter.registerType(staffTypes);

      XmlElement staffCardTypes = new XmlElement();
      staffCardTypes.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/staff_cards.xml"))));
      RecordConverter.registerType(staffCardTypes);

      XmlElement bankTypes = new XmlElement();
      bankTypes.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/default_banks.xml"))));
      RecordConverter.registerType(bankTypes);

      XmlElement bankAccountTypes = new XmlElement();
      bankAccountTypes.load(new BufferedReader(
              new InputStreamReader(getClass().getResourceAsStream("core/default_accounts.xml"))));
      RecordConverter.registerType(bankAccountTypes);

      XmlElement budgetTypes = new XmlElement();
      budgetTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/budget.xml"))));
      RecordConverter.registerType(budgetTypes);

      XmlElement budgetAccountsTypes = new XmlElement();
      budgetAccountsTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/budget_accounts.xml"))));
      RecordConverter.registerType(budgetAccountsTypes);

      XmlElement budgetItemTypes = new XmlElement();
      budgetItemTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/budget_item.xml"))));
      RecordConverter.registerType(budgetItemTypes);

      XmlElement budgetCodesSectionsTypes = new XmlElement();
      budgetCodesSectionsTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/budget_codes_sections.xml"))));
      RecordConverter.registerType(budgetCodesSectionsTypes);

      XmlElement claddrTypes = new XmlElement();
      claddrTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/claddr.xml"))));
      RecordConverter.registerType(claddrTypes);

      XmlElement paymentDeliveryOrderTypes = new XmlElement();
      paymentDeliveryOrderTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/payment_delivery_order.xml"))));
      RecordConverter.registerType(paymentDeliveryOrderTypes);

      XmlElement paymentTypes = new XmlElement();
      paymentTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/payment_types.xml"))));
      RecordConverter.registerType(paymentTypes);

      XmlElement extAccountsTypes = new XmlElement();
      extAccountsTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/ext_accounts.xml"))));
      RecordConverter.registerType(extAccountsTypes);

      XmlElement contractPayersTypes = new XmlElement();
      contractPayersTypes.load(new BufferedReader (
              new InputStreamReader(getClass().getResourceAsStream("core/contract_payers.xml"))));
      RecordConverter.registerType(contractPayersTypes);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void logSystemProperties() throws ChainedException {
    // A null filter selects every SystemProperty. Each one is logged as name=value, and nothing is
    // written while log is null.
    SortableObjectSet sysProps = ibankDb.query(new ObjectQuery(SystemProperty.class, null));
    if (sysProps != null) {
      for (int i=0; i<sysProps.size(); i++) {
        SystemProperty property = (SystemProperty) sysProps.getObject(i);
        logMessage(property.name + "=" + property.value);
      }
    }
  }

  /**
   * Each close has its own try, so a failure closing iBank.odb is logged and does not stop
   * clientDb from closing.
   */
  public static void closeDatabases() {
    try {
      if (ibankDb != null) {
        ibankDb.close();
      }
    }
    catch (ChainedException e) {
      logError("\u041f\u0440\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u0438 iBank.odb", e);
    }
    try {
      if (clientDb != null) {
        clientDb.close();
      }
    }
    catch (ChainedException e) {
      logError("\u041f\u0440\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u0438 clientDb", e);
    }
    // Both references are cleared even when close failed, so isClientDbMounted returns false and
    // the getters return null afterwards.
    ibankDb = null;
    clientDb = null;
    // The closing line is written and clientDbSynced is reset only when a log is open; with no log
    // the flag keeps its value.
    if (log != null) {
      log.write("\u041a\u043e\u043d\u0435\u0446 \u0440\u0430\u0431\u043e\u0442\u044b");
      log.close();
      log = null;
      clientDbSynced = false;
    }
  }

  /**
   * Возвращает список зарегистрированных обработчиков (команд).
   */
  public Enumeration getHandlerKeys()
  {
    return handlers.keys();
  }

  /**
   * Looks the handler up and applies the same sync rule as getHandler, then runs handle. The
   * finally block prints the elapsed time to standard output even when the handler throws, for
   * example "::: LOAD_DOC in 12 ms".
   */
  public Response dispatch(ServiceRequest request)
      throws ServiceException
  {
    RequestHandler handler = (RequestHandler)handlers.get(request.queryName);
    if (handler == null) {
      throw new ServiceException(4,
          Messages.getMessage("HandlerNotFound", request.queryName));
    }
    // While SinkerSync reports a running sync, only handlers whose usesClientDb returns true are
    // let through. Others get ServiceException code 4.
    if (!handler.usesClientDb() && SinkerSync.isSyncRunning()) {
      throw new ServiceException(4,
          Messages.getMessage("RequestDeniedOnSynchTime"));
    }
    long t1, t2;
    t1 = System.currentTimeMillis();
    try {
      return handler.handle(request);
    }
    finally {
      t2 = System.currentTimeMillis();
      System.out.println("::: "+request.queryName+" in "+(t2 - t1)+" ms");
    }
  }

  /**
   * Возвращает запрошенный обработчик запроса.
   * Если обработчик не найден или запрещен во время синхронизации, бросается исключение.
   */
  public RequestHandler getHandler(String queryName)
      throws ServiceException
  {
	  
    RequestHandler handler = (RequestHandler)handlers.get(queryName);
    if (handler == null) {
      throw new ServiceException(4,
          Messages.getMessage("HandlerNotFound", queryName));
    }
    if (!handler.usesClientDb() && SinkerSync.isSyncRunning()) {
      throw new ServiceException(4,
          Messages.getMessage("RequestDeniedOnSynchTime"));
    }
    // No timing or call happens here; the caller runs handle itself.
    return handler;
  }

  /**
   * Builds one KeyValueContent per client database in the working directory. Each holds ID, the
   * file name without ".odb", and NAME, read from the database. Any exception from any file aborts
   * the whole list and becomes ServiceException code 4. A null directory listing counts too,
   * through the resulting NullPointerException.
   */
  public static Vector listClientDatabases()
      throws ServiceException
  {
    try {
      Vector list = new Vector();
      String[] fileNames = (new File(".")).list();
      for (int i=0; i<fileNames.length; i++) {
        if (fileNames[i].endsWith(".odb")) {
          // The ".odb" suffix test is case-sensitive, but the three reserved names are skipped
          // regardless of case, so "IBANK.odb" is excluded as well.
          if (!fileNames[i].equalsIgnoreCase("tmp.odb") &&
              !fileNames[i].equalsIgnoreCase("iBank.odb") &&
              !fileNames[i].equalsIgnoreCase("claddr.odb")) {
            if (!new File(fileNames[i]).isDirectory()) {
              DatabaseSession db = ObjectDatabase.createDatabase(fileNames[i]);
              try {
                // Each database is opened only long enough to read its name, and the finally block
                // closes it even when reading fails.
                db.open();
                KeyValueContent kv = new KeyValueContent("");
                String name = readClientName(db);
                // Four characters are cut off for ".odb", so "client42.odb" gives ID "client42",
                // the name mountClientDb takes as rootName.
                kv.putField("ID", fileNames[i].substring(0, fileNames[i].length()-4));
                kv.putField("NAME", name);
                list.addElement(kv);
              }
              finally {
                db.close();
              }
            }
          }
        }
      }
      return list;
    }
    catch (Exception e) {
      logError("\u041f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0441\u043f\u0438\u0441\u043a\u0430 \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u0432", e);
      throw new ServiceException(4,
          Messages.getMessage("GetClientsListError"), e);
    }
  }

  public static String readClientName(DatabaseSession db)
      throws ChainedException
  {
    // В одной базе может (не должна) храниться несколько информаций по
    // одному клиенту. В этой функции используется только первое значение.
    SortableObjectSet clientSet = db.query(new ObjectQuery(ClientInfo.class, null));
    ClientInfo clientInfo = (ClientInfo)clientSet.getObject(0);
    XmlElement delta = new XmlElement();
    // The stored content is parsed as XML and turned into a ResourceNode tree. The name is the val
    // attribute of the attr child whose name is NAME.
    delta.parse(clientInfo.content);
    ResourceNode root = ParserFactory.getInstance().parse(delta);
    ResourceNode attrNode = root.lookupChild("attr[@name=NAME]");
    return attrNode.getAttribute("val");
  }

  public static String readClientAttribute(DatabaseSession db, String attrName)
      throws ChainedException
  {
    SortableObjectSet clientSet = db.query(new ObjectQuery(ClientInfo.class, null));
    ClientInfo clientInfo = (ClientInfo)clientSet.getObject(0);
    XmlElement delta = new XmlElement();
    delta.parse(clientInfo.content);
    ResourceNode root = ParserFactory.getInstance().parse(delta);
    // The attribute name is upper-cased, so "inn" looks up attr[@name=INN]. Unlike readClientName,
    // this returns null when no such node exists.
    ResourceNode attrNode = root.lookupChild("attr[@name="+attrName.toUpperCase()+"]");
    return (attrNode == null) ? null : attrNode.getAttribute("val");
  }

  /**
   * Any mounted client database is closed first, and then rootName plus ".odb" is opened. The
   * password passes only when both the stored and given values are null, or when they are equal by
   * case-sensitive equals. A stored null against a given "" is rejected.
   */
  public static void mountClientDb(String rootName, String password)
      throws ChainedException, ServiceException
  {
    if (clientDb != null) {
      clientDb.close();
    }
    clientDb = ObjectDatabase.createDatabase(rootName+".odb");
    clientDb.open();
    SortableObjectSet objects = clientDb.query(new ObjectQuery(ClientSyncInfo.class, null));
    ClientSyncInfo sync = (ClientSyncInfo)objects.getObject(0);
    if ((sync.password == null && password == null) ||
        (sync.password != null && sync.password.equals(password))) {
      // On the first successful mount, a line naming the database is written to the current log,
      // which is then closed, and log/rootName.log is opened. Mounting again while the flag is set
      // leaves the log as it is.
      if (!clientDbSynced) {
        if (log != null) {
          logMessage("\u041c\u043e\u043d\u0442\u0438\u0440\u0443\u0435\u0442\u0441\u044f \u0411\u0414 \u043a\u043b\u0438\u0435\u043d\u0442\u0430 "+rootName);
          log.close();
        }
        openLog(rootName);
      }
      // The doc_id index on ReplicationStatus is added on every successful mount.
      clientDb.addIndex(ReplicationStatus.class, new String[]{"doc_id"});
      clientDbSynced = true;
    }
    else {
      // On a wrong password, the database is closed and clientDb cleared before throwing. The
      // exception is an unchecked RuntimeException rather than ServiceException.
      clientDb.close();
      clientDb = null;
      throw new RuntimeException(Messages.getMessage("InvalidPassword"));
    }
  }

  public static boolean isClientDbMounted()
  {
    return clientDb != null;
  }

  public static void resetToIbank()
      throws ChainedException, ServiceException
  {
    // This is refused during a sync, so a client database in use by a sync is not closed here.
    if (SinkerSync.isSyncRunning()) {
      throw new ServiceException(4,
          Messages.getMessage("RequestDeniedOnSynchTime"));
    }
    if (clientDb != null) {
      clientDb.close();
      clientDb = null;
    }
    // The client log is finished with a closing line and reopened as iBank.log. clientDbSynced is
    // cleared only after openLog succeeds.
    if (log != null) {
      log.write("\u041a\u043e\u043d\u0435\u0446 \u0440\u0430\u0431\u043e\u0442\u044b");
      log.close();
      log = null;
    }
    openLog("iBank");
    clientDbSynced = false;
  }

  public static void changeClientPassword(String password)
      throws ServiceException
  {
    try {
      // This needs a mounted client database; with clientDb null, the NullPointerException is not
      // caught, because only ChainedException is handled. The first ClientSyncInfo is rewritten
      // under its own key, and later mounts compare against the new value. A null password is then
      // accepted only when null is given.
      SortableObjectSet objects = clientDb.query(new ObjectQuery(ClientSyncInfo.class, null));
      ClientSyncInfo sync = (ClientSyncInfo)objects.getObject(0);
      sync.password = password;
      clientDb.update(objects.getKey(0), sync);
    }
    catch (ChainedException e) {
      throw new ServiceException(4,
          Messages.getMessage("CanNotChangePassword"), e);
    }
  }

  public static void startUpdateLog()
      throws ServiceException
  {
    // This replaces the log field with one writing log/update.log. clientDbSynced is left
    // unchanged.
    openLog("update");
  }

  private static void openLog(String rootName)
      throws ServiceException
  {
    // Log files go in a log directory under the working directory, which is created on first use.
    // If it cannot be created, ServiceException code 4 is thrown.
    File logDir = new File("."+File.separatorChar+"log");
    if (!logDir.exists()) {
      if (!logDir.mkdirs()) {
        throw new ServiceException(4,
            Messages.getMessage("CanNotCreateLog"));
      }
    }
    try {
      File logFile = new File(logDir, rootName+".log");
      RolloverLog rollover = new RolloverLog(logFile, 0, 0, 9);
      log = new TraceLog(rollover);
      // Entries are stamped as day.month.year hours:minutes:seconds.milliseconds.
      log.setDateFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS"));
      log.write("\u041d\u0430\u0447\u0430\u043b\u043e \u0440\u0430\u0431\u043e\u0442\u044b");
    }
    catch (IOException e) {
      throw new ServiceException(4,
          Messages.getMessage("CanNotCreateLog"), e);
    }
  }

  /**
   * Writes the prefix line and then the throwable. Like the other helpers, it does nothing while
   * no log is open, for example after closeDatabases.
   */
  public static void logError(String pref, Throwable e)
  {
    if (log != null) {
      log.write(pref);
      log.write(e);
    }
  }

  public static void logError(Throwable e)
  {
    if (log != null) {
      log.write(e);
    }
  }

  public static void logMessage(String msg)
  {
    if (log != null) {
      log.write(msg);
    }
  }

  /**
   * Writes four lines: OS name, architecture and version; JVM vendor and version; java.home; and
   * the class path.
   */
  private static void logSystemInfo() {
    logMessage(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
    logMessage(System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
    logMessage(System.getProperty("java.home"));
    logMessage(System.getProperty("java.class.path"));
  }

  private void checkBankSystemProperty(DatabaseSession ibankDb) throws ChainedException  {
    // The filter matches SystemProperty objects whose name is exactly BankSystem.
    ObjectQuery query = new ObjectQuery(SystemProperty.class, "name==\"BankSystem\"");
    SortableObjectSet sysProps = ibankDb.query(query);
    // Zero or several matches both take this branch and only add a log line.
    if(sysProps.size()!=1) {
		logMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u0441\u0432\u043e\u0439\u0441\u0442\u0432\u0430 \"BankSystem\". \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e: \"RU\"");
      return ;
    } else {
        SystemProperty sysProp = (SystemProperty)sysProps.getObject(0);
    }
  }

  // Загрузка базы адресов (CLADDR) выполняется при необходимости:
  // база открывается и индексируется, если она еще не открыта
  public static DatabaseSession getCladdrDb() throws ServiceException{
  try	{
    if (claddrDb == null) {
      claddrDb = ObjectDatabase.createDatabase("claddr.odb");
      if(!claddrDb.exists()){
          claddrDb = null;
      }else{
        claddrDb.open();
        buildCladdrIndexes(claddrDb);
        }
      }else if (!claddrDb.isOpen()) {
        claddrDb.open();
        buildCladdrIndexes(claddrDb);
      }
  }
  catch (ChainedException e) {
      logError("\u041f\u0440\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0438 claddr.odb", e);
      throw new ServiceException(4,
          Messages.getMessage("CanNotOpenDatabase"), e);
    }

    return claddrDb;
  }

    /**
     * Adds a unique code index to each of the five CLADDR classes in turn. Any exception is
     * printed and skips the remaining indexes, and the elapsed time goes to standard output
     * whether or not indexing failed.
     */
    private static void buildCladdrIndexes(DatabaseSession claddrDb) {
      long t1 = System.currentTimeMillis();
      try{
      claddrDb.addIndexUnique(CladdrRegion.class, new String[]{"code"}, true);
      claddrDb.addIndexUnique(CladdrDistrict.class, new String[]{"code"}, true);
      claddrDb.addIndexUnique(CladdrCity.class, new String[]{"code"}, true);
      claddrDb.addIndexUnique(CladdrSettlement.class, new String[]{"code"}, true);
      claddrDb.addIndexUnique(CladdrStreet.class, new String[]{"code"}, true);
      }catch(Exception ex){ex.printStackTrace();}
      long t2 = System.currentTimeMillis();
      System.out.println("\u041f\u043e\u0441\u0442\u0440\u043e\u0435\u043d\u044b \u0438\u043d\u0434\u0435\u043a\u0441\u044b \u043f\u043e \u043e\u0431\u044a\u0435\u043a\u0442\u0430\u043c \u041a\u041b\u0410\u0414\u0420: "+(t2-t1)+" ms");
    }
}
