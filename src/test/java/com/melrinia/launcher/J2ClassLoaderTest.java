package com.melrinia.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J2ClassLoaderTest {
    @TempDir
    Path dir;

    @Test
    void loadsClassAndResourceThatOnlyTheJarHolds() throws Exception {
        Path src = dir.resolve("Only.java");
        Files.writeString(src, "package jaronly; public class Only { public String toString() { return \"from jar\"; } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
        File jar = dir.resolve("sinker.jar").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("jaronly/Only.class"));
            out.write(Files.readAllBytes(dir.resolve("jaronly/Only.class")));
            out.putNextEntry(new ZipEntry("rc/only.txt"));
            out.write("resource".getBytes(StandardCharsets.UTF_8));
        }
        // the launcher lists a firmware.jar that need not exist
        J2ClassLoader loader = new J2ClassLoader(new JarLib(new File[]{jar, dir.resolve("firmware.jar").toFile()}));

        Class<?> c = loader.loadClass("jaronly.Only");
        assertSame(loader, c.getClassLoader());
        assertEquals("from jar", c.getConstructor().newInstance().toString());
        try (InputStream in = loader.getResourceAsStream("rc/only.txt")) {
            assertEquals("resource", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertNull(loader.getResourceAsStream("rc/none.txt"));
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("jaronly.None"));
    }

    @Test
    void findsAResourceInTheJarAfterAMissingOne() throws Exception {
        File jar = dir.resolve("sinker.jar").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("rc/only.txt"));
            out.write("resource".getBytes(StandardCharsets.UTF_8));
        }
        JarLib lib = new JarLib(new File[]{dir.resolve("firmware.jar").toFile(), jar});

        assertArrayEquals("resource".getBytes(StandardCharsets.UTF_8), lib.getFileBytes("rc/only.txt"));
    }

    @Test
    void asksTheParentForAResourceNoJarHolds() throws Exception {
        J2ClassLoader loader = new J2ClassLoader(new JarLib(new File[]{dir.resolve("firmware.jar").toFile()}));

        try (InputStream in = loader.getResourceAsStream("com/melrinia/launcher/J2ClassLoader.class")) {
            assertNotNull(in);
        }
    }
}
