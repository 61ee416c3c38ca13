package com.melrinia.pc_banking.security;

import com.melrinia.pc_banking.security.hash.AppHash;
import com.melrinia.pc_banking.security.hash.Sha256AppHashMaker;
import com.melrinia.pc_banking.security.hash.Sha256Item;
import com.melrinia.sinker.util.OSType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Класс, который инкапсулирует работу с файловыми ресурсами приложения
 *
 */
public class AppStore implements IFileAcceptor {

    // алгоритм генерации хеша
    private static final String ALGORITH_HASH_NAME = "SHA-256_V1";
    // корневая папка приложения
    private final File appFolder;
    /**
     * Chosen at construction and never changed; isDevMode() depends on its concrete type.
     */
    private final ISecFile secFile;
    /**
     * Computed lazily on the first getAppHash() call and cached for the life of this instance, so
     * file changes after that are not reflected.
     */
    private AppHash appHash;

    public AppStore(final File appFolder) {
        this(appFolder, new WebAppSecFile());
    }

    private AppStore(final File appFolder, final ISecFile secFile) {
        this.appFolder = appFolder;
        this.secFile = secFile;
    }

    /**
     * Получить файл в папке приложения
     *
     * @param path относительный путь
     * @return полный путь
     */
    public File getAppFile(final String path) {
        // Plain string join with "/", so an absolute or "../" path is not rejected and can point
        // outside appFolder.
        final String fullPath = appFolder.getAbsolutePath() + "/" + path;
        return new File(fullPath);
    }

    /**
     * Получить файл в папке приложения
     *
     * @param path относительный путь
     * @return полный путь
     */
    public File getLibFile(final String path) {
        return getAppFile("lib/" + path);
    }

    /**
     * Получить файл в папке приложения
     *
     * @param path относительный путь
     * @return полный путь {@link IllegalStateException} если файл не найден
     */
    public File getAppFileAndCheck(final String path) {
        final File file = getAppFile(path);
        // Anything that exists counts; only a path that is neither a file nor a directory throws.
        if (!file.isFile() && !file.isDirectory()) {
            throw new IllegalStateException("Указанный путь '" + path + "' не существует");
        } else {
            return file;
        }
    }

    /**
     * Корень приложения
     *
     * @return корень приложения
     */
    public File getRootFolder() {
        return appFolder;
    }

    /**
     * Корень ресурсов приложения
     *
     * @return корень ресурсов приложения
     */
    public File getWebAppFolder() {
        return getWebAppResource("");
    }

    /**
     * Получить хеш кода приложения
     *
     * @return хеш приложения
     * @throws Exception
     */
    public AppHash getAppHash() throws Exception {
        // No synchronization; concurrent first calls may each compute the hash, and the last
        // assignment wins.
        if (appHash == null) {
            final Sha256AppHashMaker maker = new Sha256AppHashMaker(this);
            // The file list is sorted first, because the combined digest depends on the order of
            // per-file hashes.
            final Sha256Item hashItem = maker.getAppHash(loadOrderedAppFiles());
            appHash = new AppHash(ALGORITH_HASH_NAME, OSType.getOS(), hashItem);
        }
        return appHash;
    }

    /**
     * Список файлов приложения с их хешами
     *
     * @return список файлов приложения с их хешами
     * @throws Exception
     */
    public List<Sha256Item> getAppFiles() throws Exception {
        final Sha256AppHashMaker maker = new Sha256AppHashMaker(this);
        return maker.getAppFiles(loadOrderedAppFiles());
    }

