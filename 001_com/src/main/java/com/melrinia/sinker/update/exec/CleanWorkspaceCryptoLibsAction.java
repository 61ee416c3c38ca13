/*
 * Deletes the workspace crypto library folder whose bitness differs from the running JVM. is64bit
 * picks which folder is the wrong one. deleteRecursive removes the folder's contents depth-first
 * and then the folder itself. A missing folder gives AR_CANCEL. An IOException during deletion
 * also gives AR_CANCEL, and a finished deletion gives AR_OK.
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

/**
 * Удаление workspace/lib/lib32 при 64-битной JVM или workspace/lib/lib64 при 32-битной.
 */
public class CleanWorkspaceCryptoLibsAction implements IAction
{
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception
    {
        TraceLog log = flow.getLog();
        log.write("Удаление из workspace криптобиблиотек с разрядностью отличной от разрядности jre");
        // Example: property "64" gives "lib32", so the target is workspace/lib/lib32. A missing
        // property or any other value counts as 32-bit and selects "lib64". The relative path
        // resolves against the process working directory.
        String libName = is64bit() ? "lib32" : "lib64";
        File libFolder = new File("workspace/lib/" + libName);
        if (!libFolder.isDirectory())
            return new ActionResult(ActionResultState.AR_CANCEL, "Криптобиблиотеки не найдены");
        try
        {
            deleteRecursive(libFolder);
        }
        catch (IOException e)
        {
            return new ActionResult(ActionResultState.AR_CANCEL,
                    "Ошибка при удалении из workspace криптобиблиотек с разрядностью отличной от разрядности jre");
        }
        return new ActionResult(ActionResultState.AR_OK, "Удаление криптобиблиотек завершено");
    }

    private boolean is64bit()
    {
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Children are deleted before their parent because Files.delete fails on a non-empty
     * directory. The exists check keeps Files.delete from throwing on an absent path. The first
     * failure stops the walk, and entries already removed stay deleted.
     */
    private void deleteRecursive(File file) throws IOException
    {
        if (!file.exists())
            return;
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            // listFiles gives null on an I/O error; the children are then skipped and only the
            // folder delete below is tried.
            if (files != null)
                for (File child : files)
                    deleteRecursive(child);
        }
        Files.delete(file.toPath());
    }

}
