/*
 * Packs files from the working directory into a zip under a backup subdirectory, named after the
 * offline version and the current time, and reports progress to PropertyChangeListeners.
 * createBackup can be called directly or through run, which keeps the resulting path for
 * getLastBackupPath. Events arrive in order: backup-start with the file count, one backup-next per
 * file name, then backup-end carrying null on success or an exception on failure; an unknown
 * version sends only backup-end.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ObjectQuery;
import com.melrinia.sinker.core.RefsMetaInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OfflineBackupCreator implements Runnable {
    private SimpleDateFormat       dateFormat         = new SimpleDateFormat("yyyyMMddHHmm");

    private String                 lastBackupPath     = null;

    private PropertyChangeSupport  changeSupport      = new PropertyChangeSupport(this);

    /**
     * Extensions handed, via this object, to ExtensionFilter; only the keys carry information, as
     * every value is an empty string.
     */
    Hashtable                      excludedExtensions;

    public OfflineBackupCreator() {
        excludedExtensions = new Hashtable();
        excludedExtensions.put("jar", "");
        excludedExtensions.put("bat", "");
        excludedExtensions.put("sh", "");
        excludedExtensions.put("odb", "");
        excludedExtensions.put("dll", "");
        excludedExtensions.put("gif", "");
        excludedExtensions.put("ico", "");
        excludedExtensions.put("exe", "");
        excludedExtensions.put("ini", "");
    }

    public void addBackupListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Reuses the main database connection when Handler has one and closes only a connection it
     * opened itself, so the shared one stays usable. Any failure is logged and yields "unknown
     * version", which createBackup treats as a reason to stop.
     */
    public String readOfflineVersion() {
        try {
            DatabaseConnection odb = Handler.getMainDatabase();
            boolean close = false;
            if (odb == null) {
                odb = ObjectDatabase.create("iBank.odb");
                odb.open();
                close = true;
            }
            ObjectQuery q = new ObjectQuery(RefsMetaInfo.class, null);
            RefsMetaInfo metaInfo = (RefsMetaInfo) odb.query(q).getObject(0);
            String version = metaInfo.refs.get("OfflineVersion");
            if (close)
                odb.close();
            return version;
        } catch (Exception e) {
            Handler.writeLog("Создание резервной копии. Ошибка получения текущей версии системы: ", e);
        }
        return "unknown version";
    }

    @Override
    public void run() {
        // The stored path is null until a run completes, and null after a failed one.
        lastBackupPath = createBackup();
    }

    public String getLastBackupPath() {
        return lastBackupPath;
    }

    public String createBackup() {
        Handler.writeLog("Создание резервной копии. Начало.");
        String version = readOfflineVersion();
        Handler.writeLog("Текущая версия оффлайна: " + version);
        if ("unknown version".equals(version)) {
            // No archive is made without a version, since the version forms the start of the file
            // name.
            changeSupport.firePropertyChange("backup-end", null, new java.lang.Exception("UnknownVersion"));
            return null;
        }
        String backupFileName = null;
        ZipOutputStream zipStream = null;
        File backupDir = new File("backup");
        if (!backupDir.exists())
            backupDir.mkdir();
        // The timestamp has minute resolution, so a second backup of the same version within one
        // minute gets the same name and FileOutputStream replaces the first.
        backupFileName = backupDir.getAbsolutePath() + File.separator + version + "_" + dateFormat.format(new Date()) + ".zip";
        Handler.writeLog("Создание резервной копии. Сохраняем в файл " + backupFileName);
        File backupFile = new File(backupFileName);
        try {
            zipStream = new ZipOutputStream(new FileOutputStream(backupFile));
            zipStream.setLevel(Deflater.BEST_COMPRESSION);
            zipStream.setMethod(ZipOutputStream.DEFLATED);
            File absDir = new File(".");
            String[] backupContent = absDir.list(new ExtensionFilter(this));
            changeSupport.firePropertyChange("backup-start", null, new Integer(backupContent.length));
            for (int i = 0; i < backupContent.length; i++) {
                String fileName = backupContent[i];
                changeSupport.firePropertyChange("backup-next", null, fileName);
                File file = new File(fileName);
                ZipEntry configEntry = new ZipEntry(fileName);
                configEntry.setTime(file.lastModified());
                zipStream.putNextEntry(configEntry);
                BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(file));
                byte buff[] = new byte[2048];
                int c = 0;
                // Copies in 2048-byte chunks until read returns -1; only the bytes actually read
                // are written.
                while (c != -1) {
                    c = inStream.read(buff);
                    if (c != -1)
                        zipStream.write(buff, 0, c);
                }
                zipStream.closeEntry();
                inStream.close();
            }
            // Closing the stream writes the zip's central directory; the success event is fired
            // only after that, so listeners never see a half-written archive reported as finished.
            zipStream.close();
            Handler.writeLog("Создание резервной копии завершено успешно.");
            changeSupport.firePropertyChange("backup-end", null, null);
        } catch (IOException e) {
            // On failure the method returns null, listeners get the exception, and the partly
            // written file is then closed and deleted.
            backupFileName = null;
            Handler.writeLog("Ошибка сохранения резервной копии: ", e);
            changeSupport.firePropertyChange("backup-end", null, e);
            try {
                if (zipStream != null)
                    zipStream.close();
            } catch (IOException e2) {
                Handler.writeLog("Ошибка закрытия файла резервной копии: ", e2);
            }
            backupFile.delete();
        }
        return backupFileName;
    }

}
