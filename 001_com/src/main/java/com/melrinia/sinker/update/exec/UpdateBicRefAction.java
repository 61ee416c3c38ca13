/*
 * Opens iBank.odb in a transaction and, if the RussianSWIFTInfo schema exists, loads every record
 * and sets account and delivery to null when they are empty or whitespace only. Only records that
 * actually changed are saved. The result is AR_CANCEL when the schema is absent and AR_OK
 * otherwise, and the finally block commits on every exit path.
 */
package com.melrinia.sinker.update.exec;

import serial.CounterStore;

import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import org.apache.commons.lang.StringUtils;
import com.melrinia.util.log.TraceLog;

import java.util.List;

/**
 * Обновление справочника БИК-ов.<p>
 * 
 * В записях {@link RussianSWIFTInfo} поля "account" и "delivery", состоящие из пробельных символов,
 * устанавливаются в null.
 */
public class UpdateBicRefAction implements IAction {

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		
		log.write("Обновление справочника БИК-ов");
		RefInformator.init();
		
		CounterStore bd = DatabaseManager.getDatabase("iBank.odb");
		try {
			bd.beginTransaction();
			IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, bd);
			
			// Если таблицы с банками нет, то нет и банков
			if (!dao.existsSchema(RussianSWIFTInfo.class)) {
				return new ActionResult(ActionResultState.AR_CANCEL, "Справочника БИК-ов нет в БД");
			}
			
			List<RussianSWIFTInfo> infos = dao.list(RussianSWIFTInfo.class);
			
			for (RussianSWIFTInfo i : infos) {
				boolean updateRef = false;
				// StringUtils.isWhitespace is true for an empty string and false for null, so ""
				// and "   " both become null, while a field that is already null leaves updateRef
				// false.
				if (StringUtils.isWhitespace(i.account)) {
					i.account = null;
					updateRef = true;
				}
				
				if (StringUtils.isWhitespace(i.delivery)) {
					i.delivery = null;
					updateRef = true;
				}
				
				if (updateRef) {
					dao.updateOrm(i);
				}
			}	
		} finally {
			// Runs after the loop, on the early AR_CANCEL return, and when an exception escapes,
			// so any updates already saved are committed in each case.
			bd.commit();
		}
		
		return new ActionResult(ActionResultState.AR_OK, "Справочник БИК-ов успешно обновлен");
	}

}
