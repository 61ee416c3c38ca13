/*
 * Keeps a process-wide record of the one thread running synchronization and does the server
 * exchange for it. start claims the slot under a shared lock and then sends anti-fraud statistics,
 * isSynchProcess reports whether the slot is held, and stop interrupts the holder and frees the
 * slot, so a start must be followed by a stop before another start can proceed. getLastSyncTime
 * reads the stored sync record from the client database. request sends an XML request tagged with
 * the offline version and downloads the file part the server sends back.
 */
package com.melrinia.pc_banking.engine;

import serial.CounterStore;
import serial.CountersException;

import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.transport.AntiFraudStat;
import com.melrinia.sinker.transport.FilePart;
import com.melrinia.sinker.transport.FilePartDownloader;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.util.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Синхронизатор.
 */
public class Worker {

    /**
     * Lock for every read and write of self; self holds the thread that called start, or null when
     * no run is active.
     */
    private static final Object mutex = new Object();
    private static Thread self;

    /**
     * Запуск процесса в текущем потоке: отправка статистики антифрода.
     */
    public static void start() {
        synchronized (mutex) {
            // The check and the claim happen under one lock, so of two concurrent callers only one
            // proceeds and the other returns without sending anything.
            if (self != null)
                return;
            self = Thread.currentThread();
        }

        try {
            // self is not cleared after this call, so the slot stays taken after start returns
            // until stop is called.
            AntiFraudStat.getInstance().sendStatistic();
        } catch (Exception e) {
            // ошибки отправки игнорируются
        }
    }

    /**
     * Проверка на проходящую синхронизацию.
     *
     * @return <code>true</code>, если процесс синхронизации запущен
     */
    public static boolean isSynchProcess() {
        synchronized (mutex) {
            return self != null;
        }
    }

    /**
     * Стоп процесса.
     */
    public static void stop() {
        synchronized (mutex) {
            if (self == null)
                return;
            // Interrupts the thread recorded by start, which need not be the caller, then clears
            // the slot so a new start can claim it.
            self.interrupt();
            self = null;
        }
    }

    /**
     * Метод для определения времени последней синхронизации.
     *
     * @return Время последней синхронизации или <code>null</code>, если это самый первый запуск механизма отправки
     */
    public static Date getLastSyncTime() {
        try {
            CounterStore db = Handler.getClientDatabase();
            // null comes back for a missing database, a missing stored record or any exception, so
            // callers see null both on a first run and on a failure.
            if (db == null)
                return null;

            IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, db);
            ClientSyncInfo clientInfo = dao.load(ClientSyncInfo.class);
            if (clientInfo == null)
                return null; //первый запуск механизма синхронизации

            return clientInfo.lastSyncTime;
        } catch (Exception e) {
            return null;// error
        }
    }

    public static File request(XmlElement request, IJeevesDao dao) throws Exception {
        Properties extData = new Properties();
        extData.put("Content-type", "xml");
        extData.put("Format", "gzip");
        // Read before anything is sent; if the version is missing the method throws and no request
        // goes out.
        extData.put("version", getOfflineVersion(dao));

        String myStation = "SYNCHRONIZER";
        ServerRequest req = new ServerRequest(myStation, extData, request);
        ServerResponse resp = TransportSystem.doRequest(req);
        Object result = resp.getData();

        // A Throwable payload is rethrown as a plain Exception carrying only its message; a null
        // payload fails both instanceof tests and reaches the last branch.
        if (result instanceof Throwable)
            throw new Exception(((Throwable) result).getMessage());
        else if (result instanceof FilePart) {
            FilePart filePart = (FilePart) result;
            // The temporary name is unique only per millisecond of the system clock.
            String tmpName = "synch-" + System.currentTimeMillis() + ".zip";
            FilePartDownloader downloader = new FilePartDownloader(tmpName, -1);
            List<FilePart> parts = new ArrayList<>();
            parts.add(filePart);
            return downloader.download(parts, Handler.getLog(), dao);
        } else {
            throw new IllegalStateException("Ожидается xml файл с информацией для синхронизации, а получен '" + result + "'");
        }
    }

    static String getOfflineVersion(IJeevesDao dao) throws CountersException {
        RefsMetaInfo ref = dao.load(RefsMetaInfo.class);
        if (ref == null)
            throw new RuntimeException();
        if (ref.refs.get("OfflineVersion") == null)
            throw new RuntimeException();
        return ref.refs.get("OfflineVersion");
    }

}
