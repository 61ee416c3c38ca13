package com.melrinia.sinker;

import com.melrinia.util.XmlElement;
import com.melrinia.util.IoUtils;
import com.melrinia.util.SessionFactory;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.SingleInstanceLock;
import com.melrinia.util.DatabaseUpgrader;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.MelriniaLookAndFeel;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.SplashScreen;
import com.melrinia.util.ResultHandler;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.patch.zip.PatchEngine;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.SystemProperty;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import lombok.SneakyThrows;

/**
 * <h4>com.melrinia.sinker.Synchronizer</h4>
 * This class is used to perform data synchronization
 * and the final stage of the client update.
 * <p>
 * @see SinkerSync
 */
public class Synchronizer {

	private static final String NEW_SUFFIX = ".new";  

	/**
	 * Runs synchronization process.
	 *
	 * @param syncConfig synchronization configuration
	 * @param callback   result handler to be notified about the progress
	 */
	public static void runSync(SyncConfig syncConfig, ResultHandler callback) {
		SinkerSync.runSync(syncConfig, callback);
	}

	/**
	 * Stops synchronization if necessary.
	 */
	public static void stop() {
		SinkerSync.stopSync();
	}

	/**
	 * Returns time of last synchronization.
	 *
	 * @return time of last synchronization.
	 */
	public static Date getLastSyncTime() {
		return SinkerSync.getLastSyncTime();
	}

	/**
	 * Checks for an available update.
	 *
	 * @param callback  result handler to be notified about the progress
	 * @return result of the update check
	 */
	public static Object checkForUpdate(ResultHandler callback) {
		return SinkerSync.checkForUpdate(callback);
	}

	/**
	 * Performs update process.
	 *
	 * @param callback  result handler to be notified about the progress
	 */
	public static void runUpdateWorker(ResultHandler callback) {
		SinkerSync.runUpdateWorker(callback);
	}

	/**
	 * Performs final stage of update process.
	 *
	 */
	public static void update() {
		SessionFactory.getInstance().removeStaleAttachments();
		update(Boolean.TRUE);
	}

