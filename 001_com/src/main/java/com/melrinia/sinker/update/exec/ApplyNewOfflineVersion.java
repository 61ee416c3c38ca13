/*
 * Promotes a pending Offline-Bank version to the current one in the iBank.odb reference metadata.
 * doWork opens a transaction and loads the RefsMetaInfo record through a DAO. If the
 * "NewOfflineVersion" entry is set, it copies that value into "OfflineVersion", clears the pending
 * entry, saves the record and returns AR_OK. Otherwise it returns AR_CANCEL and changes nothing.
 * The finally block commits the transaction on both return paths, and also when a DAO call throws.
 */
package com.melrinia.sinker.update.exec;

import serial.CounterStore;

import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

public class ApplyNewOfflineVersion implements IAction
{
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception
    {
        TraceLog log = flow.getLog();
        log.write("Проверка необходимости обновления версии Офлайн-Банка");
        CounterStore store = DatabaseManager.getDatabase("iBank.odb");
        try
        {
            store.beginTransaction();
            IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, store);
            RefsMetaInfo refsMetaInfo = dao.load(RefsMetaInfo.class);
            // A null value means no version is pending, which selects the AR_CANCEL result below.
            String newOfflineVersion = refsMetaInfo.refs.get("NewOfflineVersion");
            if (newOfflineVersion != null)
            {
                refsMetaInfo.refs.set("OfflineVersion", newOfflineVersion);
                refsMetaInfo.refs.set("NewOfflineVersion", null);
                dao.updateOrm(refsMetaInfo);
                return new ActionResult(ActionResultState.AR_OK,
                        "Установлена новая версия Офлайн-Банка");
            }
            return new ActionResult(ActionResultState.AR_CANCEL,
                    "Обновление версии Офлайн-Банка не требуется");
        }
        finally
        {
            store.commit();
        }

    }

}
