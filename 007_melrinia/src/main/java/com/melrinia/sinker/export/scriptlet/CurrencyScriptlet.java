/*
 * Resolves a currency identifier against the "currency" thesaurus table for report scriptlets. The
 * three name getters and the code getter match the identifier in the ISO_CODE column, and the ISO
 * code getter matches it in CODE instead. All five go through one private helper, which turns a
 * result that isNullOrEmpty reports into null.
 */
package com.melrinia.sinker.export.scriptlet;

import com.melrinia.ui.ThesaurusManager;
import com.melrinia.ibank.export.scriptlet.GlobalScriptlet;

/**
 * Может использоваться для конвертирования ISO кода валюты в ее наименование в именительном-родительном-винительном падежах
 */
public class CurrencyScriptlet extends GlobalScriptlet {
    @Override
    public String getNominativeCurrencyName(String objectId) {
        return lookupCurrency(objectId, "NAME", "ISO_CODE");
    }

    @Override
    public String getGenitiveCurrencyName(String objectId) {
        return lookupCurrency(objectId, "NAME_R", "ISO_CODE");
    }

    @Override
    public String getAccusativeCurrencyName(String objectId) {
        return lookupCurrency(objectId, "NAME_V", "ISO_CODE");
    }

    @Override
    public String getCurrencyCode(String objectId) {
        return lookupCurrency(objectId, "CODE", "ISO_CODE");
    }

    @Override
    public String getCurrencyISOCode(String objectId) {
        // Reverse direction: the identifier is taken as a CODE value, and the matching ISO_CODE is
        // returned.
        return lookupCurrency(objectId, "ISO_CODE", "CODE");
    }

    private String lookupCurrency(String objectId, String objectCode, String mapCode) {
        // objectCode names the column whose value is wanted and mapCode the column matched against
        // objectId; the cast assumes that column holds Strings.
        final String result = (String) ThesaurusManager.getInstance().find("currency").findValue(objectCode, mapCode, objectId);
        return isNullOrEmpty(result) ? null : result;
    }
}
