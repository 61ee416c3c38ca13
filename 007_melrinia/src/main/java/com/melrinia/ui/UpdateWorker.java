/*
 * Downloads, verifies and installs client updates in the background, and reports each step to a
 * ResponseSink. execute runs the main update and then a separate sinker-swing update. Each path
 * calls download, verifySignature and applyUpdate, and clears temporary files once the download
 * has finished. Both paths share the ./tmp/ folder, the signature and resumeDownload fields, and
 * the step counter that ties progress and error messages to the latest reportStatus call. A
 * partial update.zip with its update.sig from an earlier run lets the next download resume instead
 * of restarting.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostAlgParameters;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.GostSignerBase;
import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.SinkerServer;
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
import java.util.Properties;

/**
 * Воркер обновления.
 */
public class UpdateWorker extends AbstractConnector {

	// ключи сообщений для сегмента обновления
	private static final String STATUS_OK_KEY = "update.ok"; // завершено Ok
	private static final String PROGRESS_KEY = "update.progress";

	private static final String CONNECT_KEY = "update.connect"; // соединение с сервером
	private static final String DOWNLOAD_KEY = "update.download"; // загрузка обновления
	private static final String CHECK_KEY = "update.check"; // проверка целостности
	private static final String DOUPDATE_KEY = "update.doupdate"; // выполнение обновления
	private static final String DOUPDATE1_KEY = "update.doupdate1";
	private static final String DOWNLOADSTAT_KEY = "update.downloadstat";
	private static final String CORRUPTFILE_KEY = "update.corruptfile";
	private static final String ERRFILEWRITE_KEY = "update.errfilewrite";
	private static final String ERRMKDIR_KEY = "update.errmkdir";
	private static final String ERRCONPARAMS_KEY = "update.errconparams";
	private static final String ERRCONINTERRUPT_KEY = "update.errconinterrupt";

	private static final String NO_KEY = "update.no";

	private static final String PATCHING_KEY = "update.patching";
	private static final String PATCHED_KEY = "update.patched";
	private static final String REPLACED_KEY = "update.replaced";
	private static final String PATCHERROR_KEY = "update.patchError";
	private static final String REPLACEERROR_KEY = "update.replaceError";

	private static final String NEW_SUFFIX = ".new";
	private static final String PATCH_SUFFIX = ".patch";
	private static final String TMP_SUFFIX = ".tmp";
	private static final String DOT = ".";
	
	// очередь, в которую отправляются сообщения о ходе обновления
	private ResponseSink outputQueue;

	/**
	 * Set true by addCredentials when a partial zip and its signature already exist, and reset by
	 * download when the server sends a new signature; decides whether update.zip is appended to or
	 * overwritten.
	 */
	private boolean resumeDownload; // признак продолжения загрузки
	/**
	 * Decoded signature checked in verifySignature; it comes from the saved update.sig on resume
	 * or from the SGS header of a fresh download.
	 */
	private byte[] signature; // подпись к обновлению
	/**
	 * Value of the V header from the last download, stored by saveNewVersion as NewOfflineVersion.
	 */
	private String newVersion; // версия устанавливаемого обновления
	/**
	 * When non-null, sent as the version instead of the one read from RefsMetaInfo; swingUpdate
	 * sets it to sinker-swing.
	 */
	private String overrideVersion;
	private DatabaseSession serviceClient;
	// текущий шаг (используется как индекс в рамках воркера)
	private int stepCounter = 0;
	/**
	 * Update descriptor: performUpdate runs unless it is present and lacks SIZE, and swingUpdate
	 * runs only if it is present and has SWINGUPDATELENGTH.
	 */
	private Properties settings2;
	/**
	 * Признак того, что после обновления необходимо перезапустить клиент.
	 */
	private boolean rebootRequired;

	/**
	 * Sets the inherited settings target to the working directory and tmp to ./tmp/.
	 * addCredentials reads tmp, while download, verifySignature and applyUpdate use the literal
	 * ./tmp/, so the two must stay equal.
	 */
	public UpdateWorker(ResponseSink outputQueue, DatabaseSession serviceClient,
			Properties settings2) {
		super("UpdateWorker");

		settings.put("target", ".");
		settings.put("tmp", "./tmp/");
		this.serviceClient = serviceClient;
		this.outputQueue = outputQueue;
		this.settings2 = settings2;
		this.rebootRequired = false;
	}

