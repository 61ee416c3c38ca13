/*
 * Downloads, verifies and installs a signed update for the local application, then reports each
 * stage to a ResultHandler as numbered tasks "UW1", "UW2" and so on. The constructor runs the
 * whole pipeline at once: initConnection builds a request from the stored profile and version,
 * download streams the archive into tmp/update.zip (appending when a partial download and its
 * signature survive), check verifies the archive digest against the saved signature, and extract
 * unpacks it into the target folder and applies patches. The props table, the resume flag, the
 * signature bytes, the archive type and the new version are shared between these steps, so their
 * order matters. A last EXIT or COMPLETE message tells the caller whether a restart is needed.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.util.IoUtils;
import com.melrinia.util.RequestUtils;
import com.melrinia.util.CodecUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import com.melrinia.util.CryptoContext;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.RsaPublicKey;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.SyncDialog;
import com.melrinia.util.LzmaInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import com.melrinia.patch.zip.PatchEngine;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;
import com.melrinia.security.gepard.SignVerifier;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.RefsMetaInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class UpdateWorker {
    /**
     * Message keys resolved through Messages; the progress, OK and error keys are reused by every
     * stage for its status line.
     */
    private static final String MSG_OK = "update.ok";
    private static final String MSG_PROGRESS = "update.progress";
    private static final String MSG_ERR = "update.err";
    private static final String MSG_CONNECT = "update.connect";
    private static final String MSG_DOWNLOAD = "update.download";
    private static final String MSG_CHECK = "update.check";
    private static final String MSG_UPDATE = "update.doupdate";

    private static final String MSG_DOWNLOAD_STAT = "update.downloadstat";
    private static final String MSG_FILE_CORRUPTED = "update.corruptfile";
    private static final String MSG_FILE_WRITE_ERR = "update.errfilewrite";
    private static final String MSG_MKDIR_ERR = "update.errmkdir";
    private static final String MSG_CON_PARAMS_ERR = "update.errconparams";
    private static final String MSG_CON_INTERRUPT_ERR = "update.errconinterrupt";
    private static final String MSG_NO = "update.no";
    private static final String MSG_PATCHING = "update.patching";
    private static final String MSG_PATCHED = "update.patched";
    private static final String MSG_REPLACED = "update.replaced";

    /**
     * Suffixes for patch outputs: a patch writes name.tmp, which is renamed to name.new and
     * finally onto name once all patches succeed.
     */
    private static final String EXT_NEW = ".new";
    private static final String EXT_PATCH = ".patch";
    private static final String EXT_TMP = ".tmp";
    /**
     * Sent as the Archive-Types request header; each listed type matches a branch in extract.
     */
    public static final String ARCHIVE_TYPES = "lzma;zip";

    private DatabaseConnection db;
    private Properties props;
    /**
     * True when initConnection found both update.sig and update.zip and asked the server to
     * continue from the file's length; download clears it if the server sends a new signature.
     */
    private boolean resume;
    /**
     * Decoded signature of the whole archive, taken from the stored update.sig on resume or from
     * the SGS response header; check verifies the digest against it.
     */
    private byte[] signature;
    private ResultHandler consumer;

    /**
     * Counter behind the "UW" task ids; only startTask advances it, so status and end messages
     * attach to the most recently started task.
     */
    private int currentId;
    /**
     * Archive type from the TYPE response header, "zip" or "lzma"; extract rejects any other
     * value.
     */
    private String type;
    /**
     * Version from the V response header, stored by writeVersion after a successful install.
     */
    private String newVersion;

    /**
     * Shared progress sink for the file replacement phase of patch; setDialog must be called
     * before an update reaches that phase, since patch calls it without a null check.
     */
    private static SyncDialog dialog;

    /**
     * Attributes copied from the profile's "transport" element into props; absent attributes are
     * skipped, so defaults given to getProperty still apply.
     */
    private static final String[] attrs = {
            "host", "port", "proxy_host", "proxy_login", "proxy_pass", "proxy_port", "login", "pass", "RSAMODULUS", "RSAPUBLICEXPONENT", "USE_PROXY",
            "USE_DIALUP", "DIAL_ENTRY"

    };

    /**
     * Runs the entire update on the calling thread before returning; the handler receives every
     * progress message and the final result during construction.
     */
    public UpdateWorker(ResultHandler resultHandler,
                        DatabaseConnection db) {
        currentId = 0;
        this.db = db;
        props = new Properties();
        // Install target is the working directory and downloads go to ./tmp/; every stage resolves
        // its files from these two entries.
        props.put("target", ".");
        props.put("tmp", "./tmp/");
        consumer = resultHandler;
        // Starts the pipeline immediately, so db and consumer must be assigned before this call.
        update();
    }

    /**
     * Each stage reports its own error and rethrows a RuntimeException, which ends the chain here
     * and turns the result into "ERROR".
     */
    private void update() {
        boolean restart = false;
        String updateOk = "UPDATE";
        try {
            try {
                startTask(Messages.getMessage("update.start"));
                download();

                check();

                extract();
                // Set right after extraction, because files are already replaced from then on:
                // even if writeVersion or cleanUp fails, the caller is told to restart rather than
                // to continue.
                restart = true;

                writeVersion();
                cleanUp();

            } catch (final RuntimeException e) {
                Handler.writeLog("Ошибка при обновлении:", e);
                updateOk = "ERROR";
            }
        } finally {
            // The finally block guarantees exactly one closing message, EXIT with the reboot text
            // or COMPLETE with "UPDATE" or "ERROR", even for errors not caught above.
            if (restart) {
                consumer.onResult(ActionRecord.createMessage("EXIT", Messages.getMessage("Reboot")));
            } else {
                consumer.onResult(ActionRecord.createMessage("COMPLETE", updateOk));
            }
        }

    }

    /**
     * Pre-increments the counter, so the first task is "UW1" and changeStatus and endTask calls
     * after it address the same id.
     */
    private void startTask(String info) {
        consumer.onResult(ActionRecord.createInfo("UW" + ++currentId, info));
    }

    final void changeStatus(String status, String info) {
        consumer.onResult(ActionRecord.createUpdate("UW" + currentId, status, info));
    }

    private void endTask(String resultCode, String resultDescr) {
        consumer.onResult(ActionRecord.createUpdate("UW" + currentId, resultCode, null, resultDescr));
    }

    /**
     * Builds an unopened connection. It needs exactly one Profile named "$PROFILE" and exactly one
     * RefsMetaInfo holding OfflineVersion, and throws a bare RuntimeException otherwise.
     */
    private IBTPConnection initConnection() throws DocSyncException, IOException {

        Handler.writeLog("[UpdateWorker] : db.getClass = " + db.getClass());
        SortableObjectSet set = db.query(new ObjectQuery(Profile.class, "name==\"$PROFILE\""));
        Handler.writeLog("[UpdateWorker] : set.getCountObjects() = " + set.size());

        // Zero or several matching profiles are both rejected; the code never picks one of
        // several.
        if (set.size() != 1) {
            throw new RuntimeException();
        }


        Profile profile = (Profile) set.getObject(0);
        Handler.writeLog("[UpdateWorker] : profile.name = " + profile.name);

        XmlElement element = new XmlElement();
        element.parse(profile.content);
        Vector v = element.getElements();

        // Only the first "transport" child is read; the break stops the loop after it.
        int i = 0;
        for (i = 0; i < v.size(); i++) {
            element = (XmlElement) v.elementAt(i);
            if ("transport".equals(element.getName())) {
                for (int j = 0; j < attrs.length; j++) {
                    String value = element.getAttribute(attrs[j]);
                    if (value != null) {
                        props.put(attrs[j], value);
                    }
                }
                break;
            }
        }


        // The current version is sent to the server as V so it can pick what to deliver.
        set = db.query(new ObjectQuery(RefsMetaInfo.class, null));

        if (set.size() != 1) {
            throw new RuntimeException();
        }

        RefsMetaInfo info = (RefsMetaInfo) set.getObject(0);
        if (info.refs.get("OfflineVersion") == null) {
            throw new RuntimeException();
        } else {
            props.put("version", info.refs.get("OfflineVersion"));
        }


        // Key parts are hexadecimal strings; a missing attribute makes the BigInteger constructor
        // throw, and update reports that as a failure.
        BigInteger exponent = new BigInteger(props.getProperty("RSAPUBLICEXPONENT"), 16);
        BigInteger module = new BigInteger(props.getProperty("RSAMODULUS"), 16);

        RsaPublicKey rsaKey = new RsaPublicKey(module, exponent);
        CryptoContext cc = CryptoContext.createFromParameters(rsaKey);
        // Registers the server key for this host and port (default 9091) before the connection is
        // built, so the protocol layer can find it when connecting.
        CryptoContext.put(props.getProperty("host"), Integer.parseInt(props.getProperty("port", "9091")), cc);

        IBTPConnection conn = null;
        InputStream in = null;
        BufferedReader reader = null;
        File target = new File((String) props.get("tmp"));
        File file = new File(target, "update.zip");
        File sig = new File(target, "update.sig");

        String line = null, sign = null;

        String login = props.getProperty("login");
        String pass = props.getProperty("pass");
        String host = props.getProperty("host", "localhost");
        String port = props.getProperty("port", "9091");
        String localeId = props.getProperty("encoding", "Cp1251");
        String conPath = props.getProperty("service", "/sinker/DownloadUpdate");
        String proxyHost = props.getProperty("proxy_host");
        String proxyLogin = props.getProperty("proxy_login");
        String proxyPass = props.getProperty("proxy_pass");
        String proxyPort = props.getProperty("proxy_port");
        String usingProxy = props.getProperty("USE_PROXY");
        // The proxy is used only when USE_PROXY is exactly "true"; proxy_port is parsed only then,
        // while the proxy login and password are passed either way.
        boolean useProxy = usingProxy != null && usingProxy.equals("true");

        conn = new IBTPConnection(host,
                Integer.parseInt(port),
                useProxy ? proxyHost : null,
                useProxy ? Integer.parseInt(proxyPort) : 0,
                proxyLogin,
                proxyPass != null ? proxyPass.toCharArray() : null);

        conn.setRequestProperty("loc", Messages.getForcedLanguage());

        if (login != null) {
            conn.setRequestProperty("login", login);
        }

        if (pass != null) {
            conn.setRequestProperty("pass", pass);
        }

        if (conPath != null) {
            conn.setServiceName(conPath);
        }

        if (localeId != null) {
            conn.setRequestEncoding(localeId);
        }

        // Every request property is set before signRequest; the resume headers SGS and P are added
        // after it.
        conn.setRequestProperty("V", props.getProperty("version"));
        conn.setRequestProperty("Archive-Types", ARCHIVE_TYPES);
        // The id of the local key pair tells the server which client key signed the request.
        final String KEY_ID = CryptoHelper.getPrivateKey().getStringKeypairId();
        conn.setRequestProperty("KEY_ID", KEY_ID);

        RequestUtils.signRequest(conn);

        // A resume needs both files: the stored signature lines are joined without separators,
        // sent back as SGS, and P carries the bytes already on disk, e.g. 40000 for a 40000-byte
        // partial update.zip.
        if (sig.exists() && file.exists()) {
            in = new FileInputStream(sig);
            reader = new BufferedReader(new InputStreamReader(in));
            try {
                line = "";
                sign = "";
                while ((line = reader.readLine()) != null) {
                    sign = sign + line;
                }
                conn.setRequestProperty("SGS", sign);
                reader.close();
                reader = null;
                conn.setRequestProperty("P", "" + file.length());
                signature = Base64Encoder.decode(sign);
                resume = true;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } else {
            // Without a saved signature a partial archive cannot be checked, so it is deleted and
            // the download starts from zero.
            if (file.exists()) {
                if (!file.delete()) {
                    throw new RuntimeException("Can't delete file: " + file);
                }
            }
        }

        return conn;
    }

    /**
     * Opens the connection; a response code other than 0 counts as a refusal and its response
     * message becomes the task's error text.
     */
    private void connect(IBTPConnection con) {
        int code;
        startTask(Messages.getMessage(MSG_CONNECT));
        changeStatus(null, Messages.getMessage(MSG_PROGRESS));
        try {
            con.connect();
            code = con.getResponseCode();
            if (code != 0) {
                String message = con.getResponseMessage();
                con.disconnect();
                throw new RuntimeException(message);
            }
            changeStatus("OK", Messages.getMessage(MSG_OK));
        } catch (RuntimeException e) {
            e.printStackTrace();
            con.disconnect();
            changeStatus("ERR", Messages.getMessage(MSG_ERR));
            endTask("ERR", e.getMessage());
            throw new RuntimeException(e.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
            con.disconnect();
            changeStatus("ERR", Messages.getMessage(MSG_ERR));
            endTask("ERR", Messages.getMessage(MSG_CON_PARAMS_ERR, dumpConnectionParams()));
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Makes sure tmp exists, opens the connection and streams the body into update.zip, appending
     * when resuming. Checked failures are mapped to a file error or an interruption message and
     * rethrown as RuntimeException.
     */
    private void download() {
        IBTPConnection conn = null;
        InputStream in = null;
        BufferedOutputStream out = null;
        File target = new File((String) props.get("tmp"));
        File file, sig;
        if (!target.exists()) {
            if (!target.mkdirs()) {
                endTask("ERR", Messages.getMessage(MSG_MKDIR_ERR, target.toString()));
                throw new RuntimeException();
            }
        }
        file = new File(target, "update.zip");
        sig = new File(target, "update.sig");
        int prevPersentCount = 0;
        long startLength = 0, length = 0;
        try {
            conn = initConnection();
            connect(conn);
            startTask(Messages.getMessage(MSG_DOWNLOAD));
            try {
                String sigHead = conn.getResponseProperty("SGS");
                newVersion = conn.getResponseProperty("V");
                // L is required; a missing header makes trim throw, which is reported as an
                // interrupted connection.
                long compLength = Long.parseLong(conn.getResponseProperty("L").trim());
                type = conn.getResponseProperty("TYPE");

                // A signature in the response means the server is sending a new archive: any
                // partial file is dropped, the signature is saved for a later resume, and resume
                // is switched off so the file is overwritten.
                if (sigHead != null) {
                    if (file.exists()) {
                        if (!file.delete()) {
                            throw new IOException();
                        }
                    }
                    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(sig));
                    try {
                        writer.write(sigHead);
                    } finally {
                        writer.close();
                    }
                    signature = Base64Encoder.decode(sigHead);
                    resume = false;
                }

                // When resuming, counting starts at the existing file size, so progress and the
                // final byte count include the earlier part.
                if (resume) {
                    length = file.length();
                    startLength = length;
                }
                in = new BufferedInputStream(conn.getInputStream());
                try {
                    // The second argument selects append mode, keeping earlier bytes only when
                    // resuming.
                    out = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath(), resume));
                    try {
                        byte[] buffer = new byte[8196];
                        int currentPersentCount = 0, len = 0;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            length = length + len;
                            // Percentage of L reached so far, e.g. length 1500 of L 6000 gives 25;
                            // status is sent only when the whole-number value changes, not for
                            // every buffer.
                            currentPersentCount = (int) (((float) length) / compLength * 100);
                            if (currentPersentCount != prevPersentCount) {
                                changeStatus(null, currentPersentCount + "%");
                                prevPersentCount = currentPersentCount;
                            }
                            // Checked once per buffer, so interrupting the thread stops the
                            // transfer within one read and leaves the partial file on disk.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new RuntimeException();
                            }
                        }
                    } finally {
                        out.close();
                        out = null;
                    }
                } finally {
                    in.close();
                    in = null;
                }
            } finally {
                conn.disconnect();
                conn = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            changeStatus("ERR", Messages.getMessage(MSG_ERR));
            // IOException, which can also come from initConnection, is reported as a write error
            // for update.zip; every other exception is reported as an interrupted connection.
            if (e instanceof IOException) {
                endTask("ERR", Messages.getMessage(MSG_FILE_WRITE_ERR, file.toString()));
            } else {
                endTask("ERR", Messages.getMessage(MSG_CON_INTERRUPT_ERR));
            }
            throw new RuntimeException(e.getMessage());
        }
        changeStatus("OK", Messages.getMessage(MSG_OK));
        // Reports only the bytes received in this session: the final length minus the size the
        // file had when resuming.
        endTask("OK", Messages.getMessage(MSG_DOWNLOAD_STAT, Long.toString(length - startLength)));
    }

    /**
     * Hashes update.zip with the library digest engine and verifies that digest against signature,
     * using the public key bundled as a class resource. On mismatch both update.zip and update.sig
     * are deleted, so the next run downloads from scratch.
     */
    private void check() {
        FileInputStream in = null;
        // The path is relative to this class's package; getResourceAsStream returns null if the
        // resource is absent, and the read below then fails and is reported as a corrupt file.
        InputStream key = getClass().getResourceAsStream("rc/public.key");
        startTask(Messages.getMessage(MSG_CHECK));
        changeStatus(null, Messages.getMessage(MSG_PROGRESS));
        try {
            File target = new File((String) props.get("tmp"));
            File file = new File(target, "update.zip");
            in = new FileInputStream(file);
            Digest digestEngine = CryptoFactory.getInstance().getDigestEngine();
            byte[] b = new byte[8196];
            int len = 0;
            // The engine must be initialised before update and doFinal; the file is fed in
            // 8196-byte blocks.
            digestEngine.init(new byte[32]);
            while ((len = in.read(b)) != -1) {
                digestEngine.update(b, 0, len);
            }
            byte[] digest = digestEngine.doFinal();
            SignVerifier verifier = CryptoFactory.getInstance().getSignEngine();
            byte[] sbuffer = new byte[8196];
            int slen = 0;
            ByteArrayOutputStream keyBuff = new ByteArrayOutputStream();
            while ((slen = key.read(sbuffer)) != -1) {
                keyBuff.write(sbuffer, 0, slen);
            }
            // The verifier is given the raw bytes of the whole key resource before verify is
            // called.
            verifier.update(keyBuff.toByteArray());
            // Rejection deletes the files before throwing, unlike other failures here, which leave
            // them for a resume.
            if (!verifier.verify(digest, signature)) {
                in.close();
                in = null;
                file.delete();
                new File(target, "update.sig").delete();
                throw new RuntimeException();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            changeStatus("ERR", Messages.getMessage(MSG_ERR));
            endTask("ERR", Messages.getMessage(MSG_FILE_CORRUPTED));
            throw new RuntimeException(e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
                if (key != null) {
                    key.close();
                    key = null;
                }
            } catch (Exception e) {
            }
        }
        changeStatus("OK", Messages.getMessage(MSG_OK));
    }

    /**
     * Unpacks update.zip into the target folder by the TYPE header value, then applies patches;
     * lzma updates carry tar-format patches, which is why the flag passed to patch depends on the
     * type.
     */
    private void extract() {
        startTask(Messages.getMessage(MSG_UPDATE));
        changeStatus(null, Messages.getMessage(MSG_PROGRESS));
        try {
            File targetDir = new File((String) props.get("target"));
            File file = new File((String) props.get("tmp"), "update.zip");
            if ("zip".equals(type)) {
                unzip(file, targetDir);
            } else if ("lzma".equals(type)) {
                un7zip(file, targetDir);
            } else {
                throw new RuntimeException("Unsupported archive type:" + type);
            }

            patch(targetDir, "lzma".equals(type));
            changeStatus("OK", Messages.getMessage(MSG_OK));
        } catch (Exception e) {
            e.printStackTrace();
            changeStatus("ERR", Messages.getMessage(MSG_ERR));
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Stores the downloaded version under NewOfflineVersion in the single RefsMetaInfo record and
     * writes it back under its key; OfflineVersion itself is not changed here.
     */
    private void writeVersion() {
        SortableObjectSet set = null;
        RefsMetaInfo info = null;
        try {
            set = db.query(new ObjectQuery(RefsMetaInfo.class, null));
            info = (RefsMetaInfo) set.getObject(0);
            info.refs.set("NewOfflineVersion", newVersion);
            db.update(set.getKey(0), info);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * extract from lzma archive
     */
    private void un7zip(File archFile, File targetFolder)
            throws IOException {
        // LZMA archives are first decompressed to tmp/update.tar on disk, and that tar is then
        // unpacked; the tar stays in tmp until patch clears the directory.
        final TarArchiveInputStream tis;
        final LzmaInputStream in;

        final File tarFile = new File((String) props.get("tmp"), "update.tar");
        if (!archFile.exists()) {
            throw new RuntimeException("File not found: " + archFile.getName());
        }
        in = new LzmaInputStream(new BufferedInputStream(new FileInputStream(archFile)));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tarFile));
        int len;
        byte buf[] = new byte[1024];

        try {
            // read returns -1 at end of stream; the loop stops on any negative value.
            while ((len = in.read(buf)) >= 0) {
                bos.write(buf, 0, len);
            }
            bos.flush();
        } finally {
            bos.close();
            in.close();
        }

        if (!tarFile.exists()) {
            throw new RuntimeException("File not found: " + tarFile.getName());
        }

        tis = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarFile)));
        try {
            TarArchiveEntry entry = tis.getNextTarEntry();
            // The loop runs until no entry is left.
            while (null != entry) {
                // Each entry name is checked so that no entry can be written outside the target
                // folder.
                final File f = resolveEntry(targetFolder, entry.getName());

                final File dir;
                if (entry.isDirectory()) {
                    dir = f;
                } else {

                    // Files get their parent created first; for directory entries the entry itself
                    // is created.
                    dir = new File(f.getParent());
                }
                if (dir != null) {
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            throw new RuntimeException("Couldn't create directory: " + f);
                        }
                    }
                }
                // Directory entries only create folders; a file entry is copied in full from the
                // tar stream, which ends at the end of the current entry.
                if (!entry.isDirectory()) {
                    final FileOutputStream out = new FileOutputStream(f);
                    try {
                        byte[] buffer = new byte[8196];
                        int len2;
                        while ((len2 = tis.read(buffer)) != -1) {
                            out.write(buffer, 0, len2);
                        }
                    } finally {
                        out.close();
                    }
                }
                entry = tis.getNextTarEntry();
            }
        } finally {
            tis.close();
        }
    }

    /**
     * Unpacks a ZIP archive into targetFolder, checking each entry name with resolveEntry and
     * creating parent folders as needed.
     */
    private void unzip(File archFile, File targetFolder)
            throws IOException {
        final FileInputStream fis;
        final ZipInputStream zis;

        if (!archFile.exists()) {
            throw new RuntimeException("File not found: " + archFile.getName());
        }
        fis = new FileInputStream(archFile);
        zis = new ZipInputStream(fis);

        try {
            ZipEntry entry = zis.getNextEntry();
            File f = targetFolder;
            // The loop also depends on available(), which ZipInputStream reports as 0 once the
            // current entry has reached its end.
            while (zis.available() > 0 && null != entry) {
                f = resolveEntry(targetFolder, entry.getName());

                final File dir;
                if (entry.isDirectory()) {
                    dir = f;
                } else {

                    dir = new File(f.getParent());
                }
                if (dir != null) {
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            throw new RuntimeException("Couldn't create directory: " + f);
                        }
                    }
                }
                if (!entry.isDirectory()) {
                    final FileOutputStream fos = new FileOutputStream(f);
                    try {
                        byte[] buffer = new byte[8196];
                        int r = 0;
                        while ((r = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, r);
                        }
                    } finally {
                        fos.close();
                    }
                }
                // Closing the entry moves the stream past any unread data before the next entry is
                // read.
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
        } finally {
            zis.close();
            fis.close();
        }
    }

    /**
     * Returns the file for an archive entry only if its canonical path is the target folder or
     * lies inside it, and throws IOException otherwise.
     */
    private static File resolveEntry(File targetFolder, String name) throws IOException {
        final File f = new File(targetFolder, name);
        final String base = targetFolder.getCanonicalPath();
        final String path = f.getCanonicalPath();
        // The trailing separator stops sibling folders from matching, e.g. base "/app" gives
        // prefix "/app/", so "/app2/x" is rejected while "/app/lib/x" passes, and "../etc/x"
        // resolving to "/etc/x" fails.
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target folder: " + name);
        }
        return f;
    }

    /**
     * Works in two passes: every .patch file is applied to its base file into a .new file first,
     * and only then are all .new files renamed onto the originals. A failing patch therefore
     * throws before any original file is replaced.
     */
    private void patch(File classesDir, boolean imgUpdate)
            throws Exception {
        // Clears tmp, including the downloaded archive, before patching begins.
        IoUtils.cleanDirectory(props.getProperty("tmp"));

        String list[] = classesDir.list(new PatchFileFilter(this));
        for (int i = 0; i < list.length; i++) {
            File patch = new File(classesDir, list[i]);
            // An empty patch file means the base file is unchanged; it is skipped and stays in the
            // folder.
            if (patch.length() == 0) {
                continue; // no changes
            }
            File tmpFile = null;
            // For lzma updates the patch arrives as tar and is converted to zip before PatchEngine
            // reads it; tmpFile keeps the tar so it can be deleted afterwards.
            if (imgUpdate) {
                tmpFile = patch;
                patch = repackTarToZip(tmpFile);
            }
            // The base file name is the patch name without its ".patch" suffix, e.g.
            // "app.jar.patch" gives "app.jar".
            final File oldFile =
                    new File(classesDir, list[i].substring(0, list[i].length() - EXT_PATCH.length()));

            if (!oldFile.exists()) {
                throw new RuntimeException("Patch for non-existing file " + oldFile.getName());
            }
            Handler.writeLog(Messages.getMessage(MSG_PATCHING, oldFile.getName()));

            final File newFile =
                    new File(classesDir, oldFile.getName() + EXT_TMP);
            final PatchEngine patchEngine = new PatchEngine(oldFile, patch, newFile);
            // The listener receives the patch number and the total count for progress, and counts
            // errors, which are checked after the patch.
            SyncProgressListener progressListener = new SyncProgressListener(this, patchEngine, i + 1, list.length);
            patchEngine.setReporter(progressListener);
            patchEngine.setMethod(Deflater.NO_COMPRESSION);
            try {
                patchEngine.doPatch();
            } finally {
                patchEngine.close();
            }

            // The engine can finish without throwing yet report errors through the listener;
            // either case stops the whole update before any replacement.
            if (progressListener.getErrorCount() > 0) {
                throw new RuntimeException("Patch failed for " + oldFile.getName());
            }

            final File tmpNew =
                    new File(classesDir, oldFile.getName() + EXT_NEW);
            if (!newFile.exists()) {
                throw new RuntimeException("Patch failed for " + oldFile.getName());
            }
            patch.delete();
            if (imgUpdate) {
                tmpFile.delete();
            }
            // Renamed to .new so the second pass finds it together with any new files the archive
            // carries directly.
            newFile.renameTo(tmpNew);

            Handler.writeLog(Messages.getMessage(MSG_PATCHED, oldFile.getName()));
        }

        list = classesDir.list(new NewFileFilter(this));
        // Tells the dialog how many replacements follow, then names each file before it is
        // replaced.
        dialog.onProgress("start", list.length);
        for (int i = 0; i < list.length; i++) {
            File newVer = new File(classesDir, list[i]);
            File oldVer =
                    new File(classesDir, list[i].substring(0, list[i].length() - EXT_NEW.length()));
            dialog.onProgress("next", oldVer.getName());
            // An original that cannot be deleted is skipped, leaving its .new file beside it, and
            // the loop goes on.
            if (oldVer.exists()) { // patch replaces file by the same name
                if (!oldVer.delete()) {
                    continue;
                }
            }
            // A failed rename after the old file is gone is fatal, since the file would otherwise
            // be missing.
            if (!newVer.renameTo(oldVer)) {
                throw new RuntimeException("Replace failed for " + oldVer.getName());
            }
            Handler.writeLog(Messages.getMessage(MSG_REPLACED, oldVer.getName()));
        }
        dialog.onProgress("end", null);
    }

    /**
     * Copies every tar entry into an uncompressed zip with the same entry names, for use as a
     * patch file.
     */
    private File repackTarToZip(final File tarFile) throws IOException {
        // Only the tar file's name is used, so the zip is created relative to the working
        // directory, not next to the tar.
        final File zipFile = new File(tarFile.getName() + ".zip");
        zipFile.createNewFile();
        ZipOutputStream out = null;
        TarArchiveInputStream tar = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            out.setLevel(Deflater.NO_COMPRESSION);
            tar = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarFile)));
            TarArchiveEntry entry = null;
            // Entry data comes straight from the tar stream, which stops at the end of each entry;
            // closeEntry runs even if the copy fails.
            while ((entry = tar.getNextTarEntry()) != null) {
                try {
                    out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                    IOUtils.copy(tar, out);
                } finally {
                    out.closeEntry();
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (tar != null) {
                tar.close();
            }
        }
        return zipFile;
    }

    /**
     * Deletes the plain files in tmp and then tmp itself; File.delete fails without an error on
     * non-empty folders, so nested folders keep tmp in place.
     */
    private void cleanUp() {
        File target = new File((String) props.get("tmp"));
        String[] files = target.list();
        for (int i = 0; i < files.length; i++) {
            (new File(target, files[i])).delete();
        }
        target.delete();

        // The "web" folder in the working directory is removed so it is rebuilt from the updated
        // files at startup; a failure is only logged, asking the user to delete it manually, and
        // does not fail the update.
        File folder = new File("web");
        Handler.writeLog("Удаление папки \"web\" для переразворота обновленных файлов при старте Junior");
        try {
            CodecUtils.deleteRecursively(folder);
        } catch (RuntimeException rex) {
            Handler.writeLog("Ошибка при удалении папки \"web\"." +
                    "Для предотвращения возможных ошибок удалите данную папку вручную");
            Handler.writeLog(rex);
            rex.printStackTrace();
        }
    }

    /**
     * Builds the arguments for the connection parameter message in a fixed order: host, port,
     * proxy host, proxy port, proxy login, proxy password and dial-up entry.
     */
    private Object[] dumpConnectionParams() {
        String host = props.getProperty("host", "localhost");
        String port = props.getProperty("port", "9091");
        String proxyHost = props.getProperty("proxy_host");
        String proxyLogin = props.getProperty("proxy_login");
        String proxyPass = props.getProperty("proxy_pass");
        String proxyPort = props.getProperty("proxy_port");
        String dialup = props.getProperty("DIAL_ENTRY");

        if (dialup == null) {
            dialup = Messages.getMessage(MSG_NO);
        }
        // Missing proxy settings become a single space, and a missing dial-up entry becomes the
        // localized "no" text.
        return new Object[]{host, port, proxyHost == null ? " " : proxyHost,
                proxyPort == null ? " " : proxyPort,
                proxyLogin == null ? " " : proxyLogin,
                proxyPass == null ? " " : proxyPass,
                dialup
        };
    }

    /**
     * Sets the static dialog used by every instance; call it before constructing an UpdateWorker,
     * since the constructor runs the patch phase.
     */
    public static void setDialog(SyncDialog parent) {
        dialog = parent;
    }
}
