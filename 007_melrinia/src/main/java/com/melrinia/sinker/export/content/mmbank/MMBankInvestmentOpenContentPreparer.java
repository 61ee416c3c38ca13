/*
 * Supplies the bank correspondent account under BANK_CORR_ACC for an investment opening document,
 * and accepts every document. fillContent first looks up bank details by the document's BID
 * attribute, as valid at the creation date taken from the history. Only when BID is empty or no
 * bank details are found does it load a reference item keyed by the document's BANK_BIC and read
 * the account from it.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.StringUtils;
import com.melrinia.sinker.ReferenceItemLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.IBankDataContentPreparer;

import java.util.Map;
import java.util.Properties;

public class MMBankInvestmentOpenContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean accepts(PersistentDocument doc) {
        return true;
    }

    @Override
    public void fillContent(PersistentDocument doc, History history, Map context) {
        // A non-empty BID must be a decimal number, otherwise Long.parseLong throws
        // NumberFormatException.
        String bid = doc.getAttribule("BID");
        if (StringUtils.isNotEmpty(bid)) {
            DocumentContent bankRecord = DocumentHistoryUtils.findBankDetailsValidAt(
                    Long.parseLong(bid),
                    DocumentHistoryUtils.getCreationDate(history)
            );
            if (bankRecord != null) {
                context.put("BANK_CORR_ACC", bankRecord.getValueByName("BILL_CORR"));
                // Returning here skips the reference lookup whenever the stored bank details
                // answer the question.
                return;
            }
        }
        DocumentContent dc = RecordConverter.buildRecord(doc.getType(), doc.getContent());
        String bicValue = dc.getValueByName("BANK_BIC");
        Properties props = new Properties();
        // The item id is a fixed prefix followed by the BIC, and the loaded item's field "2" is
        // the value stored as BANK_CORR_ACC.
        props.put("TID", "1.russian_swift." + bicValue);
        try {
            KeyValueContent create = (KeyValueContent) new ReferenceItemLoader()
                    .handle(new ServiceRequest(null, null, props, null)).data;
            String corrAcc = (String) create.getFieldValue("2");
            context.put("BANK_CORR_ACC", corrAcc);
        } catch (ServiceException e) {
            throw new RuntimeException("Ошибка при получении информации о банке с БИКом: " + bicValue);
        }
    }
}
