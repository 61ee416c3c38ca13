package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Начисление (ГИС ГМП)
 */
public class StateCharge extends JeevesOrm
{

    // Основная информация по начислению
    /** Уникальный идентификатор начисления (supplierBillID) */
    public String uin;
    /** Дата выставления (SupplierBillDate) */
    public Date chargeDate;
    /** Назначение (description) */
    public String description;
    /** Подлежит оплате до (EndDate) */
    public Date validUntil;
    /** Сумма (totalAmount) */
    public BigDecimal amountTotal;
    /** Сумма к оплате */
    public BigDecimal amountToPay;
    // Получатель (payee)
    /** Наименование (name) */
    public String recipientName;
    /** ИНН (inn) */
    public String recipientInn;
    /** КПП (kpp) */
    public String recipientKpp;
    /** ОГРН (ogrn) */
    public String recipientOgrn;
    /**счет получателя(PayeeAccount)*/
    public String recipientAccount;
    /**
     * Has no comment of its own and is separate from recipientAccount.
     */
    public String recipientSubAccount;
    /**наименование банка получателя*/
    public String recipientBankName;
    /**корреспондентский счет банка получателя(bankData.corrAccount)*/
    public String recipientBankAccount;
    /**БИК банка получателя(bankData.bik)*/
    public String recipientBankBic;
    /**
     * Адреса получателя.
     */
    public Table recipientAddresses;
    /**
     * Контакты получателя
     */
    public Table recipientContacts;

    /**
     * Single contact string kept apart from the recipientContacts table.
     */
    public String recipientContact;

    /** КБК */
    public String kbk;
    /** OKATO */
    public String okato;

    //Информация об оплате
    /** Статус плательщика (payerIdentifier.StatusPayer) */
    public String payerStatus;
    /** КПП плательщика (payerIdentifier.kpp) */
    public String payerKpp;
    /** ИНН плательщика (payerIdentifier.inn) */
    public String payerInn;
    /** Код вида платежа (paymentTypeInfo.code)*/
    @Deprecated
    public String paymentTypeCode;
    /** Основание платежа */
    public String paymentBasis;
    /**Налоговый период оплаты*/
    public String paymentTaxPeriod;
    /** Номер документа */
    public String paymentDocNumber;
    /** Дата документа */
    public String paymentDocDate;

    /** Список связанных УИН, разделенных запятой (linkedBillsIDs.supplierBillID)*/
    public String zLinkedUins;

}
