/*
 * Lists the backup archives in the context's backup directory, orders them from greatest to least
 * version and keeps one of them selected for restoring. The constructor throws
 * FileNotFoundException if the directory is missing or holds no matching archives, so a built
 * object always has a valid selection. Callers show listCopies, pass a chosen id to
 * setCurrentIndex, then read getCurrentDocument or getCurrentName.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ObjectQuery;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.document.UnicodeContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

class BackupRestorer {

    final OfflineRestorer  context;

    /**
     * Sorted so that index 0 holds the greatest version; the ids handed out by listCopies are
     * positions in this array.
     */
    private PackageVersion backups[];
    private int            currentIndex;

    public BackupRestorer(OfflineRestorer context) throws FileNotFoundException {
        this.context = context;
        currentIndex = -1;
        loadBackups();
    }

    /**
     * Rejects any index outside the array with a logged ArrayIndexOutOfBoundsException and leaves
     * the selection unchanged.
     */
    public void setCurrentIndex(int idx) {
        if (idx < 0 || idx >= backups.length) {
            Handler.writeLog("Восстановление оффлайна. Некорректный номер резервной копии: " + idx);
            throw new ArrayIndexOutOfBoundsException(idx);
        }
        this.currentIndex = idx;
    }

    public UnicodeContent getCurrentDocument() {
        return backups[currentIndex].toContent();
    }

    public Vector listCopies() {
        Vector copies = new Vector();
        for (int i = 0; i < backups.length; i++) {
            UnicodeContent big = backups[i].toContent();
            // The id is the copy's position in the sorted array, the value setCurrentIndex expects
            // back.
            big.add("id", String.valueOf(i));
            copies.addElement(big);
        }
        return copies;
    }

    public String getCurrentName() {
        return backups[currentIndex].getVersionName();
    }

    private void loadBackups() throws FileNotFoundException {
        Handler.writeLog("Восстановление оффлайна. Получение списка доступных версий");
        File archivePath = context.backupDir;
        if (!archivePath.exists() || !archivePath.isDirectory()) {
            Handler.writeLog("Восстановление оффлайна. Каталог с резервными копиями \"" + context.getBackupPath() + "\" не существует");
            throw new FileNotFoundException("NoBackupDirecory");
        }
        String backupList[] = archivePath.list(new ZipNameFilter(this));
        if (backupList.length == 0) {
            Handler.writeLog("Восстановление оффлайна. Не найдены резервные копии для восстановления");
            throw new FileNotFoundException("EmptyBackupDirectory");
        }
        backups = new PackageVersion[backupList.length];
        Handler.writeLog("Восстановление оффлайна. Количество резервных копий: " + backupList.length);
        for (int i = 0; i < backupList.length; i++) {
            String zipName = backupList[i];
            backups[i] = new PackageVersion(context, zipName);
        }
        sortBackups();
        Handler.writeLog("Восстановление оффлайна. Получение текущей версии системы");
        String currentVer = readOfflineVersion();
        Handler.writeLog("Восстановление оффлайна. Текущая версия системы: " + currentVer);
        // Index 0, the greatest backup, is the fallback when the version is unknown or no older
        // backup exists. Otherwise the scan from index 1 picks the first, and so greatest, backup
        // below the current version: with backups sorted as v3, v2, v1 and current v3, index 1
        // (v2) is chosen.
        currentIndex = 0;
        if ("unknown version".equals(currentVer))
            return;
        PackageVersion cver = new PackageVersion(context, currentVer);
        for (int i = 1; i < backups.length; i++)
            if (cver.compareTo(backups[i]) > 0) {
                currentIndex = i;
                break;
            }
    }

    /**
     * Exchange sort in quadratic time: each later element greater than the one at i is swapped in,
     * so position i ends up with the greatest of the rest.
     */
    private void sortBackups() {
        for (int i = 0; i < backups.length; i++)
            for (int j = i; j < backups.length; j++)
                if (backups[i].compareTo(backups[j]) < 0) {
                    PackageVersion tmp = backups[i];
                    backups[i] = backups[j];
                    backups[j] = tmp;
                }

    }

    /**
     * Reads the OfflineVersion entry from the first RefsMetaInfo over its own connection to
     * iBank.odb; any exception is logged and becomes the "unknown version" marker that loadBackups
     * checks.
     */
    private String readOfflineVersion() {
        try {
            DatabaseConnection odb = ObjectDatabase.create("iBank.odb");
            odb.open();
            RefsMetaInfo ref = (RefsMetaInfo) odb.query(new ObjectQuery(RefsMetaInfo.class, null)).getObject(0);
            String version = ref.refs.get("OfflineVersion");
            odb.close();
            return version;
        } catch (Exception e) {
            Handler.writeLog("Восстановление оффлайна. Ошибка получения текущей версии системы: ", e);
        }
        return "unknown version";
    }

}
