/*
 * Removes the WebTexts schema from every client database file that UpdateUtils.getClientDbFiles
 * returns for the application store. Each database is opened by file name only. Each gets its own
 * transaction, which is committed in finally whether the schema was deleted or absent. The action
 * returns AR_OK once the loop ends. An exception from any database stops the loop and propagates
 * out of doWork.
 */
package com.melrinia.sinker.update.exec;

import serial.CounterStore;

import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

import java.io.File;

/**
 * Удаление схемы WebTexts из локальных клиентских БД.
 */
public class DeleteWebTextsAction implements IAction
{
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception
    {
        TraceLog log = flow.getLog();
        log.write("Удаление схемы WebTexts из локальных клиентских БД");
        for (File file : UpdateUtils.getClientDbFiles(flow.getAppStore()))
        {
            String dbName = file.getName();
            CounterStore store = DatabaseManager.getDatabase(dbName);
            try
            {
                store.beginTransaction();
                IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, store);
                if (!dao.existsSchema(WebTexts.class))
                {
                    log.write("Схемы WebTexts нет в БД: " + dbName);
                    // continue still runs the finally block, so this database is committed before
                    // the next file is opened.
                    continue;
                }
                dao.deleteSchema(WebTexts.class);
            }
            finally
            {
                store.commit();
            }
        }
        return new ActionResult(ActionResultState.AR_OK,
                "Схема WebTexts успешно удалена из локальных клиентских БД");
    }

}
