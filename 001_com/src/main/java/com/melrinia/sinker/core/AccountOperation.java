package com.melrinia.sinker.core;

import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Операция по счёту
 *
 */
public class AccountOperation extends JeevesOrm {

 public int accountId;

 public Date   date;
 public Date   documentDate;
 public String operationCode;
 public String documentNumber;
 public BigDecimal debit;
 public BigDecimal credit;
 public String corrAcc;
 public String corrName;
 public String corrInn;//ЭД010
 public String corrBankBic;//ЭД020
 public String corrBankAcc;//ЭД030
 public String corrBankName;//ЭД040
 public String paymentPurpose; //назначение платежа
 public String rurOperAmount;//руб. сумма операции
 public String rcptKpp;//ЭД080
 public String zName;//client_name
 public String zInn;
 public String zKpp;
 public String zBankBic;//bank_bic
 public String zBankAcc;
 public String zBankName;
 public String rezField;//ЭД140

 //новые значения
 public String chargeCreator;//ЭД050, = PAY_2
 public String chargeKbk;
 public String chargeOkato;
 public String chargeBasis;
 public String chargePeriod;
 public String chargeNumDoc;
 public String chargeDateDoc;
 public String chargeType;
 public Date valueDate;

 //Допы
 public String zzBudgetCode; //SZ_PAYTXT
 public String zzzClnAcc;

 // ЭД115
 public String zzzQueue;

 public String zzzzKeyId;//+key_id	Да	Идентификатор ключа плательщика
 public String zzzzSignTs;//+sign_ts	Да	Дата формирования подписи
 public String zzzzSign;//SIGN	Да	Подпись от ЭД до основной части документа
 public String zzzzOwneKeyInf;//+owner_key_inf	 Да	Владелец открытого ключа
 public String zzzzOperId;//+operid	 Да	Идентификатор документа
 public String zzzzOperatorId;

 public String zzzzzConditionPayType;//+condition_pay_type 	 Нет	Тип условия платежа (zzz130)
 public String zzzzzConditionPay;//+condition_pay Нет	Условие платежа (zzz120)
 public String zzzzzPaymentType;//+payment_type Да	Вид платежа (zzz110)
 public String zzzzzAppDocId;//+sender_doc_id	 Нет	Идентификатор основного документа
 public String zzzzzAppDocType;//+sender_doc_type Нет	Тип основного документа

 //Поля платежного требования:
 public String zzzzzzNumPartialPay;//+num_partial_pay	 Нет	Номер частичного платежа,
                                   //если в документе указывается
                                   //документ, по которому производилась
                                   //частичная оплата (zzz210)
 public Date zzzzzzPayDocDate;//+pay_doc_date Нет	Дата документа частичной оплаты,
                                //если в документе указывается документ, по которому
                                //производилась частичная оплата (zzz220)
 public BigDecimal zzzzzzRemainderSum;//+remainder_sum	Нет	Остаток суммы к оплате,
                                  //если в документе указывается документ, по которому
                                  //производилась частичная оплата (zzz230)
 public String zzzzzzPayDocCipher;//+pay_doc_cipher	Нет	Шифр документа


 //Поля заявки на кредит/депозит (zzz180):
 public String zzzzzzPayDocNum;//+pay_doc_num	Да	Номер документа (req_doc_num)
 public String zzzzzzzDocCurrency;//Да	 Валюта документа
 public BigDecimal zzzzzzzDocSum;//Да	Сумма документа
 public String zzzzzzzOperationRef;//+operation_ref	Да	Ссылка на первоначальную операцию

 //Дополнительные поля
 public Date zzzzzzzzincomeBankDate;//INCOME_DATE Дата поступления в банк плательщика
 public Date zzzzzzzzcreditDate;//DEBIT_DATE	Дата списания со счета плательщика
 public String zzzzzzzzzzdocumentId;//IFDOC_ID	Идентификационная информация о документе
 public String zzzzzzzzzzzCode;//CODE_FOR_WFL	Код ВФЛ
 public BigDecimal zzzzzzzzzzzzCreditDebtAmount;//CREDIT_DEBT_AMOUNT	Сумма кредита/депозита
 public BigDecimal zzzzzzzzzzzzRate;//RATE	Плавающая ставка
 public String zzzzzzzzzzzzReasonPayment;//REASON_PAYMENT	Основание платежа
 public BigDecimal zzzzzzzzzzzzRest;//REST	Остаток

