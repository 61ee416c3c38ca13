/*
 * Makes sure lib/lib32 and lib/lib64 exist under the working directory, then copies the tree under
 * lib/native/crypto into the one that matches the running JVM's data model. doWork drives the
 * steps and reports through ActionResult: AR_FAIL when a folder cannot be made or a copy throws,
 * AR_OK when at least one file was copied, and AR_CANCEL otherwise. Source files are copied, not
 * deleted.
 */
package com.melrinia.sinker.update.exec;

import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 *
 * Перенос библиотек из папки lib/native/crypto в соответствующую 32 или 64
 * битную папки в зависимоти от битности JVM.
 */
public class MoveCryptoLibsAction implements IAction {

    public MoveCryptoLibsAction() {
    }

    @Override
    public ActionResult doWork(ActionContext ac, ActionFlow af) throws Exception {
        TraceLog log = af.getLog();
        log.write("Перенос криптобиблиотек");

        //проверка наличия папок
        File lib = new File("lib");
        String[] libDirs = {"lib32", "lib64"};

        // Both folders are created whatever the JVM bitness, so a failure here stops the action
        // before any copy is tried.
        for (String libDir : libDirs) {
            File fdir = new File(lib, libDir);
            if (!fdir.isDirectory()) {
                if (!fdir.mkdirs()) {
                    return new ActionResult(ActionResultState.AR_FAIL, "Ошибка при создании каталога " + fdir.getAbsolutePath());
                }
            }
        }

        File dir = new File(lib, "native");
        dir = new File(dir, "crypto");
        if (dir.isDirectory()) {
            try {
                String libDir = is64bit() ? "lib64" : "lib32";
                // A false result means no regular file exists anywhere under crypto, for example
                // when it holds only empty subfolders, and the method then falls through to
                // AR_CANCEL.
                if (copyRecursive(dir, new File(lib, libDir))) {
                    return new ActionResult(ActionResultState.AR_OK, "Перенос криптобиблиотек завершен");
                }
            } catch (IOException e) {
                // Existing target files are replaced, so any other I/O error during the copy ends
                // as AR_FAIL.
                return new ActionResult(ActionResultState.AR_FAIL, e.getMessage());
            }
        }

        return new ActionResult(ActionResultState.AR_CANCEL, "Криптобиблиотеки не найдены");
    }

    private boolean is64bit() {
        // When the property is absent the comparison is false, so lib32 is chosen.
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Returns true only if some regular file was copied at any depth. A dst folder is created only
     * for a src folder that lists at least one entry, so empty source folders leave nothing
     * behind.
     */
    private boolean copyRecursive(File src, File dst) throws IOException {
        boolean result = false;
        File[] files = src.listFiles();
        if(files != null && files.length > 0) {

            if(!dst.exists() && !dst.mkdirs()) {
                throw new IOException("Ошибка при создании каталога "+dst.getAbsolutePath());
            }

            for (File childSrc : files) {
                File childDst = new File(dst, childSrc.getName());
                if(childSrc.isDirectory()) {
                    result |= copyRecursive(childSrc, childDst);
                }
                if(childSrc.isFile()) {
                    Files.copy(childSrc.toPath(), childDst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    result = true;
                }
            }
        }
        return result;
    }
}
