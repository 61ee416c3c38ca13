/*
 * Fills the salary-card opening form with readable labels for document codes and a list of
 * requested extra services. It also adds a formatted SNILS and the voucher and mail address
 * values. Each value is read on its own, so the steps do not depend on their order. IS_RESIDENT,
 * GENDER and ADDITIONAL are always written; the other values are written only when their source
 * field is present.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.VoucherType;
import com.melrinia.ibank.print.util.SalaryUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Класс подготовки контента для заявления на открытие зарплатной карты. Заполняет поля печатной
 * формы словесными значениями (резидентство, пол, тип комиссии, дополнительные услуги, СНИЛС и пр.).
 */
public class SalaryOpenCardContentPreparer implements IUserDataContentPreparer {

    private static final String SNILS_TEMPLATE = "{0}-{1}-{2} {3}";

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> result) {

        // Only the string "1" selects the first label; any other value or an absent field prints
        // "Нерезидент" or "Мужской".
        result.put("IS_RESIDENT", "1".equals(document.getValueByName("IS_RESIDENT")) ? "Резидент" : "Нерезидент");
        result.put("GENDER", "1".equals(document.getValueByName("GENDER")) ? "Женский" : "Мужской");
        String code = document.getValueByName("COMISSION_TYPE");
        if (code != null) {
            result.put("COMISSION_TYPE", "1".equals(code) ? "Сотрудник" : "Работодатель");
        }

        List<String> additional = new ArrayList<>();
        if ("1".equals(document.getValueByName("MOBILE_INFO"))) {
            additional.add("Просим направлять уведомления на указанный мобильный телефон");
        }
        if ("1".equals(document.getValueByName("EMAIL_INFO"))) {
            additional.add("Просим направлять уведомления на указанный e-mail");
        }
        if ("1".equals(document.getValueByName("WEB_INFO"))) {
            additional.add("Просим создать учетную запись Интернет-Банка");
        }
        // The requested services are joined with newlines in a fixed order: mobile, then e-mail,
        // then internet bank.
        result.put("ADDITIONAL", Util.join(additional, "\n"));

        String snils = document.getValueByName("SNILS");

        if (snils != null) {
            // SNILS must have at least 9 characters, or substring throws. For example,
            // "12345678901" becomes "123-456-789 01", and everything after the ninth character
            // goes into the last group.
            String modifiedSnils = MessageFormat.format(SNILS_TEMPLATE, snils.substring(0, 3), snils.substring(3, 6), snils.substring(6, 9),
                    snils.substring(9));
            result.put("SNILS", modifiedSnils);
        }

        code = document.getValueByName("VOUCHER_DOC_TYPE");
        if (code != null) {
            result.put("VOUCHER_TYPE_VALUE", VoucherType.valueByCode(code).getName());
        }
        // The mail address is built only when a mail country was entered.
        if (document.get("ADDRESS_INFO_MAIL_COUNTRY") != null) {
            result.put("ADDRESS_INFO_MAIL_OTHER", SalaryUtils.makeAddressString("ADDRESS_INFO_MAIL_", document));
        }
    }
}
