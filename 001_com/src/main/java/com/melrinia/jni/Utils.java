/*
 * Finds a native library on the search path, copies it to a uniquely named temporary file while
 * hashing it with SHA-1, and loads the copy only if the digest matches one of the hashes stored
 * for that library. The public loadLibrary walks the directories with LibraryFileFilter and hands
 * the first match to the private loadLibrary overload. That overload builds a key from the name
 * and file extension, looks the key up in the crc table, and compares the key's hashes with the
 * hex digest from bytesToHex. Temporary files come from createTmpFile, and deleteTmpFiles removes
 * them afterwards through TmpFileFilter.
 */
package com.melrinia.jni;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Utils {

    /**
     * Matches the platform file name for a library, and also its versioned shared library names.
     */
    static class LibraryFileFilter implements FilenameFilter {
        /**
         * For libname "foo" the filter accepts "foo.dll", "libfoo.so" and versioned names such as
         * "libfoo.so.2".
         */
        public LibraryFileFilter(String libname) {
            this.libname  = libname;
            winname   = this.libname + ".dll";
            unixname   = "lib" + this.libname + ".so";
        }

        /**
         * Both platform spellings are checked on every system, so one directory listing serves
         * Windows and Unix layouts alike.
         */
        public boolean accept(File dir, String name) {
            if (name.equals(winname)) {
                return true;
            }
            if (name.equals(unixname)) {
                return true;
            }
            // This match accepts a versioned file such as libfoo.so.1. loadLibrary uses the first
            // match that list() returns.
            if (name.startsWith(unixname + ".")) {
                return true;
            }
            return false;
        }

        private String libname;
        private String winname;
        private String unixname;
    }

    /**
     * Selects the copies made by createTmpFile, whose names are the library name, a number, then
     * ".tmp", as in "crypto-c123.tmp".
     */
    static class TmpFileFilter implements FilenameFilter {
        public TmpFileFilter(String prefix) {
            this.prefix = prefix;
        }

        public boolean accept(File dir, String name) {
            if (name.startsWith(prefix) &&
                name.endsWith(".tmp")) {
                return true;
            }
            return false;
        }

        private String prefix;
    }

    /**
     * Maps a key of library name plus ".dll" or ".so" to the accepted SHA-1 hex digests. Any
     * listed value is enough to pass, and the comparison ignores case, so upper- and lower-case
     * entries are equivalent.
     */
    private static Hashtable<String,String[]> crc = new Hashtable<String,String[]>();
    static {
        crc.put("bjnidisp.dll", new String[] {
            "BF388044FA21227DABA7D2B46D26F35DFA367EC4"
        });

                crc.put("crypto-c.dll", new String[] {
                    "FA5180ABF85C892FCC5FDAF2262D412CD757035B"
        });

               crc.put("ibank2agava.dll", new String[] {
                    "2322C9395716B1D6C91BA77520A4910066EDC282"
        });

        crc.put("ibank2ccom.dll", new String[] {
            "9640876A46ECD909C9F4AA5350EC52EF0A89B755",
            "A98521FFD2A84491D470045B70B9DE697C411B9C",
            "1949AE6F0094B49BE5BC798C59A18D41F9874CAA",
            "55979c2e4aa91faada79563058954b0f3c511ead",
            "248cf99c539dd275fdcd8a384af3e565f80f97e9",
            "bddefbdeb9a1fe8faf4180fcaa165e494cef49c9",
            "0fb0db5a79d30c423cb4dcec7dceda49a5a80869",
            "0e736eb2dc22d568d811710f47e312f2b3c2d82a",
            "e67fc914039634d0a10a146558147da20a5d419f",
            "c194ef7800500c4044eee2a2802aca77b774abef",
            "e76012a9d139e7939595973bf1eb877cd12c55fd",
        });

        crc.put("bjnidisp.so", new String[]{
            "9D5E99280866116D92F8DFD0C2CF2D1A0074E32B",
            "9ECFA37F2859CDA8F4E064C7F201E17191F52541",
            "C71DF419680304B038DE115EDA9A7510C971C451",
        });

        crc.put("crypto-c.so", new String[] {
            "0CEA2C4EC0C289D70E84A5CC337DDD7F3AF57FE9",
            "CEE5B9F854C9B3C746E78C8C983AA91AA2E5AA1A",
            "049C813549DF2EDB557E2EBF2B800AD61CFCD321",
        });

        crc.put("ibank2agava.so", new String[]{
            "5585282F99A1EBCA770DE42E94E8F143944F4D62",
            "752642E6C406A8FA7C9C534761706C14F7099F8B",
        });

		crc.put("ibank2ccom.so", new String[] {
			"D52427A0FC542ABEAACD8BDD0E305831EAA009F0",
			"7CAA264C480A72CFB882177B19A7EAA486733FB0",
			"bed1e07b85d76d3749b640221d8374d6744d7159",
			"54268797c0b50ab05a0539c6a51a14d4bfa99c39",
			"eb68645711167957d547a87413b83f9c1ecd7b12",
			"e5a2f31514ca710ecf4577273de376c0c67b6a46",
			"42811c040eed71d7c962edeaadfa5c17649dc83a",
			"eb68645711167957d547a87413b83f9c1ecd7b12",
			"e5a2f31514ca710ecf4577273de376c0c67b6a46",
			"9fa281fec6c55b4e2414f3bf940bfff7f6b6ebb2",
			"3cf322e10d95e03e27cc0dbf67bfbce4674c538e",
			"dcae25b7571e305843b2fd5044d5e4e765f62301",
            "2521faf0ec91680e26b6c1332ea382f1d461c587",
            "090455022f208bd77b9958bdc7e6c6ad6ba3755f"
		});

        crc.put("ibank2cryptoc2.dll", new String[] {
            "1274231DFED71A07AA826A2BD70258B7A1321F29",
            "89D75769E8C8A3990FB559CBFE20098A67BAA6EC",
            "D034A9F42E27C5D665E01716748F1E2DABC9EA55"
        });

                crc.put("ibank2cryptoc2.so", new String[] {
                    "4570026D6A7C813A72162F5DA80D0A0B3436AC3D",
                    "18D3402C4B914B3D5854350DB5A1493301D3100A",
                    "CBB387C960D67FF30678F9E8D0D4F02D31C8574B",
                    "85C4DA66F8D1BF97BD817FD2CB6D7D75176A9416"
        });

                crc.put("ibank2sccom.dll", new String[] {
            "2344ab7591ccb8a6cb221d6d16d1763de2b8029b",
            "f6e8fb48ab7ccc992cabe422d7c77a561829bf18",
            "8f2ff86eacdf45d14d4e5c0e5d757a8ea3dc1f11",
            "6e1364723fbe670424ea9fc1d44eb0804ff2deb7"
        });

                crc.put("ibank2sccom.so", new String[] {
            "93fe3c577e1cd1366c8dca34f91a2e3745583391",
            "1c24f1ffc18312ca366a666c2e1fbff416947d4a",
            "9fc773ebfb81a2767a99debc625a5b1fc825a1f6",
            "c24678f9552ccc5af48b8467768a338142afa1b0"
        });
			}

    /**
     * Returns two lowercase hex digits per byte. For example, byte -1 masks to 255 and gives "ff",
     * and byte 10 gives "a", which is padded to "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            int d = bytes[i] & 0xff;
            String x = Integer.toHexString(d);
            if (x.length() == 1) {
                buf.append('0');
            }
            buf.append(x);
        }
        return buf.toString();
    }

    private Utils() {
    }

    /**
     * Returns the SHA-1 hex digest of the loaded copy. Every failure surfaces as
     * UnsatisfiedLinkError.
     */
    public static String loadLibrary(String libname) {
        String libpath = System.getProperty("java.library.path");

        String path2;
        // Without java.library.path, the fallback search uses the current directory plus two
        // system-directory properties.
        if (libpath == null) {
            path2 = System.getProperty("user.dir") +
                    File.pathSeparator +
                    System.getProperty("com.ms.sysdir") +
                    File.pathSeparator +
                    System.getProperty("com.ms.windir");
        } else {
            // The current directory is always searched before the library path.
            path2 = System.getProperty("user.dir") +
                    File.pathSeparator +
                    libpath;
        }

        StringTokenizer st = new StringTokenizer(path2, File.pathSeparator);

        while (st.hasMoreTokens()) {
            File dir = new File(st.nextToken());

            String[] names = dir.list(new LibraryFileFilter(libname));
            // Only the first directory with a match is tried. If verification or loading fails
            // there, the error is thrown and later directories are not consulted.
            if (names != null && names.length != 0) {
                try {
                    return loadLibrary(libname, new File(dir, names[0]));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw new UnsatisfiedLinkError(""+ex);
                } catch (Throwable e) {
                    e.printStackTrace();
                    throw new UnsatisfiedLinkError(""+e);
                }
            }
        }
        // Reached when no directory holds a matching file name.
        throw new UnsatisfiedLinkError(libname);
    }

    /**
     * Uses the same name matching as loadLibrary, but it searches only java.library.path, not the
     * current directory, and it loads nothing.
     */
    public static boolean libraryExists(String libname) {
        String  libpath;
        
        libpath = System.getProperty("java.library.path");
        StringTokenizer st = new StringTokenizer(libpath, File.pathSeparator);

        while (st.hasMoreTokens()) {
            File dir = new File(st.nextToken());

            String[] names = dir.list(new LibraryFileFilter(libname));
            if (names != null && names.length != 0) {
                return true;
            }
        }
        return false;
    }
    

    /**
     * The library is loaded from the verified temporary copy rather than from libfile. As a
     * result, the bytes that were hashed are exactly the bytes that get loaded, even if libfile
     * changes afterwards.
     */
    private static String loadLibrary(String libName, File libfile) throws
            IOException, NoSuchAlgorithmException {

        String tmpdirpath = System.getProperty("java.io.tmpdir");
        if (tmpdirpath == null) {
            tmpdirpath = System.getProperty("user.home");
        }
        File tmpdir = new File(tmpdirpath);
        File tmpfile = createTmpFile(tmpdir, libName);
        // A false result from createNewFile means the name already exists, so a new random name is
        // drawn until an unused one is claimed.
        while (!tmpfile.createNewFile()) {
            tmpfile = createTmpFile(tmpdir, libName);
        }

        String filename = libfile.getAbsolutePath();
        String key;
        // Any name not ending in ".dll" maps to the ".so" key. For example, "libcrypto-c.so.1"
        // with libName "crypto-c" gives "crypto-c.so".
        if (filename.endsWith(".dll")) {
            key = libName+".dll";
        } else {
            key = libName+".so";
        }

        String[] crc_values = crc.get(key);

        // This check runs before any copying, so a library without a hash entry is rejected early.
        // The empty temporary file is still left behind at this point.
        if (crc_values == null) {
            throw new java.lang.UnsatisfiedLinkError("No hash for "+key);
        }

        MessageDigest md = MessageDigest.getInstance("SHA-1");

        // copy the library to a temp file while computing its SHA-1
        BufferedInputStream fin = new BufferedInputStream(new FileInputStream(libfile));
        try {
            BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(tmpfile));
            try {
                int sz;
                byte buf[] = new byte[1024];

                // Each chunk is written and hashed in the same pass, so the digest covers exactly
                // the bytes in the copy.
                while ( (sz = fin.read(buf)) >= 0) {
                    fos.write(buf, 0, sz);
                    md.update(buf, 0, sz);
                }
                fos.flush();

            } finally {
                fos.close();
            }

        } finally {
            fin.close();
        }

        byte b[] = md.digest();
        // The result is lowercase hex, which is why the comparison below ignores case.
        String crc_given = bytesToHex(b);
        try {
            for (int i = 0; i < crc_values.length; i++) {
                if (crc_given.equalsIgnoreCase(crc_values[i])) {
                    System.load(tmpfile.getAbsolutePath());
                    
                    // Only for "crypto-c" is the temporary path also passed to
                    // CFunc.addToLookupTable, after a successful load.
                    if ("crypto-c".equals(libName))
                        CFunc.addToLookupTable(libName, tmpfile.getAbsolutePath());
                    return crc_given;
                }
            }
            // Reached when the digest matches no listed value. The copy is not loaded.
            String errmsg = key + " CRC check failed";
            System.err.println(errmsg);
            throw new java.lang.UnsatisfiedLinkError(errmsg);
        } finally {
            // Runs on success and failure alike. It removes every file in the temporary directory
            // matching this library's prefix and ".tmp", including the copy just loaded.
            deleteTmpFiles(tmpdir, libName);
        }
    }

    private static int counter = 0xFFFFFFFF;
    private static final SecureRandom tmpRandom = new SecureRandom();
    private static File createTmpFile(File tmpdir, String libName) {
        // Masking the sign bit keeps the number non-negative, so names never contain a minus sign.
        counter = tmpRandom.nextInt() & 0x7FFFFFFF;

        return new File(tmpdir, libName + Integer.toString(counter) + ".tmp");
    }

    private static void deleteTmpFiles(File tmpdir, String libName) {
        // Listing by the library-name prefix also catches copies left by earlier runs.
        String[] files = tmpdir.list(new TmpFileFilter(libName));
        for (int i = 0; i < files.length; i++) {
            File file = new File(tmpdir, files[i]);
            file.delete();
        }
    }
}
