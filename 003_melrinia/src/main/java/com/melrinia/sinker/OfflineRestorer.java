/*
 * Restores the working directory from a zip backup chosen through BackupRestorer and reports
 * progress to PropertyChange listeners. Callers call initialize with a backup folder, pick a copy
 * with selectSource, then call run. The restore closes the client, main and sub databases and
 * unpacks the zip into a "temp" folder under the backup folder. It then moves those files into the
 * working directory and deletes leftover files there, keeping jars, names containing "exe",
 * directories and files just restored. Events are "restore-start" with the entry count,
 * "restore-next" for each entry, and "restore-end" with null on success or the exception.
 */
package com.melrinia.sinker;

import com.melrinia.document.UnicodeContent;
import com.melrinia.util.DatabaseConnection;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 
 * OfflineRestorer - восстановление офлайна из архива резервной копии.
 */
public class OfflineRestorer implements Runnable
{
    private BackupRestorer session;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    File backupDir;
    private static final String EXE_NAME = "iBank2UA PC.exe";

    public OfflineRestorer() {}

    /**
     * Must be called before the other methods; until then session and backupDir are null.
     */
    public void initialize(String backupPath) throws FileNotFoundException
    {
        backupDir = new File(backupPath);
        session = new BackupRestorer(this);
    }
    
    public void addRestoreListener(PropertyChangeListener l)
    {
        changeSupport.addPropertyChangeListener(l);
    }

    public void selectSource(int source)
    {
        session.setCurrentIndex(source);
    }

    public UnicodeContent getResult()
    {
        return session.getCurrentDocument();
    }
    
    public Vector getItems()
    {
    	return session.listCopies();
    }
    
    public String getBackupPath()
    {
        return backupDir.getAbsolutePath();
    }

    @Override
    public void run()
    {
        // Any exception is logged and sent as the new value of "restore-end", so listeners tell
        // failure from success by a non-null value.
        try
        {
            restoreOffline();
        }
        catch(Exception ex)
        {
            Handler.writeLog("Восстановление офлайна. Ошибка: ", ex);
            changeSupport.firePropertyChange("restore-end", null, ex);
        }
    }

    private void restoreOffline() throws IOException
    {
        Handler.writeLog("Восстановление офлайна. Начало.");
        String backupName = session.getCurrentName();
        Handler.writeLog("Восстановление офлайна. Восстанавливаем из " + backupName);

        // Закрываем базы данных
        DatabaseConnection cdb = Handler.getClientDatabase();
        // The databases are closed before any file is replaced.
        if (cdb != null)
            cdb.close();

        DatabaseConnection mdb = Handler.getMainDatabase();
        if (mdb != null)
            mdb.close();

        Handler.closeAllSubDatabase();

//      Готовим картеки для разархивирования
        File curDir = new File(".");
        File tempDir = new File(backupDir + File.separator + "temp");
        if (!tempDir.exists())
        	tempDir.mkdir();

        ZipFile zip = new ZipFile(backupDir + File.separator + backupName);
        try
        {
        int i = 0;
        
        // This first pass only counts entries and notes whether the executable is in the archive;
        // a second enumeration does the unpacking.
        Enumeration zipfileEntries = zip.entries();
        boolean isExePresent = false;
        while (zipfileEntries.hasMoreElements())
        {
            ZipEntry zipEntry = (ZipEntry) zipfileEntries.nextElement();
            if (zipEntry.getName().contains(EXE_NAME))
            	isExePresent = true;
            i++;
        }
       
        changeSupport.firePropertyChange("restore-start", null, new Integer(i));

        // Распаковка архива во временную папку
        zipfileEntries = zip.entries();
        
        // When the archive lacks the executable, the local copy is removed. If the file.exe system
        // property is set, a ".2del" marker file is created instead.
        if (!isExePresent)
        {
            File file = new File(curDir + File.separator + EXE_NAME);
            if (file.exists())
            {
               if (System.getProperty("file.exe") != null)
               {
                   File del = new File(curDir + File.separator + EXE_NAME + ".2del");
                   del.createNewFile();
               }
               else if (!file.delete())
            	   Handler.writeLog("Не удалось удалить " + EXE_NAME);
            }
        }

        while (zipfileEntries.hasMoreElements())
        {
            ZipEntry zipEntry = (ZipEntry) zipfileEntries.nextElement();
            String entryName = zipEntry.getName();
            changeSupport.firePropertyChange("restore-next", null, entryName);

            String curFileName = tempDir + File.separator + entryName;
            // launcher.jar and the executable are skipped when a local file of the same byte
            // length already exists.
            if ("launcher.jar".equals(entryName) || EXE_NAME.equals(entryName))
            {
               File exists = new File(curDir + File.separator + entryName);   
               if (exists.exists() && exists.length() == zipEntry.getSize())
            	   continue;
            }
            
            // Jars and the executable get a ".new" suffix, so "core.jar" lands in the working
            // directory as "core.jar.new".
            if (curFileName.endsWith(".jar") || curFileName.contains(EXE_NAME))
            	curFileName += ".new"; 
            
            File curFile = new File(curFileName);
            // Rejects entries such as "../x" whose canonical path leaves the temp folder.
            if (!isInsideDir(tempDir, curFile))
                throw new IOException("Недопустимое имя файла в архиве: " + entryName);
            BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(zipEntry));
            FileOutputStream fos = new FileOutputStream(curFile);
            
            byte[] buffer = new byte[2048];
            // Copies exactly the declared entry size in 2048-byte chunks; for example, a 5000-byte
            // entry reads 2048, 2048 and then 904 bytes.
            int size = (int) zipEntry.getSize();
            int read = 0;
            while (size > 0 && (read = bis.read(buffer, 0, Math.min(2048, size))) != -1)
            {
                fos.write(buffer, 0, read);
                size -= read;
            }

            bis.close();
            fos.close();
        }
        }
        finally
        {
            // The zip is closed even when an entry is rejected or a copy fails.
            zip.close();
        }

        Vector fnames=new Vector();

        String[] newFiles = tempDir.list();
        for (int j = 0; j < newFiles.length; j++)
        {
            // An existing file is deleted before the temp file is renamed over it. If that delete
            // fails, the old file stays and the error is logged. Either way the name is recorded
            // in fnames.
            File curFile1 = new File(curDir + File.separator + newFiles[j]);
            fnames.addElement(newFiles[j]);
            if (!curFile1.exists() || curFile1.delete())
                new File(tempDir + File.separator + newFiles[j]).renameTo(curFile1);
            else
            	Handler.writeLog("Восстановление офлайна. Ошибка замены файла: " + curFile1.getName());
        }
        // File.delete removes only an empty folder, so the temp folder remains if any file failed
        // to move.
        tempDir.delete();
        // Удаляем лишние файлы
        boolean del;
        File curFile;
        File oldFile;
        String[] oldFiles = curDir.list();
        for (int j = 0; j < oldFiles.length; j++)
        {
            // curDir is ".", so these relative paths point at the same working directory.
            curFile = new File(oldFiles[j]);
            del = true;
            if (oldFiles[j].endsWith(".jar")) del = false;
            else if (oldFiles[j].contains("exe")) del = false;
            else if (fnames.contains(oldFiles[j])) del = false;
            else if (curFile.isDirectory()) del = false;
            if (del)
            {
                oldFile = new File(oldFiles[j]);
                oldFile.delete();
            }
        }
        Handler.writeLog("Восстановление офлайна завершено успешно");

        changeSupport.firePropertyChange("restore-end", null, null);
    }

    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        // Appending the separator stops a sibling such as "temp2" from passing as inside "temp".
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
