/*
 * Supplies print-form data to the shared Jasper form container for offline use. The form map is
 * read from the "printer" resource, and a type counts as custom when stored print-form settings
 * exist for it. Lookups by type alone use the Russian locale.
 */
package com.melrinia.sinker.export;

import serial.CountersException;

import com.melrinia.ibank.print.util.AbstractJasperFormContainer;
import com.melrinia.ibank.print.util.JasperFormInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.PrintFormsSettings;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Возвращает данные о печатных формах по их кодам.
 */
public class OfflineJasperFormContainer extends AbstractJasperFormContainer {

    @Override
    public void addPrintFormInfoFromConstrDoc(Map<String, JasperFormInfo> jasperFormInfoMap) {
    }

    @Override
    public Map<String, Map<String, String>> getJasperForms() {
        Map<String, Object> jasperFormRef = Handler.getResource("printer", "ref/jasper_forms");
        if (jasperFormRef != null) {
            // The nested map is cast unchecked, so a resource without this key yields null, not an
            // empty map.
            return (Map<String, Map<String, String>>) jasperFormRef.get("jasper_forms");
        }

        return Collections.emptyMap();
    }

    @Override
    public boolean isCustomPrintForm(String type, Locale previewLocale) {
        // форма считается пользовательской, если для типа документа есть настройки печатных форм
        try {
            // The "doc/" prefix is stripped before lookup, so "doc/payment" is queried as
            // "payment".
            PrintFormsSettings settings = Handler.getIbankDao().findPrintFormsSettings(type.startsWith("doc/") ? type.substring(4) : type, 1);
            if (settings != null) {
                return true;
            }
        } catch (CountersException e) {
            // A failed lookup is only printed, and the type is then treated as not custom.
            e.printStackTrace();
        }
        return false;
    }

    public JasperFormInfo getJasperFormInfo(String docType) {
        return getJasperFormInfo(docType, AbstractJasperFormContainer.RU_LOCALE);
    }
}
