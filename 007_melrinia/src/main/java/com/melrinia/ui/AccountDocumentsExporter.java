/*
 * Builds JasperReports prints for selected operation documents of one account. exportDocuments
 * gets the account's operation rows through openRows and builds a DateFormatter filled with client
 * and bank details. For each row whose hash is still pending, it picks a report, either by
 * document type or the enclosure form, and fills it with one data row holding user-data and
 * bank-data. Compiled reports are cached by entity name for the length of one call, and a failure
 * while filling any document aborts the whole export with an ExportError ServiceException.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentData;

import com.melrinia.util.ChainedException;

import com.melrinia.ibank.export.DateFormatter;
import com.melrinia.ibank.export.DocumentType;
import com.melrinia.ibank.export.ExportParamsBuilder;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.export.json.OperationDocumentsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public class AccountDocumentsExporter extends AbstractAccountService {
   /**
    * session is handed to the print service and the enclosure loader; request supplies the
    * organization, account, external flag and the hash list used throughout.
    */
   private final DatabaseSession session;
   private final OperationDocumentsRequest request;

   public AccountDocumentsExporter(DatabaseSession session, OperationDocumentsRequest request) {
      this.session = session;
      this.request = request;
   }

   /**
    * Returns one filled JasperPrint per requested document, in the order openRows yields the rows;
    * requested hashes that match no row add nothing to the list.
    */
   public List exportDocuments() throws ServiceException {
      PrintExportService printService = new PrintExportService(this.session);
      RecordSet jasperDocs = printService.getJasperDocsRef();
      ArrayList prints = new ArrayList();
      Iterator rows = this.openRows();
      // Local to this call, so compiled reports are reused across the documents of one export but
      // loaded again on the next call.
      HashMap reportCache = new HashMap();
      // Built before the loop and outside the try, so a bank branch that cannot be found surfaces
      // as the RuntimeException from getBranchId rather than as ExportError.
      DateFormatter formatter = this.buildDateFormatter();
      ExportParamsBuilder paramsBuilder = new ExportParamsBuilder(formatter, printService.getPrintSettings());
      // A mutable copy is needed because the list returned by Arrays.asList does not support
      // remove.
      List pendingHashes = new ArrayList(Arrays.asList(this.request.hashs));

      while(rows.hasNext()) {
         Map row = (Map)rows.next();
         String hash = (String)row.get("HASH");
         // only requested documents are printed, each of them once
         if (!pendingHashes.contains(hash)) {
            continue;
         }

         // Only one occurrence is removed per printed row, so a hash listed twice in the request
         // lets two rows with that hash print.
         pendingHashes.remove(hash);
         // The type is resolved from the row's OC value and the formatter's locale, and the
         // default report name is "doc/" followed by the type key.
         DocumentType documentType = DocumentType.resolve((String)row.get("OC"), formatter.getLocaleName());
         String reportName = "doc/" + documentType.getKey();

         try {
            ArrayList reportRows = new ArrayList();
            HashMap reportRow = new HashMap();
            String enclosureId = (String)row.get("ADI");
            // The enclosure form applies only to non-external requests whose row has a non-blank
            // ADI; the subreports below are still loaded by the document type key.
            if (StringUtils.hasText(enclosureId) && !this.request.isExternal) {
               reportName = "doc/enclosure";
               reportRow.put("user-data", this.loadEnclosure(enclosureId));
            } else {
               reportRow.put("user-data", paramsBuilder.buildDocumentParams(row));
            }

            // Resolved after reportName is settled, so the enclosure override is taken into
            // account.
            JasperReport report = this.loadReport(reportCache, printService, reportName, jasperDocs);
            // Bank stamp data is added under bank-data whichever branch filled user-data.
            reportRow.put("bank-data", paramsBuilder.buildStampParams(row));
            reportRows.add(reportRow);
            // Each document is filled from its own single-row data source with the subreport
            // parameters, giving exactly one print per document.
            prints.add(JasperFillManager.fillReport(report, printService.loadSubreports(report, documentType.getKey()), new JRMapCollectionDataSource(reportRows)));
         } catch (Exception e) {
            // Any failure for one document ends the export with code 4 and the ExportError
            // message, keeping the original exception as the cause.
            throw new ServiceException(4, Messages.getMessage("ExportError"), e);
         }
      }

      return prints;
   }

   /**
    * Fills a BankExportInfo with the client's NAME, INN, KPP and TYPE values and the account's
    * bank details, and returns it as the formatter the params builder uses.
    */
   private DateFormatter buildDateFormatter() {
      BankExportInfo info = new BankExportInfo(this);
      ClientInfoHolder clientInfo = getClientInfo(this.request.organizationId);
      info.datePattern = (String)clientInfo.get("NAME");
      info.checkCode = (String)clientInfo.get("INN");
      info.account = (String)clientInfo.get("KPP");
      // True only when the client's TYPE equals "5"; any other or missing value gives false.
      info.enabled = "5".equals(clientInfo.get("TYPE"));
      OpersExportInfo extractRequest = new OpersExportInfo();
      extractRequest.setOrganizationId(this.request.organizationId);
      extractRequest.setAccountId(this.request.accountId);
      // External accounts take bank details from the external account record; internal ones take
      // them from the account info and the client's lookup by BIC.
      if (this.request.isExternal) {
         DocumentData accountContent = getExtAccountInfo(extractRequest).toDocumentContent();
         info.bankAddress = accountContent.getStringField("CURRENCY");
         String externalBic = accountContent.getStringField("BIC");
         info.bic = externalBic;
         // account type 201 is the cash desk
         if ("201".equals(accountContent.getStringField("TYPE"))) {
            info.bankName = "Касса";
         } else {
            // Any other external account type gets the bank name and correspondent account from
            // the Russian bank lookup by BIC.
            RussianSWIFTInfo bankInfo = getRussianBankInfo(externalBic);
            info.bankName = bankInfo.name;
            info.correspondentAccount = bankInfo.account;
         }
      } else {
         AccountInfo accountInfo = getAccountInfo(extractRequest);
         info.bankAddress = accountInfo.currency;
         String bic = accountInfo.bic;
         ObjectContent bank = clientInfo.lookup(bic, "BIC");
         info.bankName = (String)bank.get("NAME");
         info.bic = bic;
         info.correspondentAccount = (String)bank.get("BIC_ACC");
         // Only the internal path fills entries, using the bank details history of the branch
         // found by BIC.
         info.entries = DocumentHistoryUtils.getBankDetailsHistory(this.getBranchId(bic));
      }

      return info;
   }

   /**
    * Returns the branchId of the first BankBranchInfo whose bik equals the given BIC; no match and
    * a query failure both become a RuntimeException, which nothing here catches.
    */
   private long getBranchId(String bic) {
      try {
         ObjectQuery query = new ObjectQuery(BankBranchInfo.class, "bik=={0}", bic);
         SortableObjectSet branches = SinkerServer.getIbankDb().query(query);
         if (branches.size() > 0) {
            BankBranchInfo branch = (BankBranchInfo)branches.getObject(0);
            return branch.branchId;
         } else {
            throw new RuntimeException("Не найден банк с БИК: " + bic);
         }
      } catch (ChainedException e) {
         throw new RuntimeException("Ошибка при получении идентификатора банка с БИК: " + bic);
      }
   }

   /**
    * Maps the enclosure's content values by position onto the fixed names, for example content[0]
    * under DATE_DOC and content[6] under AMOUNT; the content must hold no more than eleven values,
    * and fewer leaves the later names absent.
    */
   private Map loadEnclosure(String enclosureId) throws Exception {
      Object[] content = PrintExportService.loadDocumentByExternalId(enclosureId, this.session).getContent();
      String[] fieldNames = new String[]{"DATE_DOC", "OPER_ID", "CLN_NAME", "CLN_BANK_NAME", "CLN_BANK_BIC", "ACCOUNT", "AMOUNT", "AMOUNT_CURRENCY", "OPER_DATE", "MESSAGE_TYPE", "MESSAGE_TEXT"};
      HashMap fields = new HashMap();

      for(int index = 0; index < content.length; ++index) {
         fields.put(fieldNames[index], content[index]);
      }

      return fields;
   }

   // compiled reports are cached by entity name
   private JasperReport loadReport(Map reportCache, PrintExportService printService, String reportName, RecordSet jasperDocs) throws Exception {
      // The print form info is resolved on every call; only the compiled report is cached, keyed
      // by entity name, so two report names that map to the same entity share one report.
      JasperDocumentInfo documentInfo = DocumentHistoryUtils.createPrintFormInfo(reportName, jasperDocs);
      String entityName = documentInfo.getEntityName();
      JasperReport report = (JasperReport)reportCache.get(entityName);
      if (report != null) {
         return report;
      } else {
         // On a miss, the report is loaded by entity and form name and stored for later documents
         // of the same export.
         report = printService.loadJasperReport(entityName, documentInfo.getFormName());
         reportCache.put(entityName, report);
         return report;
      }
   }

   /**
    * Requests the account's operation rows restricted to the requested hashes joined with commas,
    * for example a1 and b2 become a1,b2; exportDocuments still checks each row's hash itself.
    */
   private Iterator openRows() throws ServiceException {
      OpersExportInfo extractRequest = new OpersExportInfo();
      extractRequest.setOrganizationId(this.request.organizationId);
      extractRequest.setAccountId(this.request.accountId);
      extractRequest.setExternal(this.request.isExternal);
      extractRequest.setOperationHash(StringUtils.join(Arrays.asList(this.request.hashs), ","));
      return extractOperations(extractRequest, false).getRows();
   }
}