	/**
	 * Both updates run in sequence. An exception from the first skips the second and is only
	 * logged. Either way, exactly one EXIT or COMPLETE message is pushed at the end.
	 */
	@Override
	public void execute() {
		try {			
			performUpdate();
			swingUpdate();
		} catch (Exception e) {
			SinkerServer.logMessage("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438:", e);
		} finally {
			if (rebootRequired) {
				outputQueue.push(ActionResult.withExtra(
					"EXIT", Messages.getMessage("Reboot")));
			} else {
				outputQueue.push(ActionResult.withExtra(
					"COMPLETE", null));
			}
		}
	}

	private void performUpdate() {
		// A null settings2 does not skip this update; only a non-null one without SIZE does.
		if ((settings2!=null) && (settings2.getProperty("SIZE")==null)){
			return;
		}

		reportStatus(Messages.getMessage("update.start"));		
		
		download();
		// Cleanup wraps only the steps after download, so a failed or interrupted download keeps
		// its partial files for resuming.
		try {
			verifySignature();
			applyUpdate();
			// Set before saveNewVersion, so a failure while saving the version still leads to
			// EXIT, because the files have already been replaced.
			rebootRequired = true;
			saveNewVersion();
		} finally {
			clearTempDir();
		}
	}

	private void swingUpdate() {
		// An existing sinker-swing.jar in the working directory means this update is not needed.
		if ((new File("./sinker-swing.jar")).exists()){
			return;
		}
		
		if (settings2==null) return;
		if (settings2.getProperty("SWINGUPDATELENGTH")==null){
			return;
		}

		// Makes prepareConnection send sinker-swing as the version instead of reading
		// RefsMetaInfo; no version is saved after this update.
		overrideVersion = "sinker-swing";
		
		reportStatus(Messages.getMessage("update.start"));
		download();
		try {
			verifySignature();
			applyUpdate();
			rebootRequired = true;
		} finally {
			clearTempDir();
		}
	}	
	
	
	
	// запись сообщения о начале нового шага в очередь
	private void reportStatus(String message) {
		// The pre-increment opens a new step: the first call sends UW1, and later progress and
		// error messages reuse that id until the next call.
		outputQueue.push(ActionResult.ok("UW" + ++stepCounter, message));
	}

	// запись сообщения о ходе выполнения текущего шага в очередь
	final void reportProgress(String status, String msg) {
		// Status is null while a step runs and OK when it finishes; the text is prefixed with the
		// update.doupdate1 message.
		outputQueue.push(ActionResult.fail("UW" + stepCounter, status, msg, Messages.getMessage("update.doupdate1")+" "+msg));
	}

	// запись сообщения с указанным статусом в очередь
	private void reportError(String status, String message) {
		outputQueue.push(ActionResult.fail("UW" + stepCounter, status, null, message));
	}

	// метод подготовки соединения
	// передаются и аттрибуты (поля) необходимые для
	// установки соединения
	// при каждой загрузке требуется новое соединение
	@Override
	protected void prepareConnection() throws Exception {
		// Without an override, the version comes from the OfflineVersion entry of the single
		// RefsMetaInfo record. Zero or several records, or a missing entry, abort with a
		// RuntimeException.
		if (overrideVersion == null){
			// получить информацию о текущей версии
			// на стороне клиента
			SortableObjectSet qr = serviceClient.query(new ObjectQuery(
					RefsMetaInfo.class, null));
			if (qr.size() != 1)
				// если не 1. это фатальный сбой приложения
				throw new RuntimeException();
	
			// RefsMetaInfo - информация об актуальных версиях справочников
			RefsMetaInfo meta = (RefsMetaInfo) qr.getObject(0);			
			if (meta.refs.get("OfflineVersion") == null)
				// неправильный вид запрашиваемого объекта,
				// требуется проверить программу
				throw new RuntimeException();
			
			settings.put("version", meta.refs.get("OfflineVersion"));	
		}
		else{
			settings.put("version", overrideVersion);
		}
	}

