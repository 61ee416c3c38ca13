/*
 * Removes one file from the application's file area, named by the tfile attribute, with the work
 * wrapped in start and end log lines.
 */
package com.melrinia.sinker.update.action;

import com.melrinia.util.log.TraceLog;

import java.io.File;

class DeleteFileDistAction implements IAction {
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
        String fileName = context.getAttr(TARGET_FILE_ATTR);
        TraceLog log = flow.getLog();
        log.write("Начало задачи удаления файла '" + fileName + "'");

        try {
            return doDeleteFileAction(context, flow);
        } finally {
            // Written in finally, so the end line follows every outcome, including exceptions from
            // the path lookup.
            log.write("Конец задачи удаления файла '" + fileName + "'");
        }
    }

    private ActionResult doDeleteFileAction(ActionContext context, ActionFlow flow) throws Exception {
        String fileName = context.getAttr(TARGET_FILE_ATTR);
        File targetFile = flow.getAppStore().getAppFile(fileName);
        // Only a regular file is deleted; a missing path or a directory falls through to
        // AR_CANCEL.
        if (targetFile.isFile()) {
            String message;
            ActionResultState result;
            // A failed delete is reported as AR_FAIL rather than thrown, so the caller must check
            // the result state.
            if (targetFile.delete()) {
                result = ActionResultState.AR_OK;
                message = "Файл '" + fileName + "' удален";
            } else {
                result = ActionResultState.AR_FAIL;
                message = "Файл '" + fileName + "' не может быть удален";
            }

            return new ActionResult(result, message);
        }

        TraceLog log = flow.getLog();
        log.write("Отменено удаления файла '" + fileName + "' - файл не существует");
        return new ActionResult(ActionResultState.AR_CANCEL,
                                "Файл '" + fileName + "' не существует");
    }
}
