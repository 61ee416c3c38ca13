/*
 * Removes the PaymentDeliveryOrderInfo schema from iBank.odb. doWork first calls
 * RefInformator.init, then opens a single transaction and asks the DAO whether the schema exists.
 * If it is absent, the method returns AR_CANCEL. Otherwise it deletes the schema and returns
 * AR_OK. The finally block commits on both paths, and also when deleteSchema throws.
 */
package com.melrinia.sinker.update.exec;

import serial.CounterStore;

import com.melrinia.sinker.core.PaymentDeliveryOrderInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

public class DeletePaymentDeliveryOrderRefAction implements IAction
{
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception
    {
        TraceLog log = flow.getLog();
        log.write("Удаление справочника порядка отправки платежных поручений");
        // Called before any database access in this method.
        RefInformator.init();
        CounterStore store = DatabaseManager.getDatabase("iBank.odb");
        try
        {
            store.beginTransaction();
            IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, store);
            // Checking first means a repeated run ends with AR_CANCEL instead of trying to delete
            // a schema that is not there.
            if (!dao.existsSchema(PaymentDeliveryOrderInfo.class))
                return new ActionResult(ActionResultState.AR_CANCEL,
                        "Справочника порядка отправки платежных поручений нет в БД");
            dao.deleteSchema(PaymentDeliveryOrderInfo.class);
            return new ActionResult(ActionResultState.AR_OK,
                    "Справочник порядка отправки платежных поручений успешно удален");
        }
        finally
        {
            store.commit();
        }
    }

}
