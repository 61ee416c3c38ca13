/*
 * Runs the client's post-update migration and offers thin static entry points for sync and update
 * downloads. The start, stop, getLastSyncTime, checkForUpdate and downloadUpdate methods only
 * forward to SyncWorker. update() does the heavy work in a fixed order. It applies a pending
 * binary patch to firmware.jar, swaps in staged files and may relaunch and exit. It then checks
 * for a single running instance, registers record templates from bundled XML and opens the main
 * bank database. There it adds and drops schemas, migrates each client .odb file in the working
 * directory, rewrites metadata, profile and template records, and finally configures the crypto
 * providers. Most failures are logged and end the process with System.exit.
 */
package com.melrinia.sinker;

import com.melrinia.util.ObjectDatabase;
import com.melrinia.ui.StorageType;
import com.melrinia.ui.PlatformCheck;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.InstanceGuard;
import com.melrinia.ui.IoUtils;
import com.melrinia.ui.ResourceNode;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.ParserFactory;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.BinaryPatcher;
import com.melrinia.ui.ResponseSink;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.ui.UpdateState;
import com.melrinia.ui.KeyType;
import com.melrinia.util.XmlElement;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.DefectiveCryptoFactoryException;
import com.melrinia.security.AbstractKeyStore;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BeneficiarInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.CardTypesCurrencyInfo;
import com.melrinia.sinker.core.CashReportType;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClearingCurrencyInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CommissionKind;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.GeneralAgreement;
import com.melrinia.sinker.core.HcsProvider;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.Operation;
import com.melrinia.sinker.core.OperationItem;
import com.melrinia.sinker.core.OperationItemNew;
import com.melrinia.sinker.core.PaymentDeliveryOrderInfo;
import com.melrinia.sinker.core.PaymentType;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RateKind;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RecipientInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.ServiceType;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.VascoTokenInfo;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.iBankBIC;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds no state and all its methods are static, so callers use the class directly and no shown
 * code creates an instance.
 */
public class Synchronizer {
  public Synchronizer() {
  }

  /**
   * Passes the date and sink to SyncWorker unchanged; whether syncing runs in the background is
   * decided there, not here.
   */
  public static void start(DocumentDates syncDate, ResponseSink sink) {
    SyncWorker.runSync(syncDate, sink);
  }

  public static void stop() {
    SyncWorker.stopSync();
  }

  public static Date getLastSyncTime() {
    return SyncWorker.getLastSyncTime();
  }

  /**
   * Returns whatever SyncWorker reports, typed as Object, so callers must know the concrete result
   * type.
   */
  public static Object checkForUpdate(ResponseSink sink) {
    return SyncWorker.checkForUpdate(sink);
  }

  public static void downloadUpdate(ResponseSink sink) {
    // Same target as the two-argument overload below, with null in place of the request
    // properties.
    SyncWorker.sendRequest(sink, null);
  }

  public static void downloadUpdate(ResponseSink sink, Properties requestProps) {
    SyncWorker.sendRequest(sink, requestProps);
  }

