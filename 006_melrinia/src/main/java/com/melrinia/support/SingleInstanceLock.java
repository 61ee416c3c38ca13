/*
 * Guards against a second running copy by means of the file "./lock" and a daemon thread. The
 * thread writes its 64-bit id to the file, waits a second and reads it back; if the id survived,
 * the lock is held and the id is re-staked every 100 ms until the thread is interrupted, then the
 * file is deleted. The static methods manage one instance and share the class object as monitor
 * with the thread, which holds it except while waiting.
 */
package com.melrinia.support;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SingleInstanceLock
        extends Thread {

    private static final String LOCK_FILE_PATH = "./lock"; //$NON-NLS-1$

    /**
     * IDLE until the thread decides, HELD while it owns the file, FAILED after losing or exiting;
     * acquire waits only while IDLE.
     */
    private static final int STATE_IDLE   = 0;
    private static final int STATE_HELD   = 1;
    private static final int STATE_FAILED = 2;

    private static SingleInstanceLock instance;

    private int    state  = STATE_IDLE;
    /**
     * Reused by both readOwnerId and writeOwnerId.
     */
    private byte[] buffer = new byte[8];     // one long, big-endian


    private SingleInstanceLock() {
        super("LockFileThread"); //$NON-NLS-1$
    }


    /**
     * Returns true at once if an instance already holds the lock; otherwise it starts a new daemon
     * thread and returns true only if that thread reaches HELD.
     */
    public static synchronized boolean acquire() {
        if (instance == null || instance.state != STATE_HELD) {
            instance = new SingleInstanceLock();
            instance.setDaemon(true);
            instance.start();
            try {
                // the class object is the monitor shared with the lock thread
                while (instance.state == STATE_IDLE)
                    instance.getClass().wait();
                if (instance.state != STATE_HELD)
                    instance = null;
            } catch (InterruptedException e) {
                instance.interrupt();
                instance = null;
            }
        }
        return (instance != null);
    }


    public static synchronized boolean isHeld() {
        return (instance != null && instance.state == STATE_HELD);
    }


    public static synchronized void release() {
        if (instance == null)
            return;
        // Interrupting makes the thread's wait throw, so its finally block deletes the file.
        instance.interrupt();
        instance = null;
    }


    @Override
    public void run() {
        final Class lockMonitor = getClass();
        synchronized (lockMonitor) {
            try {
                final RandomAccessFile file = new RandomAccessFile(LOCK_FILE_PATH, "rw"); //$NON-NLS-1$
                try {
                    final long ownerId = getId();
                    writeOwnerId(file, ownerId);
                    // Releases the monitor for a second so acquire can wait, and gives any other
                    // writer of the file time to overwrite the id.
                    lockMonitor.wait(1000);

                    if (readOwnerId(file) != ownerId) {
                        state = STATE_FAILED;
                        // Returning still runs the finally block, whose notifyAll wakes acquire;
                        // the file is not deleted because state is not HELD.
                        return;
                    }
                    state = STATE_HELD;
                    // acquire resumes only once this thread releases the monitor in the next wait.
                    lockMonitor.notifyAll();    // это не синхронизация. просто дать знать главному потоку, что мы готовы

                    while (!isInterrupted()) {
                        lockMonitor.wait(100);
                        if (readOwnerId(file) != ownerId)
                            writeOwnerId(file, ownerId);    // stake our claim again
                    }
                } finally {
                    file.close();
                }

            } catch (InterruptedException ignored) {

            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                // Deletes only when held, so a losing thread leaves the winner's file in place.
                if (state == STATE_HELD) {  // release lock
                    new File(LOCK_FILE_PATH).delete();
                }

                // Marks FAILED on every exit, so isHeld turns false and a later acquire starts a
                // new thread.
                state = STATE_FAILED;
                lockMonitor.notifyAll();
            }
        }
    }


    private long readOwnerId(RandomAccessFile file)
            throws IOException {
        file.seek(0);
        file.readFully(buffer, 0, 8);
        // Big-endian: bytes 00 00 00 00 00 00 01 02 give 0x0102, which is 258.
        return (((long) (buffer[0] & 0xFF) << 56) | ((long) (buffer[1] & 0xFF) << 48) |
                ((long) (buffer[2] & 0xFF) << 40) | ((long) (buffer[3] & 0xFF) << 32) |
                ((long) (buffer[4] & 0xFF) << 24) | ((long) (buffer[5] & 0xFF) << 16) |
                ((long) (buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF));
    }


    private void writeOwnerId(RandomAccessFile file, long id)
            throws IOException {
        buffer[0] = (byte) (id >>> 56);
        buffer[1] = (byte) (id >>> 48);
        buffer[2] = (byte) (id >>> 40);
        buffer[3] = (byte) (id >>> 32);

        buffer[4] = (byte) (id >>> 24);
        buffer[5] = (byte) (id >>> 16);
        buffer[6] = (byte) (id >>> 8);
        buffer[7] = (byte) id;

        file.seek(0);
        file.write(buffer, 0, 8);
        file.getFD().sync();
    }


    // combines a hash of the system properties with the Win32 thread id
    @Override
    public long getId() {
        // Overrides Thread.getId. High 32 bits are the properties hash; the low 32 are XORed with
        // the thread id, e.g. hash 5 and id 7 give 0x0000000500000007. If reflection fails, XOR
        // with the current millis alters all 64 bits.
        long result = ((long) getPropertiesHash()) << 32;

        try {
            result ^= getWin32ThreadId() & 0xFFFFFFFFL;
        } catch (Exception ex) {
            // thread id unavailable: fall back to the current time
            result ^= System.currentTimeMillis();
        }

        return result;
    }


    private int getWin32ThreadId()
            throws ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {
        // Found by reflection; when the class is absent, the exception makes getId use the time
        // instead.
        final Class  windows  = Class.forName("com.ms.wfc.win32.Windows"); //$NON-NLS-1$
        final Method getMyTid = windows.getMethod("GetCurrentThreadId"); //$NON-NLS-1$

        return (Integer) getMyTid.invoke(null);
    }


    private int getPropertiesHash() {
        int hash = 0;

        // Hashes the whole properties text, so any change to a system property changes the id.
        hash = System.getProperties().toString().hashCode();

        return hash;
    }
}
