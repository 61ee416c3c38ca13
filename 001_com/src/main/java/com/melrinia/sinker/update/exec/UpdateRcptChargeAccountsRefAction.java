/*
 * Opens iBank.odb in a transaction and, when the RcptChargeAccountsInfo schema exists, removes the
 * element at CITIZEN_QUEUE_FIELD_INDEX from each record's content array and saves the record.
 * Records whose content is too short to have that index are left unchanged. The completed flag
 * decides whether the finally block commits or rolls back, so the changes are kept together or not
 * at all.
 */
package com.melrinia.sinker.update.exec;

import serial.CounterStore;

import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.sinker.util.ArrayUtils;
import com.melrinia.util.log.TraceLog;

import java.util.Iterator;
import java.util.List;

public class UpdateRcptChargeAccountsRefAction implements IAction {
    
    /**
     * Index in RcptChargeAccountsInfo.content of the element this action removes.
     */
    private static final int CITIZEN_QUEUE_FIELD_INDEX = 3;
    
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
        TraceLog log = flow.getLog();
        
        log.write("Обновление справочника масок счетов получателей бюджетных платежей");
        RefInformator.init();
        
        CounterStore bd = DatabaseManager.getDatabase("iBank.odb");
        boolean completed = false;
        try {
            bd.beginTransaction();
            IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, bd);
            
            if (!dao.existsSchema(RcptChargeAccountsInfo.class)) {
                // Returns while completed is still false, so the finally block rolls back the
                // transaction that was begun above.
                return new ActionResult(ActionResultState.AR_CANCEL, "Справочника масок счетов получателей бюджетных платежей нет в БД");
            }
            
            List<RcptChargeAccountsInfo> infos = dao.list(RcptChargeAccountsInfo.class);
            RcptChargeAccountsInfo info;
            
            for (Iterator<RcptChargeAccountsInfo> i = infos.iterator(); i.hasNext();) {
                info = i.next();
                
                // A length of 3 or less means index 3 does not exist. For example, content of
                // length 5 passes this check and becomes length 4 after the removal below.
                if (info.content.length <= CITIZEN_QUEUE_FIELD_INDEX) {
                    continue;
                }
                info.content = ArrayUtils.remove(info.content, CITIZEN_QUEUE_FIELD_INDEX);
                dao.updateOrm(info);
            }
            // Set only after every record has been processed, so an exception from
            // ArrayUtils.remove or updateOrm leaves it false and the transaction is rolled back.
            completed = true;
        } finally {
            // The commit runs only once the loop has completed; otherwise the transaction is rolled back.
            if (completed) {
                bd.commit();
            } else {
                bd.rollback();
            }
        }
        
        return new ActionResult(ActionResultState.AR_OK, "Справочник масок счетов получателей бюджетных платежей успешно обновлен");
    }
    
}
