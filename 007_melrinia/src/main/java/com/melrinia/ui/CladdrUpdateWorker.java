/*
 * Updates a local claddr database file in three steps: it checks the client's salary rights,
 * downloads a claddr zip into ./tmp/, and unpacks it into ./claddr.odb. execute runs
 * hasSalaryAccess first, then reportStart, downloadCladdr (which uses fetchRemoteVersion and
 * connect) and applyUpdate, and finally clearTempDir. Status entries are pushed to the
 * ResponseSink at each stage. Because the temporary directory is cleared only after a successful
 * run, a partly downloaded zip stays in ./tmp/ and the next run appends to it.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.ChainedException;

import com.melrinia.util.XmlElement;

import com.melrinia.security.SecurityGuard;
import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CladdrVersionInfo;
import com.melrinia.sinker.core.ClientInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Класс, обслуживающий процесс по обновлению справочника клиентов.
 * Сначала делает запрос для получения архива обновления, принимает архив и распаковывает его.
 */
public class CladdrUpdateWorker extends AbstractConnector {
    private static final String PROGRESS_KEY = "update.progress";
    private static final String ERROR_KEY = "update.err";
    private static final String CONNECT_KEY = "update.connect";
    private static final String DOWNLOAD_KEY = "update.download";
    private static final String DOWNLOAD_STAT_KEY = "claddrupdate.downloadstat";
    private static final String DOUPDATE_KEY = "update.doupdate";
    private static final String ERR_FILE_WRITE_KEY = "update.errfilewrite";
    private static final String ERR_MKDIR_KEY = "update.errmkdir";
    private static final String ERR_CON_PARAMS_KEY = "update.errconparams";
    private static final String ERR_CON_INTERRUPT_KEY = "update.errconinterrupt";
    /**
     * Receives every ActionResult status entry: the start, progress, result and error entries.
     */
    private ResponseSink messages;
    /**
     * Client database that is queried for the ClientInfo record used in the rights check.
     */
    private DatabaseSession clientDb;

    public CladdrUpdateWorker(ResponseSink messages, DatabaseSession clientDb) {
        super("CladdrUpdateWorker");
        this.messages = messages;
        this.clientDb = clientDb;
    }

    @Override
    public void execute() throws Exception {
        if(!this.hasSalaryAccess()) { // если нет прав, позволяющих загрузить справочник, то ошибка не отображается
            return;
        } else {
            // Any failure pushes the generic "update.err" entry and is rethrown. clearTempDir is
            // skipped in that case, so a partial archive is kept for a later resume.
            try {
                this.reportStart();
                File archive = this.downloadCladdr();
                // A null file means the server's response carried no version header, so there is
                // nothing new to apply.
                if(archive != null && archive.exists()) {
                    this.applyUpdate(archive);
                } else {
                    this.reportOk("OK", Messages.getMessage("NoRefreshRef"));
                }

                this.clearTempDir();
            } catch (Exception e) {
                this.reportError("ERR", Messages.getMessage("update.err"));
                throw e;
            }

        }
    }
    
    /**
	 * Проверяет, подключена ли клиенту услуга зарплатного проекта
	 * и есть ли у него права на зарплатные документы.
	 */
    private boolean hasSalaryAccess() throws ServiceException {
    	ObjectQuery query = new ObjectQuery(
				ClientInfo.class, null);
    	SortableObjectSet clientSet;
		try {
			clientSet = clientDb.query(query);
		} catch (ChainedException e) {
			// A query failure is wrapped as a ServiceException with code 4.
			throw new ServiceException(4,
					Messages.getMessage("ClientInfoNotFound"),	e);
		}
    	// With no client record, access is denied and execute returns without any message.
    	if(clientSet.size() == 0)
    		return false;
    	XmlElement config = new XmlElement();
    	// Only the first record is read, and its content string is parsed as XML.
    	ClientInfo clientInfo = (ClientInfo) clientSet.getObject(0);
		config.parse(clientInfo.content);
    	boolean isSalary = false;
        // The first attr named LICENSE.SERVICE.COMPANY.SALARY decides the result. Its val must
        // equal "true" exactly, so "TRUE" or a missing val both count as false.
        for(Enumeration attrs = config.childrenNamed("attr");attrs.hasMoreElements();) {
        	XmlElement attr = (XmlElement)attrs.nextElement();
        	if("LICENSE.SERVICE.COMPANY.SALARY".equals(attr.getAttribute("name"))) {
        		isSalary = "true".equals(attr.getAttribute("val"));
        		break;
        	}
        }
        if(!isSalary)
        	return false;
        
        // а нужно проверить, что на уровне ClientRights достаточны нужные права
        Enumeration rightsEnum = config.getChild("ClientRights").childrenNamed("module");
        // Access is granted as soon as one module is either of the two salary document modules; if
        // neither is found, the result is false.
        while(rightsEnum.hasMoreElements()) {
        	XmlElement module = (XmlElement)rightsEnum.nextElement();
        	String moduleName = module.getAttribute("name");
        	// можно скачивать только в том случае, если есть права на документы
        	if("doc/salary_open_card".equals(moduleName) || "doc/salary_employees_data_change".equals(moduleName))
        		return true;
        }
        return false;
    }

