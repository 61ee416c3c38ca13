package com.melrinia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *	Класс, обеспечивающий блокировку на основе файла,
 *	чтобы в один момент времени работала только одна копия приложения.
 */
public class SingleInstanceLock extends Thread
{
    /**
     * The path is relative, so the lock is shared only by copies started from the same working
     * directory.
     */
    private static final String LOCK_FILE_PATH = "./lock";

    private static final int STATUS_INIT = 0;
    private static final int STATUS_HELD = 1;
    private static final int STATUS_LOST = 2;

    private static SingleInstanceLock instance;

    private int status = STATUS_INIT;

    private byte[] buffer;

    /**
     * Конструктор
     */
    private SingleInstanceLock()
    {
        super("LockFileThread");
        buffer = new byte[8];
    }

    /**
     * Взятие блокировки
     * @return - true в случае, если блокировка взята
     */
    public static synchronized boolean acquire()
    {
        // A second call while the lock is held returns at once without starting another thread.
        if(instance != null && instance.status == STATUS_HELD)
        {
            return true;
        }

        instance = new SingleInstanceLock();
        instance.setDaemon(true);
        instance.start();
        try
        {
            Class monitor = instance.getClass();
            // Calls wait on the class object, which is also the lock the worker thread holds in
            // run, and waits for the worker's notifyAll once ownership is known.
            while(instance.status == STATUS_INIT)
            {
                monitor.wait();
            }
            if(instance.status == STATUS_HELD)
            {
                return true;
            }
            // Lock lost: the instance is dropped so a later call can try again.
            instance = null;
            return false;
        }
        catch(InterruptedException e)
        {
            // If the wait is interrupted, the worker is stopped and the lock reported as not
            // taken.
            instance.interrupt();
            instance = null;
            return false;
        }
    }

    /**
     * Узнать, удерживается ли блокировка данной копией приложения
     * @return - true в случае, если блокировка удерживается
     */
    public static synchronized boolean isHeld() {
        if(instance == null || instance.status != STATUS_HELD)
        {
            return false;
        }
        return true;
    }

    /**
     * Освобождение блокировки
     */
    public static synchronized void release()
    {
        // Calling this when no lock is held does nothing.
        if (instance == null)
            return;
        // Interrupting the worker ends its loop; its finally block deletes the file if it held the
        // lock.
        instance.interrupt();
        instance = null;
    }

    @Override
    public void run()
    {
        Class monitor = getClass();

        synchronized(monitor)
        {
            try
            {
                RandomAccessFile raf = new RandomAccessFile(LOCK_FILE_PATH, "rw");
                try
                {
                    long thisId = getId();
                    writeOwner(raf, thisId);

                    // Waits one second after writing its id; if another copy wrote its own id in
                    // that time, the read-back no longer matches and this copy gives up.
                    monitor.wait(1000);
                    long lockedId = readOwner(raf);
                    if(lockedId == thisId)
                    {
                        status = STATUS_HELD;
                        monitor.notifyAll();
                    }
                    else
                    {
                        status = STATUS_LOST;
                        return;
                    }

                    // While holding the lock, the id is checked every 100 ms and written back if
                    // another copy overwrote it.
                    while(!isInterrupted())
                    {
                        monitor.wait(100);
                        lockedId = readOwner(raf);
                        if(lockedId != thisId)
                        {
                            writeOwner(raf, thisId);
                        }
                    }

                }
                finally
                {
                    raf.close();
                }
            }
            catch(InterruptedException e)
            {
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The file is deleted only by the holder, so a copy that lost never removes the
                // winner's file.
                if(status == STATUS_HELD)
                    new File(LOCK_FILE_PATH).delete();
                status = STATUS_LOST;
                monitor.notifyAll();
            }
        }
    }

    /**
     * Прочитать текущего владельца из файла
     * @param raf - ссылка на файл
     * @return - текущий владелец файла
     * @throws java.io.IOException
     */
    private long readOwner(RandomAccessFile raf) throws IOException
    {
        raf.seek(0);
        raf.readFully(buffer, 0, 8);
        // Rebuilds a big-endian long from eight bytes; masking with 0xFF stops sign extension, so
        // byte 0x80 adds 128, not -128.
        return ((long)buffer[0]&0xFFL) << 56
                | ((long)buffer[1]&0xFFL) << 48
                | ((long)buffer[2]&0xFFL) << 40
                | ((long)buffer[3]&0xFFL) << 32
                | ((long)buffer[4]&0xFFL) << 24
                | ((long)buffer[5]&0xFFL) << 16
                | ((long)buffer[6]&0xFFL) << 8
                | ((long)buffer[7]&0xFFL);
    }

    /**
     * Записать нового владельца в файл
     * @param raf - ссылка на файл
     * @param lockedId - новый владелец
     * @throws java.io.IOException
     */
    private void writeOwner(RandomAccessFile raf, long lockedId) throws IOException
    {
        buffer[0] = (byte)(lockedId >>> 56);
        buffer[1] = (byte)(lockedId >>> 48);
        buffer[2] = (byte)(lockedId >>> 40);
        buffer[3] = (byte)(lockedId >>> 32);
        buffer[4] = (byte)(lockedId >>> 24);
        buffer[5] = (byte)(lockedId >>> 16);
        buffer[6] = (byte)(lockedId >>> 8);
        buffer[7] = (byte)(lockedId);
        raf.seek(0);
        raf.write(buffer, 0, 8);
        // The sync puts the id on disk before the read-back, so another process reading the file
        // sees it.
        raf.getFD().sync();
    }

    /**
     * Вычисление ИД
     * @return - ИД текущей копии приложения
     */
    @Override
    public long getId()
    {
        long thisId;
        // The upper 32 bits come from the system properties hash; the shift moves it up, e.g.
        // 0x1234 becomes 0x0000123400000000.
        thisId = hashSystemProperties();
        thisId <<= 32;

        try
        {
            // works only where com.ms.wfc.win32.Windows.GetCurrentThreadId() is available
            thisId ^= getWindowsThreadId() & 0xFFFFFFFFL;
        }
        catch(Exception e)
        {
            // otherwise the current time stands in for the thread id
            thisId ^= System.currentTimeMillis();
        }

        return thisId;
    }

    /**
     * Получение идентификатора текущей нитки в том случае, если приложение
     * запущено под Windows
     * @return - значение ИД
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     */
    private int getWindowsThreadId() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Class windowsClass = Class.forName("com.ms.wfc.win32.Windows");
        Method getWinThread = windowsClass.getMethod("GetCurrentThreadId");
        return ((Integer)getWinThread.invoke(null)).intValue();
    }

    /**
     * Получение хэш-функции строкового представления System.getProperties()
     * @return - значение хэш-функции
     */
    private int hashSystemProperties()
    {
        int sum = 0;

        return System.getProperties().toString().hashCode();
    }
}
