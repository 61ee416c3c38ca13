package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.util.log.TraceLog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local server's update log (SinkerServer.startUpdateLog): a TraceLog over a RolloverLog; a
 * log left from an earlier day is moved to .1 when the log opens, and a buffered log is flushed
 * to its file by the timer.
 */
class RolloverLogTest {

    @TempDir
    Path dir;

    @Test
    void rollsOverYesterdaysLogAndFlushesOnTimer() throws Exception {
        File file = new File(dir.toFile(), "log/client.log");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old\n".getBytes(StandardCharsets.US_ASCII));
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        TraceLog log = new TraceLog(new RolloverLog(file, 0, 0, 9));
        log.write("start of work");
        log.close();
        assertEquals("old\n", new String(Files.readAllBytes(new File(file.getPath() + ".1").toPath()),
                StandardCharsets.US_ASCII));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).contains("start of work"));

        // buffered: nothing reaches the file until the periodic flush task runs
        File buffered = new File(dir.toFile(), "log/buffered.log");
        RolloverLog out = new RolloverLog(buffered, 1024, 20, 1);
        out.write("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, Files.size(buffered.toPath()));
        long deadline = System.currentTimeMillis() + 5000;
        while (Files.size(buffered.toPath()) == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertEquals("abc", new String(Files.readAllBytes(buffered.toPath()), StandardCharsets.US_ASCII));
        out.close();
        assertFalse(new File(buffered.getPath() + ".1").exists());
    }
}
