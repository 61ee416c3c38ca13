package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;
import com.melrinia.ui.KeyValueContent;

import java.math.BigDecimal;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AccountOperation extends JeevesOrm implements Comparable {

    // Ñ÷¸ò
    public int accountId;
    // Äàòà
    public Date date;
    // Êîä îïåðàöèè
    public String operationCode;
    // Äàòà ïëàòåæíîãî äîêóìåíòà
    public Date documentDate;
    // Íîìåð ïëàòåæíîãî äîêóìåíòà
    public String documentNumber;
    // Äåáåò
    public BigDecimal debit;
    // Êðåäèò
    public BigDecimal credit;
    // Ñ÷¸ò êîððåñïîíäåíòà
    public String corrAcc;
    // Íàèìåíîâàíèå Êîðð.
    public String corrName;
    // Èíí Êîðð.
    public String corrInn;
    // ÁÈÊ áàíêà êîðð.
    public String corrBankBic;
    // Ñ÷¸ò áàíêà Êîðð.
    public String corrBankAcc;
    // Íàèìåíîâàíèå áàíêà êîðð.
    public String corrBankName;
    // Íàçíà÷åíèå ïëàòåæà
    public String paymentPurpose;
    // Ñóììà â ðóáëÿõ ïðè îïåðàöèÿõ â â.â.
    public String rurOperAmount;
    // ÊÏÏ ïîëó÷àòåëÿ
    public String rcptKpp;
    // Íàèìåíîâàíèå ïëàòåëüùèêà
    public String zName;
    // ÈÍÍ ïëàòåëüùèêà
    public String zInn;
    // ÊÏÏ ïëàòåëüùèêà
    public String zKpp;
    // ÁÈÊ áàíêà ïëàòåëüùèêà
    public String zBankBic;
    // Ñ÷¸ò áàíêà ïëàòåëüùèêà
    public String zBankAcc;
    // Íàèìåíîâàíèå áàíêà ïëàòåëüùèêà
    public String zBankName;
    // Ðåçåðâíîå ïîëå 1
    public String rezField;
    // Ñîñòàâèòåëü ðàñ÷åòíîãî äîêóìåíòà
    public String chargeCreator;
    // Êîä êëàññèôèêàöèè äîõîäîâ áþäæåòà
    public String chargeKbk;
    // Êîä îêðóãà ïî ÎÊÀÒÎ
    public String chargeOkato;
    // Îñíîâàíèå íàëîã. ïëàòåæà
    public String chargeBasis;
    // Ïåðèîä íàëîã. ïëàòåæà
    public String chargePeriod;
    // Íîìåð äîêóìåíòà íà îñíîâàíèè êîòîðîãî âçûñêèâàåòñÿ íàëîã
    public String chargeNumDoc;
    // Äàòà äîêóìåíòà íà îñíîâàíèè êîòîðîãî âçûñêèâàåòñÿ íàëîã
    public String chargeDateDoc;
    // Òèï ïëàòåæà ïðè ïåðåâîäå íàëîãîâîé èíôîðìàöèè
    public String chargeType;
    // Ôàêòè÷åñêàÿ äàòà ïëàòåæà
    public Date valueDate;
    // Êîä áþäæåòíîé êëàññèôèêàöèè
    public String zzBudgetCode;
    // Óíèêàëüíûé èäåíòèôèêàòîð îïåðàöèè
    public String zzOperId;
    public String zzzClnAcc;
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
    public String zzzzzzNumPartialPay;//+num_partial_pay	 Нет	Номер частичного платежа,
    public Date zzzzzzPayDocDate;//+pay_doc_date Нет	Дата документа частичной оплаты,
    public BigDecimal zzzzzzRemainderSum;//+remainder_sum	Нет	Остаток суммы к оплате,
    public String zzzzzzPayDocCipher;//+pay_doc_cipher	Нет	Шифр документа
    public String zzzzzzPayDocNum;//+pay_doc_num	Да	Номер документа (req_doc_num)
    public String zzzzzzzDocCurrency;//Да	 Валюта документа
    public BigDecimal zzzzzzzDocSum;//Да	Сумма документа
    public String zzzzzzzOperationRef;//+operation_ref	Да	Ссылка на первоначальную операцию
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

    /**
     * SimpleDateFormat is not thread-safe, and these static instances are shared by all objects.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat sdfh = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public DefaultContent toDefaultContent(String account, Date date, DecimalFormat df) {
        return toDefaultContent(account, date, df, false);
    }

    /**
     * isDate chooses the day-only "OD" format; otherwise hours and minutes are added, e.g.
     * "05.03.2021 14:30".
     */
    public DefaultContent toDefaultContent(String account, Date date, DecimalFormat df, boolean isDate) {
        SimpleDateFormat sdf = (SimpleDateFormat) AccountOperation.sdf.clone();
        SimpleDateFormat sdfh = (SimpleDateFormat) AccountOperation.sdfh.clone();
        DefaultContent content = new DefaultContent("doc/extract");

        content.add("AC", account);
        content.add("OC", addFieldValue(operationCode)); // Êîä îïåðàöèè
        if (isDate) {
            // The date comes from the argument, not from the date field.
            content.add("OD", sdf.format(date)); // Äàòà îïåðàöèè
        } else {
            content.add("OD", sdfh.format(date)); // Äàòà îïåðàöèè
        }
        // "DD" and "VD" are left out entirely when null, while text fields are always written,
        // empty if unset.
        if (documentDate != null) {
            content.add("DD", sdf.format(documentDate)); // Äàòà ïëàòåæíîãî äîêóìåíòà
        }
        content.add("ND", addFieldValue(documentNumber)); // Íîìåð ïëàòåæíîãî äîêóìåíòà
        // Debit and credit go out as empty strings when absent so that both keys are always
        // present.
        content.add("D", debit != null ? df.format(debit) : ""); // Äåáåò
        content.add("C", credit != null ? df.format(credit) : ""); // Êðåäèò
        content.add("CA", addFieldValue(corrAcc)); // Ñ÷¸ò êîððåñïîíäåíòà
        content.add("CN", addFieldValue(corrName)); // Íàèìåíîâàíèå Êîðð.
        content.add("CI", addFieldValue(corrInn)); // Èíí Êîðð.
        content.add("CBB", addFieldValue(corrBankBic)); // ÁÈÊ áàíêà êîðð.
        content.add("CBN", addFieldValue(corrBankName)); // Íàèìåíîâàíèå áàíêà êîðð.
        content.add("NP", addFieldValue(paymentPurpose)); // Íàçíà÷åíèå ïëàòåæà
        content.add("RP", addFieldValue(rurOperAmount)); // Ñóììà â ðóáëÿõ ïðè îïåðàöèÿõ â â.â.
        content.add("RF", addFieldValue(rezField)); // Ðåçåðâíîå ïîëå 1
        content.add("UN", addFieldValue(zName)); // Íàèìåíîâàíèå ïëàò.
        content.add("UI", addFieldValue(zInn)); // Èíí ïëàò.
        content.add("UBB", addFieldValue(zBankBic)); // ÁÈÊ áàíêà ïëàò.
        content.add("UBA", addFieldValue(zBankAcc)); // Ñ÷¸ò áàíêà ïëàò.
        content.add("UBN", addFieldValue(zBankName)); // Íàèìåíîâàíèå áàíêà ïëàò.
        if (valueDate != null) {
            content.add("VD", sdf.format(valueDate)); // Äàòà îïåðàöèè
        }
        content.add("BC", addFieldValue(zzBudgetCode)); // Êîä áþäæåòíîé êëàññèôèêàöèè
        content.add("OPERID", addFieldValue(zzOperId)); // Óíèêàëüíûé èäåíòèôèêàòîð îïåðàöèè

        return content;

    }

    /**
     * Most null strings become empty fields, so the key is present; VD, PDD, RS, DS, IBD and CD
     * are left out entirely when their value is null.
     */
    public KeyValueContent toDefaultContent(String accountNumber, Date accountDate, DecimalFormat summFormat, DecimalFormat rateFormat, boolean isDetailOper) {
        DateFormat df = DateUtils.getSDF();
        KeyValueContent record = new KeyValueContent("doc/extract");

        record.putField("AC", accountNumber);
        record.putField("OC", addFieldValue(this.operationCode));
        // Detail operations show only the date; otherwise date and time are written. accountDate
        // must not be null here.
        record.putField("OD", isDetailOper ? df.format(accountDate) : DateUtils.getTSDF().format(accountDate));
        record.putField("DD", (this.documentDate != null ? df.format(this.documentDate) : ""));
        record.putField("ND", addFieldValue(this.documentNumber));
        // Debit and credit use summFormat and turn null into an empty field, so an operation
        // usually fills just one of D or C.
        record.putField("D", this.debit != null ? summFormat.format(this.debit) : "");
        record.putField("C", this.credit != null ? summFormat.format(this.credit) : "");
        record.putField("CA", addFieldValue(this.corrAcc));
        record.putField("CN", addFieldValue(this.corrName));
        record.putField("CI", addFieldValue(this.corrInn));
        record.putField("CBB", addFieldValue(this.corrBankBic));
        record.putField("CBA", addFieldValue(this.corrBankAcc));
        record.putField("CBN", addFieldValue(this.corrBankName));
        record.putField("NP", addFieldValue(this.paymentPurpose));
        // rurOperAmount is text and is parsed as a BigDecimal before formatting; a non-numeric
        // value throws NumberFormatException.
        record.putField("RP", StringUtils.isNotEmpty(this.rurOperAmount) ? summFormat.format(new BigDecimal(this.rurOperAmount)) : "");
        record.putField("CKPP", addFieldValue(this.rcptKpp));
        record.putField("CC", addFieldValue(this.chargeCreator));
        record.putField("CK", addFieldValue(this.chargeKbk));
        record.putField("CO", addFieldValue(this.chargeOkato));
        record.putField("CB", addFieldValue(this.chargeBasis));
        record.putField("CP", addFieldValue(this.chargePeriod));
        record.putField("CND", addFieldValue(this.chargeNumDoc));
        record.putField("CDD", addFieldValue(this.chargeDateDoc));
        record.putField("CT", addFieldValue(this.chargeType));
        record.putField("RF", addFieldValue(this.rezField)); 
        record.putField("UN", addFieldValue(this.zName));
        record.putField("UI", addFieldValue(this.zInn));
        record.putField("UKPP", addFieldValue(this.zKpp));
        record.putField("UBB", addFieldValue(this.zBankBic));
        record.putField("UBA", addFieldValue(this.zBankAcc));
        record.putField("UBN", addFieldValue(this.zBankName));
        record.putField("UA", addFieldValue(this.zzzClnAcc));
        if (this.valueDate != null) record.putField("VD", df.format(this.valueDate));
        record.putField("BC", addFieldValue(this.zzBudgetCode));
        
        record.putField("QUEUE", addFieldValue(this.zzzQueue));
        record.putField("KEY_ID", addFieldValue(this.zzzzKeyId));
        record.putField("SIGN", addFieldValue(this.zzzzSign));
        record.putField("SIGN_TS", addFieldValue(this.zzzzSignTs));
        record.putField("OWNER_KEY_INF", addFieldValue(this.zzzzOwneKeyInf));
        record.putField("OPERID", addFieldValue(this.zzzzOperId));
        record.putField("OPERATOR_ID", addFieldValue(this.zzzzOperatorId));
        record.putField("CONDITION_PAY_TYPE", addFieldValue(this.zzzzzConditionPayType));
        record.putField("CONDITION_PAY", addFieldValue(this.zzzzzConditionPay));
        record.putField("PT", addFieldValue(this.zzzzzPaymentType));
        record.putField("ADI", addFieldValue(this.zzzzzAppDocId));
        record.putField("ADT", addFieldValue(this.zzzzzAppDocType));
        record.putField("NPP", addFieldValue(this.zzzzzzNumPartialPay));
        record.putField("PDC", addFieldValue(this.zzzzzzPayDocCipher));
        // The wrap in addFieldValue has no effect, since format never returns null; the null check
        // on the date is what omits the key.
        if (this.zzzzzzPayDocDate != null) record.putField("PDD", addFieldValue(df.format(this.zzzzzzPayDocDate)));
        if (this.zzzzzzRemainderSum != null) record.putField("RS", addFieldValue(summFormat.format(this.zzzzzzRemainderSum)));
        record.putField("PDN", addFieldValue(this.zzzzzzPayDocNum));
        record.putField("DC", addFieldValue(this.zzzzzzzDocCurrency));
        if (this.zzzzzzzDocSum != null) record.putField("DS", addFieldValue(summFormat.format(this.zzzzzzzDocSum)));
        record.putField("REF", addFieldValue(this.zzzzzzzOperationRef));
        if (this.zzzzzzzzincomeBankDate != null) record.putField("IBD", df.format(this.zzzzzzzzincomeBankDate));
        if (this.zzzzzzzzcreditDate != null) record.putField("CD", df.format(this.zzzzzzzzcreditDate));
        record.putField("IDD", addFieldValue(this.zzzzzzzzzzdocumentId));
        record.putField("CODE", addFieldValue(this.zzzzzzzzzzzCode));
        record.putField("CDA", addFieldValue((this.zzzzzzzzzzzzCreditDebtAmount != null) ? summFormat.format(this.zzzzzzzzzzzzCreditDebtAmount) : ""));
        // The rate uses rateFormat, not summFormat, so its precision can differ from money
        // amounts.
        record.putField("RATE", addFieldValue((this.zzzzzzzzzzzzRate != null) ? rateFormat.format(this.zzzzzzzzzzzzRate) : ""));
        record.putField("REASON_PAYMENT", addFieldValue(this.zzzzzzzzzzzzReasonPayment));
        record.putField("REST", addFieldValue((this.zzzzzzzzzzzzRest != null) ? summFormat.format(this.zzzzzzzzzzzzRest) : ""));
        record.putField("OPERATION_UID", addFieldValue(this.zzzzzzzzzzzzzOperationUid));
        record.putField("HASH", addFieldValue(this.zzzzzzzzzoperHash));

        return record;
    }

    private String addFieldValue(String val) {
        return val == null ? "" : val;
    }

    /**
     * Compares by calendar day only, in the default time zone; time of day is ignored.
     */
    @Override
    public int compareTo(Object other) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Zeroing hours, minutes and seconds plus milliseconds below makes two times on the same
        // day compare as equal dates.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date currentDate = c.getTime();
        c.setTime(((AccountOperation) other).date);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date date2 = c.getTime();
        if (currentDate.before(date2)) {
            return -1;
        } else if (currentDate.after(date2)) {
            return 1;
        }

        // ïðè ñîâïàäåíèè äàò ñðàâíèâàåì ïî ñóììàì
        BigDecimal am1 = calcAmount(debit, credit);
        BigDecimal am2 = calcAmount(((AccountOperation) other).debit, ((AccountOperation) other).credit);

        // A debit (negative) always sorts before a credit (positive).
        if (am1.signum() != am2.signum()) {
            return am1.compareTo(am2);
        }
        switch (am1.signum()) {
            // Among debits the order is reversed, so the smaller debit comes first: -5 before -10.
            case -1: // ğàçíûé çíàê
                return -am1.compareTo(am2);
            default:
                return am1.compareTo(am2);

        }

    }

    /**
     * Âû÷èñëåíèå ñóììû îïåðàöèè
     */
    private BigDecimal calcAmount(BigDecimal debit, BigDecimal credit) {
        // Debit wins when both are set; if both are null the result is null and the signum calls
        // throw.
        return debit == null ? credit : debit.negate();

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

}
