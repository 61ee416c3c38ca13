package com.melrinia.ibank.export.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.ibank.export.machine.counteragents.IBank2Exporter;
import com.melrinia.ibank.export.machine.counteragents.ThesaurusType;
import com.melrinia.ibank.export.machine.letters.IBank2LetterExporter;
import com.melrinia.ibank.export.machine.letters.LetterExportInfo;
import com.melrinia.ibank.export.machine.salary.employees.CsvSalaryEmployeesExporter;
import com.melrinia.ibank.export.machine.salary.employees.SalaryEmployeeRefField;
import com.melrinia.ibank.export.machine.salary.employees._1cSalaryEmployeesExporter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The other machine exports to the IBANK2 exchange form: the recipients book (rows by field id) and a letter. */
class ReferenceAndLetterExportTest {
    private static final Charset CP1251 = Charset.forName("Cp1251");

    @Test
    void recipientsBookIsExportedRecordByRecord() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Map<String, String>> rows = Arrays.asList(recipient("7701000000", "ООО Контрагент"), recipient("7702000000", "ООО Поставщик"));
        new IBank2Exporter(out, ThesaurusType.getValueOf("recipients")).export(rows.iterator());

        String[] records = out.toString(CP1251).split("\r\n\r\n");
        assertEquals("Content-Type=ref/recipient", records[0]);
        assertEquals(3, records.length);
        assertEquals("RCPT_INN=7702000000", records[2].split("\r\n")[0]);
        assertEquals("RCPT_NAME=ООО Поставщик", records[2].split("\r\n")[1]);
    }

    private static Map<String, String> recipient(String inn, String name) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < 20; i++) {
            row.put(String.valueOf(i), "");
        }
        row.put("0", inn);
        row.put("1", name);
        return row;
    }

    /** The employees book as CSV: a comment holding the separator stays in its own column. */
    @Test
    void employeesBookIsExportedToCsv() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CsvSalaryEmployeesExporter(new HashMap<>(), CsvSeparatorType.SEMICOLON).export(Arrays.asList(employee()).iterator(), out);
        String line = out.toString(CP1251).split("\r\n")[1];
        assertTrue(line.endsWith(";\"отпуск; больничный\";"), line);
    }

    /** The employees book as the 1C account-opening file: the card is valid to the month's last day. */
    @Test
    void employeesBookIsExportedTo1C() throws Exception {
        Map<String, String> client = new HashMap<>();
        client.put("NAME", "ООО Ромашка");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new _1cSalaryEmployeesExporter(client).export(Arrays.asList(employee()).iterator(), out);
        String xml = out.toString(CP1251);
        assertTrue(xml.contains("<ДействительноДо>2024-05-31</ДействительноДо>"), xml);
    }

    /** An employee without a card number yet, card valid until May 2024. */
    private static Map<String, String> employee() {
        Map<String, String> row = new HashMap<>();
        row.put(SalaryEmployeeRefField.LAST_NAME.getFieldId(), "Иванов");
        row.put(SalaryEmployeeRefField.FIRST_NAME.getFieldId(), "Иван");
        row.put(SalaryEmployeeRefField.IDCARD_TYPE.getFieldId(), "Паспорт");
        row.put(SalaryEmployeeRefField.IDCARD_ISSUE_DATE.getFieldId(), "05.03.2010");
        row.put(SalaryEmployeeRefField.CARD_EXPIRE_MONTH.getFieldId(), "05");
        row.put(SalaryEmployeeRefField.CARD_EXPIRE_YEAR.getFieldId(), "24");
        row.put(SalaryEmployeeRefField.COMMENTS.getFieldId(), "отпуск; больничный");
        return row;
    }

    @Test
    void letterIsExportedWithItsAttachmentNames() {
        Map<String, String> letter = new HashMap<>();
        letter.put("DATE_DOC", "05.03.2024");
        letter.put("NUM_DOC", "4");
        letter.put("SUBJ_LETTER", "Сверка");
        letter.put("LETTER_BODY", "Прошу провести сверку");
        LetterExportInfo info = new LetterExportInfo(letter);
        info.setBranchName("Головной офис");
        info.setAttachFileNameList(Arrays.asList("act.pdf", "list.xls"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IBank2LetterExporter(info, out).export();

        String text = out.toString(CP1251);
        assertEquals("Content-Type=doc/letter", text.split("\r\n")[0]);
        String[] lines = text.split("\r\n\r\n")[1].split("\r\n");
        assertEquals(Arrays.asList("DATE_DOC=05.03.2024", "NUM_DOC=4", "REF=", "SENDER=", "RECIPIENT=", "BRANCH_NAME=Головной офис",
                "MAILBOX_NAME=", "SUBJ_LETTER=Сверка", "LETTER_BODY=Прошу провести сверку", "CLN_ACCOUNT=",
                "ATTACHMENTS.0=act.pdf", "ATTACHMENTS.1=list.xls"), Arrays.asList(lines));
    }
}
