/*
 * Finds FileStorageHelper implementations, keeps one instance per class in JVM-wide static lists,
 * and uses them to open or create file storages. One of the initFileStorages methods must run
 * first. It fills the registry from a helper list, from ';'-separated class names, or by scanning
 * class path directories and jars. Lookups made before that throw IllegalStateException. Opening
 * probes the helpers in registration order and loads with the first one that accepts the data.
 */
package com.melrinia.security.file;

import com.melrinia.security.file.melrinia.MelriniaFileStorage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class FileStorageLoader
{
    
    /**
     * While false, log prints nothing; registerHelper still reports each added storage on
     * System.out.
     */
    public static final boolean DEBUG = false;
    
    /**
     * Полное имя хранилища по умолчанию
     */
    private static final String defaultStorageName = new MelriniaFileStorage().getFullName();
    
    /**
     * Canonical names already registered; registerHelper checks it so that a class found by
     * several scans yields only one instance.
     */
    private static Vector helperClassNames = new Vector();
    /**
     * Registration order matters: lookups scan front to back, and the first accepting helper wins.
     */
    private static ArrayList helpers = new ArrayList();

    /**
     * Nothing empties this list, so each directory scan also walks files from earlier directories;
     * registerHelper ignores the repeats.
     */
    private static final List classFiles = new ArrayList();

    /** Признак инициализации */
    private static boolean initialized = false;

    
    /**
     * Copies the given helpers into the registry, then scans the class path in every case; a null
     * list keeps the current registry. Elements must be FileStorageHelper instances, since lookups
     * cast them.
     */
    public static void initFileStorages(ArrayList storages) {
        initialized = true;
        if (storages == null) {
            initFileStorages();
            return;
        }
        helpers = new ArrayList(storages);
        if (storages.size() == 0)
            initFileStorages();
        else
            initFileStorages();
    }
    
    /**
     * Example: "a.XFileStorageHelper; b.YFileStorageHelper" registers two trimmed names, and names
     * that fail to load are dropped silently. The class path scan runs only for a null list, or
     * when the registry, counting earlier helpers, is still empty.
     */
    public static void initFileStorages(String storages) {
        initialized = true;
        log("initFileStorages() using FileStorages array");
        if (storages == null) {
            initFileStorages();
            return;
        }
        String[] array = storages.split(";");
        for (int i = 0; i < array.length; i++) {
            registerHelper(array[i].trim(), "(A)");
        }
        if (helpers.size() == 0)
            initFileStorages();
    }
    
    /**
     * Entries ending in .jar, and other plain files, go to parseJar; directories are walked and
     * matching class files are registered by name. MelriniaFileStorageHelper.class matches the
     * regex, while the abstract FileStorageHelper.class does not, because a separator rather than
     * a letter precedes its name.
     */
    public static void initFileStorages() {
        initialized = true;
        log("initFileStorages() using java.class.path");
 
        // для каждого пути в classpath произвести сканирование
        final String[] paths = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
        for (int i = 0; i < paths.length; i++) {
            boolean parse = false;
            if (paths[i].endsWith(".jar"))
                parse = true;
            else try
            {
                File file = new File(paths[i]);
                if (file.isFile()) {
                    parse = true;
                }
                else
                    if (file.isDirectory()) {
                        File dir = new File(paths[i]);
                        // collectClassFiles appends to the shared classFiles, and the loop walks
                        // that whole list, not only this directory.
                        collectClassFiles(dir);
                        Iterator iter = classFiles.iterator();
                        while (iter.hasNext()) {
                            File f = (File)iter.next();
                            if (f.getAbsolutePath().matches(".*[a-zA-Z]+FileStorageHelper.class")) {
                                String s = f.getAbsolutePath().replace('\\', '.');
                                // Strips ".class" and turns separators into dots, then cuts from
                                // "com.melrinia.security" so the directory prefix is dropped; a path
                                // without that package gives index -1 and substring throws, caught
                                // below.
                                s = s.substring(0, f.getAbsolutePath().length() - ".class".length());
                                s = s.replace('/', '.');
                                registerHelper(s.substring(s.indexOf("com.melrinia.security")), "(C)");
                            }
                        }
                    }
            } catch(Throwable th) {
                // Failures are printed even with DEBUG off; the loop goes on, and parseJar still
                // runs if parse was set.
                th.printStackTrace();
            }
            if (parse)
                parseJar(new File(paths[i]));
        }
    }
    /**
     * Depth-first walk that adds every plain file, of any extension. listFiles gives null for an
     * unreadable directory, and the resulting exception reaches the catch in initFileStorages.
     */
    private static void collectClassFiles(File dir) {

        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                collectClassFiles(files[i]);
            else
                classFiles.add(files[i]);
        }
    }

    /**
     * A new canonical name leads to an instance from the no-argument constructor, added to both
     * lists. Missing, abstract or non-helper classes throw inside the try and are only logged
     * under DEBUG. synchronized keeps the check and the two adds together.
     */
    private static synchronized void registerHelper(String name, String code) {
        try
        {
            log("parseClass(): " + name);
            
            Class clazz = Class.forName(name);
            if (!helperClassNames.contains(clazz.getCanonicalName())) {
                FileStorageHelper helper = (FileStorageHelper)clazz.newInstance();
                helpers.add(helper);
                helperClassNames.add(clazz.getCanonicalName());
                // code tags the source: (A) name list, (C) class path directory, (J) jar.
                System.out.println("Can use storage"+code+": " + helper.getStorageName());

            }
        } catch(Throwable e) {
            log(e);
        }        
    }
    
    /**
     * Поиск файлов в jar
     * @param file
     */
    private static void parseJar(File file)
    {
        try
        {
            log("parseJar: " + file.getCanonicalPath());
            JarInputStream jis = new JarInputStream(new FileInputStream(file));
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                // Example: com/melrinia/security/file/melrinia/MelriniaFileStorageHelper.class
                // matches the one-level pattern, while
                // com/melrinia/security/file/FileStorageHelper.class matches neither, so the
                // abstract base is skipped.
                String entryName = entry.getName();
                // Проверяем на то, что это класс FileStorageHelper
                if ((entryName.matches(".*/file/[^/]*/[^/]*/[^/]*FileStorageHelper\\.class")) ||
                    (entryName.matches(".*/file/[^/]*/[^/]*FileStorageHelper\\.class"))) {
                    // The class is then loaded by name through registerHelper, not read from this
                    // jar stream.
                    registerHelper(entryName.replace('/', '.').substring(0, entryName.length() - ".class".length()), "(J)");
                }
            }
            jis.close();
        } catch(Throwable th)
        {
            // ищем дальше
            log(th);
        }
    }
 
    /**
     * Возвращает список имеющихся хранилищ по их именам
     */
    public static Vector listAvaliableStorageHelperNames() {
        // Returns the internal Vector itself, so changing it changes what registerHelper treats as
        // registered.
        if (!initialized)
            throw new IllegalStateException("FileStorages must be inited before using");
        return helperClassNames;
    }
    
    /**
     * Возвращает список имеющихся хранилищ
     */
    public static ArrayList listAvaliableStorageHelpers() {
        if (!initialized)
            throw new IllegalStateException("FileStorages must be inited before using");
        return helpers;
    }
    
    /**
     * Возвращает файловое хранилище по его полному имени. Формат полного имени:
     *  FILE.[ИМЯ ПРОИЗВОДИТЕЛЯ].[ИМЯ ПРОДУКТА]. Пример: FILE.MELRINIA.IBANK
     * @param fullName
     */
    public static FileStorage getFileStorageByFullName(String fullName) {
        // Exact, case-sensitive match on getFullName in registration order; an empty registry and
        // an unknown name give the same exception.
        if (!initialized)
            throw new IllegalStateException("FileStorages must be inited before using");
        if (helpers.size() == 0)
            throw new IllegalArgumentException("Undefined storage full name");

        Iterator iter = helpers.iterator();
        while (iter.hasNext()) {
            FileStorageHelper helper = (FileStorageHelper)iter.next();
            if (helper.getFullName().equals(fullName))
                return helper.createStorage();
        }
        throw new IllegalArgumentException("Undefined storage full name");
    }
    
    /**
     * Возвращает загруженное хранилище или null, если файл не существует.
     * @param path путь до файла
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public static FileStorage getFileStorage(String path, char[] password){
        if (!initialized)
            throw new IllegalStateException("FileStorages must be inited before using");
        // Existence is checked before the registry, so a missing file returns null even with no
        // helpers; getFileStorageOrCreate creates a store on that null. A probe error counts as no
        // match, and no match at all gives code 301.
        if (!new File(path).exists())
            return null;
        if (helpers.size() == 0)
            throw new IllegalArgumentException("Undefined storage full name");

        Iterator iter = helpers.iterator();
        FileStorageHelper helper;
        while (iter.hasNext()) {
            helper = (FileStorageHelper)iter.next();
            if (helper.isMyStorageFormat(path, password)){
                FileStorage fs = helper.createStorage();
                fs.loadKeystore(path, password);
                return fs;
            }
        }
        throw new FileStorageException(301);
    }
    
    /**
     * Возвращает загруженное хранилище или создает его по умолчанию.
     * @param path путь до файла
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public static FileStorage getFileStorageOrCreate(String path, char[] password){
        if (!initialized)
            throw new IllegalStateException("FileStorages must be inited before using");
        if (helpers.size() == 0)
            throw new IllegalArgumentException("Undefined storage full name");
        
        // Any load error other than a missing file propagates; only a null result leads to
        // creating the default MELRINIA store at the path.
        FileStorage returnStorage  = getFileStorage(path, password);
        
        if (returnStorage == null){
            // The registry needs a helper whose full name equals MelriniaFileStorage's. With
            // MelriniaFileStorage, createKeystore writes an empty store to path at once, using its
            // default password rather than the password given here.
            returnStorage = getFileStorageByFullName(defaultStorageName);
            returnStorage.createKeystore(path);
        }
        return returnStorage;
    }
 
    /**
     * Возвращает загруженное хранилище.
     * @param url URL файла хранилища
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public static FileStorage getFileStorage(URL url, char[] password){
        if (!initialized)
            throw new IllegalStateException("FileStorages must be inited before using");
        // There is no existence check here; the base probe turns an unreachable URL into false,
        // which ends in code 301.
        if (helpers.size() == 0)
            throw new IllegalArgumentException("Undefined storage full name");

        Iterator iter = helpers.iterator();
        FileStorageHelper helper;
        while (iter.hasNext()) {
            helper = (FileStorageHelper)iter.next();
            if (helper.isMyStorageFormat(url, password)){
                FileStorage fs = helper.createStorage();
                fs.loadKeystore(url, password);
                return fs;
            }
        }
        throw new FileStorageException(301);
    }
    
    /**
     * Возвращает загруженное хранилище.
     * @param in поток
     * @param password пароль на ключи
     * @throws FileStorageException
     */
    public static FileStorage getFileStorage(InputStream in, char[] password){
        if (!initialized)
            throw new IllegalStateException("FileStorages must be inited before using");
        if (helpers.size() == 0)
            throw new IllegalArgumentException("Undefined storage full name");

        Iterator iter = helpers.iterator();
        FileStorageHelper helper;
        BufferedInputStream buffered = new BufferedInputStream(in);
        // With the limit at Integer.MAX_VALUE, BufferedInputStream keeps every byte read since the
        // mark. Reset therefore returns to the start however far a probe reads, possibly buffering
        // the whole stream.
        buffered.mark(Integer.MAX_VALUE);
        while (iter.hasNext()) {
            helper = (FileStorageHelper)iter.next();
            // The same stream is probed by every helper and then loaded; it is rewound to its start
            // after each probe so every reader sees the data from the beginning.
            boolean mine = helper.isMyStorageFormat(buffered, password);
            rewind(buffered);
            if (mine){
                FileStorage fs = helper.createStorage();
                fs.loadKeystore(buffered, password);
                return fs;
            }
        }
        throw new FileStorageException(301);
    }

    /**
     * IOException arises if a probe closed the stream; it is reported as code 301, the same code
     * as no matching format.
     */
    private static void rewind(InputStream in) {
        try {
            in.reset();
        } catch (IOException e) {
            throw new FileStorageException(301);
        }
    }

    private static void log(String issue) {
        if (DEBUG)
            System.err.println(issue);
    }
    private static void log(Throwable issue) {
        if (DEBUG)
            issue.printStackTrace();
    }

}
