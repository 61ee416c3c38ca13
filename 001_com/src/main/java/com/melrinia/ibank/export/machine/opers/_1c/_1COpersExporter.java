/*
 * Writes bank statement operations as text in the 1CClientBankExchange key=value format. Each line
 * is CRLF-terminated and encoded in Cp1251. A caller is expected to call exportBeginAndHeaders
 * once, then exportTopics one or more times, then exportEnd, because the file layout follows the
 * order of calls and nothing here enforces it. Each document section takes values from one row
 * map, and when the row lacks owner or bank details it falls back to organization and account data
 * fetched through the helper. Every failure is rethrown as a RuntimeException carrying ERROR_MSG.
 */
package com.melrinia.ibank.export.machine.opers._1c;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class _1COpersExporter {

    private static final String OPERATION_CUR = "OPERATION_CUR";
    /**
     * Written as the ВерсияФормата header value.
     */
    private static final String FORMAT_VERSION = "1.03";
    private static final String _1C_ENCODING = "Windows";
    private static final String ERROR_MSG = "Ошибка при экспорте выписки";
    
    /**
     * Target of every write. This class never flushes or closes it, so the caller owns its
     * lifecycle.
     */
    private OutputStream outputStream;
    /**
     * Supplies operation descriptions plus organization and account details. It is queried once
     * per exportTopics call, not once per row.
     */
    private _1COpersExporterHelper helper;

    public _1COpersExporter(_1COpersExporterHelper helper,
            OutputStream outputStream) {
        super();
        this.helper = helper;
        this.outputStream = outputStream;
    }

    /**
     * Writes the file header and one СекцияРасчСчет block per statement map, in collection order.
     * An empty collection makes iterator().next() throw NoSuchElementException, which is wrapped
     * like every other failure.
     */
    public void exportBeginAndHeaders(Collection<Map<String, String>> statements) {
        try {
            // Начальные данные
            writeLine("1CClientBankExchange");//$NON-NLS-1$
            writeKeyValue("ВерсияФормата" ,FORMAT_VERSION);//$NON-NLS-1$
            writeKeyValue("Кодировка", _1C_ENCODING);// $NON-NLS-1$ Windows
            // One Date instance feeds both the creation date and the creation time, so the two
            // always describe the same moment.
            Date cal = new Date();
            writeKeyValue("ДатаСоздания", MachineExportUtils.formatDate(cal));
            writeKeyValue("ВремяСоздания", MachineExportUtils.formatDate(cal, "HH:mm:ss"));//$NON-NLS-1$ //$NON-NLS-2$

            // Использую данные самого первого отчета
            Map firstStatemet = (Map) statements.iterator().next();
            // The overall period (BD/ED) comes only from the first statement. The account list
            // that follows then names every statement's AC.
            writeKeyValue("ДатаНачала", (String) firstStatemet.get("BD"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ДатаКонца", (String) firstStatemet.get("ED"));//$NON-NLS-1$ //$NON-NLS-2$
            for (Map statement : statements) {
                writeKeyValue("РасчСчет", (String) statement.get("AC"));//$NON-NLS-1$ //$NON-NLS-2$
            }

            // Секция расчётного счёта
            for (Map statement : statements) {
                writeLine("СекцияРасчСчет");//$NON-NLS-1$
                writeKeyValue("ДатаНачала", (String) statement.get("BD"));//$NON-NLS-1$ //$NON-NLS-2$
                writeKeyValue("ДатаКонца", (String) statement.get("ED"));//$NON-NLS-1$ //$NON-NLS-2$
                writeKeyValue("РасчСчет", (String) statement.get("AC"));//$NON-NLS-1$ //$NON-NLS-2$

                // Итоговые значения по счёту
                writeKeyValue("НачальныйОстаток",(String) statement.get("IB"));//$NON-NLS-1$ //$NON-NLS-2$
                writeKeyValue("ВсегоПоступило", (String) statement.get("CV"));//$NON-NLS-1$ //$NON-NLS-2$
                writeKeyValue("ВсегоСписано", (String) statement.get("DV"));//$NON-NLS-1$//$NON-NLS-2$
                writeKeyValue("КонечныйОстаток", (String) statement.get("OB"));//$NON-NLS-1$//$NON-NLS-2$

                writeLine("КонецРасчСчет");//$NON-NLS-1$
            }
        } catch (Exception e) {
            throw new RuntimeException(ERROR_MSG, e);
        }
    }

    /**
     * Builds the fallback data once, then writes one document section per row until the iterator
     * is exhausted. A failure mid-way leaves the sections already written in the stream.
     */
    public void exportTopics(OpersExportInfo info, Iterator<Map<String, String>> iterator) {
        try {
            Map<String, String> additionInfo = prepareAdditionalInfo(info);
            while (iterator.hasNext()) {
                Map<String, String> values = iterator
                .next();
                writeDocumentSection(values, additionInfo);
            }

        } catch (Exception e) {
            throw new RuntimeException(ERROR_MSG, e);
        }
    }

    /**
     * Must come last: it closes the file with the terminating marker line.
     */
    public void exportEnd() {
        try {
            writeLine("КонецФайла");//$NON-NLS-1$
        } catch (IOException e) {
            throw new RuntimeException(ERROR_MSG, e);
        }
    }

    /**
     * Writes one СекцияДокумент…КонецДокумента block. Whether the account owner is payer or
     * receiver is decided by which amount field holds the sum.
     */
    private void writeDocumentSection(Map<String, String> values,
            Map<String, String> additionInfo) throws IOException {
        // The section header value is the helper's description for the row's OC code and the
        // account currency.
        writeKeyValue("СекцияДокумент", helper.getOperationDescription( // $NON-NLS-1$
        values.get("OC"), // код операции
        additionInfo.get(OPERATION_CUR) // валюта
        ));

        writeKeyValue("Номер", values.get("ND")); //$NON-NLS-1$ //$NON-NLS-2$
        writeKeyValue("Дата", values.get("DD")); //$NON-NLS-1$ //$NON-NLS-2$
        String sum = values.get("C");//приход// $NON-NLS-1$
        // A blank C means the D amount is used and the owner is the payer. For example, C="" and
        // D="150.00" give Сумма=150.00 with the owner in the Плательщик fields.
        boolean isSumEmpty = MachineExportUtils.isBlank(sum);
        if (isSumEmpty) {
            sum = values.get("D");//расход// $NON-NLS-1$
        }
        writeKeyValue("Сумма", sum); //$NON-NLS-1$

        /**
         * Наполнение данными owner'a
         */
        String owName = values.get("UN"); //$NON-NLS-1$
        String owInn = null;
        String owKpp = null;
         
        // Name, INN and KPP are taken as one group. If UN is present in the row, a missing UI is
        // not filled from the organization data.
        if(MachineExportUtils.isNotBlank(owName)){
            
            owInn = values.get("UI"); //$NON-NLS-1$
            owKpp = values.get("UKPP"); //$NON-NLS-1$
        } else {
            // берем из дополнительной информации
            owName = additionInfo.get("UN"); //$NON-NLS-1$
            owInn = additionInfo.get("UI"); //$NON-NLS-1$
            owKpp = additionInfo.get("UKPP"); //$NON-NLS-1$
        }
        
        String owBankBIC = values.get("UBB"); //$NON-NLS-1$
        String owBankName = null;
        String owBankCorAcc = null;
        // Bank details follow the same rule, keyed on UBB: name and correspondent account come
        // from wherever the BIC came from.
        if(MachineExportUtils.isNotBlank(owBankBIC)) {
            owBankName = values.get("UBN"); //$NON-NLS-1$
            owBankCorAcc = values.get("UBA"); //$NON-NLS-1$
            
        }else {
            // берем из дополнительной информации
            owBankBIC = additionInfo.get("UBB"); //$NON-NLS-1$
            owBankName = additionInfo.get("UBN"); //$NON-NLS-1$
            owBankCorAcc = additionInfo.get("UBA"); //$NON-NLS-1$
            
        }
        // Если счет отсутствует берем расчетный
        String owAcc = values.get("UA"); //$NON-NLS-1$
        // A blank UA falls back to the row's AC value.
        if(MachineExportUtils.isBlank(owAcc)) {
            owAcc = values.get("AC");
        }
         
        /**
         *  / Наполнение данными owner'a
         */
        
        String dateOut = values.get("OD"); //$NON-NLS-1$
        // Names are flattened to a single line because a line break inside a value would start a
        // new key=value line in the output.
        String contrName = MachineExportUtils.multiLineToSingleLine(values.get("CN")); //$NON-NLS-1$
        String contrBankName = MachineExportUtils.multiLineToSingleLine(values.get("CBN")); //$NON-NLS-1$
        owName = MachineExportUtils.multiLineToSingleLine(owName);
        owBankName = MachineExportUtils.multiLineToSingleLine(owBankName);
        
        // Сумма по приходу пуста: владелец счёта - плательщик
        if (isSumEmpty) {
            writeKeyValue("ПлательщикСчет", owAcc);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикИНН", owInn);//$NON-NLS-1$ //$NON-NLS-2$
            // The combined payer line is INN, a space, then name. With both empty it is a single
            // space, which writeKeyValue's trim then reduces.
            writeKeyValue("Плательщик",MachineExportUtils.trimToEmpty(owInn) + " " + MachineExportUtils.trimToEmpty(owName) );//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("Плательщик1", owName);//$NON-NLS-1$ //$NON-NLS-2$
           
            writeKeyValue("ПлательщикБИК", owBankBIC);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикКорсчет", owBankCorAcc);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикБанк1", owBankName);//$NON-NLS-1$ //$NON-NLS-2$
            
            
            writeKeyValue("ПлательщикРасчСчет", owAcc);//$NON-NLS-1$//$NON-NLS-2$
            writeKeyValue("ПлательщикКПП", owKpp);//$NON-NLS-1$ //$NON-NLS-2$

            writeKeyValue("ПолучательСчет", values.get("CA"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ДатаСписано", dateOut);//$NON-NLS-1$//$NON-NLS-2$

            writeKeyValue("Получатель", contrName);//$NON-NLS-1$//$NON-NLS-2$
            writeKeyValue("Получатель1", contrName);//$NON-NLS-1$//$NON-NLS-2$
            writeKeyValue("ПолучательИНН", values.get("CI"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательРасчСчет", values.get("CA"));//$NON-NLS-1$ //$NON-NLS-2$

            writeKeyValue("ПолучательБанк1", contrBankName);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательБИК", values.get("CBB"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательКорсчет", values.get("CBA"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательКПП", values.get("CKPP"));//$NON-NLS-1$
        } else {
            // Credit case: roles swap, so the counterparty is the payer, the owner is the
            // receiver, and OD is written as ДатаПоступило.
            writeKeyValue("ПлательщикСчет", values.get("CA"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикИНН", values.get("CI"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("Плательщик",MachineExportUtils.trimToEmpty(values.get("CI")) + " " + MachineExportUtils.trimToEmpty(contrName) );//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("Плательщик1", contrName);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикБИК", values.get("CBB"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикКорсчет", values.get("CBA"));//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикБанк1", contrBankName);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПлательщикРасчСчет", values.get("CA"));//$NON-NLS-1$//$NON-NLS-2$
            writeKeyValue("ПлательщикКПП", values.get("CKPP"));//$NON-NLS-1$ //$NON-NLS-2$
            
            writeKeyValue("ПолучательСчет", owAcc);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ДатаПоступило", dateOut);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("Получатель", owName);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("Получатель1", owName);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательИНН", owInn);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательРасчСчет", owAcc);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательБанк1", owBankName);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательБИК", owBankBIC);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательКорсчет", owBankCorAcc);//$NON-NLS-1$ //$NON-NLS-2$
            writeKeyValue("ПолучательКПП", owKpp);//$NON-NLS-1$ //$NON-NLS-2$
        }

        writeKeyValue("ВидПлатежа", values.get("PT"));//$NON-NLS-1$ //$NON-NLS-2$

        String trnType = values.get("OC");//$NON-NLS-1$
        // A blank OC becomes "01", and a one-character code gets a leading zero, so "1" gives
        // "01". Codes of two or more characters pass unchanged.
        if (MachineExportUtils.isBlank(trnType)) {
            trnType = "01";// $NON-NLS-1$
        }
        if (trnType.length() == 1) {
            trnType = "0" + trnType; //$NON-NLS-1$
        }
        writeKeyValue("ВидОплаты", trnType);//$NON-NLS-1$
        // The same OD value is reused as the payment due date in both branches.
        writeKeyValue("СрокПлатежа", dateOut);//$NON-NLS-1$//$NON-NLS-2$
        writeKeyValue("Очередность", values.get("QUEUE"));//$NON-NLS-1$ //$NON-NLS-2$
        // The purpose code line appears only when CODE_PURPOSE is non-empty; the other optional
        // keys are written even when blank.
        if (!MachineExportUtils.isEmpty(values.get("CODE_PURPOSE"))) {//$NON-NLS-1$
            // код назначения вынесен в отдельную строку
            writeKeyValue("КодНазПлатежа", values.get("CODE_PURPOSE"));//$NON-NLS-1$ //$NON-NLS-2$
        }

        // налоговые поля только для рублёвых операций
        if ("RUB".equals(additionInfo.get(OPERATION_CUR))) { //$NON-NLS-1$
            String status = values.get("CC"); // $NON-NLS-1$
            String kbk = values.get("CK"); // $NON-NLS-1$
            String okato = values.get("CO"); // $NON-NLS-1$
            String tax1 = values.get("CB"); // $NON-NLS-1$
            String tax2 = values.get("CP"); // $NON-NLS-1$
            String tax3 = values.get("CND"); // $NON-NLS-1$
            String tax4 = values.get("CDD"); // $NON-NLS-1$
            String tax5 = values.get("CT"); // $NON-NLS-1$
            // The eight tax keys are written together or not at all. A single non-blank value, for
            // example only CK, also causes the seven blank keys to be written.
            if (containsNonEmptyValue(status, kbk, okato, tax1, tax2, tax3, tax4, tax5)) {
                writeKeyValue("СтатусСоставителя", status); // $NON-NLS-1$
                writeKeyValue("ПоказательКБК", kbk); // $NON-NLS-1$
                writeKeyValue("ОКАТО", okato); // $NON-NLS-1$
                writeKeyValue("ПоказательОснования", tax1); // $NON-NLS-1$
                writeKeyValue("ПоказательПериода", tax2); // $NON-NLS-1$
                writeKeyValue("ПоказательНомера", tax3); // $NON-NLS-1$
                writeKeyValue("ПоказательДаты", tax4); // $NON-NLS-1$
                writeKeyValue("ПоказательТипа", tax5); // $NON-NLS-1$
            }
        }

        writeKeyValue("Код", values.get("CODE"));//$NON-NLS-1$ //$NON-NLS-2$

        // Назначение платежа разбивается на строки по переводам строк
        String str = MachineExportUtils.trimToEmpty(values.get("NP"));//$NON-NLS-1$
        // StringTokenizer treats \r and \n each as a delimiter and skips empty tokens, so blank
        // lines disappear. "A\r\nB" yields НазначениеПлатежа1=A and НазначениеПлатежа2=B, while a
        // single line keeps the unnumbered key.
        StringTokenizer tok = new StringTokenizer(str, "\r\n"); //$NON-NLS-1$
        if (tok.countTokens() > 1) {
            int i = 1;
            while (tok.hasMoreTokens()) {
                String name = "НазначениеПлатежа" + i; //$NON-NLS-1$
                writeKeyValue(name, tok.nextToken());
                ++i;
            }
        } else {
            writeKeyValue("НазначениеПлатежа", str);//$NON-NLS-1$
        }

        writeLine("КонецДокумента");//$NON-NLS-1$

    }

    /**
     * Collects the fallback values under the same keys the rows use (UN, UI, UKPP, UBN, UBB, UBA),
     * plus the currency under OPERATION_CUR. This lets writeDocumentSection read either map with
     * one set of names.
     */
    private Map<String, String> prepareAdditionalInfo(OpersExportInfo info)
            throws SQLException {
        Map<String, String> additionInfo = new HashMap<String, String>();
        long organizationId = info.getOrganizationId();
        additionInfo.put("UN", helper.getOrganizationName(organizationId)); //$NON-NLS-1$
        additionInfo.put("UI", helper.getOrganizationInn(organizationId)); //$NON-NLS-1$
        additionInfo.put("UKPP",helper.getOrganizationKpp(organizationId)); //$NON-NLS-1$
        
        // The account currency chosen here drives both the section header description and whether
        // the RUB-only tax block is written.
        _1COpersExporterHelper.AccountInfo accInfo = helper.getAccountInfo(info);
        additionInfo.put(OPERATION_CUR, accInfo.getCurrency());
        
        additionInfo.put("UBN", accInfo.getBankName()); //$NON-NLS-1$
        additionInfo.put("UBB", accInfo.getBankBic()); //$NON-NLS-1$
        additionInfo.put("UBA", accInfo.getBankCorrAcc()); //$NON-NLS-1$
        
        return additionInfo;
    }
    
    /**
     * Returns true at the first non-blank argument. With no arguments, or only blank ones, it
     * returns false.
     */
    private boolean containsNonEmptyValue(String... strs) {
        for (String s : strs) {
            if (MachineExportUtils.isNotBlank(s)) {
                return true;
            }
        }
        return false;
    }

    
    private void writeLine(String value) throws IOException {
        // Cp1251 matches the encoding used by writeKeyValue. String.getBytes replaces characters
        // it cannot map rather than failing.
        outputStream.write((value + "\r\n").getBytes("Cp1251"));//$NON-NLS-1$
    }

    /**
     * Every value passes through trimToEmpty before "key=value" is built, so surrounding
     * whitespace never reaches the file.
     */
    private void writeKeyValue(String key, String value) throws IOException {
        value =  MachineExportUtils.trimToEmpty(value);
        String str = key + "=" + value + "\r\n";//$NON-NLS-1$ //$NON-NLS-2$
        outputStream.write(str.getBytes("Cp1251"));
    }


}
