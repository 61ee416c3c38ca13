/*
 * Puts two values for an investment notice into the context: the title of the application type
 * whose numeric code is stored in the TYPE field, and a fixed deal name.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.ui.ApplicationType;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;

import java.util.Map;

public class MMBankInvestmentNoticeContentPreparer implements IUserDataContentPreparer {

    private static final String DEPOSIT_DEAL_NAME = "Сделка на размещение средств";

    @Override
    public void prepare(PersistentDocument doc, Map context) {
        DocumentContent dc = RecordConverter.buildRecord(doc.getType(), doc.getContent());
        // TYPE must hold a decimal integer; an empty or missing value makes Integer.valueOf throw
        // NumberFormatException.
        int applicationType = Integer.valueOf(dc.getValueByName("TYPE"));
        context.put("TYPE_DESC", ApplicationType.valueOf(applicationType).getTitle());
        context.put("DOC_NAME", DEPOSIT_DEAL_NAME);
    }
    
}
