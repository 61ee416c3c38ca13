package com.melrinia.imp.core.converter.ufebs;

/**
 * Набор полей документа УФЭБС, с которыми работает конвертор
 *
 */
interface FormatUfebsKey {

    /** Дата выписки */
    String ACC_DOC_DATE = "ED101.AccDoc.AccDocDate";

    /** №/номер выписки */
    String ACC_DOC_NO = "ED101.AccDoc.AccDocNo";

    /** Вид платежа (240 или 480 – электронно) */
    String PAYT_KIND = "ED101.PaytKind";

    /** ИНН плательщика */
    String PAYER_INN = "ED101.Payer.INN";

    /** Лицевой счет плательщика */
    String PAYER_PERSONAL_ACC = "ED101.Payer.PersonalAcc";

    /** Наименование плательщика */
    String PAYER_NAME = "ED101.Payer.Name";

    /** БИК банка плательщика */
    String PAYER_BIC = "ED101.Payer.Bank.BIC";

    /** Номер корреспондентского счета банка плательщика */
    String PAYER_CORRESP_ACC = "ED101.Payer.Bank.CorrespAcc";

    /** КПП плательщика */
    String PAYER_KPP = "ED101.Payer.KPP";

    /** ИНН получателя */
    String PAYEE_INN = "ED101.Payee.INN";

    /** Лицевой счет получателя */
    String PAYEE_PERSONAL_ACC = "ED101.Payee.PersonalAcc";

    /** Наименование получателя */
    String PAYEE_NAME = "ED101.Payee.Name";

    /** БИК банка получателя */
    String PAYEE_BIC = "ED101.Payee.Bank.BIC";

    /** Номер корреспондентского счета банка получателя */
    String PAYEE_CORRESP_ACC = "ED101.Payee.Bank.CorrespAcc";

    /** КПП получателя */
    String PAYEE_KPP = "ED101.Payee.KPP";

    /** Вид операции */
    String TRANS_KIND = "ED101.TransKind";

    /** Очередность платежа */
    String PRIORITY = "ED101.Priority";

    /** Назначение платежа */
    String PURPOSE = "ED101.Purpose";

    /** Код вида дохода */
    String CODE_PURPOSE = "ED101.CodePurpose";

    /** Статус составителя */
    String DEPARTMENTAL_INFO_DRAWER_STATUS = "ED101.DepartmentalInfo.DrawerStatus";


    /** Код бюджетной классификации */
    String DEPARTMENTAL_INFO_CBC = "ED101.DepartmentalInfo.CBC";

    /** Код по ОКТМО */
    String DEPARTMENTAL_INFO_OKATO = "ED101.DepartmentalInfo.OKATO";

    /** Основание платежа */
    String DEPARTMENTAL_INFO_PAYT_REASON = "ED101.DepartmentalInfo.PaytReason";

    /** Налоговый период, код */
    String DEPARTMENTAL_INFO_TAX_PERIOD = "ED101.DepartmentalInfo.TaxPeriod";

    /** Номер документа */
    String DEPARTMENTAL_INFO_DOC_NO = "ED101.DepartmentalInfo.DocNo";

    /** Дата документа */
    String DEPARTMENTAL_INFO_DOC_DATE = "ED101.DepartmentalInfo.DocDate";

    /** Тип платежа */
    String DEPARTMENTAL_INFO_TAX_PAYT_KIND = "ED101.DepartmentalInfo.TaxPaytKind";

    /** Уникальный идентификатор платежа(УИП) */
    String PAYMENT_ID = "ED101.PaymentID";
    /**
     * Сумма платежа (в рублях)
     */
    String AMOUNT = "ED101.Sum";

    /**
     * Номер ЭД
     */
    String ED_NO = "ED101.EDNo";

    /**
     * Дата ЭД
     */
    String ED_DATE = "ED101.EDDate";

    /**
     * Автор составитель
     */
    String ED_AUTHOR = "ED101.EDAuthor";
}