    /**
     * Определяет файлы приложения, учитываемые при расчете хеша
     */
    @Override
    public boolean accept(final File file) {
        // All rules compare lowercase paths relative to the root, using "/" separators.
        final String fileName = normalizeFilePath(file);
        // Directories must be accepted too, otherwise Folder never descends into them; "help"
        // matches the folder itself and everything below it.
        if (acceptPath("help", fileName)) {
            return true;
        }
        // Everything under lib is hashed except the crypto and 32/64-bit native subfolders, which
        // are skipped along with their contents.
        if (acceptPath("lib", fileName) &&
                !acceptPath("lib/native/crypto", fileName) &&
                !acceptPath("lib/lib32", fileName) &&
                !acceptPath("lib/lib64", fileName)) {
            return true;
        }
        if (acceptPath("resources", fileName)) {
            return true;
        }
        // The launcher script counted depends on the OS, so hashes from different platforms differ
        // by design.
        if (OSType.isWindows() && ("pc-banking.bat".equals(fileName)
                || "pc-banking.ico".equals(fileName))) {
            return true;
        }
        if (!OSType.isWindows() && "pc-banking.sh".equals(fileName)) {
            return true;
        }
        if ("launcher.jar".equals(fileName)) {
            return true;
        }
        return false;
    }

    /**
     * Получить поток из защищенного файла
     *
     * @param path путь к файлу относительно папки webapp
     * @return поток с содержимым файла
     */
    public InputStream getWebAppFileSecStream(final String path) throws IOException {
        return getWebAppFileSecStream(getAppFile("webapp/" + path));
    }

    /**
     * Получить поток из защищенного файла
     *
     * @param file файл ресурса
     * @return поток с содержимым файла
     */
    public InputStream getWebAppFileSecStream(final File file) throws IOException {
        return secFile.getStream(file, this);
    }

    /**
     * Получить jasper-форму
     *
     * @param reportName имя отчета в целом
     * @param targetName имя отчета для печати
     * @return jasper-форма
     * @throws IOException
     */
    public InputStream getJasperFormSecStream(final String reportName,
            final String targetName) throws IOException {
        return getWebAppFileSecStream(
                getWebAppResource("jasper/" + reportName + "/print/" + targetName + ".jrxml"));
    }

    /**
     * Получить относительный путь файла приложения
     *
     * @param appFile файл приложения
     * @return относительный путь файла приложения
     */
    public String getRelativePath(final File appFile) {
        // Assumes appFile lies under appFolder; a file outside it gives a meaningless suffix or a
        // StringIndexOutOfBoundsException.
        final int appFolderPathLenth = getAppFolderPathLenth();
        // Separators become "/" so relative paths match across platforms, e.g. "lib\\a.jar"
        // becomes "lib/a.jar".
        return appFile.getAbsolutePath().replace('\\', '/').substring(appFolderPathLenth);
    }

