package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.XmlElement;

/**
 * MACHINE_EXPORT_SALARY_EMPLOYEES in the 1C format: the employees of the client database whose
 * account is opened (status 2) are written with the salary agreement of the client's profile.
 */
class SalaryEmployeesExportTest {

    @TempDir
    Path dir;

    private static SalaryEmployeesInfo employee(long id, String lastName, long status, String card) {
        Object[] c = new Object[31];
        c[2] = lastName;
        c[3] = "Иван";
        c[9] = Long.valueOf(status);
        c[11] = "40817810000000000001";
        c[12] = card;
        c[13] = "02";
        c[14] = "24";
        c[16] = "Паспорт гражданина РФ";
        c[17] = "4501";
        c[18] = "123456";
        c[19] = "05.03.2019";
        c[20] = "ОВД";
        c[27] = "77";
        SalaryEmployeesInfo e = new SalaryEmployeesInfo();
        e.externalId = id;
        e.content = c;
        return e;
    }

    @Test
    void opened1cAccountsAreExported() throws Exception {
        DatabaseSession db = ObjectDatabase.createDatabase(dir.resolve("client.odb").toString());
        db.initialize();
        db.addSchema(ClientInfo.class);
        db.addSchema(SalaryEmployeesInfo.class);
        ClientInfo client = new ClientInfo();
        client.content = "<client><attr name=\"NAME\" val=\"ООО Ромашка\"/><attr name=\"INN\" val=\"7701000001\"/>"
                + "<SalaryProject><attr name=\"AGREEMENT_NUM\" val=\"17\"/>"
                + "<attr name=\"AGREEMENT_DATE\" val=\"01.02.2024\"/></SalaryProject></client>";
        db.insert(client);
        db.insert(employee(1, "Петров", 2, "1234567890123456"));
        db.insert(employee(2, "Сидоров", 1, "1111222233334444"));

        XmlElement type = new XmlElement();
        type.load(new BufferedReader(new InputStreamReader(
                SinkerServer.class.getResourceAsStream("core/salary_employees.xml"), "UTF-8")));
        RecordConverter.registerType(type);

        Properties p = new Properties();
        p.put("$client_db", db);
        p.setProperty("EXPORT_FORMAT", "1C");
        p.setProperty("FILE", dir.resolve("employees.xml").toString());
        EncodedText header = (EncodedText) new SalaryEmployeesExporter()
                .handle(new ServiceRequest(null, "MACHINE_EXPORT_SALARY_EMPLOYEES", p, null)).getData();
        assertTrue(header.toString().contains("EXPORT_RESULT=OK"), header.toString());

        String xml = new String(Files.readAllBytes(dir.resolve("employees.xml")), Charset.forName("Cp1251"));
        assertTrue(xml.contains("НомерДоговора=\"17\" ДатаДоговора=\"2024-02-01\" "
                + "НаименованиеОрганизации=\"ООО Ромашка\" ИНН=\"7701000001\" ИдПервичногоДокумента=\"77\""), xml);
        assertTrue(xml.contains("<Сотрудник Нпп=\"1\"><Фамилия>Петров</Фамилия>"), xml);
        assertFalse(xml.contains("Сидоров"), xml);
        assertTrue(xml.contains("<ДатаВыдачи>2019-03-05</ДатаВыдачи>"), xml);
        assertTrue(xml.contains("<ДействительноДо>2024-02-29</ДействительноДо>"), xml);
        assertTrue(xml.contains("<НомерКарты>3456</НомерКарты>"), xml);
        assertEquals(1, xml.split("<Сотрудник ").length - 1);
        assertTrue(xml.contains("<КоличествоЗаписей>1</КоличествоЗаписей>"), xml);
    }
}