    private File downloadCladdr() throws Exception {
        this.reportProgress(Messages.getMessage("update.progress"));
        // The path is relative to the process working directory.
        File tmpDir = new File("./tmp/");

        // Creates the directory only when it is missing. If creation fails, an exception carrying
        // the path is thrown.
        if(!tmpDir.exists() && !tmpDir.mkdirs()) {
            throw new Exception(Messages.getMessage("update.errmkdir", tmpDir.toString()));
        } else {
            boolean append = false;
            File file = null;
            String md5File = null;
            String[] files = tmpDir.list();

            String fileName;
            // Takes the first listed name that starts with "claddr-" and contains ".zip", and
            // keeps the text between the two as the local version. For example, "claddr-42.zip"
            // gives "42". File.list gives no ordering, so with several such files the choice is
            // not fixed.
            for(int index = 0; index < files.length; ++index) {
                fileName = files[index];
                int zipPos = fileName.indexOf(".zip");
                if(fileName.startsWith("claddr-") && zipPos != -1) {
                    md5File = fileName.substring("claddr-".length(), zipPos);
                    file = new File(tmpDir, fileName);
                    break;
                }
            }

            long downloaded = 0L;
            int lastPercent = 0;

            try {
                HttpProxyClient request = this.createConnection(SinkerServer.getIbankDb(), "protected/DownloadCladdr");
                // Sends the byte size of the local partial file in header P.
                if(file != null) {
                    request.setHeader("P", String.valueOf(file.length()));
                }

                String version = null;
                // Without a local file, the current version is read from the claddr database. If
                // that database is unavailable, the version stays null and no V header is sent.
                if(md5File == null) {
                    version = this.fetchRemoteVersion();
                    md5File = version;
                }

                if(md5File != null) {
                    request.setHeader("V", md5File);
                }

                this.connect(request);
                this.reportProgress(Messages.getMessage("update.download"));

                try {
                    // An empty or missing V in the response means nothing to download. The inner
                    // finally still disconnects before null is returned.
                    version = request.getHeaderField("V");
                    if(version == null || version.length() == 0) {
                        return null;
                    }

                    // L is the divisor for the percentage shown. This step assumes the header is
                    // present and numeric.
                    String lengthHeader = request.getHeaderField("L").trim();
                    long length = Long.parseLong(lengthHeader);
                    // Resumes only when a local file exists and its version matches the server's.
                    // Counting then starts at the file's current size, so the percentage covers
                    // the whole file. Otherwise a new claddr-<version>.zip is written from the
                    // start.
                    if(file != null && version.equals(md5File)) {
                        append = true;
                        downloaded = file.length();
                    } else {
                        append = false;
                        file = new File(tmpDir, "claddr-" + version + ".zip");
                        md5File = version;
                    }

                    BufferedInputStream in = new BufferedInputStream(request.getInputStream());

                    try {
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath(), append));

                        try {
                            byte[] buffer = new byte[8196];

                            int read;
                            while((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                downloaded += (long)read;

                                // Example: with 300000 bytes already present, L = 1000000 and a
                                // read of 8196 bytes, (int)(308196 / 1000000 * 100) = (int)30.8196
                                // = 30.
                                int percent = (int)((float)downloaded / (float)length * 100.0F);
                                // A progress entry is pushed only when the integer percent
                                // changes, so at most about one entry per percent.
                                if(percent != lastPercent) {
                                    this.reportProgress(Messages.getMessage("claddrupdate.downloadstat") + " " + percent + "%");
                                    lastPercent = percent;
                                }

                                // Checked after each chunk. The InterruptedException reaches the
                                // outer catch as a non-IO failure, and the streams are still
                                // closed, so the partial file remains for a resume.
                                if(Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException();
                                }
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    request.disconnect();
                }
            } catch (Exception e) {
                String message;
                if(e instanceof IOException) {
                    e.printStackTrace();
                    SinkerServer.logError(e);
                    message = Messages.getMessage("update.errfilewrite", file.toString());
                } else {
                    message = Messages.getMessage("update.errconinterrupt");
                }

                throw new Exception(message);
            }

            return file;
        }
    }

    private String fetchRemoteVersion() throws Exception {
        DatabaseSession sourceDb = null;

        String version;
        try {
            sourceDb = SinkerServer.getCladdrDb();
            // Without a claddr database, null is returned and the request goes out with no V
            // header.
            if(sourceDb == null) {
                return null;
            }

            ObjectQuery query = new ObjectQuery(CladdrVersionInfo.class, null);
            SortableObjectSet result = sourceDb.query(query);
            // Exactly one version record is required; zero or several records throw.
            if(result.size() != 1) {
                throw new Exception("CladdrVersionInfo not found");
            }

            CladdrVersionInfo versionInfo = (CladdrVersionInfo)result.getObject(0);
            version = String.valueOf(versionInfo.version);
        } finally {
            // The session is closed on every path, and errors from close are ignored so they
            // cannot hide the result or the original exception.
            if(sourceDb != null) {
                try {
                    sourceDb.close();
                } catch (Exception ignored) {
                }
            }

        }

        return version;
    }

    private void applyUpdate(File src) throws IOException {
        this.reportProgress(Messages.getMessage("update.doupdate"));
        File dest = new File(".", "claddr.odb");
        // The existing database file is deleted before unpacking. The result of delete is not
        // checked.
        if(dest.exists()) {
            dest.delete();
        }

        ArchiveUtils.gunzip(src, dest);
        this.reportOk("OK", Messages.getMessage("RefreshRef"));
    }

    private void reportStart() {
        this.messages.push(ActionResult.ok("UWcladdrref", Messages.getMessage("claddrupdate.start")));
    }

    private void reportProgress(String text) {
        // Progress entries use the "updatetitle" target with a null code, and each text is
        // prefixed with the "claddrupdate.start" message.
        this.messages.push(ActionResult.fail("updatetitle", null, Messages.getMessage("claddrupdate.start") + " " + text));
    }

    private void reportOk(String code, String text) {
        // The success entry and the error entry share the same call and target; only the code and
        // text passed in tell them apart.
        this.messages.push(ActionResult.fail("UWcladdrref", code, text));
    }

    private void reportError(String code, String text) {
        this.messages.push(ActionResult.fail("UWcladdrref", code, text));
    }

    private void connect(HttpProxyClient connection) throws Exception {
        this.reportProgress(Messages.getMessage("update.connect"));
        int attempt = 0;

        try {
            connection.sendRequest();
            int code = connection.getResponseCode();
            // On code 3, the SecurityGuard check runs and credentials are added, then connect
            // calls itself on the same connection. Each pass repeats the "connecting" progress
            // entry.
            if(code == 3) {
                SecurityGuard guard = SecurityGuard.forApp(this.appName);
                guard.verify();
                this.addCredentials(connection);
                this.connect(connection);
                return;
            }

            // Any other nonzero code throws the server's response message as a RuntimeException.
            // The catch below disconnects and rethrows that message as a checked Exception.
            if(code != 0) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new RuntimeException(message);
            } else {
                // On success, a PASS2 response header, when present, replaces the inherited pass2
                // value.
                String pass = connection.getHeaderField("PASS2");
                if(pass != null) {
                    this.pass2 = pass;
                }

            }
        } catch (RuntimeException e) {
            connection.disconnect();
            throw new Exception(e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            SinkerServer.logError(t);
            connection.disconnect();
            throw new Exception(Messages.getMessage("update.errconparams"));
        }
    }
}
