package com.melrinia.pc_banking.security.hash;

import com.melrinia.pc_banking.security.AppStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class Sha256AppHashMaker {

    // хранилище, чтобы получить доступ к приложению
    private final AppStore appStore;

    public Sha256AppHashMaker(final AppStore appStore) {
        this.appStore = appStore;
    }

    public Sha256Item getAppHash(final List<File> appFiles) throws Exception {
        final List<Sha256Item> hashItems = getAppFiles(appFiles);

        // генерируем хеш
        final byte[] sha256 = makeSha256Hash(hashItems);
        final String appName = "pc-banking.zip";
        // size here is the digest length, always 32, not a file size.
        return new Sha256Item(appName, sha256.length, sha256);
    }

    /**
     * Собирает файлы хеша
     *
     * @param appFiles файлы приложения
     * @return файлы приложения
     */
    public List<Sha256Item> getAppFiles(final List<File> appFiles) throws Exception {
        // Output order follows appFiles, which the combined hash relies on.
        final List<Sha256Item> hashItems = new ArrayList<>();
        // собираем файловые хеш
        for (final File appFile : appFiles) {
            final Sha256Item hashItem = makeSha256Item(appFile);
            hashItems.add(hashItem);
        }
        return hashItems;
    }

    /**
     * Создаем sha256
     *
     * @param hashItems хеши файлов приложения
     * @return sha256
     */
    private byte[] makeSha256Hash(final List<Sha256Item> hashItems) throws Exception {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        // Only the content hashes go into the combined digest; names and sizes do not, so renaming
        // a file without changing its contents keeps the hash.
        hashItems.stream().forEach(item -> messageDigest.update(item.getHash()));
        // The suffix is added after all file hashes; an empty list gives the digest of the suffix
        // alone.
        return messageDigest.digest("VENDOR_1999".getBytes("Cp1251"));
    }

    /**
     * Создает Sha256 файла
     *
     * @param appFile файл приложения
     * @return Sha256 файла
     */
    private Sha256Item makeSha256Item(final File appFile) throws Exception {

        // уменьшаем название, чтобы для любой ОС имена были одинаковыми
        final String fileName = appStore.getRelativePath(appFile);
        // передаем размеры файла
        final int size = (int) appFile.length();
        // получаем sha-256
        final byte[] sha256 = makeSha256Hash(appFile);
        return new Sha256Item(fileName, size, sha256);
    }

    /**
     * Генерирует sha256-хеш файла
     *
     * @param appFile файл приложения
     * @return sha256-хеш
     */
    private byte[] makeSha256Hash(final File appFile) throws Exception {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        // The whole file is read into memory; files larger than the maximum array size fail.
        final byte[] fileData = loadFile(appFile);
        messageDigest.update(fileData);
        return messageDigest.digest();
    }

    /**
     * Читает данные файла
     *
     * @param file файл
     * @return содержимое файла
     * @throws IOException
     */
    private byte[] loadFile(final File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

}
