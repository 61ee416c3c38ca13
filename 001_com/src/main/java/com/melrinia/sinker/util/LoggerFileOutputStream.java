package com.melrinia.sinker.util;

import com.melrinia.util.timer.Timer;
import com.melrinia.util.timer.TimerTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class LoggerFileOutputStream extends OutputStream
{
    private byte[] buf;

    private FileOutputStream out;

    long written;

    private int count;

    private File outfile;

    private int numfiles;

    private Timer timer;
    /**
     * 86400000 ms; day boundaries computed with it are UTC midnights, not local ones.
     */
    private static final long DAY = 1000 * 60 * 60 * 24;

    /**
     * Создает выходной поток LoggerFileOutputStream с ежедневной ротацией лог-файлов
     *
     * @param outfile      - Имя файла в который пишем
     * @param bufferSize   - Размер буфера записи, в байтах; 0 - запись без буферизации
     * @param flushSeconds - Период сброса буфера в файл; 0 - без автоматического сброса
     * @param numfiles     - Количество архивных лог-файлов в ротации
     * @throws IOException
     */
    public LoggerFileOutputStream(File outfile, int bufferSize, int flushSeconds, int numfiles) throws IOException
    {
        this.outfile = outfile;
        // A bufferSize of 0 makes write(int) go straight to the file.
        buf = new byte[bufferSize];
        this.numfiles = numfiles;

        File parent = outfile.getAbsoluteFile().getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
            if (!parent.exists())
                throw new FileNotFoundException("LogOutputStream. Cannot create log" +
                        " directory. Make sure that the file has the correct permissions.");
        }

        if (outfile.exists()) {
            if (!outfile.canWrite())
                throw new FileNotFoundException("LogOutputStream. Cannot write to log" +
                        " file. Make sure that the file has the correct permissions.");
            if (outfile.isDirectory())
                throw new FileNotFoundException("LogOutputStream. Cannot write to log" +
                        " file because it is a directory, not a file.");
        }

        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(this.outfile, "rw");
        } catch (IOException e) {
            throw new FileNotFoundException("LogOutputStream. Cannot write to log" +
                    " file. Make sure that the file has the correct permissions.");
        }

        // Seeking to the end makes the FileOutputStream built on the same descriptor append to the
        // file.
        raf.seek(raf.length()); // go to end of file, for "append"
        out = new FileOutputStream(raf.getFD());
        written = outfile.length();

        // roll over if the file was last modified before today
        long now = System.currentTimeMillis();
        // This is the start of the current UTC day; a file last changed before it is rotated at
        // startup.
        long today = now - (now % DAY);
        if (outfile.lastModified() < today)
            rolloverFile();

        // Расписываем "планер" по тайм-аутам.
        timer = new Timer();
        RolloverTask task = new RolloverTask();
        // The first rotation runs at the next UTC midnight and then every DAY.
        timer.schedule(task, (today + DAY), DAY);

        if (flushSeconds > 0) {
            FlushTask flushtask = new FlushTask();
            // The flush period is passed to the timer unscaled, despite being called seconds.
            timer.schedule(flushtask, flushSeconds, flushSeconds);
        }
    }

    /**
     * Добавляем один байт в буфер для работы на запись
     */
    @Override
    public synchronized void write(int b) throws IOException {
        written++;
        if (buf.length > 0) {
            if (count == buf.length) {
                flush();
            }
            buf[count++] = (byte) b;
        } else {
            synchronized (out) {
                out.write(b);
            }
        }
    }

    /**
     * Добавляем массив байт в буфер для работы на запись
     */
    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Добавляем массив байт, начиная с off и количеством в len, в буфер для работы на запись
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {

        // With a zero-size buffer and len 0, the write still takes the flush-and-direct path.
        int freeSpaceInBuffer = buf.length - count;
        written += len;

        if (len <= freeSpaceInBuffer) { // Влезает в буфер
            System.arraycopy(b, off, buf, count, len);
            count += len;

        } else {
            // больше чем влезает в буфер. Нужно сбросить и писать данные
            flush();

            // Larger writes skip the buffer, after a flush so the earlier bytes stay in order.
            synchronized (out) {
                out.write(b, off, len);
            }
        }
    }

    /**
     * Сбрасываем внутренний буфер записи
     */
    @Override
    public synchronized void flush() throws IOException {
        // Пишем в файл
        synchronized (out) {
            out.write(this.buf, 0, this.count);
            out.flush();
        }

        this.count = 0;
    }

    @Override
    public void close() throws IOException {
        if (timer != null)
            timer.cancel();
        flush(); // Нужно вызвать обязательно, чтобы не потерялись данные в буфере
        synchronized (out) {
            out.close();
        }
    }

    /**
     * Files are shifted from the highest number down so that none is overwritten: .2 becomes .3
     * before .1 becomes .2.
     */
    synchronized void rolloverFile() throws IOException {
        synchronized (out) {
            if (out != null) {
                out.flush();
                out.close();
            }

            File log = new File(outfile.getAbsolutePath() + "." + (numfiles)); // удаляем самый старый
            if (log.exists())
                log.delete();

            for (int i = numfiles - 1; i > 0; --i) {
                log = new File(outfile.getAbsolutePath() + "." + (i)); // сдвигаем архив на следующий номер
                if (log.exists())
                    log.renameTo(new File(outfile.getAbsolutePath() + "." + (i+1)));
            }

            log = new File(outfile.getAbsolutePath() + ".1"); // переименовываем текущий в самый первый архив
            outfile.renameTo(log);

            // The new file is created empty; writes after this go to it.
            out = new FileOutputStream(outfile);
            written = 0;
        }
    }

    class FlushTask extends TimerTask {
        @Override
        public void run() {
            try {
                flush();
            } catch (IOException e) {
                System.err.println("Autoflush: error writing to log file " + outfile);
                e.printStackTrace(System.err);
            }
        }
    }

    class RolloverTask extends TimerTask {
        @Override
        public void run() {
            try {
                rolloverFile();
            } catch (IOException e) {
                System.err.println("Rollover: error rollover log files");
                e.printStackTrace(System.err);
            }
        }
    }
}