  /**
   * Order matters here: patching, file swaps and a possible relaunch all happen before the
   * single-instance check and before any database is opened. Every failure path shown ends the
   * process, with exit code -1 for errors and 0 only for the relaunch.
   */
  public static void update() {
    // UpdateState is a process-wide singleton; it is reset before any patch or file step so later
    // stages start from a fresh state.
    UpdateState.getInstance().reset();
    try {
      // A patch failure is fatal: the error is logged and printed and the process exits with -1
      // before any staged file is swapped in.
      patchFirmware();
    } catch(Exception ex) {
      SinkerServer.logError(ex);
      ex.printStackTrace();
      System.exit(-1);
    }
    // Each staged copy, named like its target but with an extension ending in an underscore,
    // replaces the live file only when the staged copy exists; files without a staged copy are
    // left alone.
    replaceFileIfExists(new File("./jdial.dl_"), new File("./jdial.dll"));
    replaceFileIfExists(new File("./pc-banking.ic_"), new File("./pc-banking.ico"));
    replaceFileIfExists(new File("./bjnidisp.dl_"), new File("./bjnidisp.dll"));
    replaceFileIfExists(new File("./iBank2 PC.ba_"), new File("./iBank2 PC.bat"));

    // A staged launcher archive means the update cannot finish inside this process. The user is
    // told that a restart is needed, a separate JVM runs the Update class from sinker-swing.jar,
    // and this process exits with 0. If starting that JVM throws, the trace is printed and the
    // process still exits, so nothing below runs in either case.
    if (new File("./launcher.ja_").exists()) {
      MessageDialog.showMessageDialog(null, "Обновление PC-Banking", "Для завершения финальной стадии обновления необходимо перезапустить АРМ Клиент", 2);
      try {
        System.out.println("Synchronizer.update starting jview...");
        // The executable name differs only by platform; no directory is given, so the system's
        // executable lookup locates it.
        String progName = PlatformCheck.isWindows() ? "java.exe" : "java";
        Process proc = Runtime.getRuntime().exec(
          progName + " -cp sinker-swing.jar " + Update.class.getName());
        System.out.println(proc);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      System.exit(0);
    }

    try {
      // Both a false result and an exception from the check end the process with -1 after an error
      // dialog; in the exception case the dialog text is the exception message.
      if (!InstanceGuard.isSingleInstance()) {
        MessageDialog.showMessageDialog(null, "PC-Banking",
                        "Запущено более одной копии АРМ-Клиент.<p>Дальнейшая работа невозможна.", 0);
        System.exit(-1);
      }
    } catch(Exception ex) {
      MessageDialog.showMessageDialog(null, "PC-Banking", ex.getMessage(), 0);
      System.exit(-1);
    }

    // The session object is created outside the try so the inner finally can close it; it is
    // opened only after all templates below are registered.
    DatabaseSession session = ObjectDatabase.openDatabase("./iBank.odb");
    try {
      // Registers record templates read from XML resources that sit beside each class.
      // Registration must come before the migrations, since convertBudgetItems reads the
      // budget_item template by name. A missing resource gives a null stream, and the reader
      // constructor then throws NullPointerException, which the outer catch turns into exit -1.
      SinkerServer.startUpdateLog();
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(SalaryEmployeesInfo.class.getResourceAsStream("salary_employees.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(SalaryTransitAccountsInfo.class.getResourceAsStream("salary_transit_accounts.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(SalaryPaymentTypesInfo.class.getResourceAsStream("salary_payment_types.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(SalaryCardTypesInfo.class.getResourceAsStream("salary_card_types.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(CommonCardTypesInfo.class.getResourceAsStream("common_card_types.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(CardTypesCurrencyInfo.class.getResourceAsStream("card_types_currency.xml")))));
      // The branches template is loaded through BenInfo's class, so it is resolved in that class's
      // package like the others.
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(BenInfo.class.getResourceAsStream("branches.xml")))));

      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(RcptInfo.class.getResourceAsStream("recipient.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(BenInfo.class.getResourceAsStream("beneficiar.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(DefBankInfo.class.getResourceAsStream("default_banks.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(DefAccountInfo.class.getResourceAsStream("default_accounts.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(DefMailboxInfo.class.getResourceAsStream("default_mailboxes.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(BudgetInfo.class.getResourceAsStream("budget.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(
                BudgetAccountsInfo.class.getResourceAsStream("budget_accounts.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(BudgetItemInfo.class.getResourceAsStream("budget_item.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(BudgetCodesRefInfo.class.getResourceAsStream("budget_codes_ref.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(BudgetCodeSectionInfo.class.getResourceAsStream("budget_codes_sections.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(MailboxInfo.class.getResourceAsStream("mailboxes.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(AcceptLimitsInfo.class.getResourceAsStream("accept_limits.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(PaymentDeliveryOrderInfo.class.getResourceAsStream("payment_delivery_order.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(PaymentType.class.getResourceAsStream("payment_types.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(BanksDetailsHistory.class.getResourceAsStream("banks_details_history.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(AcceptRuleInfo.class.getResourceAsStream("accept_rule.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(AcceptRuleClausesInfo.class.getResourceAsStream("accept_rule_clauses.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(AcceptCriteriaInfo.class.getResourceAsStream("accept_criteria.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
            new InputStreamReader(AcceptCriteriaAcceptorsInfo.class.getResourceAsStream("accept_criteria_acceptors.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
              new InputStreamReader(RcptControlListInfo.class.getResourceAsStream("rcpt_control_list.xml")))));
        RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
              new InputStreamReader(RcptControlListRecipientsInfo.class.getResourceAsStream("rcpt_control_list_recipients.xml")))));
        RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
              new InputStreamReader(RcptControlListBanksInfo.class.getResourceAsStream("rcpt_control_list_banks.xml")))));
        RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
              new InputStreamReader(RcptChargeAccountsInfo.class.getResourceAsStream("rcpt_charge_accounts.xml")))));
      RecordConverter.registerType(
          XmlElement.readXml(
              new BufferedReader(
                      new InputStreamReader(RateKind.class.getResourceAsStream("rate_kind.xml")))));
      RecordConverter.registerType(
          XmlElement.readXml(
              new BufferedReader(
                      new InputStreamReader(CommissionKind.class.getResourceAsStream("commission_kind.xml")))));
      RecordConverter.registerType(
          XmlElement.readXml(
              new BufferedReader(
                      new InputStreamReader(CashReportType.class.getResourceAsStream("cash_report_type.xml")))));
      RecordConverter.registerType(
          XmlElement.readXml(
              new BufferedReader(
                      new InputStreamReader(ServiceType.class.getResourceAsStream("service_type.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
              new InputStreamReader(PrintFormsSettings.class.getResourceAsStream("print_forms_settings.xml")))));
       RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
              new InputStreamReader(GeneralAgreement.class.getResourceAsStream("general_agreement.xml")))));
      RecordConverter.registerType(
        XmlElement.readXml(
          new BufferedReader(
              new InputStreamReader(HcsProvider.class.getResourceAsStream("hcs_provider.xml")))));
      // All database work below runs between this open and the inner finally's close; the inner
      // finally also closes the session when an exception is on its way to the outer catch.
      session.open();
      SinkerServer.logMessage("Открытие iBank.odb");
      try {
          // Exactly one RefsMetaInfo record is required; zero or several throws a bare
          // RuntimeException, which the outer catch turns into exit -1.
          SortableObjectSet refMetaInfoSet = session.query(new ObjectQuery(RefsMetaInfo.class, null));
          if (refMetaInfoSet.size() != 1) {
              SinkerServer.logMessage("Не найден RefsMetaInfo");
              throw new RuntimeException();
          }
          RefsMetaInfo refMetaInfo = (RefsMetaInfo) refMetaInfoSet.getObject(0);
          // Read before the migrations. Those only add other keys, per-database refresh markers
          // and cbc, to the same refs map, and every change is written back by the single update
          // below.
          String newOfflineVersion = refMetaInfo.refs.get("NewOfflineVersion");
          //обновление структуры банк базы
          needToUpdateIBankShemaCheck(session);
          // перестройка клиентских баз
          updateClientDatabases(refMetaInfo);
          // Returns the same object in every branch; it sets cbc to "0" only when exactly one
          // BankSystem property exists and cbc is still unset.
          refMetaInfo = updateCbcVersion(refMetaInfo,session);
          // Promotes the pending version: OfflineVersion takes its value and the pending key is
          // set to null, so a later run finds nothing to promote.
          if (newOfflineVersion != null) {
              SinkerServer.logMessage("Новая версия " + newOfflineVersion);
              refMetaInfo.refs.set("OfflineVersion", newOfflineVersion);
              refMetaInfo.refs.set("NewOfflineVersion", null);
          }
          // Persists all refs changes made above, including the refresh markers added while
          // converting client databases; if this update fails, those markers are lost with it.
          session.update(refMetaInfoSet.getId(0), refMetaInfo);

          // Exactly one Profile named $PROFILE must exist; otherwise the update aborts through the
          // outer catch.
          SortableObjectSet profileSet = session.query(
              new ObjectQuery(Profile.class, "name==\"$PROFILE\""));
          if (profileSet.size() != 1) {
              throw new RuntimeException();
          }
          Profile profile = (Profile) profileSet.getObject(0);
          XmlElement profileRoot = XmlElement.parseString(profile.getContent());
          // The XML root is renamed and saved only when it differs, so rerunning the update writes
          // nothing here.
          if (!"common_profile".equals(profileRoot.getName())) {
              profileRoot.setName("common_profile");
              profile.setContent(profileRoot.toString());
              session.update(profileSet.getId(0), profile);
          }

          // Every XLS template still tied to the old application name is moved to the new one and
          // saved in place under its existing id; with no matches the loop does nothing.
          SortableObjectSet templateSet = session.query(
              new ObjectQuery(XLSTemplate.class, "appName=={0}").setParameter(
                  0, "Harver"));
          int size = templateSet.size();
          for (int i = 0; i < size; ++i) {
              XLSTemplate template = (XLSTemplate) templateSet.getObject(i);
              template.appName = "Thoth";
              session.update(templateSet.getId(i), template);
          }
          // Crypto setup runs last, while the session is still open, because it reads
          // SystemProperty records; it may end the process itself through a dialog and
          // System.exit.
          initCrypto(session);
      } finally {
        session.close();
          SinkerServer.logMessage("Закрытие iBank.odb");
      }
    } catch(Exception ex) {
      SinkerServer.logError(ex);
      ex.printStackTrace();
      System.exit(-1);
    } finally {
      // Reached on normal completion; on failure the catch above calls System.exit, which does not
      // return, so this block does not run then.
      SinkerServer.closeDatabases();
    }
  }

  /**
   * Deleting the target first matters because File.renameTo is not guaranteed to overwrite an
   * existing file. Neither boolean result is checked, so a failed delete or rename raises no
   * error.
   */
  private static void replaceFileIfExists(File src, File dst) {
    if (src.exists()) {
      dst.delete();
      src.renameTo(dst);
    }
  }

  /**
   * Проверка необходимости добавления таблиц в банк базу
   * @param iBankDB
   * @throws ChainedException
   */
  public static void needToUpdateIBankShemaCheck(DatabaseSession iBankDB) throws
          ChainedException {
    // Each call creates a table only when it is absent, so this method can run on every update
    // without harm. The order of the calls does not matter because none depends on another.
    createSchemaIfNotExist(Rate.class, iBankDB);
    createSchemaIfNotExist(iBankBIC.class, iBankDB);
    createSchemaIfNotExist(SystemProperty.class, iBankDB);
    createSchemaIfNotExist(ClearingCurrencyInfo.class, iBankDB);
    createSchemaIfNotExist(CBCInfo.class, iBankDB);
    createSchemaIfNotExist(BudgetCalendar.class, iBankDB);
    createSchemaIfNotExist(ContractPayer.class, iBankDB);
    createSchemaIfNotExist(BranchInfo.class, iBankDB);
    createSchemaIfNotExist(XLSTemplate.class, iBankDB);
    createSchemaIfNotExist(PaymentDeliveryOrderInfo.class, iBankDB);
    createSchemaIfNotExist(PaymentType.class, iBankDB);
    createSchemaIfNotExist(BanksDetailsHistory.class, iBankDB);
    createSchemaIfNotExist(CalendarInfo.class, iBankDB);
    createSchemaIfNotExist(BankBranchInfo.class, iBankDB);
    createSchemaIfNotExist(RcptChargeAccountsInfo.class, iBankDB);
    createSchemaIfNotExist(RateKind.class, iBankDB);
    createSchemaIfNotExist(CommissionKind.class, iBankDB);
    createSchemaIfNotExist(CashReportType.class, iBankDB);
    createSchemaIfNotExist(ServiceType.class, iBankDB);
    createSchemaIfNotExist(PrintFormsSettings.class, iBankDB);
    createSchemaIfNotExist(CustomPrintForm.class, iBankDB);
    createSchemaIfNotExist(CommonCardTypesInfo.class, iBankDB);
    createSchemaIfNotExist(HcsProvider.class, iBankDB);

    // The drops name their schemas by fully qualified string and go through the String overload,
    // which logs an attempt message even when nothing is dropped.
    deleteSchemaIfExist("com.melrinia.sinker.core.UARate", iBankDB);
    deleteSchemaIfExist("com.melrinia.sinker.core.TranslateInfo", iBankDB);
  }

  /**
   * Проверка необходимости добавления таблиц в клиентскую базу
   * @param clientDB
   * @throws ChainedException
   */
  public static void needToUpdateClientShemaCheck(DatabaseSession clientDB) throws
          ChainedException {
    // Creates each client table that the later code expects, then drops the listed legacy tables
    // by name. Like the bank variant it is safe to run again, because both helpers check
    // listSchemas first.
    createSchemaIfNotExist(StaffInfo.class, clientDB);
    createSchemaIfNotExist(StaffCardsInfo.class, clientDB);
    createSchemaIfNotExist(DocumentSign.class, clientDB);
    createSchemaIfNotExist(CertificateInfo.class, clientDB);
    createSchemaIfNotExist(DocSignNum.class, clientDB);
    createSchemaIfNotExist(DocLinks.class, clientDB);
    createSchemaIfNotExist(DefBankInfo.class, clientDB);
    createSchemaIfNotExist(DefAccountInfo.class, clientDB);
    createSchemaIfNotExist(DefMailboxInfo.class, clientDB);
    createSchemaIfNotExist(Profile.class, clientDB);
    createSchemaIfNotExist(AccountInfo.class, clientDB);
    createSchemaIfNotExist(BudgetInfo.class, clientDB);
    createSchemaIfNotExist(BudgetAccountsInfo.class, clientDB);
    createSchemaIfNotExist(BudgetItemInfo.class, clientDB);
    createSchemaIfNotExist(BudgetCodesRefInfo.class, clientDB);
    createSchemaIfNotExist(BudgetCodeSectionInfo.class, clientDB);
    createSchemaIfNotExist(Contract.class, clientDB);
    createSchemaIfNotExist(LoginInfo.class, clientDB);
    createSchemaIfNotExist(SalaryCardTypesInfo.class, clientDB);
    createSchemaIfNotExist(SalaryEmployeesInfo.class, clientDB);
    createSchemaIfNotExist(SalaryPaymentTypesInfo.class, clientDB);
    createSchemaIfNotExist(SalaryTransitAccountsInfo.class, clientDB);
    createSchemaIfNotExist(CardTypesCurrencyInfo.class, clientDB);
    createSchemaIfNotExist(SentMessageInfo.class, clientDB);
    createSchemaIfNotExist(MailboxInfo.class, clientDB);
    createSchemaIfNotExist(KeyInfo.class, clientDB);
    createSchemaIfNotExist(VascoTokenInfo.class, clientDB);
    createSchemaIfNotExist(SmsTokenInfo.class, clientDB);
    createSchemaIfNotExist(BankCrossRateInfo.class, clientDB);
    createSchemaIfNotExist(ExtAccountsInfo.class, clientDB);
    createSchemaIfNotExist(ExtAccountOperation.class, clientDB);
    createSchemaIfNotExist(ExtAccountSaldo.class, clientDB);

    createSchemaIfNotExist(AcceptLimitsInfo.class, clientDB);
    createSchemaIfNotExist(AcceptRuleInfo.class, clientDB);
    createSchemaIfNotExist(AcceptRuleClausesInfo.class, clientDB);
    createSchemaIfNotExist(AcceptCriteriaInfo.class, clientDB);
    createSchemaIfNotExist(AcceptCriteriaAcceptorsInfo.class, clientDB);
    createSchemaIfNotExist(RcptControlListInfo.class, clientDB);
    createSchemaIfNotExist(RcptControlListRecipientsInfo.class, clientDB);
    createSchemaIfNotExist(RcptControlListBanksInfo.class, clientDB);
    createSchemaIfNotExist(StateCharge.class, clientDB);
    createSchemaIfNotExist(InvestmentInfo.class, clientDB);
    createSchemaIfNotExist(GeneralAgreement.class, clientDB);
    //Старые таблицы  для удаления
    deleteSchemaIfExist("com.melrinia.sinker.core.TranslateInfo", clientDB);
    deleteSchemaIfExist("com.melrinia.sinker.core.StructPay", clientDB);
    deleteSchemaIfExist("com.melrinia.sinker.core.StructPayRefs", clientDB);
    deleteSchemaIfExist("com.melrinia.sinker.core.StructPayVersions", clientDB);
    deleteSchemaIfExist("com.melrinia.sinker.core.Acc2StructPay", clientDB);
    deleteSchemaIfExist("com.melrinia.sinker.core.ClientRefsRegistry", clientDB);
  }

  /**
   * Schemas are keyed by the class's fully qualified name, so renaming or moving a class makes
   * this create a new, empty schema. The log line is written before createSchema, so it appears
   * even if creation throws.
   */
  public static void createSchemaIfNotExist(Class schemaClass,
                                            DatabaseSession session)
      throws ChainedException {
      if (!session.listSchemas().contains(schemaClass.getName())) {
          SinkerServer.logMessage("Создана схема " + schemaClass.getName());
          session.createSchema(schemaClass);
      }
  }

  /**
   * Logs the attempt every time and a second line only when the schema existed and was dropped by
   * name.
   */
  public static void deleteSchemaIfExist(String schemaName, DatabaseSession session) throws ChainedException {
      SinkerServer.logMessage("Удаление схемы " + schemaName);
      if (session.listSchemas().contains(schemaName)) {
          session.dropSchema(schemaName);
          SinkerServer.logMessage("Удалена схема " + schemaName);
      }
  }

  /**
   * Same existence check as the String overload, but drops through the Class object and logs only
   * on an actual drop.
   */
  public static void deleteSchemaIfExist(Class schemaClass, DatabaseSession session)
          throws ChainedException {
      if (session.listSchemas().contains(schemaClass.getName())) {
          session.dropSchema(schemaClass);
          SinkerServer.logMessage("Удалена схема " + schemaClass.getName());
      }
  }

  /**
   * Перестройка клиентских баз:
   * - удаление таблицы UaRcptInfo;
   * - конвертация данных справочника контрагентов;
   * - конвертация данных справочника получателей средств;
   * - конвертация данных вложений;
   * - конвертация данных об операциях;
   * - конвертация данных о начальном балансе счетов;
   * - конвертация данных о статьях бюджетных списаний.
   * @param refMeta RefsMetaInfo
   * @throws RuntimeException
   */
  private static void updateClientDatabases(RefsMetaInfo refMeta) {
      SinkerServer.logMessage("Обновление клиентских БД");
    // Only the current working directory is scanned. Each entry ending in .odb counts as one
    // client database unless it is a directory or is tmp.odb, the bank database file or
    // claddr.odb. The suffix test is case-sensitive, while the exclusions ignore case.
    File dir = new File(".");
    String[] dbFiles = dir.list();
    for (String dbFileFull: dbFiles) {
      try {
        if (!dbFileFull.endsWith(".odb") ||
            dbFileFull.equalsIgnoreCase("tmp.odb") ||
            dbFileFull.equalsIgnoreCase("iBank.odb") ||
            dbFileFull.equalsIgnoreCase("claddr.odb") ||
            (new File(dbFileFull)).isDirectory()) {
          continue;
        }
        ObjectDatabase clientDB = ObjectDatabase.openDatabaseFile(dbFileFull);
        // The stem without its four-character extension, for example 12345 from 12345.odb,
        // identifies the client. removeMulticlientTemplates parses it with Long.valueOf, so a
        // non-numeric name raises NumberFormatException, which is not caught here.
        updateClientDatabase(clientDB, refMeta,dbFileFull.substring(0, dbFileFull.length() - 4));
      } catch (ChainedException ex) {
          SinkerServer.logError(ex);
          ex.printStackTrace();
      }
    }
  }

  /**
   *  Обновление данных в клиентской БД
   * @param clientDB ObjectDatabase
   * @param refMeta RefsMetaInfo
   * @param dbFileFull String
   * @throws ChainedException
   */
  private static void updateClientDatabase(ObjectDatabase clientDB,
                                           RefsMetaInfo refMeta,
                                           String dbFileFull) throws
      ChainedException {
    // Steps run in a fixed order on one open database. The old recipient table is dropped and
    // schemas are ensured, then damaged operations are purged, foreign multi-client templates
    // removed and the sync timestamp backfilled; the conversions come last. The finally closes the
    // database even when a step throws, and the exception then reaches the caller.
    try {
      clientDB.open();
      //Удаляем таблицу UaRcptInfo
      deleteSchemaIfExist("com.melrinia.sinker.core.UaRcptInfo", clientDB);
      SinkerServer.logMessage("Обновление: " + dbFileFull + ".odb");
      // Runs before the conversions. Each conversion below decides from listSchemas whether its
      // work is still pending, so the tables created here affect which conversions fire.
      needToUpdateClientShemaCheck(clientDB);
      SinkerServer.logMessage("Поиск поврежденных операций: " + dbFileFull + ".odb");
      deleteDateMatchOperations(clientDB); //исправляем возможное повреждение БД
      //Удаление шаблонов мультиклиента
      removeMulticlientTemplates(clientDB, dbFileFull);
      //Заполнение поля syncTimestamp значением docsTimestamp при отсутствии
      fillSyncTimestamp(clientDB, dbFileFull);
      SinkerServer.logMessage("Конвертация: " + dbFileFull + ".odb");

      // Each conversion reports whether it changed data. The |= operator evaluates every call
      // whatever the earlier results, unlike ||, so all conversions always run, and shrink runs
      // once if any of them reported a change.
      boolean runShrink = false;
      runShrink |= convertRecipients(clientDB);
      runShrink |= convertBeneficiaries(clientDB, refMeta, dbFileFull);
      runShrink |= convertAttachments(clientDB);
      //Конвертация операций на счете
      runShrink |= createAccountsFromBank(clientDB);
      runShrink |= convertAccountOperations(clientDB);
      runShrink |= checkAccountSaldos(clientDB);
      runShrink |= convertBudgetItems(clientDB);
      if (runShrink) {
          SinkerServer.logMessage("shrink: begin");
        clientDB.shrink();
          SinkerServer.logMessage("shrink: end");
      }
    } finally {
      clientDB.close();
      SinkerServer.logMessage("Закрытие: " + dbFileFull + ".odb");
    }
  }

  /**
   * Конвертация данных справочника контрагентов
   * @param clientDB ObjectDatabase
   * @return boolean
   * @throws ChainedException
   */
  private static boolean convertRecipients(ObjectDatabase clientDB) throws
      ChainedException {
    // Runs only while the legacy RecipientInfo table exists. Any existing RcptInfo table is
    // dropped and recreated empty, every legacy row is copied across, and the legacy table is
    // dropped last. Returns true only when it ran.
    final Vector schemas = clientDB.listSchemas();
    if (schemas.contains(RecipientInfo.class.getName())) {
        SinkerServer.logMessage("Найдена схема: RecipientInfo");
      if (schemas.contains(RcptInfo.class.getName())) {
          SinkerServer.logMessage("Найдена схема: RcptInfo");
          clientDB.dropSchema(RcptInfo.class.getName());
          SinkerServer.logMessage("Удалена схема: RcptInfo");
      }
      // Recreating the target from empty means a rerun after an interrupted copy does not produce
      // duplicates.
      clientDB.createSchema(RcptInfo.class);
        SinkerServer.logMessage("Создана схема: RcptInfo");
      int statCount = 0;
      for (Enumeration iter = clientDB.query(new ObjectQuery(RecipientInfo.class,
          null)).elements(); iter.hasMoreElements(); ) {
        RecipientInfo ii = (RecipientInfo) iter.nextElement();
          SinkerServer.logMessage("Получена статья: " + ii);
        // Values are stored under positional keys "0" to "4" (inn, name, bill, bic, comments), so
        // the numbering fixes where each value lands in the content handed to the new record.
        KeyValueContent kvc = new KeyValueContent("");
        kvc.putField("0", ii.inn);
        kvc.putField("1", ii.name);
        kvc.putField("2", ii.bill);
        kvc.putField("3", ii.bic);
        kvc.putField("4", ii.comments);
        final ClientRef ui = new RcptInfo();
        ui.fromDefaultContntent(kvc);
        clientDB.save(ui);
        ++statCount;
      }
        SinkerServer.logMessage("Сохранено статей: " + statCount);

      // Dropping the source last means a failure while copying leaves it in place, so the next run
      // repeats the whole conversion.
      clientDB.dropSchema(RecipientInfo.class.getName());
        SinkerServer.logMessage("Удалена схема: RecipientInfo");
      return true;
    }
    return false;
  }

  /**
   * Конвертация данных справочника получателей средств
   * @param clientDB ObjectDatabase
   * @param refMeta RefsMetaInfo
   * @param dbFileFull String
   * @return boolean
   * @throws ChainedException
   */
  private static boolean convertBeneficiaries(
      ObjectDatabase clientDB, RefsMetaInfo refMeta, String dbFileFull) throws
      ChainedException {
    // Same one-time pattern as convertRecipients, for beneficiaries: the target is recreated
    // empty, rows are copied through positional keys "0" to "22", and the legacy table is dropped.
    // It also queues a refresh of this client's reference lists.
    final Vector schemas = clientDB.listSchemas();
    if (schemas.contains(BeneficiarInfo.class.getName())) {
        SinkerServer.logMessage("Найдена схема: BeneficiarInfo");
      if (schemas.contains(BenInfo.class.getName())) {
          SinkerServer.logMessage("Найдена схема: BenInfo");
          clientDB.dropSchema(BenInfo.class.getName());
          SinkerServer.logMessage("Удалена схема: BenInfo");
      }
      clientDB.createSchema(BenInfo.class);
        SinkerServer.logMessage("Создана схема: BenInfo");
      // The set is queried once and walked with enumerate; each row is logged in its default
      // content form before conversion.
      SortableObjectSet objs =
          clientDB.query(new ObjectQuery(BeneficiarInfo.class, null));
      int statCount = 0;
      for (Enumeration iter = objs.enumerate(); iter.hasMoreElements(); ) {
        BeneficiarInfo item = (BeneficiarInfo) iter.nextElement();
          SinkerServer.logMessage("Получена статья: " + item.toDefaultContent());
        KeyValueContent kvc = new KeyValueContent("");
        kvc.putField("0", item.intermed_bnk_name);
        kvc.putField("1", item.intermed_bnk_bic);
        kvc.putField("2", item.intermed_bnk_bic_type);
        kvc.putField("3", item.intermed_bnk_country_code);
        kvc.putField("4", item.intermed_bnk_country);
        kvc.putField("5", item.intermed_bnk_city);
        kvc.putField("6", item.intermed_bnk_addr);
        kvc.putField("7", item.rcpt_bnk_name);
        kvc.putField("8", item.rcpt_bnk_account);
        kvc.putField("9", item.rcpt_bnk_bic);
        kvc.putField("10", item.rcpt_bnk_bic_type);
        kvc.putField("11", item.rcpt_bnk_country_code);
        kvc.putField("12", item.rcpt_bnk_country);
        kvc.putField("13", item.rcpt_bnk_city);
        kvc.putField("14", item.rcpt_bnk_addr);
        kvc.putField("15", item.rcpt_name);
        kvc.putField("16", item.rcpt_account);
        kvc.putField("17", item.rcpt_country_code);
        kvc.putField("18", item.rcpt_country);
        kvc.putField("19", item.rcpt_city);
        kvc.putField("20", item.rcpt_addr);
        kvc.putField("21", item.payment_details);
        // The intermediary bank account comes last, at position 22, rather than beside the other
        // intermediary fields; the position, not the grouping, decides which field it fills.
        kvc.putField("22", item.intermed_bnk_account);
        final BenInfo ui = new BenInfo();
        ui.fromDefaultContntent(kvc);
        clientDB.save(ui);
        ++statCount;
      }
        SinkerServer.logMessage("Сохранено статей: " + statCount);

      // Unlike convertRecipients, this drops through the Class overload of the database call.
      clientDB.dropSchema(BeneficiarInfo.class);
        SinkerServer.logMessage("Удалена схема: BeneficiarInfo");

      // Refresh markers use keys built from the file stem, for example recipients.12345 and
      // beneficiaries.12345. They go into the shared RefsMetaInfo, which update() saves once after
      // all databases are processed.
      refMeta.refs.set("recipients." + dbFileFull, "refresh");
      refMeta.refs.set("beneficiaries." + dbFileFull, "refresh");
        SinkerServer.logMessage("Добавлено задание на перестройку справочников");
      return true;
    }
    return false;
  }

  /**
   * Конвертация данных вложений
   * @param clientDB ObjectDatabase
   * @return boolean
   * @throws ChainedException
   */
  private static boolean convertAttachments(ObjectDatabase clientDB) throws
      ChainedException {
    // A missing Attachment table marks this database as still holding the older letter types. The
    // method creates the table, reads the client and bank names from the ClientInfo XML, and
    // rewrites bank and client letters into the single letter type. Returns true only in that
    // case.
    final Vector schemas = clientDB.listSchemas();
    if (!schemas.contains(Attachment.class.getName())) {
      clientDB.createSchema(Attachment.class);
        SinkerServer.logMessage("Создана схема: Attachment");
      // Only the first ClientInfo record is read; its content is XML loaded into an element tree.
      ClientInfo clientInfo = (ClientInfo)
          clientDB.query(new ObjectQuery(ClientInfo.class, null)).get(0);
      XmlElement all = new XmlElement();
      all.loadContent(clientInfo.content);
      String clientName = "";
      String bankName = "";
      // Scans only the root's direct children. A top-level attr whose NAME is NAME gives the
      // client name. Inside each Bank element the first such attr gives the bank name, so with
      // several Bank elements the last one that has a name wins. A missing value stays an empty
      // string.
      for (Enumeration e = all.getChildren(); e.hasMoreElements(); ) {
        final XmlElement xe = (XmlElement) e.nextElement();
        if (xe.getName().equals("attr") &&
            xe.getAttributeValue("NAME").equals("NAME")) {
          clientName = (String) xe.getAttributeValue("VAL");
          continue;
        }
        if (xe.getName().equals("Bank")) {
          for (Enumeration b = xe.getChildren(); b.hasMoreElements(); ) {
            final XmlElement bxe = (XmlElement) b.nextElement();
            if (bxe.getName().equals("attr") &&
                bxe.getAttributeValue("NAME").equals("NAME")) {
              bankName = (String) bxe.getAttributeValue("VAL");
              break;
            }
          }
        }
      }
        SinkerServer.logMessage("Получено наименование клиента: " + clientName);
        SinkerServer.logMessage("Получено наименование банка: " + bankName);
      //Конвертация из bank_letter в letter
      String bankTypeDoc = "doc/bank_letter";
      SortableObjectSet objs = clientDB.query(new ObjectQuery(PersistentDocument.class,
          "type==\"" + bankTypeDoc + "\""));
      int cnt = objs.size();
      for (int i = 0; i < cnt; ++i) {
        // Bank letters become letters with owner B and status 2. Their content must have at least
        // four slots; fewer throws ArrayIndexOutOfBoundsException.
        PersistentDocument pd = (PersistentDocument) objs.getObject(i);
        pd.setType("doc/letter");
        pd.setAttribule("OWN", "B");
        pd.setStatus(2);
        Object[] content = pd.getContent();
        // Remapping into seven slots: old slots 0 and 1 swap places, the bank and client names
        // fill 3 and 4, old 2 and 3 move to 5 and 6, and slot 2 stays null.
        Object[] newContent = new Object[7];
        newContent[0] = content[1];
        newContent[1] = content[0];
        newContent[3] = bankName;
        newContent[4] = clientName;
        newContent[5] = content[2];
        newContent[6] = content[3];
        pd.setContent(newContent);
        clientDB.update(objs.getId(i), pd);
      }
        SinkerServer.logMessage("Изменено банковских писем: " + cnt);
      //Конвертация из client_letter в letter
      String clientTypeDoc = "doc/client_letter";
      objs = clientDB.query(new ObjectQuery(PersistentDocument.class,
          "type==\"" + clientTypeDoc + "\""));
      cnt = objs.size();
      for (int i = 0; i < cnt; ++i) {
        // Client letters keep slot 0, move old slots 1 to 5 up by one into 2 to 6, and leave slot
        // 1 null, so old content needs at least six slots. Owner and status are not changed.
        PersistentDocument pd = (PersistentDocument) objs.getObject(i);
        pd.setType("doc/letter");
        Object[] content = pd.getContent();
        Object[] newContent = new Object[7];
        newContent[0] = content[0];
        newContent[2] = content[1];
        newContent[3] = content[2];
        newContent[4] = content[3];
        newContent[5] = content[4];
        newContent[6] = content[5];
        pd.setContent(newContent);
        clientDB.update(objs.getId(i), pd);
      }
        SinkerServer.logMessage("Изменено клиентских писем: " + cnt);
      return true;
    }
    return false;
  }

  /**
   * Если в БД отсутствует таблица счетов, получим все счета клиента из записи
   * ClientInfo в БД.
   * @throws RuntimeException информация не получена
   * @return boolean
   * @param clientDB ObjectDatabase
   * @throws ChainedException
   */
  private static boolean createAccountsFromBank(ObjectDatabase clientDB) throws ChainedException {
    // Skips when AccountInfo already exists. Otherwise it parses the ClientInfo content, creates
    // the table, and for each Bank node saves one AccountInfo per ClientAccounts/Account child,
    // tagged with that bank's BIC. A bank without the BIC throws after the schema was created, so
    // the next run finds the table and skips.
    final Vector schemas = clientDB.listSchemas();
    if (schemas.contains(AccountInfo.class.getName())) {
      return false; //уже сконвертировали
    } else {
        SinkerServer.logMessage("Схема AccountInfo отсутствует");
    }
    SortableObjectSet clientInfoSet = clientDB.query(
        new ObjectQuery(ClientInfo.class, null));
    // Only the first ClientInfo record is used as the source of banks and accounts.
    ClientInfo clientInfo = (ClientInfo) clientInfoSet.getObject(0);
    ParserFactory parser = ParserFactory.getInstance();
    ResourceNode node = parser.parse(clientInfo.content);
      SinkerServer.logMessage("Получена информация о клиенте: " + node);
    clientDB.createSchema(AccountInfo.class);
      SinkerServer.logMessage("Создана схема: AccountInfo");
    // теперь добываем счета
    Enumeration elements = node.listChildren("Bank");
    while(elements.hasMoreElements()) {
      ResourceNode bankNode = (ResourceNode) elements.nextElement();
      // The path picks a BIC child whose TYPE attribute equals BIC; its CODE attribute is copied
      // onto every account of that bank.
      ResourceNode bik = bankNode.lookupChild("BIC[@TYPE=BIC]");
      if(bik == null) {
          SinkerServer.logMessage("BIC not found. " + bankNode);
        throw new RuntimeException("BIC not found.");
      }
      String bic = bik.getAttribute("CODE");
        SinkerServer.logMessage("Получен БИК банка: " + bic);
      Enumeration accounts = bankNode.listChildren("ClientAccounts/Account");
      while(accounts.hasMoreElements()) {
        ResourceNode accountNode = (ResourceNode) accounts.nextElement();
          SinkerServer.logMessage("Получен счет " + accountNode.getAttribute("NUMBER"));
        final AccountInfo ai = new AccountInfo();
        // IBANK_CODE becomes the numeric id that later serves as accountId for saldos and
        // operations; a missing or non-numeric value throws NumberFormatException.
        ai.id = Integer.valueOf(accountNode.getAttribute("IBANK_CODE"));
        ai.bic = bic;
        ai.account = accountNode.getAttribute("NUMBER");
        ai.currency = accountNode.getAttribute("CURRENCY");
        clientDB.save(ai);
          SinkerServer.logMessage("Сохранено: " + ai);
      }
    }
    return true;
  }

  /**
   * Конвертация операций
   * @throws ChainedException
   * @return boolean
   * @param clientDB ObjectDatabase
   */
  private static boolean convertAccountOperations(ObjectDatabase clientDB) throws ChainedException {
    // Moves day statements from legacy Operation records into one AccountSaldo per statement and
    // one AccountOperation per item, then drops the legacy tables. It proceeds only when
    // AccountOperation is absent. If AccountSaldo already exists, it returns false right after
    // creating AccountOperation, and the legacy tables stay untouched.
    final Vector schemas = clientDB.listSchemas();
    if (schemas.contains(AccountOperation.class.getName())) {
      return false; //уже сконвертировали
    } else {
        SinkerServer.logMessage("Схема AccountOperation отсутствует");
    }
    clientDB.createSchema(AccountOperation.class);
      SinkerServer.logMessage("Создана схема: AccountOperation");

    // The schemas vector was read before AccountOperation was created, so this check sees the
    // state from entry.
    if (schemas.contains(AccountSaldo.class.getName())) {
      return false; //уже сконвертировали
    } else {
        SinkerServer.logMessage("Схема AccountSaldo отсутствует");
    }
    clientDB.createSchema(AccountSaldo.class);
      SinkerServer.logMessage("Создана схема: AccountSaldo");

    //перенос данных операций
    final java.util.Enumeration accounts = clientDB.query(
        new ObjectQuery(AccountInfo.class, null)).elements();
    while (accounts.hasMoreElements()) {
      final AccountInfo ai = (AccountInfo) accounts.nextElement();
        SinkerServer.logMessage("Получен счет: " + ai);
      // Legacy operations are matched by account number string, while the new rows are keyed by
      // the numeric ai.id.
      final java.util.Enumeration operations = clientDB.query(
          new ObjectQuery(Operation.class,
                          "account==\"" + ai.account + "\"")).elements();
      while (operations.hasMoreElements()) {
        final Operation op = (Operation) operations.nextElement();
        // Each Operation is initialised before its date, saldos and items are read.
        op.init();
          SinkerServer.logMessage("Получена выписка на " + op.date);
        //Сконвертируем остаток за день
        final AccountSaldo newAs = new AccountSaldo();
        newAs.accountId = ai.id;
        newAs.date = op.date;
        newAs.inSaldo = op.in_saldo;
        newAs.outSaldo = op.out_saldo;
        clientDB.save(newAs);
          SinkerServer.logMessage("Cохранен остаток: " + newAs);

        //Сконвертируем операции за день
        final int psn = op.item.length;
        for (int j = 0; j < psn; ++j) {
          final AccountOperation no = new AccountOperation();
          no.accountId = ai.id;
          no.corrAcc = op.item[j].corrAcc;
          no.corrBankAcc = op.item[j].corrBankAcc;
          no.corrBankBic = op.item[j].corrBankBic;
          no.corrBankName = op.item[j].corrBankName;
          no.corrInn = op.item[j].corrInn;
          no.corrName = op.item[j].corrName;
          no.credit = op.item[j].credit;
          no.date = op.date;
          no.debit = op.item[j].debit;
          no.documentDate = op.item[j].documentDate;
          no.documentNumber = op.item[j].documentNumber;
          no.operationCode = op.item[j].operationCode;
          no.paymentPurpose = op.item[j].paymentPurpose;
          no.rurOperAmount = op.item[j].rurOperAmount;

          // Only items of the newer subclass carry the budget charge fields and rcptKpp; for plain
          // items these fields keep their defaults.
          if (op.item[j] instanceof OperationItemNew) {
            final OperationItemNew oin = (OperationItemNew) op.item[j];
            no.chargeBasis = oin.chargeBasis;
            no.chargeCreator = oin.chargeCreator;
            no.chargeDateDoc = oin.chargeDateDoc;
            no.chargeKbk = oin.chargeKbk;
            no.chargeNumDoc = oin.chargeNumDoc;
            no.chargeOkato = oin.chargeOkato;
            no.chargePeriod = oin.chargePeriod;
            no.chargeType = oin.chargeType;
            no.rcptKpp = oin.rcptKpp;
          }
          clientDB.save(no);
        }
          SinkerServer.logMessage("Сохранено операций: " + psn);
      }
    }
      // The legacy tables are dropped in this order: OperationItemNew, then OperationItem, then
      // Operation.
      deleteSchemaIfExist(OperationItemNew.class, clientDB);
    deleteSchemaIfExist(OperationItem.class, clientDB);
    deleteSchemaIfExist(Operation.class, clientDB);
    return true;
  }

  /**
   * Заполнение даты открытия и начального остатка для счетов, у которых они не заданы.
   * Остатки на даты без операций удаляются.
   * @param clientDB ObjectDatabase
   * @return boolean
   * @throws ChainedException
   */
  private static boolean checkAccountSaldos(ObjectDatabase clientDB) throws ChainedException {
      SinkerServer.logMessage("Проверка остатков");
      // Only accounts without openDate are processed; if any was processed, true is returned and a
      // shrink follows.
      boolean retVal = false;
      final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
      final SortableObjectSet accountInfos = clientDB.query(new ObjectQuery(AccountInfo.class, null));
      for (int i = 0, n = accountInfos.size(); i < n; i++) {
          AccountInfo ai = (AccountInfo) accountInfos.getObject(i);
          // A set openDate marks an account as already checked, so reruns skip it.
          if (ai.openDate != null) {
              SinkerServer.logMessage("Пропуск счета " + ai);
          } else {
              retVal = true;
              SinkerServer.logMessage("Обработка счета " + ai);
              Long aiId = accountInfos.getId(i);
              int id = ai.id;
              // Saldo dates are compared with the operation dates as dd.MM.yyyy strings, so only
              // the calendar day counts and the time of day is ignored.
              final Hashtable operationsDatesTab = loadOperationDates(clientDB, ai.id);
              AccountSaldo minSaldo = null;
              SortableObjectSet saldos = clientDB.query(new ObjectQuery(AccountSaldo.class,
                      "accountId=={0}", Integer.valueOf(id)));
              for (int j = 0, n1 = saldos.size(); j < n1; ++j) {
                  AccountSaldo saldo = (AccountSaldo) saldos.getObject(j);
                  // The earliest saldo is tracked across all saldos, including ones removed just
                  // below, so the opening values can come from a record that is then deleted.
                  if (minSaldo == null || saldo.date.before(minSaldo.date)) {
                      minSaldo = saldo;
                  }
                  // A saldo on a day with no operation for this account is removed.
                  if (!operationsDatesTab.containsKey(sdf.format(saldo.date))) {
                      clientDB.remove(saldos.getId(j));
                      SinkerServer.logMessage("Удален остаток " + saldo);
                  }
              }
              // With no saldo at all the account opens at the current time with zero amounts;
              // otherwise it takes the earliest saldo's date, inSaldo and saldoInN.
              ai.openDate = minSaldo == null? new Date(): minSaldo.date;
              ai.openSaldo = minSaldo == null? new BigDecimal(0D): minSaldo.inSaldo;
              ai.openSaldoN = minSaldo == null? new BigDecimal(0D): minSaldo.saldoInN;
              clientDB.update(aiId, ai);
              SinkerServer.logMessage("Обновлена информация о счете " + ai);
          }
      }
      SinkerServer.logMessage("Проверка остатков завершена");
      return retVal;
  }

  /**
   * Конвертация статей бюджетных списаний, если их число полей не совпадает
   * со структурой справочника "budget_item"
   * @param clientDB ObjectDatabase
   * @throws ChainedException
   * @return boolean
   */
  private static boolean convertBudgetItems(ObjectDatabase clientDB) throws ChainedException {
      SinkerServer.logMessage("Проверка списка статей бюджетных списаний");
      SortableObjectSet itemSet = clientDB.query(new ObjectQuery(BudgetItemInfo.class, null));
      // The expected field count comes from the registered budget_item template, which update()
      // registered before any database was opened.
      int size = RecordConverter.getTemplate("budget_item").size();
      int budgetSize = 0;
      // The stored count is taken from the first record only and is used as the bound for every
      // record.
      if (itemSet.size() > 0) {
          BudgetItemInfo item = (BudgetItemInfo) itemSet.getObject(0);
          budgetSize = item.content.length;
      }
      // Nothing happens on an empty table, where budgetSize stays 0, when the counts already
      // match, or when the template size is not 18.
      if ((budgetSize > 0) && (budgetSize != size)) {
          // изменилась организация данных - перерасчитываем
          if (size == 18) {
              SinkerServer.logMessage("Требуется конвертация списка статей бюджетных списаний");
              // All records are deleted first; the rebuild then walks itemSet, which was queried
              // before the delete.
              clientDB.deleteByQuery(
                      new ObjectQuery(BudgetItemInfo.class, null));
              // One instance is reused for every save, with its external id, version, commit flag
              // and content replaced for each old record.
              BudgetItemInfo item = new BudgetItemInfo();
              long k = 0L;
              for (Enumeration old = itemSet.enumerate(); old.hasMoreElements();) {
                  BudgetItemInfo oldItem = (BudgetItemInfo) old.nextElement();
                  item.setExternalId(oldItem.getExternalId());
                  item.setVersion(oldItem.getVersion());
                  item.setWaitCommit(oldItem.isWaitCommit());
                  item.content = new Object[size];
                  // переносим параметры по позиции и номеру
                  int idx = 0;
                  // Copies by position but skips old index 14 unless the record already has 18
                  // fields. A 19-field record maps old 0 to 13 straight across, skips old 14, and
                  // maps old 15 to 18 into new 14 to 17. A 17-field record also skips old 14, so
                  // new 14 and 15 get old 15 and 16, and new 16 and 17 stay null.
                  for (int i = 0; i < size; ++i) {
                      if ((i == 14) && (oldItem.content.length != 18)) {
                          // пропускаем старое значение в 14 позиции
                          ++idx;
                      }
                      if (idx < budgetSize) {
                          item.content[i] = oldItem.content[idx];
                      } else {
                          item.content[i] = null;
                      }
                      ++idx;
                  }
                  clientDB.save(item);
                  ++k;
              }
              SinkerServer.logMessage("Обновлено " + k + " статей бюджетных списаний");
              return true;
          }
      }
      return false;
  }

  /**
   * Даты операций по счету
   * @param clientDB ObjectDatabase
   * @param accountId int
   * @throws ChainedException
   * @return Hashtable
   */
  private static Hashtable loadOperationDates(ObjectDatabase clientDB, int accountId)
          throws ChainedException {
    // The set returned by the query is not used; the dates come from the filter passed as the
    // match parameter and read back after the query. checkAccountSaldos looks up keys formatted as
    // dd.MM.yyyy, so the table's keys must use that form.
    AbstractObjectFilter filter = new AbstractObjectFilter();
    clientDB.query(new ObjectQuery(AccountOperation.class,
                                   "accountId=={0} "
                                   + "&& date match{1}", Integer.valueOf(accountId), filter));
    return filter.getDates();
  }

  /**
   * Удалим операции с поврежденным полем даты
   * @param clientDB DatabaseSession
   * @throws ChainedException
   */
  private static void deleteDateMatchOperations(DatabaseSession clientDB)
          throws ChainedException {
      // Deletes each AccountOperation whose date matches the NotDateFilter. This runs before the
      // conversions, so later date reads in this database see only the remaining rows.
      NotDateFilter filter = new NotDateFilter();
      ObjectQuery q =  new ObjectQuery(AccountOperation.class, "date match{0}", filter);
    clientDB.deleteByQuery(q);
  }

  /**
   * Удаляются шаблоны мультиклиента, не относящиеся к этому подключению
   * @param session DatabaseSession
   * @param dbFileFull db name
   * @throws ChainedException
   */
  private static void removeMulticlientTemplates(DatabaseSession session, String dbFileFull) throws ChainedException {
      // Selects documents with status 27 whose zOwnerId differs from this database's numeric stem;
      // for example 12345.odb keeps only those owned by 12345.
      ObjectQuery query = new ObjectQuery(PersistentDocument.class, "status == 27 && zOwnerId != {0}", Long.valueOf(dbFileFull));
      SortableObjectSet rc = session.query(query);
      int cnt = rc.size();
      if(cnt > 0) {
          SinkerServer.logMessage("Удаление шаблонов мультиклиента: " + dbFileFull +
                  ".odb");
          // One query object is reused for every document, with only its parameter rebound, to
          // delete the id-map entries that carry that document's external id.
          ObjectQuery eidQuery = new ObjectQuery(IdMapClass.class, "ExternalId == {0}");
          for(int i = 0; i < cnt; i++) {
              PersistentDocument doc = (PersistentDocument) rc.getObject(i);
              eidQuery.bindParameter(0, doc.getExternalID());
              session.deleteByQuery(eidQuery);
          }
          // Documents are deleted only after their id-map entries, because the loop needs each
          // document's external id; deleting them first would lose those ids.
          session.deleteByQuery(query);
      }
  }

  /**
   * Acts only when exactly one ClientSyncInfo exists. It copies docsTimestamp into syncTimestamp
   * only when the latter is null and the former is set, so reruns leave the record unchanged.
   */
  private static void fillSyncTimestamp(DatabaseSession session, String dbFileFull) throws ChainedException{
      SortableObjectSet syncInfos = session.query(new ObjectQuery(ClientSyncInfo.class, null));
      if(syncInfos.size() == 1) {
          ClientSyncInfo info = (ClientSyncInfo) syncInfos.getObject(0);
          if(info.syncTimestamp == null && info.docsTimestamp != null) {
              SinkerServer.logMessage("Заполнение поля syncTimestamp значением из docsTimestamp: " + dbFileFull +
                  ".odb");
              info.syncTimestamp = info.docsTimestamp;
              session.update(syncInfos.getId(0), info);
          }
      }
  }

  /**
   * Returns the value of the first SystemProperty named client.crypto.type, or null when no
   * property has that name. A ChainedException is replaced by a new Exception that carries only a
   * fixed message.
   */
  private static String getCryptoType(DatabaseSession iBankDB) throws Exception {
    String cryptoType = null;
    try {
      final SortableObjectSet set = iBankDB.query(new ObjectQuery(SystemProperty.class, null));
      // With no properties at all, null is returned at once and initCrypto treats it as unset.
      if (set.size() == 0) {
        return cryptoType;
      }
      for (Enumeration iter = set.enumerate(); iter.hasMoreElements();) {
        final SystemProperty current = (SystemProperty) iter.nextElement();
        if (current.name.equals("client.crypto.type")) {
          cryptoType = current.value;
          break;
        }
      }
    } catch (ChainedException e) {
      throw new Exception("Ошибка обращения к базе данных");
    }
    return cryptoType;
  }

  /**
   * Decides which crypto providers the client may use from a comma-separated list of key type
   * codes. Everything is disallowed first, then each recognised code activates its storage
   * protocol. The first file-protocol crypto that loads becomes active; failing that, an active
   * device protocol selects the standard provider. Otherwise a dialog explains what is missing and
   * the process exits with -1.
   */
  private static void initCrypto(DatabaseSession session) throws Exception {
    String cryptoType = getCryptoType(session);
    // An unset or whitespace-only value allows every KeyType, joined in enum order as code1,code2
    // and so on.
    if (cryptoType == null || cryptoType.trim().length() == 0) {
      StringBuilder temp = new StringBuilder();
      boolean first = true;
      for (KeyType kt: KeyType.values()) {
        if (!first) {
          temp.append(",");
        }
        temp.append(kt.getCode());
        first = false;
      }
      cryptoType = temp.toString();
    }
    //запрещаем все крипто
    CryptoFactory.disallowAllCrypto();
    // Clearing both crypto permissions and active store types makes the final state depend only on
    // the codes parsed below.
    AbstractKeyStore.clearActiveStoreTypes();

    // Tokens are trimmed, so "a, b" gives a and b; codes with no protocol are skipped without
    // error.
    StringTokenizer tokenizer = new StringTokenizer(cryptoType, ",");
    List<String> foundCrypto = new ArrayList<String>();
    Set<StorageType> foundProtocol = new HashSet<StorageType>();
    while (tokenizer.hasMoreTokens()) {
      String type = tokenizer.nextToken().trim();
      StorageType protocol = KeyType.protocolByCode(type);
      if (protocol == null) {
        continue;
      }
      // The storage protocol is activated for each recognised code, even a file-protocol code
      // whose crypto library is unsupported.
      AbstractKeyStore.activateStoreType(protocol.getProtocol());
      // File-protocol codes become candidates in configuration order only if CryptoFactory
      // supports them; any other protocol is collected as a device protocol.
      if (protocol == StorageType.FILE_PROTOCOL) {
        if (CryptoFactory.isSupportedCrypto(type)) {
          foundCrypto.add(type);
          CryptoFactory.allowCrypto(type);
        }
      } else {
        foundProtocol.add(protocol);
      }
    }

    // Neither a supported file crypto nor a device protocol was found; the user is told they have
    // no rights to work with signature keys, and the process exits.
    if (foundCrypto.isEmpty() && foundProtocol.isEmpty()) {
      MessageDialog.showMessageDialog(new Frame(), "Инициализация", 
        "Нет прав для работы с ключами ЭП." +
        "<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна." +
        "<p>За дополнительной информацией обратитесь в Ваш Банк.", 0);
      System.exit(-1);
    }
    StringBuilder errCrypto = new StringBuilder();
    // Candidates are tried in configuration order and the first that loads ends setup. Each
    // failure adds that code's description to a comma-separated list used for the final message.
    for (String cr : foundCrypto) {
      try {
        CryptoFactory.useInstance(cr);
        return;
      } catch (DefectiveCryptoFactoryException ex) {
        System.err.println("Crypto library not found: " + ex.getCryptoType());
        String name = KeyType.descriptionByCode(cr);
        if (errCrypto.length() != 0) {
          errCrypto.append(", ");
        }
        errCrypto.append(name);
      }
    }
    // A device protocol counts only if it appears among the active store types; the first such one
    // ends setup with the standard provider.
    Vector activeStorageTypes = AbstractKeyStore.getStoreTypes();
    for (StorageType st: foundProtocol) {
      if (activeStorageTypes.contains(st.getProtocol())) {
        // по умолчанию используем стандартный крипто провайдер
        // для работы с любыми ключами
        //сначала разрешаем СКЗИ "std" и только потом его используем
        CryptoFactory.allowCrypto("std");
        CryptoFactory.useInstance("std");
        return;
      }
    }
    // Reached when no file crypto loaded and no device protocol was active. If some file crypto
    // failed, the message names it and, when device protocols were configured, their drivers too.
    // Both branches exit with -1.
    if (errCrypto.length() != 0) {
      boolean hasDrivers = !foundProtocol.isEmpty();// что-то установлено?
      StringBuilder message = new StringBuilder("На вашем компьютере ");
      message.append((hasDrivers) ? "не установлены " : "не установлено ");
      // A comma in the failure list means more than one crypto failed, so the plural wording is
      // chosen; without one the singular is used.
      message.append((errCrypto.indexOf(",") == -1) ?
                     "сертифицированное<p>криптосредство: " : "ни одно из сертифицированных<p>криптосредств: ");
      message.append(errCrypto.toString());
      if (hasDrivers) {
        message.append(" и");
        message.append((errCrypto.indexOf(",") == -1) ? " " : "<p>");
        appendDriverNames(message, foundProtocol);
      }
      message.append(".<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна.<p>");
      message.append("За инструкциями по установке криптосредств обратитесь в Ваш Банк.");
      MessageDialog.showMessageDialog(new Frame(), "Инициализация", message.toString(), 0);
      System.exit(-1);
    } else {
      StringBuilder message = new StringBuilder("Работа с ключами ЭП невозможна.<p>");
      message.append("Для работы с ключами ЭП на Вашем компьютере должны быть установлены<p>");
      message.append("последняя версия виртуальной Java-машины и ");
      appendDriverNames(message, foundProtocol);
      message.append(".<p>За дополнительной информацией обратитесь в Ваш Банк.");
      MessageDialog.showMessageDialog(new Frame(), "Инициализация", message.toString(), 0);
      System.exit(-1);
    }
  }

  /**
   * The prefix is singular or plural by set size, and each description is quoted and separated by
   * commas. HashSet order is unspecified, so the listing order can vary between runs.
   */
  private static void appendDriverNames(StringBuilder message, Set<StorageType> foundProtocol) {
    message.append(
        (foundProtocol.size() > 1) ?
        "драйверы криптоустройств: " :
        "драйвер криптоустройства: ");

    boolean first = true;
    for (StorageType st: foundProtocol) {
      if (!first) {
        message.append(", ");
      }
      message.append("\"").append(st.getDescription()).append("\"");
      first = false;
    }
  }

  /**
   * Applies a pending binary patch to firmware.jar. The jar is first rewritten into firmware.o
   * with its resources stored uncompressed, the patch turns firmware.o into firmware.tmp, and the
   * result replaces the jar. A failed patch throws before any file is deleted, so the jar and the
   * patch stay in place.
   */
  private static void patchFirmware() throws Exception {
    File workDir = new File(".");
    final File tmp = new File("./tmp");
    // The tmp directory is created and registered with IoUtils before any patch step; it and its
    // plain files are removed at the end.
    if (!tmp.exists() && !tmp.mkdirs()) {
      throw new IOException("Cannot create directory " + "./tmp");
    }
    IoUtils.setTmpDir("./tmp/");
    File jar = new File(workDir, "firmware.jar");
    File pat = new File(workDir, "firmware.p");
    File orig = new File(workDir, "firmware.o");
    File res = new File(workDir, "firmware.tmp");
    // Nothing happens unless a patch file or a result file exists. With a result file but no patch
    // file, the patch step is skipped and that result is installed as the jar.
    if (!(pat.exists() || res.exists())) {
      return; //не применялись патчи
    }
    // The patcher reads firmware.o as its base, so that archive is rebuilt from the current jar
    // whenever the jar exists.
    if (jar.exists()) {
      rewriteResourcesArchive(jar, orig);
    }
    if (pat.exists()) {
      BinaryPatcher bp = new BinaryPatcher(orig, pat, res);
      // The status object is attached before apply and checked afterwards; dispose runs even when
      // apply throws.
      PatchStatus ps = new PatchStatus();
      bp.setStatus(ps);
      bp.setOptions(0);
      try {
        bp.apply();
      } finally {
        bp.dispose();
      }
      // The patch file is deleted only after a successful apply, so a failed run can be retried
      // with the same patch.
      if (ps.isFailed()) {
        throw new RuntimeException("Patch failed for " + orig.getName());
      }
      pat.delete();
    }
    // The base copy and the old jar are removed before the rename because File.renameTo is not
    // guaranteed to overwrite an existing target.
    orig.delete();
    jar.delete();
    res.renameTo(jar);//заменим  на актуальную версию
    // Only entries directly inside tmp are deleted, so tmp.delete succeeds only if none of them
    // was a non-empty directory.
    for (String fileName: tmp.list()) {
      File it = new File(tmp, fileName);
      it.delete();
    }
    tmp.delete();

  }

  /**
   * Builds firmware.o from the jar. The resources.xml descriptor is parsed, then each listed
   * resource is written decompressed, followed by the descriptor itself. Both zip handles close
   * through try-with-resources.
   */
  private static void rewriteResourcesArchive(File jar, File orig) throws IOException {
    try (ZipFile in = new ZipFile(jar);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(orig))) {
      InputStream dialog = readZipEntry(in, "resources.xml");
      // The descriptor is read as Cp1251 text, so its XML must be encoded that way.
      InputStreamReader r = new InputStreamReader(dialog, "Cp1251");
      XmlElement res = new XmlElement();
      res.load(r);
      // The STORED default makes the new archive uncompressed, which requires each entry's size
      // and CRC before it is written; writeZipEntry supplies them.
      out.setMethod(ZipOutputStream.STORED);
      copyResourceEntries(res, in, out);
    }
  }

  /**
   * Only child elements of type resource are copied. Each one's storage attribute names a
   * gzip-compressed entry in the jar, which is written decompressed under the same name with its
   * original time. Only the entries named in the descriptor, plus the descriptor itself, end up in
   * the new archive.
   */
  private static void copyResourceEntries(XmlElement res, ZipFile in, ZipOutputStream out) throws IOException {
    Enumeration children = res.getChildren();
    while (children.hasMoreElements()) {
      XmlElement resource = (XmlElement) children.nextElement();
      if (!"resource".equalsIgnoreCase(resource.getType())) {
        continue;
      }
      String storage = resource.getAttribute("storage");
      // A storage name that is not in the jar makes getEntry return null, and readZipEntry then
      // fails with NullPointerException.
      InputStream stream = new GZIPInputStream(readZipEntry(in, storage));
      ZipEntry entry = in.getEntry(storage);
      writeZipEntry(out, stream, storage, entry.getTime());
    }
    // The descriptor is written last, with its bytes unchanged and its original time.
    InputStream stream = readZipEntry(in, "resources.xml");
    ZipEntry entry = in.getEntry("resources.xml");
    writeZipEntry(out, stream, "resources.xml", entry.getTime());
  }

  /**
   * A STORED entry needs its CRC-32 and size before putNextEntry, so the whole stream is first
   * read into memory in 8 KB chunks while the CRC is updated. Only then are the header and the
   * buffered bytes written, so memory use matches the entry's decompressed size.
   */
  private static void writeZipEntry(ZipOutputStream out, InputStream stream, String storage, long time) throws IOException {
    byte[] bytes = new byte[8*1024];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(bytes.length);
    int num = 0;
    CRC32 crc = new CRC32();
    // read returns -1 at the end of the stream; a return of 0 just loops again.
    while ((num = stream.read(bytes)) >= 0) {
      buffer.write(bytes, 0, num);
      crc.update(bytes, 0, num);
    }
    // The entry keeps the caller's time, so rebuilt resources carry the same timestamps as in the
    // source jar.
    ZipEntry resent = new ZipEntry(storage);
    resent.setMethod(ZipEntry.STORED);
    resent.setCrc(crc.getValue());
    resent.setSize(buffer.size());
    resent.setTime(time);
    out.putNextEntry(resent);
    buffer.writeTo(out);
    out.closeEntry();
  }

  /**
   * With zero or several BankSystem properties it logs that the default is assumed and returns
   * refs unchanged. The same object is returned in every case, so callers may ignore the result.
   */
  private static RefsMetaInfo updateCbcVersion(RefsMetaInfo refs, DatabaseSession session) throws ChainedException {
    ObjectQuery query = new ObjectQuery(SystemProperty.class, "name==\"BankSystem\"");
    SortableObjectSet propertySet = session.query(query);
    if(propertySet.size() != 1) {
        SinkerServer.logMessage("Не удалось определить значение свойства \"BankSystem\". Используется по умолчанию: \"RU\"");
        return refs;
    }
    SystemProperty property = (SystemProperty)propertySet.getObject(0);
    // Only an absent cbc key is set, to "0"; an existing value is never changed.
    if (refs.refs.get("cbc") == null) {
        refs.refs.set("cbc","0");
        SinkerServer.logMessage("Обновлена версия справочника КБК: установлено значение 0");
        return refs;
    }
    return refs;
  }

  /**
   * Reads a whole entry into a byte array sized from the entry's declared size. The int cast
   * limits entries to 2 GB, and an unknown size of -1 makes the allocation throw
   * NegativeArraySizeException.
   */
  private static ByteArrayInputStream readZipEntry(ZipFile in, String storage) throws IOException {
    ZipEntry entry = in.getEntry(storage);
    int length = (int) entry.getSize();
    byte[] data = new byte[length];
    InputStream classStream = null;
    try {
      classStream = in.getInputStream(entry);
      int offset = 0;
      int num = 0;
      // Fills the array until the declared length or the end of the stream; a stream shorter than
      // declared leaves trailing zero bytes in the returned data.
      while (offset < length && (num = classStream.read(data, offset, length-offset)) >= 0) {
        offset += num;
      }
    } finally {
      if (classStream != null) {
        classStream.close();
      }
    }
    return new ByteArrayInputStream(data);
  }

}
