package com.melrinia.sinker.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.util.log.TraceLog;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import serial.CounterStore;

class UpdateLocalDistTest {

    @TempDir
    Path app;

    @Test
    void firstRunBuildsTheClientDatabaseFromTheShippedDescription() throws Exception {
        Files.createDirectories(app.resolve("db"));
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<ibank><refsMetaInfo version=\"3\"/>"
                + "<profile HOST=\"127.0.0.1\" PORT=\"9090\"/><bics><b branchId=\"1\" bic=\"044525225\" name=\"Банк\"/></bics></ibank>";
        Files.write(app.resolve("db/ibank.xml"), xml.getBytes(Charset.forName("windows-1251")));
        DatabaseManager.init(app.resolve("db").toString());

        UpdateLocalDist dist = new UpdateLocalDist(new AppStore(app.toFile()), new TraceLog(new ByteArrayOutputStream()));
        assertFalse(dist.apply("update.xml"));
        assertTrue(Files.isRegularFile(app.resolve("db/iBank.odb")));
        assertFalse(Files.exists(app.resolve("db/ibank.xml")));

        CounterStore db = DatabaseManager.getDatabase("iBank.odb");
        db.beginTransaction();
        try {
            RefsMetaInfo meta = DaoFactory.<IJeevesDao>createDao(IJeevesDao.class, db).load(RefsMetaInfo.class);
            assertEquals("3", meta.refs.get("OfflineVersion"));
            assertEquals("1", meta.refs.get("OfflineLocalVersion"));
        } finally {
            db.commit();
        }
    }
}
