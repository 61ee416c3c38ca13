package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Update runs from its own main in the installation folder, as Synchronizer starts it after an update. */
class UpdateTest {
    @TempDir
    Path dir;

    @Test
    void replacesTheLauncherWithItsNewCopyUnderTheInstanceLock() throws Exception {
        Files.writeString(dir.resolve("launcher.jar"), "old");
        Files.writeString(dir.resolve("launcher.jar.new"), "new");
        Files.writeString(dir.resolve("launcher.ja_"), "older candidate");

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Update.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(true, p.waitFor(60, TimeUnit.SECONDS));

        assertEquals("new", Files.readString(dir.resolve("launcher.jar")));
        assertFalse(Files.exists(dir.resolve("launcher.jar.new")));
        assertEquals("older candidate", Files.readString(dir.resolve("launcher.ja_")));
    }
}
