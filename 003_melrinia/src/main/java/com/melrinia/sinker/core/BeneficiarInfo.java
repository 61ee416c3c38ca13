package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class BeneficiarInfo {

    public String rcpt_name;        // Наименование получателя средств
    public String rcpt_account;     // Счёт получателя
    public String intermed_bnk_name;        // Наименование промежуточного банка
    public String intermed_bnk_bic;         // BIC промежуточного банка
    public String intermed_bnk_bic_type;        // Тип кода промежуточного банка
    public String intermed_bnk_country_code;        // Код страны промежуточного банка
    public String intermed_bnk_country;     // Страна промежуточного банка
    public String intermed_bnk_city;        // Город промежуточного банка
    public String intermed_bnk_addr;        // Адрес промежуточного банка
    public String rcpt_bnk_name;            // Наименование банка-получателя
    public String rcpt_bnk_account;         // Корреспондентский счёт банка-получателя
    public String rcpt_bnk_bic;             // BIC банка-получателя
    public String rcpt_bnk_bic_type;        // Тип кода банка-получателя
    public String rcpt_bnk_country_code;    // Код страны банка-получателя
    public String rcpt_bnk_country;         // Страна банка-получателя
    public String rcpt_bnk_city;            // Город банка-получателя
    public String rcpt_bnk_addr;            // Адрес банка-получателя
    public String rcpt_country_code;        // Код страны получателя
    public String rcpt_country;             // Страна получателя
    public String rcpt_city;                // Город получателя
    public String rcpt_addr;                // Адрес получателя
    public String rcpt_bnk_iban;            // IBAN банка-получателя

    public BeneficiarInfo() {
    }

    /**
     * The given content must use the numeric keys "0" to "21"; named keys such as RCPT_NAME are
     * not read.
     */
    public BeneficiarInfo(DefaultContent dc) {
        fromDefaultContent(dc);
    }

    /**
     * Null fields are passed to add unchanged. Key order here starts with the recipient, unlike
     * the positional order, which starts with the intermediary bank.
     */
    public DefaultContent toDefaultContent() {
        DefaultContent dc = new DefaultContent("ref/beneficiaries");

        dc.add("RCPT_NAME", rcpt_name);
        dc.add("RCPT_ACCOUNT", rcpt_account);
        dc.add("INTERMED_BNK_NAME", intermed_bnk_name);
        dc.add("INTERMED_BNK_BIC", intermed_bnk_bic);
        dc.add("INTERMED_BNK_BIC_TYPE", intermed_bnk_bic_type);
        dc.add("INTERMED_BNK_COUNTRY_CODE", intermed_bnk_country_code);
        dc.add("INTERMED_BNK_COUNTRY", intermed_bnk_country);
        dc.add("INTERMED_BNK_CITY", intermed_bnk_city);
        dc.add("INTERMED_BNK_ADDR", intermed_bnk_addr);
        dc.add("RCPT_BNK_NAME", rcpt_bnk_name);
        dc.add("RCPT_BNK_ACCOUNT", rcpt_bnk_account);
        dc.add("RCPT_BNK_BIC", rcpt_bnk_bic);
        dc.add("RCPT_BNK_BIC_TYPE", rcpt_bnk_bic_type);
        dc.add("RCPT_BNK_COUNTRY_CODE", rcpt_bnk_country_code);
        dc.add("RCPT_BNK_COUNTRY", rcpt_bnk_country);
        dc.add("RCPT_BNK_CITY", rcpt_bnk_city);
        dc.add("RCPT_BNK_ADDR", rcpt_bnk_addr);
        dc.add("RCPT_COUNTRY_CODE", rcpt_country_code);
        dc.add("RCPT_COUNTRY", rcpt_country);
        dc.add("RCPT_CITY", rcpt_city);
        dc.add("RCPT_ADDR", rcpt_addr);
        dc.add("RCPT_BNK_IBAN", rcpt_bnk_iban);

        return dc;
    }

    // порядок значений соответствует индексам, читаемым в fromDefaultContent
    public DocumentData toDocumentContent() {
        // The recipient block sits in the middle of the array. For example, intermed_bnk_name is
        // at 0, rcpt_bnk_name at 7, rcpt_name at 15, rcpt_account at 16 and rcpt_bnk_iban at 21.
        return DocumentTypes.createDocumentData("beneficiar",
                new Object[]{intermed_bnk_name,intermed_bnk_bic,intermed_bnk_bic_type,intermed_bnk_country_code,intermed_bnk_country,intermed_bnk_city,intermed_bnk_addr,
                        rcpt_bnk_name,rcpt_bnk_account,rcpt_bnk_bic,rcpt_bnk_bic_type,rcpt_bnk_country_code,rcpt_bnk_country,rcpt_bnk_city,rcpt_bnk_addr,
                        rcpt_name,rcpt_account,rcpt_country_code,rcpt_country,rcpt_city,rcpt_addr,rcpt_bnk_iban});
    }

    public void fromDefaultContent(DefaultContent dc) {

        // Each assignment stands alone, so the descending order from 21 to 0 has no effect on the
        // result.
        rcpt_bnk_iban = dc.getValue("21");
        rcpt_addr = dc.getValue("20");
        rcpt_city = dc.getValue("19");
        rcpt_country = dc.getValue("18");
        rcpt_country_code = dc.getValue("17");
        rcpt_account = dc.getValue("16");
        rcpt_name = dc.getValue("15");
        rcpt_bnk_addr = dc.getValue("14");
        rcpt_bnk_city = dc.getValue("13");
        rcpt_bnk_country = dc.getValue("12");
        rcpt_bnk_country_code = dc.getValue("11");
        rcpt_bnk_bic_type = dc.getValue("10");
        rcpt_bnk_bic = dc.getValue("9");
        rcpt_bnk_account = dc.getValue("8");
        rcpt_bnk_name = dc.getValue("7");
        intermed_bnk_addr = dc.getValue("6");
        intermed_bnk_city = dc.getValue("5");
        intermed_bnk_country = dc.getValue("4");
        intermed_bnk_country_code = dc.getValue("3");
        intermed_bnk_bic_type = dc.getValue("2");
        intermed_bnk_bic = dc.getValue("1");
        intermed_bnk_name = dc.getValue("0");
    }
}
