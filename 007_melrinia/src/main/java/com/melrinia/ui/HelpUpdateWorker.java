/*
 * Downloads a help archive from the server and unpacks it into ./help/, reporting each step
 * through a response queue. execute runs the steps in order: downloadHelp looks in ./tmp/ for a
 * partial help-<version>.zip, sends its size and a version to protected/DownloadHelp, runs
 * handshake and streams the body into that file, appending when the server returns the same
 * version; installHelp then replaces ./help/ with the unpacked archive. logStart advances the
 * shared sequence counter, so every later sendStatus and sendError message carries the same UW id.
 * Failures are reported to the queue and rethrown as RuntimeException, which execute only logs.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.security.CredentialStore;
import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.SinkerServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class HelpUpdateWorker extends AbstractConnector {
    private static final String PROGRESS_KEY = "helpupdate.progress";
    private static final String ERR_KEY = "helpupdate.err";
    private static final String ERR_FILE_WRITE_KEY = "helpupdate.errfilewrite";
    private static final String ERR_MKDIR_KEY = "helpupdate.errmkdir";
    private static final String ERR_CON_PARAMS_KEY = "helpupdate.errconparams";
    private static final String ERR_CON_INTERRUPT_KEY = "helpupdate.errconinterrupt";
    private static final String HELP_DIR = "./help/";
    
    private ResponseSink queue;
    /**
     * Incremented only by logStart; sendStatus and sendError reuse the current value, so all
     * messages of one run share an id such as UW1.
     */
    private int sequence = 0;
    private DatabaseSession listener;
    
    public HelpUpdateWorker(ResponseSink queue, DatabaseSession listener){
        super("HelpUpdateWorker");
        this.queue = queue;
        this.listener = listener;
    }
    
    @Override
    public void execute(){
        try {
            logStart(Messages.getMessage("helpupdate.start"));
            File help = downloadHelp();
            // A null result means the server reported no version to download, so OK with the
            // no-refresh message is sent instead of installing.
            if (help != null && help.exists()) {
                installHelp(help);
            } else sendStatus("OK", Messages.getMessage("NoRefreshRef"));
            clearTempDir();
        }
        catch (RuntimeException e){
            SinkerServer.logError("Ошибка при обновлении:", e);
            return;
        }
        finally {
            // Runs on success, on a handled failure and on any other throwable, so a listener
            // waiting on the queue gets a terminal COMPLETE on every path out of the try.
            queue.push(ActionResult.withExtra("COMPLETE", null));
        }
    }

    private File downloadHelp() {
        File temp = new File("./tmp/");
        // mkdirs is only tried when ./tmp/ is missing; if it fails, the run aborts before any
        // network call.
        if(!temp.exists() && !temp.mkdirs()){
            sendError("ERR", Messages.getMessage(ERR_MKDIR_KEY, temp.toString()));
            throw new RuntimeException();
        }
        String[] contents = temp.list();
        File current = null;
        String version = null;
        // Takes the first entry that starts with help- and contains .zip; for help-12.zip,
        // substring(5, suffix) gives version 12. File.list gives no fixed order, so with several
        // leftovers any one may be picked.
        for (int i = 0; i < contents.length; i++) {
            String entry = contents[i];
            int suffix = entry.indexOf(".zip");
            if(entry.startsWith("help-") && suffix != - 1){
                version = entry.substring(5, suffix);
                current = new File(temp, entry);
                break;
            }
        }
        int p = 0;
        long readTotal = 0;
        try{
            HttpProxyClient client =
            createConnection(listener, "protected/DownloadHelp");
            if(current != null) {
                // Header P carries the byte count of the partial file already on disk.
                client.setHeader("P", "" + current.length());
            }
            // With no partial file, the version comes from the first line of ./help/ru_RU/version;
            // if that is missing too, no V header is sent.
            if(version == null) {
                version = readLocalVersion();
            }
            if(version != null) client.setHeader("V", version);
            handshake(client);
            try{
                String responseVersion = client.getHeaderField("V");
                // An empty or missing V reply means there is nothing to download; the inner
                // finally still disconnects.
                if(responseVersion == null || responseVersion.length() == 0){
                    return null;
                }
                else {
                    // L is the total length used for the percentage; a non-numeric value throws
                    // NumberFormatException, which the catch below reports as an interrupted
                    // connection.
                    long length = Long.parseLong(client.getHeaderField("L").trim());
                    // resume the partial download when the server offers the same version
                    boolean isAppend = current != null && responseVersion.equals(version);
                    // Counting starts at the existing size, so the percentage covers the whole
                    // file and not just the appended part.
                    if(isAppend) readTotal = current.length();
                    else {
                        version = responseVersion;
                        current = new File(temp, "help-" + version + ".zip");
                        // The server-supplied version becomes part of the file name, so a name
                        // with ../ that resolves outside ./tmp/ is rejected with an IOException.
                        if(!isInside(temp, current)) {
                            throw new IOException(current.toString());
                        }
                    }
                    BufferedInputStream in = new BufferedInputStream(client.getInputStream());
                    try{
                        // Append mode is used only when resuming; otherwise an existing file of
                        // that name is truncated.
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(current.getAbsolutePath(), isAppend));
                        try{
                            byte[] buffer = new byte[8196];
                            int r = 0;
                            while ((r = in.read(buffer)) != -1) {
                                out.write(buffer, 0, r);
                                readTotal += r;
                                // Example: 4096 of 8192 bytes gives 50. A status is pushed only
                                // when the whole percent changes, so there is at most one message
                                // per percent step.
                                int _p = (int)(readTotal / (float)length * 100);
                                if(p != _p) {
                                    p = _p;
                                    sendStatus(null, _p + "%");
                                }
                                // The interrupt flag is checked after each chunk so a cancelled
                                // thread stops the transfer; the finally blocks close the file,
                                // and this method does not delete it.
                                if(Thread.currentThread().isInterrupted()) {
                                    throw new RuntimeException();
                                }
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                client.disconnect();
            }
            return current;
        } catch (Exception e) {
            e.printStackTrace();
            sendStatus("ERR", Messages.getMessage(ERR_KEY));
            // An IOException with a known target file is reported as a write error naming that
            // file; any other failure, including interruption and handshake errors, is reported as
            // an interrupted connection.
            if (e instanceof IOException && current != null) sendError("ERR", Messages.getMessage(ERR_FILE_WRITE_KEY, current.toString()));
            else sendError("ERR", Messages.getMessage(ERR_CON_INTERRUPT_KEY));
            throw new RuntimeException(e.getMessage());
        }
    }
    
    private static boolean isInside(File base, File file) throws IOException {
        // Appending the separator keeps a sibling such as ./tmpx/ from passing as inside ./tmp/.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Returns null when ./help/ or its ru_RU/version file is missing; only the first line is read.
     */
    private String readLocalVersion() throws IOException {
        String version = null;
        File help = new File(HELP_DIR);
        if(help.exists()){
            File lang = new File(help, "ru_RU");
            File versionFile = new File(lang, "version");
            if(versionFile.exists()){
                FileReader fileReader = new FileReader(versionFile);
                BufferedReader in = new BufferedReader(fileReader);
                try{
                    version = in.readLine();
                } finally {
                    in.close();
                }
            }
        }
        return version;
    }

    private void installHelp(File help) {
        sendStatus(null, Messages.getMessage(PROGRESS_KEY));
        try {
            File h = new File(HELP_DIR);
            // The old help tree is deleted as a whole before unpacking, so no files from the
            // previous version remain; ru_RU is then recreated as the unzip target.
            if(!h.exists()) h.mkdir();
            else {
                FileUtils.deleteDirectory(h);
                h.mkdir();
            }
            File ruHelp = new File(h, "ru_RU");
            ruHelp.mkdir();
            ZipUtils.unzip(help, ruHelp);
            sendStatus("OK", Messages.getMessage("RefreshRef"));
        } catch(Exception e) {
            sendStatus("ERR", Messages.getMessage(ERR_KEY));
            throw new RuntimeException(e.getMessage());
        }
    }
    
    private void logStart(String desc){
        // Pre-increment, so the first run's id is UW1.
        queue.push(ActionResult.ok("UW" + ++sequence, desc));
    }
    
    private void sendStatus(String status, String info){
        queue.push(ActionResult.fail("UW" + sequence, status, info));
    }
    
    private void sendError(String status, String data){
        queue.push(ActionResult.fail("UW" + sequence, status, null, data));
    }
    
    /**
     * Opens the connection and reads a numeric stage from getResponseCode: 0 succeeds, 3 renews
     * credentials and retries by recursion, and any other value fails with the server's message.
     */
    private void handshake(HttpProxyClient client) throws Exception {
        sendStatus(null, Messages.getMessage(PROGRESS_KEY));
        int attempt = 0;
        try{
            client.openConnection();
            int stage = client.getResponseCode();
            // 3: credentials must be renewed before retrying
            if(stage == 3) {
                CredentialStore.forApp(appName).clear();
                addCredentials(client);
                handshake(client);
                return;
            }
            if(stage != 0) {
                String message = client.getResponseMessage();
                client.disconnect();
                throw new RuntimeException(message);
            }
            String pass2 = client.getHeaderField("PASS2");
            // A PASS2 header, when present, overwrites the inherited pass2 field.
            if(pass2 != null) this.pass2 = pass2;
        }catch(RuntimeException e){
            e.printStackTrace();
            client.disconnect();
            sendStatus("ERR", Messages.getMessage(ERR_KEY));
            sendError("ERR", e.getMessage());
            throw new RuntimeException(e.getMessage());
        }catch(Throwable e){
            e.printStackTrace();
            client.disconnect();
            sendStatus("ERR", Messages.getMessage(ERR_KEY));
            sendError("ERR", Messages.getMessage(ERR_CON_PARAMS_KEY));
            throw new RuntimeException(e.getMessage());
        }
    }
    
}