	@Override
	protected void addCredentials(HttpProxyClient connection) throws Exception {
		connection.setHeader("V", settings.getProperty("version"));

		File zip = null;
		File sig = null;

		File tmp = new File((String) settings.get("tmp"));
		zip = new File(tmp, "update.zip");
		sig = new File(tmp, "update.sig");

		// In the resume case both files exist, so the saved signature is sent back as SGS and the
		// current zip length as P, e.g. P=400 after 400 bytes arrived earlier. A zip without a
		// signature is deleted, so the download starts over.
		if (sig.exists() && zip.exists()) {
			FileInputStream in = new FileInputStream(sig);
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			try {
				String str = "";
				String s1 = "";
				// Lines are joined without separators, so a signature saved across several lines
				// is sent as one header value.
				while ((s1 = r.readLine()) != null)
					str += s1;
				// добавить к HTTP заголовку
				// SGS - предыдущая подпись
				// P - размер загруженной части обновления
				connection.setHeader("SGS", str);
				r.close();
				connection.setHeader("P", "" + zip.length());
				signature = Base64Encoder.decode(str);
				resumeDownload = true;
			} finally {
				r.close();
			}
		} else if (zip.exists()) {
			if (!zip.delete())
				throw new RuntimeException("Can't delete file: " + zip);
		}
	}

