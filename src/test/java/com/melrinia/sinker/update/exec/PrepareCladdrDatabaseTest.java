package com.melrinia.sinker.update.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.core.CladdrRegion;
import com.melrinia.sinker.core.CladdrStreet;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesCladdrDao;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.util.log.TraceLog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import serial.CounterStore;

class PrepareCladdrDatabaseTest {

    @TempDir
    Path app;

    @Test
    void addressDatabaseIsBuiltFromItsXmlAndReadThroughTheDao() throws Exception {
        Files.createDirectories(app.resolve("db"));
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<root><claddr version=\"7\"/>"
                + "<claddrNames><t id=\"1\" abbrev_name=\"обл\" name=\"Область\"/><t id=\"5\" abbrev_name=\"ул\" name=\"Улица\"/></claddrNames>"
                + "<claddrObjects><region code=\"77\" type=\"1\" name=\"Московская\" childs=\"2\"/>"
                + "<street code=\"7701\" type=\"5\" name=\"Тверская\" post_index=\"125009\"/>"
                + "<street type=\"5\" name=\"no code\"/></claddrObjects></root>";
        Files.write(app.resolve("db/claddr.tmp"), xml.getBytes(Charset.forName("windows-1251")));

        ActionFlow flow = new ActionFlow().setAppStore(new AppStore(app.toFile()))
                .setLog(new TraceLog(new ByteArrayOutputStream()));
        assertEquals(ActionResultState.AR_OK, new PrepareCladdrDatabase()
                .doWork(new ActionContext("exec_java", Collections.emptyMap()), flow).getResult());
        assertFalse(new File(app.toFile(), "db/claddr.tmp").exists());

        DatabaseManager.init(app.resolve("db").toString());
        CounterStore db = DatabaseManager.getDatabase("claddr.odb");
        db.beginTransaction();
        try {
            IJeevesCladdrDao dao = DaoFactory.createDao(IJeevesCladdrDao.class, db);
            assertEquals("7", dao.getCladdrVersion());
            List<CladdrStreet> streets = dao.listCladdrObject(null, 7700L, 7799L, 5, CladdrStreet.class);
            assertEquals(1, streets.size());
            assertEquals("Тверская", streets.get(0).name);
            List<CladdrRegion> regions = dao.listCladdrObjectHasIgnoreCase("московская", null, null, null, CladdrRegion.class);
            assertEquals(77L, regions.get(0).code);
        } finally {
            db.commit();
        }
    }
}