	/**
	 * Performs final stage of update process.
	 *
	 * @param useGui specifies whether to use graphical interface.
	 */
	public static void update(Boolean useGui) {
		if (useGui.booleanValue()) {
			SplashScreen.getInstance().hide();

			try {
				UIManager.setLookAndFeel(com.melrinia.util.MelriniaLookAndFeel.class.getName());
			} catch (Exception e) {
				Handler.writeLog(e);
				e.printStackTrace();
			}
		}

		File currentDirectory = new File(".");
		// Collected before anything is renamed, so the names reflect the files staged by the
		// previous update run.
		String[] updateFiles = currentDirectory.list(new NewFileFilter());
		boolean needRestart = false;

		String sdir = System.getProperty("user.dir");
		sdir += File.separator;

		File newJarLauncher = new File(sdir + "launcher.jar" + NEW_SUFFIX);
		File oldJarLauncher = new File(sdir + "launcher.ja_");
		File newExeLauncher = new File(sdir + "iBank2UA PC.exe" + NEW_SUFFIX);
		File oldExeLauncher = new File(sdir + "iBank2UA PC.ex_");

		// A pending launcher jar or exe, staged either as ".new" or with a trailing underscore,
		// means the running process cannot finish the update itself and must be restarted.
		needRestart = (newJarLauncher.exists() || oldJarLauncher.exists());
		needRestart = needRestart || newExeLauncher.exists() || oldExeLauncher.exists();

		if (needRestart) {
			boolean uacEnabled = System.getProperty("file.exe") != null;
			File delFile = new File(sdir + "iBank2UA PC.exe" + ".2del");
			// With UAC set the exe cannot be removed by this process, so the user is asked to
			// restart through the batch file and the rest of the update is skipped.
			if (delFile.exists()) {
				if (uacEnabled) {
					final String mess =
						"Для продолжения обновления перезапустите АРМ Клиент c" +
							" помощью 'iBank2UA PC.bat'."
					;
					MessageDialog.showMessageDialog(null,
						"Обновление PC-Banking", mess, JOptionPane.WARNING_MESSAGE);
					return;
				} else {
					// Without UAC the old exe and its marker are removed when the JVM exits, which
					// happens after the relaunch below.
					delFile.deleteOnExit();
					File oldExe = new File(sdir + "iBank2UA PC.exe");
					oldExe.deleteOnExit();
				}
			}
            String message;
            message = "Для завершения финальной стадии обновления необходимо перезапустить АРМ Клиент.";
            MessageDialog.showMessageDialog(null,
                "Обновление PC-Banking",
                message,
                JOptionPane.WARNING_MESSAGE);
        }

		// Replace files that have a pending ".new" version
		for (int i = 0; i < updateFiles.length; i++) {
			replaceFile(
				new File(currentDirectory, updateFiles[i]),
				new File(currentDirectory,
					updateFiles[i].substring(0, updateFiles[i].length() - NEW_SUFFIX.length()))
			);
		}

		// Replace staged library and launcher files if available
		replaceFile(new File("./jdial.dl_"), new File("./jdial.dll"));
		replaceFile(new File("./pc-banking.ic_"), new File("./pc-banking.ico"));
		replaceFile(new File("./crypto-c.dl_"), new File("./crypto-c.dll"));
		replaceFile(new File("./bjnidisp.dl_"), new File("./bjnidisp.dll"));
		replaceFile(new File("./iBank2 PC.ba_"), new File("./iBank2 PC.bat"));

		if (needRestart) {
			System.out.println("Synchronizer.update starting jview...NEW!!");
			String command = " -cp sinker.jar com.melrinia.sinker.Update";
			Process processHandler = null;
			try {
				// A Microsoft JVM vendor means the client runs under jview, so the same runtime is
				// started again for the Update class.
				boolean isJview = System.getProperty("java.vendor").toLowerCase().contains("microsoft");
				String firstSyllable = isJview ? "jview.exe" : "java.exe";
				processHandler = Runtime.getRuntime().exec(firstSyllable + command);
				System.out.println(processHandler);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Exits even if the relaunch failed, since the launcher files were already swapped and
			// this process still runs the old code.
			System.exit(0);
		}

		// acquire single run lock
		if (!SingleInstanceLock.acquire()) {
			final String mess =
				"Запущено более одной копии АРМ-Клиент. <p> " +
				"Дальнейшая работа невозможна.";
			MessageDialog.showMessageDialog(null, "PC-Banking", mess, JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}

		DatabaseSession odb = ObjectDatabase.createDatabase("./iBank.odb");

		try {

			// initialize APM client update logger
			Handler.initUpdateLogger();

				XmlElement docTypeList = new XmlElement();
				docTypeList.load(new BufferedReader(new InputStreamReader(
					Reference.class.getResourceAsStream("references.xml"))));

				for (Enumeration e = docTypeList.children();
					 e.hasMoreElements();) {
					DocumentTypes.register((XmlElement) e.nextElement());
				}

				// Извлекаем информацию о базе
				odb.open();
				Handler.writeLog("Открытие " + "iBank.odb");
				try {
					SortableObjectSet refsMetaInfoSet = odb.query(
						new ObjectQuery(RefsMetaInfo.class, null));

					// Exactly one RefsMetaInfo record is expected; none or several aborts the
					// upgrade through the outer catch, which exits with -1.
					if (refsMetaInfoSet.size() != 1) {
						Handler.writeLog("Не найден " + "RefsMetaInfo");
						throw new RuntimeException();
					}

					RefsMetaInfo refsMetaInfo = (RefsMetaInfo) refsMetaInfoSet.getObject(0);
					String newVersion = refsMetaInfo.refs.get("NewOfflineVersion");
					String version = refsMetaInfo.refs.get("OfflineVersion");

					// Проверяем, есть ли новые версии
					if (newVersion == null) {
						initCrypto(odb);
						FileStorageLoader.initFileStorages();
						DeviceStorageHelper.initDeviceHelpers();

						if (DeviceStorageHelper.isDriverInstalled()) {
	                        Thread th = new DeviceListThread();
	                        th.setDaemon(true);
	                        th.start();
	                    }

						return;
					}

					// Обновляем номер версии
					if (newVersion != null) {
						Handler.writeLog("Новая версия " + newVersion);
						refsMetaInfo.refs.set("OfflineVersion", newVersion);
						refsMetaInfo.refs.set("NewOfflineVersion", null);
					}

					// Сохраняем RefsMetaInfo
					odb.update(refsMetaInfoSet.getKey(0), refsMetaInfo);

					// Only versions starting with "2.0.17" get sinker.jar rebuilt without empty
					// directories.
					if (newVersion.startsWith("2.0.17")) {
						updateSinkerJar();
					}
					
					// Выполняем постапгрейд и модификацию
					DatabaseUpgrader.upgradeSchemas(odb, version);

					// Обновляем клиентские БД
					upgradeDatabaseConnections(version, odb);

					// Обновляем common_profile на БД
					SortableObjectSet commonProfileSet = odb.query(new ObjectQuery(
						Profile.class, "name==\"$PROFILE\""));
					
					// The common profile must be a single record; any other count aborts through
					// the outer catch.
					if (commonProfileSet.size() != 1) {
						throw new RuntimeException();
					}
	
					Profile commonProfile = (Profile) commonProfileSet.getObject(0);
					XmlElement profile = new XmlElement();
					profile.parse(commonProfile.content);
	
					String profileName = profile.getName();
	
					// The profile root is renamed to common_profile and stored only when it
					// differs, so repeated runs write nothing.
					if (!"common_profile".equals(profileName)) {
						profile.setName("common_profile");
						commonProfile.content = profile.toString();
						odb.update(commonProfileSet.getKey(0), 
							commonProfile);
					}
					
					// Проверяем, какие крипто-сервисы используются
					initCrypto(odb);
					
				} finally {
					odb.close();
					Handler.writeLog("\u0417\u0430\u043A\u0440\u044B\u0442\u0438\u0435 " + "iBank.odb");
				}
			} catch (Exception e) {
				Handler.writeLog(e);
				e.printStackTrace();
				System.exit(-1);
			}
	}

	private static void updateSinkerJar() {
		Handler.writeLog("\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 sinker.jar");
		ZipFile zipFile;
		try {
			zipFile = new ZipFile("sinker.jar");
		} catch (IOException e) {
			Handler.writeLog("\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043E\u0442\u043A\u0440\u044B\u0442\u044C sinker.jar", e);
			return;
		}
		Vector zipEntries = new Vector();
		Enumeration e = zipFile.entries();

		// Создание в памяти списка элементов ZIP-файла
		while (e.hasMoreElements()) {
			zipEntries.add(e.nextElement());
		}
		
		// Удаление из набора лишних директорий
		for (int i = 1; i < zipEntries.size(); i++) {
			ZipEntry entry = (ZipEntry) zipEntries.get(i);
			ZipEntry prevEntry = (ZipEntry) zipEntries.get(i-1);
			while (						// Если предыдущий элемент директории
				prevEntry.isDirectory() &&	// и текущий элемент к ней не относится
				!entry.getName().startsWith(prevEntry.getName())
			) {								// то удаляем предыдущий элемент
				// Removes a directory entry whose following entry does not start with its name, so
				// only directories holding at least one later entry are kept. Decrementing i first
				// makes the loop re-check the new previous entry against the same current entry;
				// the while is left once i reaches 0, since get(i-1) needs i >= 1.
				zipEntries.remove(--i);
				if (i == 0) {
					break;
				}
				prevEntry = (ZipEntry) zipEntries.get(i-1);
			}
		}

		// Удаление последних пустых директорий
		while (((ZipEntry) zipEntries.get(zipEntries.size()-1)).isDirectory()) {
			zipEntries.remove(zipEntries.size()-1);
		}

		// Перезапись  файла sinker.jar
		writeSinkerJar(zipEntries, zipFile);
	}

	private static void writeSinkerJar(Vector zipEntries, ZipFile zipFile) {
		ZipOutputStream zos = null;
		byte[] buf = new byte[8192];
		int readBytes;
		File file = new File("sinker.jar.tmp");
		try {
			zos = new ZipOutputStream(new FileOutputStream(file));
			for (Iterator it = zipEntries.iterator(); it.hasNext();) {
				ZipEntry entry = (ZipEntry) it.next();
				// Copying the entry keeps its name, time and method; the compressed size is cleared
				// so the output stream recomputes it when the entry is closed.
				ZipEntry newEntry = new ZipEntry(entry);
				newEntry.setCompressedSize(-1);
				zos.putNextEntry(newEntry);
				if (!entry.isDirectory()) {
					InputStream is = zipFile.getInputStream(entry);
					while ((readBytes = is.read(buf)) > 0) {
						zos.write(buf, 0, readBytes);
					}
				}
				zos.closeEntry();
			}
			zos.flush();
			zos.close();
			// The rebuilt archive is moved to sinker.jar.new rather than over sinker.jar, so the
			// swap happens on the next start through the ".new" pass in update(), when the running
			// jar is no longer in use.
			replaceFile(file, new File("sinker.jar.new"));
			Handler.writeLog("Обновление sinker.jar прошло успешно");
		} catch (IOException e1) {
			Handler.writeLog("Ошибка работы с временным файлом", e1);
			try {
				if (zos != null) {
					zos.close();
				}
				if (!file.delete()) {
					Handler.writeLog("Временный файл не был удален по неизвестной причине");
				}
			} catch (IOException e2) {
				Handler.writeLog(e2);
			}
		}
	}

	/**
	 * Does nothing when the source is missing. The target is deleted first because File.renameTo
	 * may fail when the target exists; both results are ignored, so a failed rename leaves the
	 * target gone and the source in place.
	 */
	private static void replaceFile(File file1, File file2) {
		if (file1.exists()) {
			file2.delete();
			file1.renameTo(file2);
		}
	}

	/**
	 * Upgrades client databases if required.
	 *
	 *@param version  version of client database to upgrade
	 *@param refsDb       references database to use
	 */
	private static void upgradeDatabaseConnections(String version, DatabaseConnection refsDb) {
		Handler.writeLog("\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 \u043A\u043B\u0438\u0435\u043D\u0442\u0441\u043A\u0438\u0445 \u0411\u0414");
		List databases = Arrays.asList(Handler.getClientDbNameList());
		String fileName;
		DatabaseSession db;
		for (Iterator it = databases.iterator(); it.hasNext();) {
			fileName = (String) it.next();
			try {
				db = ObjectDatabase.createDatabase(fileName);
				// Drops the last four characters of the file name, e.g. "client.odb" gives
				// "client". A DocSyncException for one database is logged and the loop goes on
				// with the rest.
				DatabaseUpgrader.upgradeDatabase(db, fileName.substring(0, fileName.length() - 4),
						version, refsDb);
			} catch (DocSyncException de) {
				Handler.writeLog(de);
				de.printStackTrace();
			}
		}
	}

	/**
	 * Returns the value of the "onlyCertCrypto" system property.
	 *	@param odb
	 *@return property value, or null if it is not set
	 */
	@SneakyThrows
	protected static String readOnlyCertCrypto(DatabaseConnection odb) {
		String certServiceName = null;
		try {
			SortableObjectSet propertySet = null;
			propertySet = odb.query(new ObjectQuery(
					SystemProperty.class, null));
			// Returns null both for an empty property table and when no "onlyCertCrypto" entry
			// exists; the first matching entry wins.
			if (propertySet.size() == 0) {
				return certServiceName;
			}
			for (Enumeration e = propertySet.enumerate(); e.hasMoreElements();) {
				SystemProperty sp = (SystemProperty) e.nextElement();
				if (sp.name.equals("onlyCertCrypto")) {
					certServiceName = sp.value;
					break;
				}
			}
		} catch (DocSyncException e2) {
			throw new Exception("Ошибка обращения к базе данных");
		}
		return certServiceName;
	}

	/**
	 * Возвращает список типов криптосервиса, разделенных "," и заданных
	 * при начальной настройке АРМ Клиент. 
	 * @return список типов криптосервиса, заданных в настройках АРМ Клиент.
	 */
	@SneakyThrows
	public static String getCryptoType(DatabaseConnection odb) {
		String cryptoTypes = null;
		try {
			SortableObjectSet propertySet = null;
			propertySet = odb.query(new ObjectQuery(
					SystemProperty.class, null));
			// Returns null when the setting is absent; initCrypto then falls back to "std".
			if (propertySet.size() == 0) {
				return cryptoTypes;
			}
			for (Enumeration e = propertySet.enumerate(); e.hasMoreElements();) {
				SystemProperty sp = (SystemProperty) e.nextElement();
				if (sp.name.equals("client.crypto.type")) {
					cryptoTypes = sp.value;
					break;
				}
			}
		} catch (DocSyncException ex) {
			throw new Exception("Ошибка обращения к базе данных");
		}
		return cryptoTypes;
	}
	
	/**
	 * Проверка соответствия типов крипто-сервиса, задающихся при настройке
	 * АРМ Клиент, и используемого крипто-сервиса.
	 * <p>
	 * Uses the first available crypto service from the client settings.
	 * Otherwise shows alert message with list
	 * of crypto libraries from the client settings,
	 * and exits with error code -1 afterwards.
	 */

	protected static void initCrypto(DatabaseConnection refsDb) {

		String cryptoType = getCryptoType(refsDb);
		if (cryptoType == null || cryptoType.trim().length() == 0) {
			cryptoType = "std";
		}
		boolean isLib = false; // whether a crypto library is available
		String libsAvaliable = ""; // names of the configured crypto libraries
		// Распарсим заданное количество типов криптосервиса
		StringTokenizer cryptoTypeTokens = new StringTokenizer(cryptoType, ",");
		
		// Tries the configured types in order and stops at the first one CryptoFactory accepts,
		// e.g. "agava, bitis" uses bitis only if agava fails. The list of names for the dialog
		// therefore holds only the types tried so far.
		for (; cryptoTypeTokens.hasMoreTokens() && !isLib;) {
			String currentCryptoType = cryptoTypeTokens.nextToken().trim();
			if (libsAvaliable.length() == 0) {
				// Types with no known name add an empty string, which may leave a bare ", " in the
				// list.
				libsAvaliable = cryptoLibraryName(currentCryptoType);
			} else {
				libsAvaliable += ", ";
				libsAvaliable += cryptoLibraryName(currentCryptoType);
			}
			try {
				CryptoFactory.useInstance(currentCryptoType);
				isLib = true;
			} catch (Exception e1) {
				System.err.println("Crypto library not found: " + 
					currentCryptoType);
			}
		}

		if (!isLib) {
			MessageDialog.showMessageDialog(
					new Frame(), 
					"Инициализация", 
					"На вашем компьютере не установлена ни одно из сертифицированных криптосредств:" +
							cryptoType +
							"." +
							"<p><p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна."
							+
							"За инструкциями по установке криптосредств обратитесь в Ваш Банк.",
					JOptionPane.ERROR_MESSAGE);
			
			// Without any usable crypto service the client cannot work, so the process ends with
			// -1.
			System.exit(-1);
		}

		
	}

	/**
	 * Return name of crypto library by its type.
	 * @param cryptoType
	 * @return name
	 */
	private static String cryptoLibraryName(String cryptoType) {
		String clName = "";
		if (cryptoType.equals("agava")) {
			clName = "ПБЗИ \"Агава-С 5.0\"";
		} else if (cryptoType.equals("ccom")) {
			clName = "СКЗИ \"Крипто-КОМ 3.1\"";
		} else if (cryptoType.equals("crc")) {
			clName = "ПБЗИ \"Крипто-Си 1.0\"";
		} else if (cryptoType.equals("author")) {
			clName = "CryptoLIB (Автор)";
		} else if (cryptoType.equals("bitis")) {
			clName = "Стандарт - JAVA (БИТИС)";
		}
		return clName;
	}

	/**
	 * Applies a pending patch to firmware.jar in the given directory.
	 * The resources of firmware.jar are first rebuilt into a stored
	 * archive, which is then patched into firmware.jar.
	 *
	 * @param updateDir directory holding the firmware files
	 * @throws Exception if patching fails
	 */
	private static void patchFirmware(File updateDir) throws Exception {

		File tmpDir = new File("./tmp");
		if (!tmpDir.exists()) {
			if (!tmpDir.mkdirs()) {
				throw new IOException("Cannot create directory ./tmp");
			}
		}
		IoUtils.setTmpDir("./tmp/");

		File newFile = new File(updateDir, "firmware.jar");
		File oldFile = new File(updateDir, "firmware.p");
		File patchedFile = new File(updateDir, "firmware.o");
		File tmpFile = new File(updateDir, "firmware.tmp");

		// Nothing to do without a patch or a temporary file
		if (!oldFile.exists() && !tmpFile.exists()) {
			return;
		}

		// Rebuild firmware.jar into a stored archive before patching
		if (newFile.exists()) {
			rebuildResources(newFile, patchedFile);
		}

		if (oldFile.exists()) {
			PatchEngine patcher = new PatchEngine(patchedFile, oldFile, tmpFile);
			ErrorStateListener listener = new ErrorStateListener();
			patcher.setReporter(listener);
			// The patch is applied to the stored archive built below, since the patch expects
			// uncompressed resources.
			patcher.setMethod(0);

			try {
				patcher.doPatch();
			} finally {
				patcher.close();
			}

			// Errors reported through the listener do not throw from apply(), so they are checked
			// here; the patch file is kept on failure for a later attempt.
			if (listener.getErrorDetected()) {
				throw new RuntimeException(
					"Patch failed for " + patchedFile.getName());
			}

			oldFile.delete();
		}

		// Rename generated temporary file
		patchedFile.delete();
		newFile.delete();
		// The patcher output in firmware.tmp becomes firmware.jar; the stored intermediate
		// firmware.o is no longer needed.
		tmpFile.renameTo(newFile);

		String[] tmpFiles = tmpDir.list();
		for (int i = 0; i < tmpFiles.length; i++) {
			new File(tmpDir, tmpFiles[i]).delete();
		}
		tmpDir.delete();
	}

	/**
	 * Unpacks the gzipped resources listed in resources.xml of the
	 * given archive and writes them, with resources.xml, into a
	 * stored zip file.
	 *
	 * @param resources archive to read resources from
	 * @param firmware file to write the stored archive to
	 * @throws IOException if extraction fails
	 */
	private static void rebuildResources(File resources, File firmware)
		throws IOException {

		// resources files
		ZipFile resZip = new ZipFile(resources);

		try {
			XmlElement resList = new XmlElement();
			InputStreamReader isr = new InputStreamReader(
				readEntry(resZip, "resources.xml"), "Cp1251");
			resList.load(isr);
			ZipOutputStream zos =
				new ZipOutputStream(new FileOutputStream(firmware));
			// STORED entries need size and CRC set before writing, which writeStoredEntry computes
			// by buffering each entry.
			zos.setMethod(ZipOutputStream.STORED);

			try {
				writeResources(resList, resZip, zos);
			} finally {
				zos.close();
			}

		} finally {
			resZip.close();
		}
	}

	private static void writeResources(
		XmlElement resources, ZipFile zip, ZipOutputStream out)
		throws IOException {

		for (Enumeration e = resources.children(); e.hasMoreElements();) {
			XmlElement r = (XmlElement) e.nextElement();

			// Only "resource" children are unpacked; each names its gzipped entry in the "storage"
			// attribute, stored back under that same name.
			if (!"resource".equalsIgnoreCase(r.getTagName())) {
				continue;
			}

			String storage = r.getAttribute("storage");
			InputStream is = new GZIPInputStream(readEntry(zip, storage));
			long time = zip.getEntry(storage).getTime();

			writeStoredEntry(out, is, storage, time);
		}

		// resources.xml is written last, after all resources, and read again since the first
		// stream was consumed by the parser.
		InputStream is = readEntry(zip, "resources.xml");

		String name = "resources.xml";
		long time = zip.getEntry(name).getTime();

		writeStoredEntry(out, is, name, time);
	}

	private static void writeStoredEntry(
		ZipOutputStream out, InputStream in, String name, long time)
		throws IOException {

		byte[] buf = new byte[8192];
		int n;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);
		CRC32 crc = new CRC32();
		// The whole entry is held in memory because a STORED entry's CRC and size must be known
		// before its data is written.
		while ((n = in.read(buf)) >= 0) {
			baos.write(buf, 0, n);
			crc.update(buf, 0, n);
		}
		
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(ZipEntry.STORED);
		entry.setCrc(crc.getValue());
		entry.setSize(baos.size());
		entry.setTime(time);

		out.putNextEntry(entry);
		baos.writeTo(out);
		out.closeEntry();
	}

	private static ByteArrayInputStream readEntry(ZipFile zip, String name)
		throws IOException {

		ZipEntry entry = zip.getEntry(name);
		// Trusts the size recorded in the archive; the loop stops early at end of stream, leaving
		// the rest of the buffer zero-filled.
		int size = (int) entry.getSize();
		
		InputStream in = zip.getInputStream(entry);

		try {
			byte[] buf = new byte[size];
			int offs = 0;
			int n;
			while (offs < size && (n = in.read(buf, offs, size - offs)) >= 0) {
				offs += n;
			}
			return new ByteArrayInputStream(buf);
		} finally {
			in.close();
		}
	}
}