 public String zzzzzzzzzzzzzOperationUid;//OPERATION_UID	UID в АБС Барс
 public String zzzzzzzzzzzzzzOperContent;//OPER_CONTENT	Дополнительное описание операции
 public String zzzzzzzzzzzzzzzCodePurpose;//CODE_PURPOSE	Шифр отзыва
 public String zzzzzzzzzoperHash;//HASH 	Хеш-образ составных полей в кодировке Base64 по ГОСТ Р34.11-94 и ГОСТ Р34.10-2001

 public AccountOperation() {
  super();
 }

 /**
  * Builds the extract record; nullable text fields become "" so most keys are always present,
  * while VD, PDD, RS, DS, IBD and CD are added only when their value is set.
  */
 public Content toContent(
  String clientAccount,
  Date crDate,
  NumberFormat moneyFormat,
  NumberFormat nominalFormat, boolean isShortDate){

  DateFormat sdf = DateUtils.getSDF();

  Content c = new Content();

  c.put("Content-Type", "doc/extract");
  c.put("AC", clientAccount);
  c.put("OC", addFieldValue(operationCode));
  // isShortDate picks the date-only format over the timestamp format for the operation date.
  c.put("OD", isShortDate?sdf.format(crDate):DateUtils.getTSDF().format(crDate));
  c.put("DD", documentDate!=null?sdf.format(documentDate):"");//в ИБ here
  c.put("ND", addFieldValue(documentNumber));
  c.put("D", debit!=null?moneyFormat.format(debit):"");//какого формата сумма в ИБ?
  c.put("C", credit!=null?moneyFormat.format(credit):"");
  // Direction follows debit alone: any non-null debit, even zero, marks the operation as -1, and
  // otherwise it is 1.
  c.put("OPER_TYPE", debit!=null?"-1":"1");
  // Debit wins when both are set; with neither the amount is "".
  c.put("OPER_AMOUNT", debit!=null?moneyFormat.format(debit):credit!=null?moneyFormat.format(credit):"");
  // PD is always put with a null value.
  c.put("PD", null);
  c.put("CA", addFieldValue(corrAcc));
  c.put("CN", addFieldValue(corrName));
  c.put("CI", addFieldValue(corrInn));
  c.put("CBB", addFieldValue(corrBankBic));
  c.put("CBA", addFieldValue(corrBankAcc));
  c.put("CBN", addFieldValue(corrBankName));
  c.put("NP", addFieldValue(paymentPurpose));
  // rurOperAmount is stored as text, so it is parsed here; a non-numeric value throws
  // NumberFormatException.
  if (StringUtils.isNotEmpty(rurOperAmount)) {
    c.put("RP", moneyFormat.format(new BigDecimal(rurOperAmount)));
  } else {
    c.put("RP", "");
  }
  c.put("CKPP",addFieldValue(rcptKpp));
  c.put("CC",	addFieldValue(chargeCreator));
  c.put("CK",	addFieldValue(chargeKbk));
  c.put("CO",	addFieldValue(chargeOkato));
  c.put("CB",	addFieldValue(chargeBasis));
  c.put("CP",	addFieldValue(chargePeriod));
  c.put("CND",addFieldValue(chargeNumDoc));
  c.put("CDD",addFieldValue(chargeDateDoc));
  c.put("CT",	addFieldValue(chargeType));
  c.put("RF",	addFieldValue(rezField));
  c.put("UN",	addFieldValue(zName));
  c.put("UI",	addFieldValue(zInn));
  c.put("UKPP",addFieldValue(zKpp));
  c.put("UBB", addFieldValue(zBankBic));
  c.put("UBA", addFieldValue(zBankAcc));
  c.put("UBN", addFieldValue(zBankName));
  c.put("UA",	addFieldValue(zzzClnAcc));

  if (valueDate!=null){
    c.put("VD", sdf.format(valueDate));
  }

  c.put("BC",				addFieldValue(zzBudgetCode));
  c.put("QUEUE",		addFieldValue(zzzQueue));
  c.put("KEY_ID", 	addFieldValue(zzzzKeyId));
  c.put("SIGN",			addFieldValue(zzzzSign));
  c.put("SIGN_TS", 	addFieldValue(zzzzSignTs));
  c.put("OWNER_KEY_INF",	addFieldValue(zzzzOwneKeyInf));
  c.put("OPERID", 								addFieldValue(zzzzOperId));
  c.put("OPERATOR_ID", 						addFieldValue(zzzzOperatorId));
  c.put("CONDITION_PAY_TYPE", 		addFieldValue(zzzzzConditionPayType));
  c.put("CONDITION_PAY", 					addFieldValue(zzzzzConditionPay));
  c.put("PT", 										addFieldValue(zzzzzPaymentType));
  c.put("ADI", 										addFieldValue(zzzzzAppDocId));
  c.put("ADT", 										addFieldValue(zzzzzAppDocType));
  c.put("NPP", 										addFieldValue(zzzzzzNumPartialPay));
  c.put("PDC", 										addFieldValue(zzzzzzPayDocCipher));
  if (zzzzzzPayDocDate!=null){
    // The date is already non-null here, so the addFieldValue wrapper never changes it.
    c.put("PDD", 									addFieldValue(sdf.format(zzzzzzPayDocDate)));
  }
  if (zzzzzzRemainderSum!=null){
    c.put("RS", 	addFieldValue(moneyFormat.format(zzzzzzRemainderSum)));
  }
  c.put("PDN", 	addFieldValue(zzzzzzPayDocNum));
  c.put("DC", 	addFieldValue(zzzzzzzDocCurrency));
  if (zzzzzzzDocSum!=null){
    c.put("DS", addFieldValue(moneyFormat.format(zzzzzzzDocSum)));
  }
  c.put("REF", addFieldValue(zzzzzzzOperationRef));
  if (zzzzzzzzincomeBankDate!=null){
    c.put("IBD", sdf.format(zzzzzzzzincomeBankDate));
  }
  if (zzzzzzzzcreditDate!=null){
    c.put("CD", sdf.format(zzzzzzzzcreditDate));
  }

  c.put("IDD",	addFieldValue(zzzzzzzzzzdocumentId));
  c.put("CODE",	addFieldValue(zzzzzzzzzzzCode));
  // The amount is formatted before the null-to-empty step, so a null amount yields "".
  c.put("CDA",	addFieldValue(zzzzzzzzzzzzCreditDebtAmount!=null?moneyFormat.format(zzzzzzzzzzzzCreditDebtAmount):""));
  // The rate uses the nominal format, unlike the money amounts around it.
  c.put("RATE", addFieldValue(zzzzzzzzzzzzRate!=null?nominalFormat.format(zzzzzzzzzzzzRate):""));
  c.put("REASON_PAYMENT", addFieldValue(zzzzzzzzzzzzReasonPayment));
  c.put("REST",									addFieldValue(zzzzzzzzzzzzRest!=null?moneyFormat.format(zzzzzzzzzzzzRest):""));
  c.put("OPERATION_UID",				addFieldValue(zzzzzzzzzzzzzOperationUid));
  c.put("HASH",                 addFieldValue(zzzzzzzzzoperHash));
  c.put("OPER_CONTENT", 				addFieldValue(zzzzzzzzzzzzzzOperContent));
  c.put("CODE_PURPOSE",	addFieldValue(zzzzzzzzzzzzzzzCodePurpose));

  return c;
 }

 /**
  * Maps null to "" so the content never carries null for these keys.
  */
 private String addFieldValue(String value) {
  if (value==null) return "";

  return value;
 }
}
