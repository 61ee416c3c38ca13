package com.melrinia.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Дополнительные методы для работы с файлами.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Метод, который закрывает входной поток и ничего не делает,
     * если он равен null
     * @param stream входной поток
     */
    public static void closeQuietly (InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Метод, который закрывает выходной поток и ничего не делает,
     * если он равен null
     * @param stream выходной поток
     */
    public static void closeQuietly (OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Метод, который закрывает <code>RandomAccessFile</code> и ничего не делает,
     * если он равен null
     * @param file "произвольный доступ к файлу" работает как большой массив байтов,
     * сохраненных в файловой системе.
     */
    public static void closeQuietly(RandomAccessFile file) {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Copies byte by byte until end of stream; neither stream is flushed or closed.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        int i;
        while ((i = input.read()) >= 0) {
            output.write(i);
        }
    }

    private static String  tmpDirPath = null;
    private static File    tmpDir  = null;
    private static Random  random  = null;

    /**
     * Задействуем другую дирректорию для временных файлов.
     * @param tmpDirPath String путь к дирректории
     */
    public static synchronized void setTmpDir(String tmpDirPath) {
        // A null path is ignored and keeps the current directory; the generator is reseeded with
        // each new path.
        if (tmpDirPath != null) {
            FileUtils.tmpDirPath = tmpDirPath;
            random = new Random(System.currentTimeMillis());
            tmpDir = new File(FileUtils.tmpDirPath);
        }
    }

    /**
     * Возвращает путь для временного файла (сам файл не создаётся)
     * или null, если временная дирректория не определена.
     * @param prefix String
     * @return File
     */
    public static synchronized File  createTempFile(String prefix) {
        // On first use the directory comes from com.melrinia.patch.tmpdir, then java.io.tmpdir; null
        // is returned if both are missing.
        if (tmpDirPath == null) {
            random = new Random(System.currentTimeMillis());
            tmpDirPath = System.getProperty("com.melrinia.patch.tmpdir");
            if (tmpDirPath == null) {
                tmpDirPath = System.getProperty("java.io.tmpdir");
            }
            if (tmpDirPath == null) {
                return null;
            } else
                tmpDir = new File(tmpDirPath);
        }
        if (prefix == null) {
            prefix = "tmp";
        }
        // Names are random, not checked for existence, so two calls may give the same path.
        String fileName = prefix + random.nextInt() + ".tmp";
        return new File(tmpDir, fileName);
    }

    /**
     * Удаление файла, если он существует.
     * @param file File
     */
    public static void deleteFile(File file){
        if ( file != null && file.exists()){
            file.delete();
        }
    }

}
