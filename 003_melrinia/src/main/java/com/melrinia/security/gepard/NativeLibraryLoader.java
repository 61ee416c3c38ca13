package com.melrinia.security.gepard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.StringTokenizer;

/**
 * Класс для загрузки нативных библиотек.
 */
public final class NativeLibraryLoader {

    /**
     * Нельзя создавать объекты класса NativeLibraryLoader.
     */
    private NativeLibraryLoader() {
    }
    
    /**
     * The counter starts at a random 16-bit value so temp names differ between runs.
     */
    static private int tempCounter = new SecureRandom().nextInt() & 0xFFFF;
    
    /**
     * Загрузка нативной библиотеки. Библиотека ищется по имени libName в папках,
     * перечисленных в системном свойстве java.library.path, копируется во временный
     * файл и загружается из него.
     * @param libName имя библиотеки.
     */
    public static void loadNativeLibrary(String libName) {
        // On these vendors the library is loaded in the normal way, with no temp copy.
        if (System.getProperty("java.vendor").contains("Microsoft") ||
                System.getProperty("java.vendor").contains("Android")) { // use default loader
            System.loadLibrary(libName);
        }
        else { // load from a temporary copy
            // we check all paths in java.library.path
            StringTokenizer tok = new StringTokenizer(System.getProperty("java.library.path"), File.pathSeparator);
            while (tok.hasMoreTokens()) {
                String curPath = tok.nextToken();
                File dir = new File(curPath);
                // Only the first matching file in the first matching directory is loaded.
                String list[] = dir.list(new NativeLibFilter(libName));
                if (list == null || list.length == 0) {
                    continue;
                }
                try {
                    copyAndLoad(libName, new File( dir, list[0] ));
                    return;
                }
                catch (IOException e) {
                    // IOException becomes UnsatisfiedLinkError so callers handle a single error
                    // type.
                    throw new UnsatisfiedLinkError("" + e);
                }
            }

            throw new UnsatisfiedLinkError(libName);
        }
    }
    
    /**
     * Проверка доступности нативной библиотеки.
     * @param libName имя библиотеки.
     * @return true - библиотека доступна, false - нет.
     */
    public static boolean isNativeLibraryAvailable(String libName) {
        // we check all paths in java.library.path
        StringTokenizer tok =
                new StringTokenizer(System.getProperty("java.library.path"), File.pathSeparator);
        while (tok.hasMoreTokens()) {
            String curPath = tok.nextToken();
            File dir = new File(curPath);
            String list[] = dir.list(new NativeLibFilter(libName));
            if (list == null || list.length == 0) {
                continue;
            }
            return true;
        }

        return false;
    }

    private static void copyAndLoad(String libName, File src) throws IOException {
        File tmpdir = new File(System.getProperty("java.io.tmpdir"));
        File dst;
        do {
            dst = newTempFile(tmpdir, libName);
        } while (!dst.createNewFile());

        // copy
        InputStream is = new BufferedInputStream(new FileInputStream(src));
        // If the copy fails, the streams are not closed and the partial temp file remains.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(dst));
        byte arr[] = new byte[1024];
        for (;;) {
            int read = is.read(arr);
            if (read < 0) {
                break;
            }
            os.write(arr, 0, read);
        }
        os.flush();
        os.close();
        is.close();

        // load
        System.load(dst.getAbsolutePath());

        // delete temp files
        deleteTempFiles(tmpdir, libName);
    }

    private static File newTempFile(File dir, String libName) {
        // The counter is static and not synchronized, so concurrent loads can produce the same
        // name.
        ++tempCounter;
        return new File(dir, libName + Integer.toString(tempCounter) + ".tmp");
    }

    private static void deleteTempFiles(File dir, String libName) {
        // Deletes every temp copy with this prefix, including the one just loaded; dir.list
        // returns null on an I/O error, which would throw here.
        String[] delList = dir.list(new TempLibFilter(libName));
        for (int i = 0; i < delList.length; ++i) {
            new File(dir, delList[i]).delete();
        }
    }
}
