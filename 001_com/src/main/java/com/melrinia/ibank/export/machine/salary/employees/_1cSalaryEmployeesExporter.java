package com.melrinia.ibank.export.machine.salary.employees;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.util.XmlElement;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class _1cSalaryEmployeesExporter implements SalaryEmployeesExporter {
    /**
     * MessageFormat template for the root element: export fills {0}–{4} from clientData and {5}
     * from the first row's primary-document id, and escapes only the organisation name through
     * XmlEncoder before it goes in.
     */
    private static final String HEADER = "<СчетаПК xmlns=\"http://v8.1c.ru/edi/edi_stnd/109\" ДатаФормирования=\"{0}\" НомерДоговора=\"{1}\" ДатаДоговора=\"{2}\" НаименованиеОрганизации=\"{3}\" ИНН=\"{4}\" ИдПервичногоДокумента=\"{5}\">";
    private static final String FOOTER = "</СчетаПК>";

    /**
     * Client details read by the keys "FORMING_DATE", "AGREEMENT_NUM", "AGREEMENT_DATE", "NAME"
     * and "INN", used only when the header is written.
     */
    private final Map<String, String> clientData;
    /**
     * Input pattern for identity-document issue dates, read in reformatDate.
     */
    private SimpleDateFormat dayMonthYearSdf = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Output pattern shared by issue dates and card expiry dates, so both come out as, for
     * example, 2026-11-30.
     */
    private SimpleDateFormat yearMonthDaySdf = new SimpleDateFormat("yyyy-MM-dd");

    public _1cSalaryEmployeesExporter(Map<String, String> clientData) {
        this.clientData = clientData;
    }

    @Override
    public void export(Iterator<Map<String, String>> it, OutputStream os) {
        try {
            // Characters are encoded as Cp1251 to match the windows-1251 declaration in the
            // prologue written next. The stream is flushed at the end but never closed, so the
            // caller keeps ownership of os.
            Writer writer = new OutputStreamWriter(os, "Cp1251");

            writer.write("<?xml version=\"1.0\" encoding=\"windows-1251\" ?>\r\n");

            // Set from the first row and then passed to every createEmployeeXml call, which
            // rejects any row whose primary-document id differs from it.
            String idPrimaryDoc = null;
            boolean first = true;
            int checkedCount = 0;
            while (it.hasNext()) {
                Map<String, String> row = it.next();
                // The header is written here instead of before the loop because one of its
                // attributes needs the first row's primary-document id.
                if (first) {
                    first = false;
                    String idPrimaryDocField = SalaryEmployeeRefField.PRIMARY_DOC_ID.getFieldId();
                    idPrimaryDoc = MachineExportUtils.defaultString(row.get(idPrimaryDocField));
                    writer.write(MessageFormat.format(HEADER, clientData.get("FORMING_DATE"),
                            clientData.get("AGREEMENT_NUM"), clientData.get("AGREEMENT_DATE"),
                            new XmlEncoder().encode(clientData.get("NAME")), clientData.get("INN"), idPrimaryDoc));
                    writer.write("<РезультатОткрытияСчетов>");
                }
                // Incremented before the element is built, so Нпп numbering starts at 1 and the
                // final value is the record count written into the checksums.
                ++checkedCount;
                final XmlElement employeeXmlElement = createEmployeeXml(row, checkedCount, idPrimaryDoc);
                employeeXmlElement.write(writer);
            }

            // Closing order matters: the result list closes first, then the checksum block is
            // added, then the root is closed.
            writer.write("</РезультатОткрытияСчетов>");
            createCheckSumsXml(checkedCount).write(writer);
            writer.write(FOOTER);

            writer.flush();

        } catch (IOException e) {
            // UnsupportedEncodingException from the writer constructor is an IOException too, so
            // it ends up wrapped here as well.
            throw new RuntimeException("Ошибка при экспорте справочника сотрудников в формат 1C", e);
        }
    }

    private XmlElement createEmployeeXml(Map<String, String> row, int number, String idPrimaryDoc) {
        final String idPrimaryDocField = SalaryEmployeeRefField.PRIMARY_DOC_ID.getFieldId();
        String idPrimaryDocToExport = MachineExportUtils.defaultString(row.get(idPrimaryDocField));
        // If the first row has "A1" and a later row has "A2", this throws and stops the export
        // partway, after earlier employees have already been handed to the writer.
        if (!idPrimaryDocToExport.equals(idPrimaryDoc)) {
            String message = new StringBuilder().append("Номера первичных документов 1С у всех экспортируемых сотрудников должны совпадать: '").append(idPrimaryDoc).append("' не равно '").append(idPrimaryDocToExport).append("'").toString();
            throw new RuntimeException(message);
        }

        XmlElement xmlEmployee = new XmlElement("Сотрудник");
        xmlEmployee.setAttribute("Нпп", number);
        xmlEmployee.addChild(createDataElement("Фамилия", row.get(SalaryEmployeeRefField.LAST_NAME.getFieldId())));
        xmlEmployee.addChild(createDataElement("Имя", row.get(SalaryEmployeeRefField.FIRST_NAME.getFieldId())));

        String patronymic = row.get(SalaryEmployeeRefField.PATRONYMIC.getFieldId());
        xmlEmployee.addChild(createDataElement("Отчество", MachineExportUtils.defaultString(patronymic)));

        String department = MachineExportUtils.defaultString(row.get(SalaryEmployeeRefField.DEPARTMENT_CODE.getFieldId()));
        // A department code longer than four characters, for example "12345", is dropped without
        // error, and no ОтделениеБанка element is written.
        if (MachineExportUtils.isNotBlank(department) && (department.length() <= 4)) {
            xmlEmployee.addChild(createDataElement("ОтделениеБанка", department));
        }
        xmlEmployee.addChild(createDataElement("ЛицевойСчет", row.get(SalaryEmployeeRefField.ACCOUNT.getFieldId())));
        // Every employee gets amount "0", which matches the "0" grand total in the checksum block.
        xmlEmployee.addChild(createDataElement("Сумма", "0"));
        xmlEmployee.addChild(createIdCardXml(row));

        String expireMonth = row.get(SalaryEmployeeRefField.CARD_EXPIRE_MONTH.getFieldId());
        String expireYear = row.get(SalaryEmployeeRefField.CARD_EXPIRE_YEAR.getFieldId());
        if (MachineExportUtils.isNotBlank(expireMonth) && MachineExportUtils.isNotBlank(expireYear)) {
            // The instance starts at the current time, and only day, month and year are
            // overwritten. Since only a date is formatted, the time part doesn't matter. A
            // two-digit year such as "27" becomes 2027. A non-numeric month or year throws
            // NumberFormatException, which is not wrapped.
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so one is taken from the parsed month: "05" becomes
            // May. The day is set to 1 first so a long current month cannot roll the date over.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.MONTH, Integer.parseInt(expireMonth) - 1);
            c.set(Calendar.YEAR, 2000 + Integer.parseInt(expireYear));
            // The last day of the month is taken after the month and year are set, so leap years
            // count: month "02" with year "24" gives 2024-02-29.
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            // For month "11" and year "26", this writes 2026-11-30.
            xmlEmployee.addChild(createDataElement("ДействительноДо", yearMonthDaySdf.format(c.getTime())));
        }

        xmlEmployee.addChild(createDataElement("Результат", "счетОткрыт"));

        String cardNumber1c = MachineExportUtils.defaultString(row.get(SalaryEmployeeRefField.CARD_NUMBER.getFieldId()));
        // Only the last four characters of the card number are exported: "1234567890123456"
        // becomes "3456". A missing card number becomes the default string.
        if (cardNumber1c.length() > 4) {
            cardNumber1c = cardNumber1c.substring(cardNumber1c.length() - 4);
        }
        xmlEmployee.addChild(createDataElement("НомерКарты", cardNumber1c));

        return xmlEmployee;
    }

    /**
     * Builds the identity-document block. The type name from the row is looked up among the
     * SalaryIdCardType values. An unknown name is exported as it stands, with an empty
     * document-type code.
     */
    private XmlElement createIdCardXml(Map<String, String> row) {

        XmlElement xmlIdCard = new XmlElement("УдостоверениеЛичности");

        String idCardType1cName = row.get(SalaryEmployeeRefField.IDCARD_TYPE.getFieldId());
        SalaryIdCardType salaryIdCardType = SalaryIdCardType.valueByName(idCardType1cName);
        xmlIdCard.addChild(createDataElement("ВидДокумента", salaryIdCardType == null ? idCardType1cName : salaryIdCardType.getExport1cName()));

        String series = row.get(SalaryEmployeeRefField.IDCARD_SERIAL.getFieldId());
        xmlIdCard.addChild(createDataElement("Серия", series));

        String number = row.get(SalaryEmployeeRefField.IDCARD_NUMBER.getFieldId());
        xmlIdCard.addChild(createDataElement("Номер", number));

        String issueDate = row.get(SalaryEmployeeRefField.IDCARD_ISSUE_DATE.getFieldId());
        // The row stores dates as dd.MM.yyyy, so "05.03.2010" is written as "2010-03-05". An
        // unparseable value aborts the export through reformatDate.
        xmlIdCard.addChild(createDataElement("ДатаВыдачи", reformatDate(issueDate)));

        String issuer = row.get(SalaryEmployeeRefField.IDCARD_ISSUER.getFieldId());
        xmlIdCard.addChild(createDataElement("КемВыдан", issuer));

        xmlIdCard.addChild(createDataElement("КодВидаДокумента", salaryIdCardType == null ? "" : salaryIdCardType.getCode()));

        return xmlIdCard;
    }

    /**
     * Takes the number of employees written by export and pairs it with a fixed zero total.
     */
    private XmlElement createCheckSumsXml(int count) {
        XmlElement xmlCheckSums = new XmlElement("КонтрольныеСуммы");
        xmlCheckSums.addChild(createDataElement("КоличествоЗаписей", String.valueOf(count)));
        xmlCheckSums.addChild(createDataElement("СуммаИтого", "0"));
        return xmlCheckSums;
    }

    /**
     * Every data field is a text-only element. The content is passed as received, so null values
     * from the row reach XmlElement unchanged.
     */
    private XmlElement createDataElement(String elementName, String content) {
        XmlElement element = new XmlElement(elementName);
        element.setContent(content);
        return element;
    }

    /**
     * Converts the row's date into the output pattern. A parse failure becomes a RuntimeException
     * whose message quotes the bad input.
     */
    private String reformatDate(String issueDate) {
        try {
            return yearMonthDaySdf.format(dayMonthYearSdf.parse(issueDate));
        } catch (ParseException e) {
            String message = new StringBuilder().append("Неверный формат даты: '").append(issueDate).append("'").toString();
            throw new RuntimeException(message);
        }
    }

    /**
     * Subclasses XmlElement only to reach its escape method for a plain string put in an attribute.
     */
    static class XmlEncoder extends XmlElement {
        /**
         * The constructor is private, but the enclosing exporter can still create the encoder in
         * export, which is where the header's organisation name is escaped.
         */
        private XmlEncoder() {
            super();
        }

        /**
         * Hands the escaped text back as a String. The IOException comes from the Writer signature
         * of CharArrayWriter.write and reaches the catch block in export.
         */
        String encode(String text) throws IOException {
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            charArrayWriter.write(escape(text, true));
            return charArrayWriter.toString();
        }
    }
}