	private void handshake(HttpProxyClient connection) {
		reportStatus(Messages.getMessage("update.connect"));
		reportProgress(null, Messages.getMessage("update.progress"));

		// Runtime failures are reported with their own message and any other Throwable with the
		// connection parameters from getDialParams. Both are rethrown as RuntimeException after
		// disconnecting.
		try {			
			connection.openConnection();
			// Any response code other than 0 is treated as a refusal, and the server's message
			// becomes the exception text.
			if (connection.getResponseCode() != 0) {
				String msg = connection.getResponseMessage();
				connection.disconnect();
				throw new RuntimeException(msg);
			}
			String pass = connection.getHeaderField("PASS2");
			// A PASS2 header replaces the inherited pass2 value; without it the old value stays.
			if (pass != null) {
				pass2 = pass;
			}
			reportProgress("OK", Messages.getMessage("update.ok"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			connection.disconnect();
			reportError("ERR", e.getMessage());
			throw new RuntimeException(e.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
			connection.disconnect();
			reportError("ERR", Messages.getMessage(ERRCONPARAMS_KEY, getDialParams()));
			throw new RuntimeException(e.getMessage());
		}
	}

	private void download() {
		HttpProxyClient connection;

		File tmp = new File("./tmp/");
		if (!tmp.exists() && !tmp.mkdirs()) {
			reportError("ERR", Messages.getMessage(ERRMKDIR_KEY, tmp.toString()));
			throw new RuntimeException();
		}

		File zip = new File(tmp, "update.zip");
		File sig = new File(tmp, "update.sig");

		int lastPercent = 0;
		long downloaded = 0L;
		long init = 0L;

		try {
			connection = createConnection(serviceClient, "DownloadUpdate");
			handshake(connection);
			reportStatus(Messages.getMessage(DOWNLOAD_KEY));

			try {				
				String str = connection.getHeaderField("SGS");
				newVersion = connection.getHeaderField("V");
				// L is the total size in bytes. A missing or non-numeric header lands in the catch
				// below and is reported as an interrupted connection, not as a write error.
				long size = Long.parseLong(connection.getHeaderField("L").trim());
				// A new signature from the server means a new update. Any partial zip is removed,
				// the signature is saved for a later resume, and the file is written from scratch.
				if (str != null) {
					if (zip.exists() && !zip.delete())
						throw new IOException();
					OutputStreamWriter osw = new OutputStreamWriter(
							new FileOutputStream(sig));
					try {
						osw.write(str);
					} finally {
						osw.close();
					}
					signature = Base64Encoder.decode(str);
					resumeDownload = false;
				}
				// On resume, downloaded starts at the existing length so percentages cover the
				// whole file, while init keeps that length for the byte count reported at the end.
				if (resumeDownload)
					init = downloaded = zip.length();
				BufferedInputStream in = new BufferedInputStream(connection
						.getInputStream());
				try {
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(zip.getAbsolutePath(),
									resumeDownload));
					try {
						byte buf[] = new byte[8196];
						int len, percent;
						for (; (len = in.read(buf)) != -1;) {
							out.write(buf, 0, len);
							downloaded += len;
							// Float percent of the total: with 400 of 1000 bytes already present
							// and 100 more read, 500/1000 gives 50. A message is sent only when
							// the whole percent changes.
							percent = (int) (((float) downloaded / size) * 100.0f);
							if (percent != lastPercent) {
								reportProgress(null, percent + "%");
								lastPercent = percent;
							}
							// Interrupting the thread stops the loop; the partial zip stays on
							// disk and the failure is reported as an interrupted connection.
							if (Thread.currentThread().isInterrupted())
								throw new RuntimeException();
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only IOException is reported as a file write error; every other exception is
			// reported as an interrupted connection.
			if (e instanceof IOException) {
				reportError("ERR", Messages.getMessage(ERRFILEWRITE_KEY, zip
						.toString()));
			} else {
				reportError("ERR", Messages.getMessage(ERRCONINTERRUPT_KEY));
			}
			throw new RuntimeException(e.getMessage());
		}

		reportProgress("OK", Messages.getMessage(STATUS_OK_KEY));
		// Reports only the bytes received in this session, e.g. 1000 minus the 400 resumed bytes
		// gives 600.
		reportError("OK", Messages.getMessage(DOWNLOADSTAT_KEY, Long.toString(downloaded - init)));		
	}

	private void verifySignature() {
		FileInputStream in = null;
		// The public key comes from the class resource rc/public.key; if it is absent, reading it
		// fails and the update is reported as corrupt.
		InputStream key = getClass().getResourceAsStream("rc/public.key");
		reportStatus(Messages.getMessage(CHECK_KEY));

		reportProgress(null, Messages.getMessage(PROGRESS_KEY));

		try {
			File tmp = new File("./tmp/");
			File file = new File(tmp, "update.zip");
			in = new FileInputStream(file);
			GostHash md = CryptoFactory.getInstance().getDigestEngine();
			byte[] buf = new byte[8196];
			int len;
			md.init(new byte[32]);
			while ((len = in.read(buf)) != -1)
				md.update(buf, 0, len);
			// This digest of the whole update.zip is what gets verified against the signature,
			// using the key with CurveParams.paramSet2.
			byte[] mdValue = md.doFinal();
			GostSignerBase signer = CryptoFactory.getInstance().getSignEngine();
			buf = new byte[8196];
			ByteArrayOutputStream baout = new ByteArrayOutputStream();
			while ((len = key.read(buf)) != -1)
				baout.write(buf, 0, len);
			byte[] keyValue = baout.toByteArray();
			signer.setPublicKey(new GostAlgParameters(CurveParams.paramSet2,
					keyValue));
			// On a mismatch both update.zip and update.sig are deleted, so the next run downloads
			// afresh rather than resuming a bad file.
			if (!signer.verify(mdValue, signature)) {
				in.close();
				file.delete();
				new File(tmp, "update.sig").delete();
				throw new RuntimeException();
			}
		} catch (Throwable e) {
			// Every failure here, including I/O errors, is reported as a corrupt file.
			e.printStackTrace();
			reportError("ERR", Messages.getMessage(CORRUPTFILE_KEY));
			throw new RuntimeException(e.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (key != null) {
					key.close();
				}
			} catch (Exception e) {

			}
		}
		reportProgress("OK", Messages.getMessage(STATUS_OK_KEY));
	}

	private void applyUpdate() {
		reportStatus(Messages.getMessage(DOUPDATE_KEY));

		reportProgress(null, Messages.getMessage(PROGRESS_KEY));

		try {
			File dirToUpdate = new File(".");
			// The archive is unpacked straight over the working directory; any patch files it
			// contains are then turned into replacements by applyPatches.
			ArchiveUtils.unzip(new File("./tmp/", "update.zip"), dirToUpdate);
			applyPatches(dirToUpdate);
			reportProgress("OK", Messages.getMessage(STATUS_OK_KEY));
		} catch (Exception e) {
			e.printStackTrace();
			reportError("ERR", e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
	}

	private void saveNewVersion() {

		try {
			SortableObjectSet qr = serviceClient.query(new ObjectQuery(
					RefsMetaInfo.class, null));
			// Relies on the single RefsMetaInfo record that prepareConnection checked; the version
			// stored is the V header read during download.
			RefsMetaInfo meta = (RefsMetaInfo) qr.getObject(0);
			meta.refs.set("NewOfflineVersion", this.newVersion);
			serviceClient.update(qr.getKey(0), meta);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	private void applyPatches(File inputPatchesDir) throws Exception {
		IoUtils.setTmpDir("./tmp/");
		// Runs in two passes: first each patch produces a .new file, then every .new file replaces
		// its original.
		String[] patches = inputPatchesDir.list(new PatchFilter(this));

		for (int i = 0; i < patches.length; i++) {
			File patchFile = new File(inputPatchesDir, patches[i]);

			// Empty patch files are skipped and left on disk. For app.jar.patch the original is
			// app.jar, the output goes to app.jar.tmp and then becomes app.jar.new.
			if (patchFile.length() != 0) {
				// original file
				File originalFile = new File(inputPatchesDir, patches[i]
						.substring(0, patches[i].length() - PATCH_SUFFIX.length()));
				// A missing original is only logged, so the remaining patches still run.
				if (!originalFile.exists()) {
					SinkerServer.logMessage(Messages.getMessage(
							PATCHERROR_KEY, originalFile.getName()));
					continue;
				}

				SinkerServer.logMessage(Messages.getMessage(
						PATCHING_KEY, originalFile.getName()));
				File tmpFile = new File(inputPatchesDir, originalFile.getName()
						+ TMP_SUFFIX);
				Patcher p = new Patcher(originalFile, patchFile, tmpFile);

				ProgressTracker tracker = new ProgressTracker(this, p, i + 1,
						patches.length);
				p.setProgressListener(tracker);
				p.setMode(0);

				try {
					p.apply();
				} catch (Exception e) {
					SinkerServer.logError(e);
					throw new RuntimeException(Messages.getMessage(
							PATCHERROR_KEY, originalFile.getName()));
				} finally {
					p.close();
				}

				// Errors counted by the tracker fail the update even when apply returned normally.
				if (tracker.getErrorCount() > 0) {
					throw new RuntimeException(Messages.getMessage(
							PATCHERROR_KEY, originalFile.getName()));
				}

				File newFile = new File(inputPatchesDir, originalFile.getName()
						+ NEW_SUFFIX);

				// выходной файл не создался
				if (!tmpFile.exists()) {
					throw new RuntimeException(Messages.getMessage(
							PATCHERROR_KEY, originalFile.getName()));
				}

				// удалить patch-файл и переименовать tmp-файл в .new
				patchFile.delete();
				// If this rename does not happen, the second pass finds no .new file for this
				// original and leaves it unchanged.
				tmpFile.renameTo(newFile);

				SinkerServer.logMessage(Messages.getMessage(
						PATCHED_KEY, originalFile.getName()));
			}
		}

		// Lists every name NewFileFilter accepts, not only those produced above; stripping .new
		// gives the file to replace.
		String[] newFiles = inputPatchesDir.list(new NewFileFilter(this));
		for (String newFileName : newFiles) {

			File newFile = new File(inputPatchesDir, newFileName);
			File originalFile = new File(inputPatchesDir, newFileName
					.substring(0, newFileName.length() - NEW_SUFFIX.length()));

			// An original that cannot be deleted is logged and kept, leaving its .new file in
			// place. A failed rename after deletion, by contrast, aborts the update.
			if (originalFile.exists() && !originalFile.delete()) {
				SinkerServer.logMessage(Messages.getMessage(
						REPLACEERROR_KEY, originalFile.getName()));
				continue;
			}

			if (!newFile.renameTo(originalFile)) {
				throw new RuntimeException(Messages.getMessage(
						REPLACEERROR_KEY, originalFile.getName()));
			}

			SinkerServer.logMessage(Messages.getMessage(
					REPLACED_KEY, originalFile.getName()));
		}
	}

	// дополнительно очистить папку установщика
	@Override
	protected void clearTempDir() {
		// After the base cleanup, removes every entry of the working directory that TempFileFilter
		// accepts; failed deletions are ignored.
		super.clearTempDir();

		File dir = new File(".");
		String[] temp = dir.list(new TempFileFilter(this));
		for (int i = 0; i < temp.length; i++)
			new File(dir, temp[i]).delete();
	}

	/**
	 * Builds the arguments for the ERRCONPARAMS message in the order host, port, proxy host, proxy
	 * port, proxy login, proxy password, dial entry. Host and port default to localhost and 9091,
	 * absent proxy values become a single space, and an absent DIAL_ENTRY becomes the update.no
	 * message.
	 */
	private Object[] getDialParams() {
		String host = settings.getProperty("host", "localhost");
		String port = settings.getProperty("port", "9091");
		String proxyHost = settings.getProperty("proxy_host");
		String proxyLogin = settings.getProperty("proxy_login");
		String proxyPass = settings.getProperty("proxy_pass");
		String proxyPort = settings.getProperty("proxy_port");
		String dialEntry = settings.getProperty("DIAL_ENTRY");
		if (dialEntry == null) {
			dialEntry = Messages.getMessage(NO_KEY);
		}
		return new Object[] { host, port,
				proxyHost == null ? " " : proxyHost,
				proxyPort == null ? " " : proxyPort,
				proxyLogin == null ? " " : proxyLogin,
				proxyPass == null ? " " : proxyPass, dialEntry };
	}

}
