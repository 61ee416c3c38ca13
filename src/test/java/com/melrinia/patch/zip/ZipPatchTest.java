package com.melrinia.patch.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipPatchTest {

    @TempDir
    Path dir;

    /**
     * A diff of two zips applied to the first one rebuilds the second: changed, kept, removed and
     * added entries (default method: changed entries travel whole; "jjd" needs the external jdiff
     * program).
     */
    @Test
    void diffThenPatchRebuildsTheNewVersion() throws Exception {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            big.append("line ").append(i).append('\n');
        }
        Map<String, String> reference = new TreeMap<>();
        reference.put("app/a.txt", big.toString());
        reference.put("app/b.txt", "unchanged");
        reference.put("app/c.txt", "removed in the new version");
        Map<String, String> version = new TreeMap<>();
        version.put("app/a.txt", big.toString().replace("line 200\n", "line two hundred\n"));
        version.put("app/b.txt", "unchanged");
        version.put("app/d.txt", "added in the new version");

        File ref = write("ref.zip", reference);
        File ver = write("ver.zip", version);
        File diff = dir.resolve("diff.zip").toFile();
        File patched = dir.resolve("patched.zip").toFile();

        DiffEngine diffEngine = new DiffEngine(ref, ver, diff);
        diffEngine.doDiff();
        diffEngine.close();

        PatchEngine patchEngine = new PatchEngine(ref, diff, patched);
        patchEngine.doPatch();
        patchEngine.close();

        assertEquals(version, read(patched));
    }

    private File write(String name, Map<String, String> entries) throws Exception {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private static Map<String, String> read(File file) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    entries.put(entry.getName(), bytes.toString(StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }
}
