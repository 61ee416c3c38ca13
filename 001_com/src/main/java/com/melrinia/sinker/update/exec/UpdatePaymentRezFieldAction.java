/*
 * Goes through each client database file that UpdateUtils.getClientDbFiles finds. In each one it
 * replaces the content slot at index REZ_DATE_FLD_ID of "doc/payment" documents with the value
 * DateUtils.formatDate returns for the Date stored there. The shared NotNullRezDateMatcher selects
 * the documents, so only those holding a Date in that slot are touched, and each one is saved with
 * updateOrm inside a single transaction per database. Databases are processed one after another; a
 * CountersException in any of them is wrapped in a RuntimeException, which stops the remaining
 * ones.
 */
package com.melrinia.sinker.update.exec;

import serial.CountersException;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.util.log.TraceLog;
import com.jeeves.DatabaseAdmin;
import com.jeeves.IMatcher;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UpdatePaymentRezFieldAction implements IAction {
    public static final int REZ_DATE_FLD_ID = 31;
    
    /**
     * The matcher keeps no state, so this one instance serves every database.
     */
    private static final NotNullRezDateMatcher NOT_NULL_REZ_DATE_MATCHER = new NotNullRezDateMatcher();
    
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
        TraceLog log = flow.getLog();
        
        log.write("Обновление платежных поручений");
        RefInformator.init();
        
        File[] clientDbs = UpdateUtils.getClientDbFiles(flow.getAppStore());
        // When getClientDbFiles returns null, no database is updated, yet the action still reports
        // AR_OK.
        if (clientDbs != null) {
            log.write("Найдено файлов клиентских БД: " + clientDbs.length);
            for (File f : clientDbs) {
                updatePaymentRezField(f.getName(), log);
            }
        }
        
        return new ActionResult(ActionResultState.AR_OK, "Обновление платежных поручений завершено");
    }
    
    private void updatePaymentRezField(String dbName, TraceLog log) {
        log.write("Начало обновления платежных поручений для " + dbName);
        
        try {
            int updatedDocs = 0;
            DatabaseAdmin ca = DatabaseManager.getDatabaseAdmin(dbName);
            try {
                ca.beginTransaction();
                IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, ca);
                
                List<PersistentDocument> payDocs = dao.listPersistentDocumentByContentMatcher("doc/payment", NOT_NULL_REZ_DATE_MATCHER);
                
                PersistentDocument d;
                for (Iterator<PersistentDocument> i = payDocs.iterator(); i.hasNext();) {
                    d = i.next();
                    // The cast cannot fail here, because the matcher admits a document only when
                    // this slot holds a Date.
                    d.content[REZ_DATE_FLD_ID] = DateUtils.formatDate((Date)d.content[REZ_DATE_FLD_ID]);
                    dao.updateOrm(d);
                    updatedDocs++;
                }
                
            } finally {
                // Commits the updates already saved even when the loop throws, before the
                // exception leaves the method.
                ca.commit();
                log.write("Закрытие: " + dbName);
            }
            
            log.write("Конец обновления платежных поручений для " + dbName + ". Обновлено документов: " + updatedDocs);
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при обновлении платежных поручений для " + dbName, e);
        }
    }
    
    static class NotNullRezDateMatcher implements IMatcher {
        private NotNullRezDateMatcher() {
            
        }
        /**
         * Отбирает документы, у которых поле REZ_DATE_FLD_ID содержит значение типа Date.
         */
        @Override
        public boolean match(Object value) {
            Object[] content = (Object[])value;
            // The content array needs at least REZ_DATE_FLD_ID + 1 elements, that is 32, so
            // shorter arrays are rejected here instead of failing on the index.
            if (content.length > REZ_DATE_FLD_ID) {
                if (content[REZ_DATE_FLD_ID] instanceof Date) {
                    return true;
                }
            }
            return false;
        }
    }
    
}
