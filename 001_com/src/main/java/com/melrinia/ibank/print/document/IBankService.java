package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Date;

/**
 * Сэрвис предоставляет методы для получения бизнес-данных относительно банков
 */
public interface IBankService {

    /**
     * Получить данные банка по наименованию
     */
    InfBank getBankInfoByName(String name);

    /**
     * Получить данные банка из справочника, на основе данных документа
     */
    InfBank getBankInfoFromRef(InfExportDocument document);

    /**
     * Получить данные банка из истории
     */
    InfBank getBankInfoFromHistory(Date cutDate, Long aheadRefId);

    /**
     * Получить код банка БИК
     */
    String getBicCode(InfExportDocument document);

    /**
     * Получить корр.счет из информации по банку
     */
    String getBankCorrAcc(InfExportDocument document);
}
