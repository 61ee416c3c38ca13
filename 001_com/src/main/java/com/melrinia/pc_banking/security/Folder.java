package com.melrinia.pc_banking.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Folder {

    private File folder;

    public Folder(final File folder) {
        this.folder = folder;
    }

    public boolean deleteFiles() {
        return deleteFiles(folder);
    }

    /**
     * Depth-first: children are deleted before the folder, and once any child fails the folder
     * itself is not deleted.
     */
    private boolean deleteFiles(final File f) {
        boolean isOk = true;
        if (f.isDirectory()) {
            // сначала удаляем файлы из подкаталогов
            final String[] files = f.list();
            for (int i = 0; i < files.length; i++) {
                isOk &= deleteFiles(new File(f, files[i]));
            }
        }
        if (isOk && f.delete()) {
            return true;
        }
        return false;
    }

    public List<File> listFiles(final IFileAcceptor acceptor) {
        return loadFiles(folder, acceptor);
    }

    /**
     * Breadth-first walk over a growing list used as a queue; only accepted directories are
     * descended into and only accepted regular files are returned.
     */
    private List<File> loadFiles(final File root, final IFileAcceptor acceptor) {
        final List<File> files = new ArrayList<>();

        final List<File> processedFolders = new ArrayList<>();
        // 1. помещаем корень в список папок для обработки
        processedFolders.add(root);

        // цикл обработки оставшихся файлов
        int elementId = 0;
        do {
            // 2. извлекаем очередную папку для обработки
            final File file = processedFolders.get(elementId);
            // 3. читаем список файлов
            final File[] folderFiles = file.listFiles();
            // 3. разбиваем список файлов на файлы и директории
            if (folderFiles != null) {
                for (final File subFileOrFolder : folderFiles) {
                    // 4. содержимое папок добавляется в список для обработки
                    if (acceptor.accept(subFileOrFolder)) {
                        if (subFileOrFolder.isFile()) {
                            files.add(subFileOrFolder);
                        } else if (subFileOrFolder.isDirectory()) {
                            processedFolders.add(subFileOrFolder);
                        }
                    }
                }
            }

            // проверяем на последнюю обрабатываемую папку
            elementId++;
        } while (processedFolders.size() > elementId);
        return files;
    }

    @Override
    public String toString() {
        return folder.getAbsolutePath();
    }

}
