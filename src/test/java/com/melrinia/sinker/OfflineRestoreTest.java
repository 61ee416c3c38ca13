package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The restore wizard's job: an archived client version under ./backup is put back into the
 * installation folder, and files the archive does not hold are removed.
 */
class OfflineRestoreTest {
    @TempDir
    Path dir;

    public static void main(String[] args) throws Exception {
        OfflineRestorer restorer = new OfflineRestorer();
        Object[] end = {"none"};
        restorer.addRestoreListener(e -> { if ("restore-end".equals(e.getPropertyName())) end[0] = e.getNewValue(); });
        restorer.initialize("backup");
        restorer.selectSource(0);
        restorer.run();
        System.exit(end[0] == null ? 0 : 1);
    }

    @Test
    void archivedVersionReplacesTheCurrentFiles() throws Exception {
        Files.createDirectories(dir.resolve("backup"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("backup/2.1.0.5_202612010930.zip")))) {
            zip.putNextEntry(new ZipEntry("settings.txt"));
            zip.write("old".getBytes());
            zip.closeEntry();
        }
        Files.write(dir.resolve("settings.txt"), "new".getBytes());
        Files.write(dir.resolve("stray.txt"), "x".getBytes());

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                OfflineRestoreTest.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals("old", Files.readString(dir.resolve("settings.txt")));
        assertFalse(Files.exists(dir.resolve("stray.txt")));
        assertTrue(Files.exists(dir.resolve("backup/2.1.0.5_202612010930.zip")));
    }
}
