package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.update.UpdateLocalDist;
import com.melrinia.util.log.TraceLog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's first step: Synchronizer.update's final stage, in the installation folder, on the
 * iBank.odb the update scenarios build from the shipped database description.
 */
class SynchronizerUpdateTest {
    @TempDir
    Path dir;

    public static void main(String[] args) {
        Synchronizer.update(Boolean.FALSE);
        System.exit(0); // its timer thread keeps the client running
    }

    @Test
    void finalStageOpensTheClientDatabaseBuiltByTheUpdate() throws Exception {
        Files.createDirectories(dir.resolve("db"));
        Files.copy(Path.of("stubs/pcb/db/ibank.xml"), dir.resolve("db/ibank.xml"));
        DatabaseManager.init(dir.resolve("db").toString());
        new UpdateLocalDist(new AppStore(dir.toFile()), new TraceLog(new ByteArrayOutputStream())).apply("update.xml");
        Files.move(dir.resolve("db/iBank.odb"), dir.resolve("iBank.odb"));

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                SynchronizerUpdateTest.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        String log = new String(Files.readAllBytes(dir.resolve("log/update.log")), Charset.defaultCharset());
        assertTrue(log.contains("Закрытие iBank.odb"), log);
    }
}