    /**
     * Получить временный файл
     *
     * @param name имя файла
     * @return временный файл
     */
    public File getTempFile(final String name) {
        final File tempFolder = getAppFile("workspace/tmp");
        if (!tempFolder.exists() && !tempFolder.mkdirs()) {
            throw new IllegalStateException("Не удалось создать временную папку");
        }
        // The millisecond suffix separates repeated names, but two calls in the same millisecond
        // with the same name get the same file.
        final File tempFile = new File(tempFolder, name + System.currentTimeMillis());
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Создать пуст временный Gzip-файл
     *
     * @return пустой Gzip-файл
     */
    public File createTempGzipFile() {
        final File tempDir = getAppFile("workspace/tmp");
        // The mkdirs result is ignored; only the exists check afterwards decides success.
        tempDir.mkdirs();
        if (!tempDir.exists()) {
            throw new IllegalStateException(
                    "Не удалось создать временную папку для экспорта в " + tempDir);
        }
        return new File(tempDir, System.currentTimeMillis() + ".gz");
    }

    /**
     * Получить поток по локальному пути
     *
     * @param path путь относительно папки приложения
     * @return поток
     */
    public InputStream getAppFileStream(final String path) throws IOException {
        final File srcFile = getAppFile(path);
        // A missing file or a directory gives an empty stream instead of an exception, so callers
        // cannot tell it apart from an empty file.
        if (!srcFile.isFile()) {
            // делаем так, чтобы не было исключеня если вызывается getAppFileStream на не существующий файл
            return new ByteArrayInputStream(new byte[0]);
        }
        return new FileInputStream(srcFile);
    }

    /**
     * Получает защищенный файл для файла из webapp
     *
     * @param file файл из webapp
     * @return защищеный файл в приложении
     * @throws IOException
     */
    public File getWebAppSecFile(final File file) throws IOException {
        return secFile.getFile(file, this);
    }

    /**
     * Возвращает внутренний файл
     *
     * @param name имя файла
     * @return файл
     */
    File getResourceFile(final String name) throws IOException {
        return getAppFile("resources/" + name);
    }

    /**
     * Получить загруженный список файлов по определенной логике
     *
     * @return список файлов
     */
    private List<File> loadOrderedAppFiles() {
        final List<File> appFiles = loadAppFiles();
        // The sort key is the lowercased relative path, the same key accept() uses, so the order
        // and the hash do not depend on listing order or letter case.
        appFiles.sort((h1, h2) -> {
            final String fileName1 = normalizeFilePath(h1);
            final String fileName2 = normalizeFilePath(h2);
            return fileName1.compareTo(fileName2);
        });
        return appFiles;
    }

    /**
     * Получить папку ресурсов АРМа
     *
     * @param name имя ресурса
     * @return папка ресурса
     */
    private File getWebAppResource(String name) {
        String path = "webapp";
        if (name != null && !name.isEmpty()) {
            // A single leading "/" is dropped so the name stays relative to webapp.
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            path += "/" + name;
        }
        return getAppFile(path);
    }

    /**
     * Нормализует имя файла
     *
     * @param file анализируемый файл
     * @return нормализованный файл
     */
    private String normalizeFilePath(final File file) {
        final String fileName = getRelativePath(file);
        // чтобы независимо от платформы хеш код был одинаковым
        return fileName.toLowerCase();
    }

    /**
     * Получить список файлов приложения
     *
     * @return список файлов приложения
     */
    private List<File> loadAppFiles() {
        final Folder root = new Folder(appFolder);
        return root.listFiles(this);
    }

    /**
     * Акцептирует путь
     *
     * @param filterPath относительный путь к папке/файлу для включения
     * @param fileName   относительный путь к папке/файлу для проверки
     * @return успех проверки совпадения
     */
    private boolean acceptPath(final String filterPath, final String fileName) {
        // Matching whole path segments keeps "lib" from matching "library"; fileName must already
        // be normalized and lowercased.
        return filterPath.equals(fileName) || fileName.startsWith(filterPath + "/");
    }

    /**
     * Возвращает длину пути папки приложения
     *
     * @return длина пути папки приложения
     */
    private int getAppFolderPathLenth() {
        // The +1 skips the separator after the root folder name.
        return appFolder.getAbsolutePath().length() + 1;
    }

    /**
     * Возвращает экземпляр AppStore, работающий с текущей директорией
     *
     * @return экземпляр {@link AppStore},
     *         работающий с текущей директорией
     */
    public static AppStore currentAppStore() {
        final File currentDir;
        try {
            // The canonical form resolves "." and symlinks, so relative paths are computed against
            // the real directory.
            currentDir = new File(".").getCanonicalFile();
        } catch (final IOException e) {
            throw new IllegalStateException("Невозможно получить доступ к ресурсам приложения", e);
        }
        ISecFile secFile = new WebAppSecFile();
        final File devFolder = new File(currentDir, "webapp");
        // A webapp directory in the working folder signals a development layout; if the dev class
        // cannot be loaded, the packed WebAppSecFile is kept silently.
        if (devFolder.isDirectory()) {
            try {
                secFile = (ISecFile) Class.forName("com.melrinia.pc_banking.debug.WebAppDevSecFile")
                        .newInstance();
            } catch (final Exception e) {
                // нет dev-класса
            }
        }
        return new AppStore(currentDir, secFile);
    }

    /**
     * Является ли БАРМ в режиме разработки
     *
     * @return БАРМ в режиме разработки
     */
    public boolean isDevMode() {
        // True only when the dev implementation was loaded successfully.
        return !(secFile instanceof WebAppSecFile);
    }
}
