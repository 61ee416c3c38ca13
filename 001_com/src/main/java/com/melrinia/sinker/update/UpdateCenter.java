/*
 * Checks whether the application distribution needs updating and installs the update, either from
 * the server or from a local update.xml. checkRemoteUpdate sends a CHECK_UPDATES request with the
 * local version and app hash. If the reply asks for an update, it resumes a partial download
 * recorded as DownloadFilePart rows, or else starts a fresh DOWNLOAD_UPDATES request.
 * downloadAllParts then checks an RSA signature over the downloaded file and applies it through
 * UpdateServerDist. Steps share state through RefsMetaInfo refs: NewOfflineVersion,
 * NewOfflineAppHash and NewOfflineFileSGS are staged before the download and promoted or cleared
 * afterwards. Each public entry point opens its own append-mode log and closes it in finally.
 */
package com.melrinia.sinker.update;

import serial.CountersException;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.security.hash.AppHash;
import com.melrinia.pc_banking.security.hash.Sha256Item;
import com.melrinia.pc_banking.engine.JsBridge;
import com.melrinia.pc_banking.engine.JsBridgeProxy;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.transport.FilePart;
import com.melrinia.sinker.transport.FilePartDownloader;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportException;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.transport.UpdateFileNotFoundException;
import com.melrinia.sinker.update.scenario.UpdateState;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StatisticUtils;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.log.TraceLog;
import com.melrinia.util.XmlElement;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpdateCenter {

    /**
     * Result of a remote check. checkRemoteUpdate returns RESTART for a CRITICAL update, OK when
     * no update is needed or the update was SHADOW, and OK_UPDATED for any other applied state.
     */
    public enum CheckUpdateCode {
        RESTART, OK, OK_UPDATED, ERROR
    }

    /**
     * Any exception from the check, download, verification or apply steps propagates to the
     * caller, and the log is still closed. When an update is needed, state is always set by one of
     * the download paths unless an exception is thrown.
     */
    public CheckUpdateCode checkRemoteUpdate(AppStore store, IJeevesDao dao) throws Exception {
        TraceLog log = initLogger(store, "update_dist.log");
        try {
            TransportSystem.getInstance().reload();
            
            log.write("Начало формирование запроса на проверку целостности дистрибутива");
            ServerRequest request = makeCheckUpdatesRequest(store, dao, log);
            ServerResponse response = TransportSystem.doRequest(request);
            UpdateState state = null;
            if (processCheckUpdatesResponse(response, dao, log)) {
                log.write("Требуется обновление дистрибутива");
                List<DownloadFilePart> downloadParts = dao.listDownloadFilePart();
                // Resuming needs both recorded parts and files that are still intact on disk.
                // Otherwise a fresh download runs, and it first deletes the stale DownloadFilePart
                // rows.
                if (downloadParts.isEmpty() || !checkDownloadFileParts(downloadParts, log)) {
                    state = downloadNewUpdate(store, dao, log);
                } else {
                    log.write("Начало возобновления закачки обновления");
                    try {
                        state = restoreDownloadUpdate(store, dao, downloadParts, log);
                    } catch (UpdateFileNotFoundException ex) {
                        log.write("Файл с обновлением не найден. Пробуем закачать обновление с начала");
                        state = downloadNewUpdate(store, dao, log);
                    }
                }
                log.write("Обновление дистрибутива завершено. Признак обязательного перезапуска приложения: " + state);
            } else {
                log.write("Обновление дистрибутива не требуется");
                return CheckUpdateCode.OK;
            }
            // The restart decision comes from the apply result, for example CRITICAL gives RESTART
            // and SHADOW gives OK. Any other state means the update was applied without a forced
            // restart.
            if (state == UpdateState.CRITICAL) {
                return CheckUpdateCode.RESTART;
            } else if (state == UpdateState.SHADOW) {
                return CheckUpdateCode.OK;
            }
            return CheckUpdateCode.OK_UPDATED;
        } finally {
            log.close();
        }
    }

    
    /**
     * Applies an update described by update.xml through UpdateLocalDist and returns its result.
     * Failures are written to the log before being rethrown, so the log file records the cause
     * even when the caller handles the exception.
     */
    public boolean checkLocalUpdate(AppStore store) throws Exception {
        TraceLog log = initLogger(store, "update_dist.log");
        try {
            UpdateLocalDist updateDist = new UpdateLocalDist(store, log);
            return updateDist.apply("update.xml");
        } catch (Exception e) {
            log.write(e);
            throw e;
        } finally {
            log.close();
        }
    }
    
    
    /**
     * Both request builders send the same properties, XML content and gzip format, and differ only
     * in the command name and body.
     */
    private ServerRequest makeCheckUpdatesRequest(AppStore store, IJeevesDao dao, TraceLog log) throws Exception {
        Properties props = new Properties();
        props.put("Content-Type", "xml");
        props.put("Format", "gzip");
        
        XmlElement xml = makeCheckUpdatesInfo(store, dao);
        log.write("Запрос cформирован:\n" + xml.toString(4));
        return new ServerRequest("CHECK_UPDATES", props, xml);
    }
    
    /**
     * Builds a check_updates element. Its version comes from the OfflineVersion ref, ignore_update
     * is set from dev mode, and an app_hash child carries the algorithm, the OS type and the
     * current application hash.
     */
    private XmlElement makeCheckUpdatesInfo(AppStore store, IJeevesDao dao) throws Exception {
        XmlElement checkUpdates = new XmlElement("check_updates");

        String offlineVersion = getOfflineVersion(dao);
        checkUpdates.setAttribute("version", offlineVersion);

        checkUpdates.setAttribute("ignore_update", store.isDevMode());

        XmlElement appHashElem = new XmlElement("app_hash");
        AppHash appHash = store.getAppHash();
        appHashElem.setAttribute("alg_name", appHash.getAlgorithName());
        appHashElem.setAttribute("os_type", appHash.getOsType().getType());
        appHashElem.setAttribute("hash", appHash.getHashItem().getHashValue());

        checkUpdates.addChild(appHashElem);

        return checkUpdates;
    }

    /**
     * Reports the certificate as invalid only when the response data is a TransportException with
     * code 1. Any other object, including null or an exception with another code, counts as valid.
     */
    private boolean checkCertValid(Object data) {
        if (data instanceof TransportException) {
            TransportException te = (TransportException) data;
            if (te.getCode() == 1) {
                return false;
            }
        }
        return true;
    }


    private String getOfflineVersion(IJeevesDao dao) throws CountersException {
        RefsMetaInfo meta = dao.load(RefsMetaInfo.class);
        String offlineVersion = meta.refs.get("OfflineVersion");
        return (offlineVersion != null ? offlineVersion : "2.0.0.0");
    }

    /**
     * Обработка ответа на запрос проверки изменений в дистрибутиве
     */
    private boolean processCheckUpdatesResponse(ServerResponse response, 
            IJeevesDao dao, TraceLog log) throws Exception {
        log.write("Получен ответ на запрос проверки целостности дистрибутива: "
                + response.data);
        // The certificate check runs before the error content-type check, so a code-1
        // TransportException surfaces as INVALID_CERT rather than as its own message.
        if (!checkCertValid(response.data)) {
            throw new Exception("INVALID_CERT");
        }
        if ("error".equals(response.getContentType())) {
            throw new Exception(String.valueOf(response.getData()));
        }
        Object data = response.getData();
        if (data instanceof XmlElement) {
            XmlElement xml = (XmlElement) data;
            String distVersion = xml.getStringAttribute("dist_version");
            String distHash = xml.getStringAttribute("dist_hash");
            boolean needUpdate = xml.getBooleanAttribute("need_update", "true", "false", false);
            log.write("Версия дистрибутива на СП: " + distVersion);
            log.write("Хеш дистрибутива на СП: " + distHash);
            // Meta is loaded here so the server hash can be compared with OfflineAppHash. If the
            // server asks for an update but its hash matches the locally recorded one, the user is
            // asked to confirm, and declining cancels the update.
            RefsMetaInfo meta = dao.load(RefsMetaInfo.class);
            //Проверка хеша локальной версии
            if (needUpdate && (distHash != null) 
                    && distHash.equals(meta.refs.get("OfflineAppHash"))) {
                JsBridge jsBridge = JsBridgeProxy.getInstance();
                boolean confirm = jsBridge.showUpdateConfirmDialog();
                needUpdate = confirm;
            }
            // Staged values are kept apart from OfflineVersion and OfflineAppHash until
            // downloadAllParts has verified and applied the file. This way an interrupted download
            // never marks the new version as installed.
            if (needUpdate) {
                meta.refs.set("NewOfflineVersion", distVersion);
                meta.refs.set("NewOfflineAppHash", distHash);
                dao.updateOrm(meta);
            }
            return needUpdate;
        }

        // Any reply that is neither an error nor XML, a plain string for example, is treated as a
        // protocol violation.
        throw new IllegalStateException("Ожидается информация о том, изменился ли дистрибутив или нет. Ответ сервера '" + data + "'");
    }
    

    private ServerRequest makeDownloadUpdatesRequest(AppStore store, TraceLog log) throws Exception {
        Properties props = new Properties();
        props.put("Content-Type", "xml");
        props.put("Format", "gzip");
        XmlElement xml = makeDownloadUpdatesInfo(store);
        log.write("Запрос cформирован:\n" + xml.toString(4));
        return new ServerRequest("DOWNLOAD_UPDATES", props, xml);
    }

    /**
     * Sends the app hash plus one file element for each application file, with its name, size and
     * hash taken from store.getAppFiles().
     */
    private XmlElement makeDownloadUpdatesInfo(AppStore store) throws Exception {
        XmlElement downloadUpdates = new XmlElement("download_updates");
        AppHash appHash = store.getAppHash();
        XmlElement appHashElem = new XmlElement("app_hash");
        appHashElem.setAttribute("alg_name", appHash.getAlgorithName());
        appHashElem.setAttribute("os_type", appHash.getOsType().getType());
        appHashElem.setAttribute("hash", appHash.getHashItem().getHashValue());
        downloadUpdates.addChild(appHashElem);

        XmlElement files = new XmlElement("files");
        for (Sha256Item item : store.getAppFiles()) {
            XmlElement file = new XmlElement("file");
            file.setAttribute("name", item.getFileName());
            file.setAttribute("size", String.valueOf(item.getSize()));
            file.setAttribute("hash", item.getHashValue());
            files.addChild(file);
        }
        downloadUpdates.addChild(files);
        return downloadUpdates;

    }
    
    /**
     * Expects the first FilePart of the update. The SGS signature from the response properties is
     * persisted before downloading, because a resumed download rebuilds its parts from stored rows
     * and can only read the signature from refs.
     */
    private UpdateState processDownloadUpdatesResponse(AppStore store, ServerResponse response, 
            IJeevesDao dao, TraceLog log) throws Exception {
        log.write("Получен ответ на запрос получения обновления: " + response.data);
        if ("error".equals(response.getContentType())) {
            throw new Exception("Невозможно получить обновление дистрибутива");
        }
        Object data = response.getData();
        if (data instanceof FilePart) {
            FilePart filePart = (FilePart) data;
            FilePartDownloader downloader = new FilePartDownloader("update_dist.dat", -1);
            RefsMetaInfo meta = dao.load(RefsMetaInfo.class);
            meta.refs.set("NewOfflineFileSGS", response.props.getProperty("SGS"));
            dao.updateOrm(meta);
            List<FilePart> fileParts = new ArrayList<FilePart>();
            fileParts.add(filePart);
            // Records the first part through saveUpdateDownloadInfo before the transfer starts, so
            // the DownloadFilePart rows exist for a later resume.
            downloader.saveUpdateDownloadInfo(filePart, dao);
            return downloadAllParts(store, downloader, fileParts, dao, log);
        }

        throw new IllegalStateException("Ожидается zip файл с обновением, а получен '" + data + "'");
    }

    /**
     * Скачивание обновлений, которые были закачены не ранее и хранятся во
     * временной папке. Возобновление скачки обновления
     */
    private UpdateState restoreDownloadUpdate(AppStore store, IJeevesDao dao,
            List<DownloadFilePart> downloadFileParts, TraceLog log) throws Exception {
        // Rebuilds FilePart objects from the stored rows, using the file id, the server byte
        // count, the expected length and the local file path, and writes into the same
        // update_dist.dat target as a fresh download.
        FilePartDownloader downloader = new FilePartDownloader("update_dist.dat", -1);
        List<FilePart> fileParts = new ArrayList<FilePart>();
        for (DownloadFilePart downloadFilePart : downloadFileParts) {
            fileParts.add(new FilePart(downloadFilePart.fileId, downloadFilePart.serverByteCount,
                    downloadFilePart.fileLength, new File(downloadFilePart.filePath), null));
        }
        return downloadAllParts(store, downloader, fileParts, dao, log);
    }

    private UpdateState downloadAllParts(AppStore store, 
            FilePartDownloader downloader, List<FilePart> fileParts,
            IJeevesDao dao, TraceLog log) throws Exception {
        File downloadUpdateFile = downloader.download(fileParts, log, dao);
        // fileParts.get(0) is safe for both callers: the fresh path always adds one part, and the
        // resume path runs only with a non-empty list. Deleting the DownloadFilePart rows
        // afterwards stops a later check from resuming a finished transfer.
        downloader.removeFileFromServer(fileParts.get(0), log);
        dao.deleteOrms(DownloadFilePart.class);
        RefsMetaInfo meta = dao.load(RefsMetaInfo.class);
        String newOfflineFileSGS = meta.refs.get("NewOfflineFileSGS");
        // Clearing the signature here changes only the in-memory meta. It is saved by the
        // updateOrm call on the success path.
        meta.refs.set("NewOfflineFileSGS", null);

        // Only a file whose signature matches the stored SGS is applied. A mismatch throws
        // SinkerException code 4 without touching the version refs.
        if (verifySignature(newOfflineFileSGS, downloadUpdateFile)) {
            UpdateServerDist updateDist = new UpdateServerDist(store);
            UpdateState state = updateDist.apply(downloadUpdateFile, log);
            // A CRITICAL update also sets NeedSynchronize to true in refs, saved together with the
            // promoted version.
            if (state == UpdateState.CRITICAL) {
                meta.refs.set("NeedSynchronize", "true");
            }
            // Promotes the staged version and hash to the installed ones and clears the staged
            // keys. A null staged value leaves the current ref unchanged.
            String newOfflineVersion = meta.refs.get("NewOfflineVersion");
            if (newOfflineVersion != null) {
                meta.refs.set("OfflineVersion", newOfflineVersion);
                meta.refs.set("NewOfflineVersion", null);
            }
            String newOfflineAppHash = meta.refs.get("NewOfflineAppHash");
            if (newOfflineAppHash != null) {
                meta.refs.set("OfflineAppHash", newOfflineAppHash);
                meta.refs.set("NewOfflineAppHash", null);
            }
            dao.updateOrm(meta);
            return state;
        } else {
            throw new SinkerException(4, "Ошибка при проверке подписи обновления");
        }

    }
    
    /**
     * Times the fresh download for statistics and ends the timer with OK or ERROR. Catching
     * Throwable ensures the timer is closed even on errors before the original throwable is
     * rethrown.
     */
    private UpdateState downloadNewUpdate(AppStore store, 
            IJeevesDao dao, TraceLog log) throws Exception {
        StatisticUtils.startTimerDownloadUpdate();
        try {
            dao.deleteOrms(DownloadFilePart.class);
            log.write("Начало формирование запроса на получение обновления");
            ServerRequest request = makeDownloadUpdatesRequest(store, log);
            ServerResponse response = TransportSystem.doRequest(request);
            UpdateState state = processDownloadUpdatesResponse(store, response, dao, log);
            StatisticUtils.endTimerDownloadUpdate("OK");
            return state;
        } catch (Throwable t) {
            StatisticUtils.endTimerDownloadUpdate("ERROR");
            throw t;
        }
    }
    
    
    
    /**
     * Opens log/<name> under the application directory in append mode, creating missing parent
     * directories, with timestamps such as 05.03.2021 14:07:09.123. An IOException becomes
     * SinkerException code 4 with the CanNotCreateLog message.
     */
    private TraceLog initLogger(AppStore store, String logFileName) throws SinkerException {
        try {
            File logFile = store.getAppFile("log/" + logFileName);
            logFile.getParentFile().mkdirs();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logFile, true));
            TraceLog log = new TraceLog(bos);
            log.setDateFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS"));
            return log;
        } catch (IOException e) {
            throw new SinkerException(4, Messages.get("CanNotCreateLog"), e);
        }
    }
    /**
     * Loads an X.509-encoded RSA public key from the rc/pc_public.key resource. It streams the
     * whole file into a SHA256withRSA verifier in 2048-byte chunks and checks it against the
     * Base64-decoded sgs.
     */
    private boolean verifySignature(String sgs, File signFile) throws Exception {
        byte[] publicKeyBytes = ExportUtils.toByteArray(getClass().getResourceAsStream("rc/pc_public.key"));
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(publicKey);

        try (FileInputStream in = new FileInputStream(signFile)) {
            byte[] bs = new byte[2048];
            int count;
            while ((count = in.read(bs)) != -1) {
                verify.update(bs, 0, count);
            }
        }
        return verify.verify(Base64Encoder.decode(sgs));
    }
    
    
    /**
     * Returns false at the first part whose file is missing or is not a regular file, or whose
     * size differs from the recorded fileLength. For example, a recorded 1048576 bytes against
     * 524288 on disk forces a fresh download.
     */
    private boolean checkDownloadFileParts(List<DownloadFilePart> downloadParts, TraceLog log) {
        for (DownloadFilePart downloadPart : downloadParts) {
            File downloadFile = new File(downloadPart.filePath);
            if (!downloadFile.isFile()) {
                log.write("Отсутствует файл обновления " + downloadFile.getAbsolutePath());
                return false;
            }
            if (downloadFile.length() != downloadPart.fileLength) {
                log.write("Файл обновления " + downloadFile.getAbsolutePath() + " испорчен");
                return false;
            }
        }
        return true;
    }


}
