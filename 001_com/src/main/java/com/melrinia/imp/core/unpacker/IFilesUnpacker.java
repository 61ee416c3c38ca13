package com.melrinia.imp.core.unpacker;

import com.melrinia.imp.core.utils.ImportUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public interface IFilesUnpacker {

    /**
     * Что делать в случае ошибки: размер файла превышен
     */
    void onFileSizeLimit();

    /**
     * Что делать в случае ошибки: количество файлов превышено
     */
    void onMaxFileCountLimit();

    /**
     * Что делать в случае ошибки: не найдено файлов нужного разрешения
     */
    void onFilesNotFound();

    /**
     * Проверка файла на его допустимость
     *
     * @param realName имя файла
     * @param size     размер в байтах
     * @return true, если файл нужно распаковать
     */
    boolean checkFile(String realName, long size);

    /**
     * Разархивация ZIP-потока
     *
     * @param zis             ZIP-поток
     * @param maxFileCount    максимальное количество файлов
     * @param maxFileSize     максимальный суммарный размер файлов
     * @return хранилище с путем к корневой директории импорта, а также именами реальных/временных файлов для последующей
     * обработки в качестве результата работы разархиватора
     */
    default FilesInfo unpack(ZipInputStream zis, int maxFileCount, final int maxFileSize) throws Exception {
        final Path importPath = ImportUtils.getImportPath();

        final FilesInfo filesInfo = new FilesInfo(importPath);

        try {
            ZipEntry zipEntry;
            int written = 0;
            int filesCount = 0;
            // One buffer is reused for all entries.
            byte[] buffer = new byte[1024];
            while ((zipEntry = zis.getNextEntry()) != null) {

                // Rejected entries also count toward maxFileCount.
                if (++filesCount > maxFileCount) {
                    onMaxFileCountLimit();
                    ImportUtils.deleteTempFolder(importPath.toFile());
                    return null;
                }

                String name = zipEntry.getName();
                name = name.replace("\\", "/");

                // The size from the entry header may be -1 when unknown; checkFile must allow for
                // that.
                if (checkFile(name, zipEntry.getSize())) {
                    int location;

                    File tempFile = File.createTempFile("import", null, importPath.toFile());
                    try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));) {

                        while (true) {
                            location = zis.read(buffer, 0, 1024);

                            if (location == -1) {
                                break;
                            }

                            // written spans all accepted entries, so maxFileSize limits their
                            // total, for example two 600-byte files against a 1000 limit fail on
                            // the second.
                            if (written + location > maxFileSize) {
                                onFileSizeLimit();
                                // On these early returns the import folder is deleted as well.
                                fileOutputStream.close();
                                ImportUtils.deleteTempFolder(importPath.toFile());
                                return null;
                            }

                            fileOutputStream.write(buffer, 0, location);
                            written += location;
                        }

                        //Если файл это вложение
                        if (name.contains("/")) filesInfo.addAttachFileName(name, tempFile.getName());
                            //Если файл загрузчиковый то
                        else filesInfo.addFileName(name, tempFile.getName());
                    }

                    // Closed only for accepted entries; getNextEntry skips the rest of a rejected
                    // one.
                    zis.closeEntry();
                }
            }

        } catch (Exception e) {
            // The folder is removed before rethrowing so a failed unpack leaves no partial files.
            zis.closeEntry();
            ImportUtils.deleteTempFolder(importPath.toFile());
            throw e;
        }

        // Returns null after cleanup when no top-level file was accepted.
        if (filesInfo.isEmpty()) {
            ImportUtils.deleteTempFolder(importPath.toFile());
            onFilesNotFound();
            return null;
        }
        return filesInfo;
    }

}
