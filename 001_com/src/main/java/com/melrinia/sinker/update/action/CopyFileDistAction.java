/*
 * Copies a file from the update store's resources into the application's file area, honouring a
 * rewrite flag for a file already present. doWork wraps the copy in start and end log lines, and
 * doCopyFileAction resolves both paths, chooses between cancel and overwrite, then copies.
 */
package com.melrinia.sinker.update.action;

import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class CopyFileDistAction implements IAction {
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
        String fileName = context.getAttr(SOURCE_FILE_ATTR);
        TraceLog log = flow.getLog();
        log.write("Начало задачи обновления файла '" + fileName + "'");

        try {
            return doCopyFileAction(context, flow);
        } finally {
            log.write("Конец задачи обновления файла '" + fileName + "'");
        }
    }

    private ActionResult doCopyFileAction(ActionContext context, ActionFlow flow) throws Exception {
        File sourceFile;
        {
            String fileName = context.getAttr(SOURCE_FILE_ATTR);
            sourceFile = flow.getUpdateStore().getAndCheckResourceFile(fileName);
        }

        File targetFile;
        {
            String fileName = context.getAttr(TARGET_FILE_ATTR);
            targetFile = flow.getAppStore().getAppFile(fileName);
        }

        {
            // Only "true" in any case enables overwrite; a missing or "yes" value leaves an
            // existing target untouched and yields AR_CANCEL.
            boolean rewrite = context.getBoolAttr(REWRITE_ATTR);
            if (targetFile.isFile()) {
                if (!rewrite) {
                    String fileName = context.getAttr(SOURCE_FILE_ATTR);

                    TraceLog log = flow.getLog();
                    log.write("Отменено обновления файла '" + fileName + "' - файл уже существует");

                    return new ActionResult(ActionResultState.AR_CANCEL,
                                            "Файл '" + fileName + "' уже существует");
                } else {
                    targetFile.delete();
                }
            }
        }
        // Creates any missing parent directories first; REPLACE_EXISTING lets the copy succeed
        // even if a file is still at the target path.
        targetFile.getParentFile().mkdirs();
        Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        return new ActionResult(ActionResultState.AR_OK,
                                "Файл '" + context.getAttr(SOURCE_FILE_ATTR) + "' обновлен");
    }
}
