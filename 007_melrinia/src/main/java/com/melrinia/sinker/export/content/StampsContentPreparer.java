/*
 * Fills the bank stamp fields for documents in a basic or extended status. These are whether to
 * print the stamp, the current time, the key owner of the last history entry that is not a read, a
 * system date, the stamp status and date, and the bank's requisites. The system date from
 * getStampDate is also used as the stamp date, except for EXECUTED and REJECTED, which use the
 * execution or rejection time instead. That final date decides which bank details fillBankDetails
 * picks, because it first looks for requisites valid on that date.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ibank.export.DateUtils;
import com.melrinia.ibank.export.StampStatus;
import com.melrinia.sinker.BanksLoader;
import com.melrinia.sinker.ReferenceItemLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.sign.SignPolicy;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.StringUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StampsContentPreparer implements IBankDataContentPreparer
{
   public boolean accepts(PersistentDocument doc)
   {
      DocumentStatus docStatus = DocumentStatus.valueOf(doc.getStatus());
      return DocumentHistoryUtils.isBasicStatus(docStatus) || DocumentHistoryUtils.isExtendedStatus(docStatus);
   }

   public void fillContent(PersistentDocument doc, History history, Map userData)
   {
      DocumentStatus docStatus = DocumentStatus.valueOf(doc.getStatus());
      String docType = doc.getType();

      // Incoming payment requests and encashed contracts always get "false". Other documents get
      // "true" only in a basic status, so an extended status leaves PRINT_STAMP unset.
      if (docType.equals("doc/incoming_payment_request") || docType.equals("doc/incoming_encashed_contract"))
         userData.put("PRINT_STAMP", "false");
      else if (DocumentHistoryUtils.isBasicStatus(docStatus))
         userData.put("PRINT_STAMP", "true");

      userData.put("INFO", "true");
      userData.put("CURRENT_TIME", DateUtils.formatDate(new Date()));

      List statusesHasOwnerKeyInfo = Arrays.asList(DocumentStatus.ON_EXECUTE, DocumentStatus.ACCEPTED, DocumentStatus.EXECUTED, DocumentStatus.REJECTED, DocumentStatus.DELIVERED_TO_CLIENT);
      // OWNER_KEY_INF is filled only for these five statuses.
      if (statusesHasOwnerKeyInfo.contains(docStatus))
         userData.put("OWNER_KEY_INF", getOwnerKeyInfo(history));


      Date stampDate = getStampDate(doc, history);
      if (stampDate != null)
         userData.put("iBANK_SYSTEM_DATE", DateUtils.formatDate(stampDate));

      StampStatus stampStatus = null;
      // DELIVERED_TO_CLIENT and the default branch keep the date from getStampDate. Only EXECUTED
      // and REJECTED replace it with a date from history.
      switch (docStatus)
      {
         case EXECUTED:
            stampDate = DocumentHistoryUtils.getExecuteDate(history, doc);
            stampStatus = StampStatus.EXECUTED;
            break;
         case REJECTED:
            stampDate =  DocumentHistoryUtils.findStatusRecord(history, DocumentStatus.REJECTED).getActionTime();
            stampStatus = StampStatus.REJECTED;
            break;
         case DELIVERED_TO_CLIENT:
            stampStatus = StampStatus.SENT;
            break;
         default:
            stampStatus = StampStatus.ACCEPTED;
            break;
      }

      userData.put("STAMP_STATUS", stampStatus);

      if (stampDate != null)
         userData.put("STAMP_DATE", com.melrinia.ui.DateUtils.getDateFormat().format(stampDate));
      fillBankDetails(doc, userData, stampDate);
      userData.put("CHECK_SIGNS_RES","true");
   }

   /**
    * Does nothing when the BID attribute is empty. It first uses requisites valid on the given
    * date. If that leaves no bank name (null date, no record, or a null NAME), it falls back to
    * the banks reference by BID and then to the SWIFT reference by that bank's BIC.
    */
   private void fillBankDetails(PersistentDocument doc, Map userData, Date date)
   {
      // Реквизиты банка: сначала действующие на дату штампа, иначе из справочника банков и справочника SWIFT
		String BID = doc.getAttribule("BID");
		if(StringUtils.isNotEmpty(BID))
      {
			try
         {
            String bankName = null;
            String bic = null;
            String corrAcc = null;
            if (date != null) {
               DocumentContent content = DocumentHistoryUtils.findBankDetailsValidAt(
               Long.valueOf(BID), date);
               if (content != null) {
                  bankName = content.getValueByName("NAME");
                  bic = content.getValueByName("BIC");
                  corrAcc = content.getValueByName("BILL_CORR");
               }
            }
            // The fallback is chosen by bankName alone. A BIC or account found in the first step
            // stays in place unless the SWIFT branch overwrites it.
            if (bankName == null) {
               BanksLoader loader = new BanksLoader();
               Properties parameters = new Properties();
               ServiceRequest request = new ServiceRequest(null, null, parameters, null);

               Response response = loader.handle(request);
               RecordSet banks = (RecordSet) response.data;
               ParameterMap bank = banks.getRecord(BID);
               if (bank!= null)
               {
                  String bankBic = (String) bank.getValue("BIC");
                  if (StringUtils.isNotEmpty(bankBic))
                  {
                     ReferenceItemLoader swiftLoader = new ReferenceItemLoader();

                     Properties properties = new Properties();
                     properties.put("TID","1.russian_swift." + bankBic);
                     ServiceRequest swiftReq = new ServiceRequest(null, null, properties, null);

                     Response swiftResponse = swiftLoader.handle(swiftReq);
                     KeyValueContent swiftData = (KeyValueContent)swiftResponse.data;


                     String contentName = SignPolicy.getMetaValue(doc, "bankname");
                     String contentBic = SignPolicy.getMetaValue(doc, "bic");

                     // The document's bankname and bic meta values take priority over SWIFT fields
                     // 1 and 0. The correspondent account always comes from field 2.
                     bankName = contentName == null ? (String)swiftData.getFieldValue("1") : contentName;
                     bic = contentBic == null ? (String)swiftData.getFieldValue("0") : contentBic;
                     corrAcc = (String)swiftData.getFieldValue("2");
                  }
               }
            }

            // These three keys are written even when no step found a value, so they may hold null.
            userData.put("BANK_NAME", bankName);
				userData.put("BANK_BIC",  bic);
				userData.put("BANK_ACC", corrAcc);

			}
			catch(ServiceException ex)
			{
				throw new RuntimeException("Ошибка при заполнении полей BANK_BIC, BANK_NAME, BANK_ACC для штампа банка");
			}
		}
   }

   /**
    * Chooses the system date by document type. An enclosure takes the first element of its content
    * as the date. A payment uses its acceptance date. An incoming payment request takes the first
    * of FOR_ACCEPTANCE, ACCEPTED, IN_CATALOG or EXECUTED dates, and an encashed contract the same
    * list without FOR_ACCEPTANCE. Other types use the ready date. The caller skips a null result.
    */
   private Date getStampDate(PersistentDocument doc, History history)
   {
      String docType = doc.getType();
      Date date;

      switch (docType)
      {
         case "doc/enclosure":
            date = (Date) doc.getContent()[0];
            break;
         case "doc/payment":
            date = DocumentHistoryUtils.getAcceptanceDate(history);
            break;
         case "doc/incoming_payment_request":
            date = DocumentHistoryUtils.getFirstDateOf(history, DocumentStatus.FOR_ACCEPTANCE, DocumentStatus.ACCEPTED, DocumentStatus.IN_CATALOG, DocumentStatus.EXECUTED);
            break;
         case "doc/incoming_encashed_contract":
            date = DocumentHistoryUtils.getFirstDateOf(history, DocumentStatus.ACCEPTED, DocumentStatus.IN_CATALOG, DocumentStatus.EXECUTED);
            break;
         default:
            date = DocumentHistoryUtils.getReadyDate(history);
            break;
      }

      return date;
   }

   /**
    * Walks the history backwards and returns the key owner of the newest record that is not
    * READ_DOCUMENT. For example, [SIGN by K, READ, READ] gives K. An empty history or a null owner
    * gives an empty string.
    */
   private String getOwnerKeyInfo(History hist)
   {
      String result = null;
      List records = hist.getRecords();
      if (!records.isEmpty())
      {
         int prevIndex = records.size();
         while (true)
         {
            HistoryRecord record = (HistoryRecord) records.get(--prevIndex);
            if (record.getActionCode() != DocumentOperationType.READ_DOCUMENT.getCode())
            {
               result = record.getKeyOwner();
               break;
            }
         }
      }
      return result == null ? "" : result;
   }
}
