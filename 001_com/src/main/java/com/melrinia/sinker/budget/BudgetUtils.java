/*
 * Loads a budget by id through the DAO and turns a missing result into an unchecked exception, so
 * callers always get a non-null BudgetInfo.
 */
package com.melrinia.sinker.budget;

import serial.CountersException;

import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.dao.IJeevesDao;

public class BudgetUtils {
    public static BudgetInfo findBudgetInfo(IJeevesDao clientDao, Long budgetId) throws CountersException {
        BudgetInfo budgetInfo = clientDao.loadContentRef(budgetId, BudgetInfo.class);
        if (budgetInfo == null) {
            throw new RuntimeException("Бюджет не найден");
        }
        return budgetInfo;
    }
}
