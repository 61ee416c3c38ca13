/*
 * Checks whether the client may receive this reference update and asks the server for a version
 * newer than the local one. When a newer file arrives, it downloads it as a zip, unpacks it and
 * runs the prepare_claddr task. Progress is reported only by appending ActionInfo entries to the
 * caller's responses list. startTask inserts the UWcladdrref row, setStatus updates the title, and
 * setOk or setError closes the row, so update must be the entry point.
 */
package com.melrinia.sinker.sync;

import serial.CountersException;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesCladdrDao;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.transport.FilePart;
import com.melrinia.sinker.transport.FilePartDownloader;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.update.UpdateLocalDist;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CladdrUpdateWorker
{

    private static final String MSG_PROGRESS = "update.progress";
    private static final String MSG_ERR = "update.err";
    private static final String MSG_DOWNLOAD = "update.download";
    private static final String MSG_DOWNLOAD_STAT = "update.downloadstat";
    private static final String MSG_UPDATE = "update.doupdate";
    private static final String MSG_UPDATE_ERR = "update.err";

    /**
     * The caller owns this list; the worker only appends to it.
     */
    private final List<ServerResponse> responses;
    private final IJeevesDao clientDao;

    public CladdrUpdateWorker(List<ServerResponse> responses, IJeevesDao clientDao) {
        this.responses = responses;
        this.clientDao = clientDao;
    }

    /**
     * Without permission it returns before startTask, so no response is added. Any exception after
     * startTask records the update error on the row and is then rethrown.
     */
    public void update() throws Exception {
        if (!hasPermissions()) {
            return;
        }
        try {
            startTask();
            final File file = download();
            // download returns null when the server has nothing newer, which leads to the
            // no-refresh message.
            if (file != null && file.exists()) {
                extract(file);
                UpdateLocalDist lu = new UpdateLocalDist(AppStore.currentAppStore(), Handler.getLog());
                // This runs after extract has already appended the OK status, so a failure here
                // appends an ERR entry after it.
                lu.doSingleTask("prepare_claddr");
            } else {
                setOk(Messages.get("NoRefreshRef"));
            }
        } catch (Exception ex) {
            setError(Messages.get(MSG_UPDATE_ERR));
            throw ex;
        }
    }

    private boolean hasPermissions() throws SinkerException {
        try {
            // Only the exact string "true" counts, and the client also needs at least one of the
            // two salary document permissions.
            final boolean salaryLicensed = "true".equals(clientDao.getClientProperty("LICENSE.SERVICE.COMPANY.SALARY"));
            return salaryLicensed
                    && (clientDao.getClientPermission("doc/salary_open_card") != null
                    || clientDao.getClientPermission("doc/salary_employees_data_change") != null);

        } catch (CountersException e) {
            // A CountersException from these lookups becomes a SinkerException with code 4.
            throw new SinkerException(4, Messages.get("ClientInfoNotFound"), e);
        }
    }

    private File download() throws Exception {
        try {
            setStatus(Messages.get(MSG_PROGRESS));

            final Properties p = new Properties();
            final String currentVersion = getVersion();
            if (currentVersion != null) {
                // When there is no local version, V is not sent, so any non-empty server version
                // counts as new.
                p.put("V", currentVersion);
            }

            final ServerRequest requ = new ServerRequest("DOWNLOAD_CLADDR", p);
            setStatus(Messages.get(MSG_DOWNLOAD));

            final ServerResponse response = TransportSystem.doRequest(requ);
            final String serverVersion = response.props.getProperty("V");

            // For example, local version 5 and server version 5 give null, and so does a response
            // without V.
            if (StringUtils.isEmpty(serverVersion) || serverVersion.equals(currentVersion)) {
                return null;
            }

            final Object data = response.getData();
            if (data == null || data instanceof String) {
                return null;
            }

            if (!(data instanceof FilePart)) {
                throw new IllegalStateException("Ожидается zip файл с обновлением ФИАС, а получен '" + data + "'");
            }
            final FilePart part = (FilePart) data;
            // The file name embeds the server version, for example claddr-7.zip for version 7. The
            // single FilePart is wrapped in a list for the downloader.
            final FilePartDownloader dw = new FilePartDownloader("claddr-" + serverVersion + ".zip", -1);
            final List<FilePart> parts = new ArrayList<>();
            parts.add(part);
            final File file = dw.download(parts, Handler.getLog(), Handler.getIbankDao());
            setStatus(Messages.get(MSG_DOWNLOAD_STAT, String.valueOf(file.length())));
            return file;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Handler.writeLog(ex);
            throw new Exception(Messages.get(MSG_ERR));
        }
    }

    /**
     * Returns null when no DAO is available. Otherwise it reads the version, and the finally block
     * closes the DAO's database while ignoring close errors, so they cannot replace the result.
     */
    private String getVersion() throws Exception {
        IJeevesCladdrDao dao = null;
        try {
            dao = Handler.getCladdrDao();
            if (dao == null) {
                return null;
            }
            return dao.getCladdrVersion();
        } finally {
            if (dao != null) {
                try {
                    dao.getDatabase().close();
                } catch (Exception ex) {}
            }
        }
    }

    private void extract(File file) throws IOException {
        setStatus(Messages.get(MSG_UPDATE));
        // Any existing db/claddr.tmp is deleted before that path is passed to Unzipper.ungzip as
        // the target.
        File tmpFile = new File("db", "claddr.tmp");
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        Unzipper.ungzip(file, tmpFile);
        setOk(Messages.get("RefreshRef"));
    }

    private void startTask() {
        responses.add(ActionInfo.makeInsert("UWcladdrref", Messages.get("claddrupdate.start")));
    }

    private void setStatus(String status) {
        responses.add(ActionInfo.makeUpdate("updatetitle", null, Messages.get("claddrupdate.start") + " " + status));
    }

    /**
     * setOk and setError both update the UWcladdrref row that startTask inserted and differ only
     * in the OK or ERR state.
     */
    private void setOk(String message) {
        responses.add(ActionInfo.makeUpdate("UWcladdrref", "OK", message, Messages.get("claddrupdate.start")));
    }

    private void setError(String message) {
        responses.add(ActionInfo.makeUpdate("UWcladdrref", "ERR", message, Messages.get("claddrupdate.start")));
    }

}
