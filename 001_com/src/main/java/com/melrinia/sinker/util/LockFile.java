package com.melrinia.sinker.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class LockFile {
    private static final String           name = "./pcLock";
    private static FileChannel channel = null;
    private static FileLock         fileLock = null;

    /**
     * Синхронизированный метод блокировки файла. Осуществляется блокирование файла LockFile.name (по умолчанию
     * ./pcLock).
     *
     * @return true в случае успешной блокировки (предыдущий какой-то ПК не запущен);<br>
     *         false при невозможности блокировки (запущен уже другой ПК)
     */
    public static synchronized boolean lock() {
        // Calling lock again in the same process is a no-op that reports success.
        if (fileLock != null) {
            // Уже захвачено!
            return true;
        }

        Path path = new File(name).toPath();

        try {
            channel = FileChannel.open(path,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
            );

            // tryLock returns null when another process holds the lock. It does not block.
            fileLock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            e.printStackTrace();
        } finally {
            // On failure the channel is closed so the file handle is not kept open without the
            // lock.
            if (fileLock == null) {
                // Зачистка.
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ex) {

                    }
                }

                channel = null;
            }
        }

        return (fileLock != null);
    }

    /**
     * Освобождение захваченного ранее файла [object::lock()].
     */
    public static synchronized void unlock() {
        // Safe to call when nothing was locked or after an earlier unlock.
        if (fileLock == null) {
            return;
        }

        try {
            fileLock.release();
        } catch (IOException ex) {

        }

        fileLock = null;

        try {
            channel.close();
        } catch (IOException ex) {

        }

        channel = null;
    }
}
