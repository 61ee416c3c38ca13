package com.melrinia.ibank.print.document.content.zenit;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;
import java.util.StringJoiner;

public class ZenitCurrencyPaymentUserContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // Unlike the other fields, this text uses sumToVerbalByCurrency, and it is set before any
        // early return.
        userData.put("VERBAL_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(exportService,
                        (BigDecimal) exportDocument.get("AMOUNT"),
                        (String) exportDocument.get("AMOUNT_CURRENCY"),
                        true));

        // Не импортировали одни из доп полей для обязательных данных ПП. Значит, их нет. Клиенту их показывать и не нужно
        if (exportDocument.getValueByName("XCHG_OPER_TYPE") == null)
            return;
        //Получить код валютной операции двурядным способом вида N11,
        // где N1 — код вида валютной операции, 1 — код валютной операции
        userData.put("CO_CODE",
                exportDocument.<String>getValueByName("XCHG_OPER_TYPE") +
                        exportDocument.<String>getValueByName("XCHG_OPER_CODE"));

        //Получить признаки паспорта сделки(BP_1, BP_2,BP_3,BP_4,BP_5) по порядку через “/”
        StringJoiner sj = new StringJoiner("/");
        // Result example: "N1" + "1" gives "N11".
        String bargainPassportPart;
        // All five BP_ fields are needed; the first null ends the method and BARGAIN_PASSPORT is
        // not set. Example: "A/B/C/D/E".
        for (int i = 1; i <= 5; i++) {
            bargainPassportPart = exportDocument.<String>getValueByName("BP_" + i);
            if (bargainPassportPart == null)
                return;
            else
                sj.add(bargainPassportPart);
        }
        userData.put("BARGAIN_PASSPORT", sj.toString());
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // Recall uses currencySum2Verbal with false, not the method used in prepareContent.
        userData.put("VERBAL_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) userData.get("AMOUNT"), (String) userData.get("AMOUNT_CURRENCY"),
                        false));
    }
}
