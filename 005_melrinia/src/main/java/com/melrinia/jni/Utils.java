/*
 * Loads native libraries only after checking their SHA-1 digest against a fixed table of accepted
 * values. The public loadLibrary searches the working directory and the library path for a
 * matching file, then the private overload copies it into a fresh temp file, hashes the copy, and
 * passes that copy to System.load when the digest is listed. The public loader turns errors from
 * copying, hashing or loading into UnsatisfiedLinkError. Once the digest is computed, temp files
 * for the library are removed whether or not it loaded, and libraryExists reports whether a
 * candidate file is on the library path without loading it.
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
import java.util.StringTokenizer;

public class Utils
{
    // accepted SHA-1 hashes of each native library file
    private static Hashtable<String, String[]> crc = new Hashtable<String, String[]>();
    private static int counter;

    /**
     * Keys are the library name plus .dll or .so, as built in the private loadLibrary; a file
     * passes if its digest equals any listed value, compared without regard to case, so mixed-case
     * entries are fine.
     */
    static
    {
        crc.put( "bjnidisp.dll", 	        new String[] {"BF388044FA21227DABA7D2B46D26F35DFA367EC4" });
        crc.put( "crypto-c.dll", 	        new String[] {"FA5180ABF85C892FCC5FDAF2262D412CD757035B" });
        crc.put( "ibank2agava.dll",         new String[] {"2322C9395716B1D6C91BA77520A4910066EDC282" });
        crc.put( "ibank2ccom.dll",          new String[] {"9640876A46ECD909C9F4AA5350EC52EF0A89B755",
                                                          "A98521FFD2A84491D470045B70B9DE697C411B9C",
                                                          "1949AE6F0094B49BE5BC798C59A18D41F9874CAA",
                                                          "55979c2e4aa91faada79563058954b0f3c511ead",
                                                          "248cf99c539dd275fdcd8a384af3e565f80f97e9",
                                                          "bddefbdeb9a1fe8faf4180fcaa165e494cef49c9",
                                                          "0fb0db5a79d30c423cb4dcec7dceda49a5a80869",
                                                          "0e736eb2dc22d568d811710f47e312f2b3c2d82a",
                                                          "e67fc914039634d0a10a146558147da20a5d419f",
                                                          "c194ef7800500c4044eee2a2802aca77b774abef",
                                                          "e76012a9d139e7939595973bf1eb877cd12c55fd"});
        crc.put( "bjnidisp.so",             new String[] {"9D5E99280866116D92F8DFD0C2CF2D1A0074E32B",
                                                          "9ECFA37F2859CDA8F4E064C7F201E17191F52541",
                                                          "C71DF419680304B038DE115EDA9A7510C971C451" });
        crc.put( "crypto-c.so", 	        new String[] {"0CEA2C4EC0C289D70E84A5CC337DDD7F3AF57FE9",
                                                          "CEE5B9F854C9B3C746E78C8C983AA91AA2E5AA1A",
                                                          "049C813549DF2EDB557E2EBF2B800AD61CFCD321" });
        crc.put( "ibank2agava.so", 	        new String[] {"5585282F99A1EBCA770DE42E94E8F143944F4D62",
                                                          "752642E6C406A8FA7C9C534761706C14F7099F8B" });
        crc.put( "ibank2ccom.so", 	        new String[] {"D52427A0FC542ABEAACD8BDD0E305831EAA009F0",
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
                                                          "090455022f208bd77b9958bdc7e6c6ad6ba3755f"});
        crc.put( "ibank2cryptoc2.dll" ,     new String[] {"1274231DFED71A07AA826A2BD70258B7A1321F29",
                                                          "89D75769E8C8A3990FB559CBFE20098A67BAA6EC",
                                                          "D034A9F42E27C5D665E01716748F1E2DABC9EA55"});
        crc.put( "ibank2cryptoc2.so",       new String[] {"4570026D6A7C813A72162F5DA80D0A0B3436AC3D",
                                                          "18D3402C4B914B3D5854350DB5A1493301D3100A",
                                                          "CBB387C960D67FF30678F9E8D0D4F02D31C8574B",
                                                          "85C4DA66F8D1BF97BD817FD2CB6D7D75176A9416"});
        crc.put( "ibank2sccom.dll",         new String[] {"2344ab7591ccb8a6cb221d6d16d1763de2b8029b",
                                                          "f6e8fb48ab7ccc992cabe422d7c77a561829bf18",
                                                          "8f2ff86eacdf45d14d4e5c0e5d757a8ea3dc1f11",
                                                          "6e1364723fbe670424ea9fc1d44eb0804ff2deb7" });
        crc.put( "ibank2sccom.so",          new String[] {"93fe3c577e1cd1366c8dca34f91a2e3745583391",
                                                          "1c24f1ffc18312ca366a666c2e1fbff416947d4a",
                                                          "9fc773ebfb81a2767a99debc625a5b1fc825a1f6",
                                                          "c24678f9552ccc5af48b8467768a338142afa1b0" });

        counter = -1;

    }


    /**
     * Renders each byte as two lowercase hex digits, e.g. {10, -1} becomes "0aff"; null input
     * gives null.
     */
    private static String bytesToHex(byte[] bytes)
    {
        if (bytes == null)
            return null;

        StringBuffer hexBuffer = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF turns a negative byte such as -1 into 255 instead of a
            // sign-extended int.
            String hexString = Integer.toHexString(bytes[i] & 0xFF);
            // Pad single-digit values so every byte takes exactly two characters.
            if (hexString.length() == 1)
                hexBuffer.append('0');
            hexBuffer.append(hexString);
        }
        return hexBuffer.toString();
    }



    private Utils()
    {
    }


    /**
     * Searches directories in order for a file accepted by LibraryFileFilter and loads the first
     * hit through the verifying overload, returning the hex SHA-1 of the loaded file.
     */
    public static String loadLibrary(String libraryName)
    {
    		String sPath = System.getProperty("java.library.path");
    		// Without java.library.path, fall back to the working directory followed by the
    		// com.ms.sysdir and com.ms.windir properties.
    		if(sPath == null)
    		{
    			sPath = System.getProperty("user.dir") + File.pathSeparator +
    					System.getProperty("com.ms.sysdir") + File.pathSeparator +
    					System.getProperty("com.ms.windir");
    		}
    		else
    		{
    			// The working directory is searched before the configured library path, so a
    			// matching file there takes precedence.
    			sPath = System.getProperty("user.dir")  + File.pathSeparator + sPath;    			
    		}
        for (StringTokenizer path = new StringTokenizer(sPath, File.pathSeparator); path.hasMoreTokens();)
        {
            String curr = path.nextToken();
            File file = new File(curr);
            String[] files = file.list(new LibraryFileFilter(libraryName));
            // File.list returns null for a path that does not exist or is not a directory, so such
            // entries are skipped.
            if (files != null && files.length != 0)
            {
                try
                {
                    // Only the first name File.list reports is tried; a later directory is not
                    // consulted even if this file fails verification.
                    return loadLibrary(libraryName,
                                       new File(file, files[0]));
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    throw new UnsatisfiedLinkError("" + ioe);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    throw new UnsatisfiedLinkError("" + t);
                }
            }
        }
        // No directory held a matching file.
        throw new UnsatisfiedLinkError(libraryName);
    }


    /**
     * Checks only java.library.path, without the working directory that loadLibrary adds, so the
     * two can disagree about the same file.
     */
    public static boolean libraryExists(String libraryName)
    {
        for (StringTokenizer path = new StringTokenizer(System.getProperty("java.library.path"), File.pathSeparator); path.hasMoreTokens();)
        {
            String curr = path.nextToken();
            File file = new File(curr);
            String[] files = file.list(new LibraryFileFilter(libraryName));
            if (files != null && files.length != 0)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Hashing and loading the same temp copy means the bytes checked are exactly the bytes handed
     * to System.load.
     */
    private static String loadLibrary(String libraryName,
                                      File file)
            throws IOException,
                   NoSuchAlgorithmException
    {
        // Fall back to the home directory when no temp directory is configured.
        String tmpDirPath = System.getProperty("java.io.tmpdir");
        if (tmpDirPath == null)
            tmpDirPath = System.getProperty("user.home");

        File tmpDir = new File(tmpDirPath);
        File tmpFile = createTmpFile(tmpDir, libraryName);

        String libName;
        // The table key follows the found file's extension, so libcrypto-c.so.1 does not end with
        // .dll and is looked up as crypto-c.so.
        if (file.getAbsolutePath().endsWith(".dll"))
            libName = libraryName + ".dll";
        else
            libName = libraryName + ".so";

        String[] options = (String[])(String[]) crc.get(libName);
        if (options == null)
            throw new UnsatisfiedLinkError("No hash for " + libName);

        MessageDigest digest = MessageDigest.getInstance ("SHA-1");
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try
        {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            try
            {
                byte[] buffer = new byte[1024];
                int br;
                // Copy until read returns -1 at end of stream.
                while ((br = is.read(buffer))  >= 0)
                {
                    os.write(buffer, 0, br);
                }
                os.flush();
            }
            finally
            {
                os.close();
            }        
        }
        finally
        {
            is.close();
        }
        InputStream tis = new BufferedInputStream(new FileInputStream(tmpFile));
        try
        {
            byte[] buffer = new byte[1024];
            int br;
            while ((br = tis.read(buffer)) >= 0)
            {
                digest.update(buffer, 0, br);
            }
        }
        finally
        {
            tis.close();
        }
        // Lowercase hex from bytesToHex; the table mixes cases, hence equalsIgnoreCase below.
        String actual = bytesToHex(digest.digest());

        try
        {
            for (int i = 0; i < options.length; i++)
            {
                if (actual.equalsIgnoreCase(options[i]))
                {
                    // Loads by absolute path, so the search path plays no further part.
                    System.load(tmpFile.getAbsolutePath());
                    // Only crypto-c has its library name and temp path handed to
                    // CFunc.addToLookupTable.
                    if ("crypto-c".equals(libraryName))
                        CFunc.addToLookupTable(libraryName, tmpFile.getAbsolutePath());

                    return actual;
                }
            }
            // Reached only when no listed digest matched.
            String msg = libName + " CRC check failed";
            System.err.println(msg);
            throw new UnsatisfiedLinkError(msg);
        }
        finally
        {
            // Runs after a successful load as well as after a mismatch, so the copy just loaded is
            // deleted too.
            deleteTmpFiles(tmpDir, libraryName);
        }
    }


    /**
     * Creates an empty temp file named from libName, turning any IOException into
     * UnsatisfiedLinkError.
     */
    private static File createTmpFile(File tmpDir, String libName)
    {
        File tmpFile;
        try
        {
            // createTempFile needs a prefix of at least three characters and throws
            // IllegalArgumentException otherwise, which is not caught here.
            tmpFile = File.createTempFile(libName, ".tmp", tmpDir);
        }
        catch (IOException ioe)
        {
            throw new UnsatisfiedLinkError("" + ioe);
        }
        // The two calls leave write permission with the owner only, where the file system supports
        // it, before the copy is written and hashed.
        tmpFile.setWritable(false, false);
        tmpFile.setWritable(true, true);
        return tmpFile;
    }

    /**
     * Matches with TempFileFilter, so any name starting with libName and ending in .tmp is
     * deleted, including copies left by earlier runs; delete results are ignored.
     */
    private static void deleteTmpFiles(File tmpDir, String libName)
    {
        String[] files = tmpDir.list(new TempFileFilter(libName));
        for (int i = 0; i < files.length; i++)
            (new File(tmpDir, files[i])).delete();
    }
}
