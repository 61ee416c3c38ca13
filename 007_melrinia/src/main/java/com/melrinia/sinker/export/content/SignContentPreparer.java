/*
 * Moves signature details from the document's signing history into userData for printing. Each
 * history record is classified by operation type. A SIGN or SIGN_WITH_VISUALIZATION record that
 * has a key id and a subject type other than 2 counts as a signature: it fills the numbered fields
 * for the first three signers and adds an entry to a full signer list. Any other record overwrites
 * the single KEY and SIGNER_NAME fields, so the last such record wins. The full list and its title
 * are published only when there are more signatures than the form's fixed slots can show.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ibank.export.ExportConstants;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.sign.SignPolicy;
import com.melrinia.util.ChainedException;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SignContentPreparer implements IBankDataContentPreparer
{
   public boolean accepts(PersistentDocument doc)
   {
      return true;
   }

   public void fillContent(PersistentDocument doc, History history, Map userData)
   {
      // Вставка подписи в экспортируемый документ из истории его состояней
      List signHistoryRecords = history.getSigningRecords();
      // With no signing records nothing is written, not even PRINT_THIRD_SIGN.
      if (signHistoryRecords.size() > 0)
      {
         List resultSignList = new ArrayList();

         // formatDefined makes sure SIGN_TYPE is set only once, from the first record that is
         // neither MAC_CONFIRM nor CONFIRM. The SGS attribute is read from the document on every
         // pass, so it has the same value each time.
         boolean formatDefined = false;
         int signCounter = 1;
         for (Iterator it = signHistoryRecords.iterator(); it.hasNext();)
         {
            HistoryRecord signHistRecord = (HistoryRecord) it.next();
            DocumentOperationType docOperationType = DocumentOperationType.valueOf(signHistRecord.getActionCode());

            String sgsData = doc.getAttribule("SGS");
            if (sgsData != null)
            {
               if (!formatDefined && docOperationType != DocumentOperationType.MAC_CONFIRM && docOperationType != DocumentOperationType.CONFIRM)
               {
                  int newLineIndex = sgsData.indexOf("\n");
                  // SIGN_TYPE is the first line of SGS with "tp=" removed. For example,
                  // "tp=X\n..." gives "X".
                  String sgsServiceInfo = sgsData.substring(0,newLineIndex);

                  String signType = sgsServiceInfo.replace("tp=", "");
                  userData.put("SIGN_TYPE", signType);

                  formatDefined = true;
               }
            }


            String keyId = signHistRecord.getKeyId();
            String keyOwner = signHistRecord.getKeyOwner();
            String signerName = keyOwner == null ? "" : keyOwner;
            List signActions = Arrays.asList(new DocumentOperationType[]{DocumentOperationType.SIGN,
                                                                         DocumentOperationType.SIGN_WITH_VISUALIZATION});
            // The subject type is compared as text, so only the value 2 excludes a signing record
            // from counting as a signature.
            if (signActions.contains(docOperationType) && keyId != null && !"2"
               .equals(Integer.toString(signHistRecord.getSubjectType())))
            {
               userData.put("TYPE", "EDS");
               // The counter keeps growing past 3 even though only slots 1 to 3 are filled, so the
               // list below still gets every signature.
               if (signCounter <= 3)
               {
                  userData.put("SIGNER_NAME_" + signCounter, signerName);
                  userData.put("GROUP_" + signCounter, signerName);
                  userData.put("KEY_" + signCounter, keyId);
               }
               signCounter++;
				   Map userSign = new HashMap();
               userSign.put("SIGNER_NAME", signerName);
               userSign.put("POSITION", signHistRecord.getSubjectPosition());
               // A new SimpleDateFormat is made for each record. That class is not thread-safe, so
               // a shared instance would need care.
               userSign.put("TIMESTAMP", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(signHistRecord.getActionTime()));
               userSign.put("KEY_ID", keyId);
               resultSignList.add(userSign);
            }
            else
            {
                // A null key id becomes an empty string. Later non-signature records overwrite the
                // values set by earlier ones.
                userData.put("KEY", keyId == null ? "" : keyId);
                userData.put("SIGNER_NAME", signerName);
            }
         }
         boolean printThirdSign = needsThirdSignPrint(doc.getType());
         userData.put("PRINT_THIRD_SIGN", printThirdSign);

         // The form has two signature slots, or three when the third signature is printed. For
         // example, three signatures without the third slot exceed 2, so the list is added. With
         // the third slot enabled, three signatures fit and no list is added.
         if (resultSignList.size() > (printThirdSign ? 3 : 2))
         {
            userData.put("SIGNERS_LIST", resultSignList);
            userData.put("SIGNERS_TITLE", getSignersTitle(doc));
         }
      }
   }

   private boolean needsThirdSignPrint(String docType)
   {
      // Document types outside DOCUMENT_TYPE_PATHS return false without reading the client
      // attribute.
      if (!(ExportConstants.DOCUMENT_TYPE_PATHS.contains(docType)))
         return false;

      try
      {
         // Boolean.valueOf gives true only for "true" in any letter case. A missing or other value
         // gives false.
         return Boolean.valueOf(SinkerServer.readClientAttribute(SinkerServer.getClientDb(), "documents.third_sign.print"));
      }
      catch (ChainedException e)
      {
         throw new RuntimeException("Ошибка при загрузке свойства documents.third_sign.print", e);
      }
   }

   private String getSignersTitle(PersistentDocument doc)
   {
      String docType = doc.getType();
      DocumentContent docContent = RecordConverter.buildRecord(docType, doc.getContent());

      String title = null;
      // Bargain passports name their contract number from the content. Inquiry types show only the
      // date. All other types show the number and the date. Any part whose meta value is empty is
      // left out, so the bare word "документ" remains.
      switch(docType)
      {
         case "doc/bargain_passport_contract":
            title = "паспорт сделки. Контракт N " + docContent.getValueByName("NUM_CONTRACT");
            break;
         case "doc/bargain_passport_credit":
            title = "паспорт сделки. Кредитный договор N " + docContent.getValueByName("CONTRACT_NUM");
            break;
         case "doc/inquiry":
         case "doc/inquiry_voucher_docs":
            title = "документ";
            String date = SignPolicy.getMetaValue(doc, "date");
            if (StringUtils.isNotEmpty(date))
               title += " от " + date;
            break;
         default:
            title = "документ";
            String num = SignPolicy.getMetaValue(doc, "number");
            if (StringUtils.isNotEmpty(num))
               title += " N " + num;
            date = SignPolicy.getMetaValue(doc, "date");
            if (StringUtils.isNotEmpty(date))
               title += " от " + date;
      }

      return title;
   }
}
