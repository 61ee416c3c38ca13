/*
 * Adds the currency name for a contract bargain passport, looking up the code from content slot 26
 * by ISO code.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.CurrencyLookup;

import java.util.Map;

/**
 * Заполнения наименования валюты для паспорта сделки по контракту
 */

public class BargainPassportContractUserContentPreparer implements IUserDataContentPreparer {

    /**
     * Three uppercase Latin letters; numeric or other codes skip the lookup and leave
     * CURRENCY_CODE_NAME unset.
     */
    private static final String CURRENCY_CODE_PATTERN = "[A-Z]{3}";

    public void prepare(PersistentDocument doc, Map content) {
        Object[] docContent = doc.getContent();
        String currencyCode = (String) docContent[26];
        // Slot 26 must hold a non-null String, otherwise the matches call throws.
        if (currencyCode.matches(CURRENCY_CODE_PATTERN)) {
            try {
                CurrencyInfo info = CurrencyLookup.findByIsoCode(currencyCode);
                // An unknown code yields no entry rather than an error; a lookup failure becomes
                // an unchecked exception naming the code.
                if (info != null) {
                    content.put("CURRENCY_CODE_NAME", info.name);
                }
            } catch (ServiceException e) {
                throw new RuntimeException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u0438 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f \u0432\u0430\u043b\u044e\u0442\u044b \u043f\u043e \u0435\u0435 ISO-\u043a\u043e\u0434\u0443: "
                                            + currencyCode);
            }

        }
    }
}
