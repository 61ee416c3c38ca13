/*
 * Loads a native library from a temporary copy, but only after the copy's SHA-1 digest matches one
 * of the digests listed for that library in a fixed table. The public loadLibrary builds a search
 * path and takes the first directory that holds a name LibFileFilter accepts. The private overload
 * then copies that file to a new numbered ".tmp" file, hashing it as it copies, checks the digest,
 * calls System.load on the copy and removes the temp files. The static counter is shared by every
 * call and supplies the numbers in the temp names.
 */
package com.melrinia.jni;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Класс предназначен для загрузки библиотек.
 * <p/>
 * Данный класс нужен, если не устраивает обычный механизм поиска библиотек.
 * <p/>
 * Пример использования:
 * <p/>
 * <code>
 * if(File.separatorChar=='\\')
 * {
 * Utils.loadLibrary("mylib");
 * }
 * else
 * {
 * System.loadLibrary("mylib");
 * }
 * </code>
 * </p>
 */
public class Utils {
    /**
     * Holds -1 until the first createTmpFile call, which seeds it with a random value in 0..65535;
     * each later call adds one.
     */
    private static int counter;

    /**
     * Returns lowercase hex, two characters per byte, or null for null input; masking with 255
     * turns a negative byte such as -1 into 255, giving "ff".
     */
    private static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            int len = data.length;
            String str = "";
            StringBuffer buffer = new StringBuffer(len << 1);
            for (int i = 0; i < len; i++) {
                str = Integer.toHexString(255 & data[i]);
                // A byte below 16 gives one hex digit, so it is padded, for example 0x0A gives
                // "0a" rather than "a".
                if (str.length() == 1) {
                    buffer.append('0');
                }
                buffer.append(str);
            }
            return buffer.toString();
        }
    }

    /**
     * Допустимые SHA-1 суммы библиотек по имени файла
     */
    private static Hashtable crc = new Hashtable();

    static {
        // Keys are the base name plus ".dll" or ".so", without any "lib" prefix or version suffix,
        // because the loader builds the key from libName; each value lists every accepted digest
        // for that key.
        crc.put("bjnidisp.dll", new String[]{"BF388044FA21227DABA7D2B46D26F35DFA367EC4"});
        crc.put("crypto-c.dll", new String[]{"FA5180ABF85C892FCC5FDAF2262D412CD757035B"});
        crc.put("ibank2agava.dll", new String[]{"2322C9395716B1D6C91BA77520A4910066EDC282"});
        crc.put("ibank2ccom.dll", new String[]{"9640876A46ECD909C9F4AA5350EC52EF0A89B755", "A98521FFD2A84491D470045B70B9DE697C411B9C", "1949AE6F0094B49BE5BC798C59A18D41F9874CAA"
                , "55979c2e4aa91faada79563058954b0f3c511ead", "248cf99c539dd275fdcd8a384af3e565f80f97e9", "bddefbdeb9a1fe8faf4180fcaa165e494cef49c9", "0fb0db5a79d30c423cb4dcec7dceda49a5a80869"
                , "0e736eb2dc22d568d811710f47e312f2b3c2d82a", "e67fc914039634d0a10a146558147da20a5d419f"});

        crc.put("bjnidisp.so", new String[]{"9D5E99280866116D92F8DFD0C2CF2D1A0074E32B", "9ECFA37F2859CDA8F4E064C7F201E17191F52541", "C71DF419680304B038DE115EDA9A7510C971C451"});
        crc.put("crypto-c.so", new String[]{"0CEA2C4EC0C289D70E84A5CC337DDD7F3AF57FE9", "CEE5B9F854C9B3C746E78C8C983AA91AA2E5AA1A", "049C813549DF2EDB557E2EBF2B800AD61CFCD321"});
        crc.put("ibank2agava.so", new String[]{"5585282F99A1EBCA770DE42E94E8F143944F4D62", "752642E6C406A8FA7C9C534761706C14F7099F8B"});
        crc.put("ibank2ccom.so", new String[]{"D52427A0FC542ABEAACD8BDD0E305831EAA009F0", "7CAA264C480A72CFB882177B19A7EAA486733FB0", "bed1e07b85d76d3749b640221d8374d6744d7159"
                , "54268797c0b50ab05a0539c6a51a14d4bfa99c39", "eb68645711167957d547a87413b83f9c1ecd7b12", "e5a2f31514ca710ecf4577273de376c0c67b6a46", "42811c040eed71d7c962edeaadfa5c17649dc83a"
                , "eb68645711167957d547a87413b83f9c1ecd7b12", "e5a2f31514ca710ecf4577273de376c0c67b6a46", "9fa281fec6c55b4e2414f3bf940bfff7f6b6ebb2", "3cf322e10d95e03e27cc0dbf67bfbce4674c538e"
                , "dcae25b7571e305843b2fd5044d5e4e765f62301"});

        crc.put("ibank2cryptoc2.dll", new String[]{"1274231DFED71A07AA826A2BD70258B7A1321F29", "89D75769E8C8A3990FB559CBFE20098A67BAA6EC", "D034A9F42E27C5D665E01716748F1E2DABC9EA55"
        });
        crc.put("ibank2cryptoc2.so", new String[]{"4570026D6A7C813A72162F5DA80D0A0B3436AC3D", "18D3402C4B914B3D5854350DB5A1493301D3100A", "CBB387C960D67FF30678F9E8D0D4F02D31C8574B",
                "85C4DA66F8D1BF97BD817FD2CB6D7D75176A9416"});

        crc.put("ibank2sccom.dll", new String[]{"2344ab7591ccb8a6cb221d6d16d1763de2b8029b", "f6e8fb48ab7ccc992cabe422d7c77a561829bf18"
        });

        crc.put("ibank2sccom.so", new String[]{"93fe3c577e1cd1366c8dca34f91a2e3745583391", "1c24f1ffc18312ca366a666c2e1fbff416947d4a",
        });
        // Marks the counter as not yet seeded, so the first createTmpFile call picks a random
        // start.
        counter = -1;
    }

    /**
     * Only static methods are offered, so no instances are made.
     */
    private Utils() {
    }

    /**
     * Функция пытается найти файл библиотеки с основанием имени libName в текущем рабочем каталоге,
     * в java.library.path и копирует ее во временный каталог. После этого библиотека c этого
     * временного мета имени загружается при помощи <code>System.load</code>
     *
     * @param libName основание имени файла
     * @return SHA-1 сумма загруженной библиотеки в шестнадцатеричном виде
     * @throws java.lang.UnsatisfiedLinkError если библиотека не найдена
     */
    public static String loadLibrary(String libName) {
        // user.dir is always searched first; java.library.path follows it, or, when that property
        // is unset, two com.ms.* system properties do.
        String path = System.getProperty("java.library.path");
        String classPath;

        if (path == null) {
            classPath = System.getProperty("user.dir") +
                    File.pathSeparator + System.getProperty("com.ms.sysdir") +
                    File.pathSeparator + System.getProperty("com.ms.windir");
        } else {
            classPath = System.getProperty("user.dir") + File.pathSeparator + path;
        }

        // StringTokenizer skips empty tokens, so doubled separators add no empty directory
        // entries.
        StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);

        while (st.hasMoreTokens()) {
            File dir = new File(st.nextToken());
            // File.list returns null for a path that is not a readable directory, so the null
            // check skips such entries.
            String[] candidates = dir.list(new LibFileFilter(libName));
            if ((candidates != null) && (candidates.length != 0)) {
                try {
                    // The first directory with a match decides the result: a failure there is not
                    // retried in later directories, and every Throwable, including
                    // UnsatisfiedLinkError from a digest mismatch, is rethrown as
                    // UnsatisfiedLinkError carrying its text.
                    return loadLibrary(libName, new File(dir, candidates[0]));
                } catch (IOException e1) {
                    e1.printStackTrace();
                    throw new UnsatisfiedLinkError("" + e1);
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw new UnsatisfiedLinkError("" + t);
                }
            }
        }
        // Reached only when no directory on the path holds a matching file.
        throw new UnsatisfiedLinkError(libName);
    }

    /**
     * Функция проверяет, существует ли файл библиотеки с основанием имени libName в каталоге, на который указывает
     * java.library.path
     *
     * @param libName основание имени файла
     * @return <code>true</code> если файл найден
     */
    public static boolean libraryExists(String libName) {
        // Unlike loadLibrary, this searches only java.library.path and does not add user.dir.
        String classPath = System.getProperty("java.library.path");
        StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);

        while (st.hasMoreTokens()) {
            File dir = new File(st.nextToken());
            String[] candidates = dir.list(new LibFileFilter(libName));
            if ((candidates != null) && (candidates.length != 0)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Copies f to a fresh temp file and loads it only if its SHA-1 digest is listed for the
     * library in crc; returns the digest as lowercase hex.
     */
    private static String loadLibrary(String libName, File f) throws IOException, NoSuchAlgorithmException {
        // загружаемая DLL
        InputStream in;
        OutputStream out;

        String tempPath = System.getProperty("java.io.tmpdir");

        // Falls back to the home directory when java.io.tmpdir is not set.
        if (tempPath == null) {
            tempPath = System.getProperty("user.home");
        }

        File tempDir = new File(tempPath);
        File tmpFile = createTmpFile(tempDir, libName);
        // createNewFile returns false when the name already exists, so the counter keeps advancing
        // until a name not yet in use is created.
        while (!tmpFile.createNewFile()) {
            tmpFile = createTmpFile(tempDir, libName);
        }

        String dllName;

        // The digest key depends only on the found file's extension; for example "libfoo.so.1"
        // does not end in ".dll", so it is checked under "foo.so".
        if (f.getAbsolutePath().endsWith(".dll")) {
            dllName = libName + ".dll";
        } else {
            dllName = libName + ".so";
        }
        String[] dllCRC = (String[]) crc.get(dllName);

        // A library with no table entry is rejected before any bytes are copied.
        if (dllCRC == null) {
            throw new UnsatisfiedLinkError("No hash for " + dllName);
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        in = new BufferedInputStream(new FileInputStream(f));
        try {
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            try {
                byte[] buf = new byte[1024];

                int tmp;

                // Copying and hashing happen in the same pass, so the digest covers exactly the
                // bytes written to the temp file; read returns -1 at end of stream.
                while ((tmp = in.read(buf)) >= 0) {
                    out.write(buf, 0, tmp);
                    digest.update(buf, 0, tmp);
                }

                out.flush();
            } finally {
                // The nested finally blocks close the output and then the input even when the copy
                // throws.
                out.close();
            }
        } finally {
            in.close();
        }

        // A SHA-1 digest is 20 bytes, which gives a 40-character hex string.
        String dll = bytesToHex(digest.digest());

        try {
            /**
             * Проверка на соответствие контрольной сумма
             * */
            int i = 0;
            // Scans the accepted digests in order; the check ignores case because the table mixes
            // upper- and lowercase hex.
            while (true) {
                if (i >= dllCRC.length) {
                    String err = dllName + " CRC check failed";
                    System.err.println(err);
                    throw new UnsatisfiedLinkError(err);
                } else {
                    if (dll.equalsIgnoreCase(dllCRC[i])) {
                        break;
                    }
                    i++;
                }
            }

            // The temp copy is loaded, not the original, so the loaded bytes are the ones that
            // were hashed.
            System.load(tmpFile.getAbsolutePath());
            // Only "crypto-c" also has its temp path passed to CFunc.addToLookupTable.
            if ("crypto-c".equals(libName)) {
                CFunc.addToLookupTable(libName, tmpFile.getAbsolutePath());
            }
            return dll;
        } finally {
            // Runs on success and on failure alike, deleting every file in the temp directory
            // whose name starts with libName and ends in ".tmp", including the copy just loaded
            // and copies left by earlier runs.
            deleteTmpFiles(tempDir, libName);
        }
    }

    /**
     * With a seed of 4660 and libName "foo", the first name returned is "foo4661.tmp".
     */
    private static File createTmpFile(File dir, String libName) {
        if (counter == -1) {
            counter = new Random().nextInt() & 0xFFFF;
        }
        counter++;

        return new File(dir, libName + Integer.toString(counter) + ".tmp");
    }

    private static void deleteTmpFiles(File dir, String libName) {
        // The result of each delete is ignored, so a file that cannot be removed is left in place
        // without an error.
        String[] list = dir.list(new TmpFileFilter(libName));

        for (int i = 0; i < list.length; i++) {
            File f = new File(dir, list[i]);
            f.delete();
        }
    }
}
