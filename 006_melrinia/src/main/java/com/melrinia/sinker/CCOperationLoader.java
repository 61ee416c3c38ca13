/*
 * Builds a statement of CCAccountOperation records for one account over a date range by filling in
 * the hooks of AbstractOperationLoader. loadExtract queries operations by account id, using
 * conditions from buildQuery and applyContent, then sorts them and turns each into a row. It then
 * builds a header with opening and closing balances taken from CCAccountSaldo records and the last
 * operation date from LastDateFinder. The other overrides supply the date field, the saldo class,
 * paired column and field names, and the condition fragments for card and operation-type filters.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.CCAccountOperation;
import com.melrinia.sinker.core.CCAccountSaldo;
import com.melrinia.support.ArrayUtils;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

/**
 * Загрузчик выписки по операциям CCAccountOperation.
 */
public class CCOperationLoader extends AbstractOperationLoader {
	/**
	 * Listed in the same order as fieldNames, so each request column sits at the same index as its
	 * matching record field; keep both arrays aligned.
	 */
	private static final String[] columnNames = {
			"CORR_NAME",
			"CORR_BANK_BIC",
			"CORR_INN",
			"CORR_ACC",
			"OPER_DESCRIPTION" };
	private static final String[] fieldNames = {
			"corrName",
			"corrBankBic",
			"corrInn",
			"corrAcc",
			"operDescription" };
	
	private String dateFieldName = "transactionDate";

	@Override
	protected LoadResult loadExtract(DocStorage db, String beginDate, String endDate, String documentType, AccountInfo account, DefaultContent request) throws SinkerException {
		LoadResult result = new LoadResult();
		try {
			// Если конечная дата не задана, то ее заменяем текущей датой.
			if(endDate == null) {
				// The defaulted end date also feeds the closing balance lookup and the "ED" header
				// value.
				endDate = dateFormat.format(new Date());
			}
			String condition = buildQuery(beginDate, endDate, request);
			DocQuery docquery = new DocQuery(CCAccountOperation.class, condition, new Object[]{new Integer(account.id)});
			// установить дополнительные фильтры выборки из условий поиска, указанных в запросе
			if(request != null) {
				applyContent(docquery, request);				
			}
			SortableObjectSet opers = db.query(docquery);
			Vector vec = new Vector(opers.size());
			// Извлечь документы из выборки
			CCAccountOperation[] arr = new CCAccountOperation[opers.size()];
			for(int i=0; i<arr.length; ++i) { 
				arr[i] = (CCAccountOperation)opers.getObject(i); 
			}
			// Отсортировать операции.
			ArrayUtils.sort(arr);
			// Rows and header show the xiban when the account has one, otherwise the plain account
			// number.
			String accountNo = account.xiban==null ? account.account : account.xiban;
			// создание выходных данных
			for(int i=0; i<arr.length; ++i) {
				DefaultContent docContent = arr[i].toDefaultContent(accountNo, arr[i].date, amountFormat);
				// установка валюты и id операции
				docContent.add("CUR", account.currency);
				docContent.add("ID", Integer.toString(i));
				vec.addElement(docContent);
			}	
			// формирование заголовка
			Date minAccountDate = findBeginDate(db, account.id, beginDate);
			Date maxAccountDate = findEndDate(db, account.id, endDate);
			result.header = new DefaultContent(documentType);
			result.header.add("AC", accountNo);
			result.header.add("CT", documentType);
			// When findBeginDate yields no date, the opening balance is the account's openSaldo;
			// otherwise calcOpenSaldo works from the balance record at that date. When findEndDate
			// yields no date, the closing balance equals the opening one.
			BigDecimal beginSaldo = minAccountDate==null ? account.openSaldo :
					 calcOpenSaldo(queryBalance(db, account.id, minAccountDate), minAccountDate,
							       beginDate==null ? null : dateFormat.parse(beginDate));
			BigDecimal endSaldo = maxAccountDate==null ? beginSaldo :
					  calcEndSaldo(queryBalance(db, account.id, maxAccountDate), maxAccountDate, dateFormat.parse(endDate));
			// "BD" is the requested begin date, else the earliest balance date found, else an
			// empty string.
			result.header.add("BD", beginDate==null ? (minAccountDate==null ? "" : dateFormat.format(minAccountDate)) : beginDate);
			result.header.add("ED", endDate);
			result.header.add("IB", amountFormat.format(beginSaldo));
			result.header.add("OB", amountFormat.format(endSaldo));
			LastDateFinder dateFinder = new LastDateFinder(this);
			String lastOperDate = dateFinder.findLastDate(db, account.id, beginDate);
			result.header.add("LOD", lastOperDate);
			// заполнение выборки cтрок
			result.rows = vec;			
		} catch(Exception exc) {
			Handler.writeLog("CCExtractLoader: "+IconFactory.getMessage("CanNotGetCCOpers"), exc);
			throw new SinkerException(4, IconFactory.getMessage("CanNotGetCCOpers"), exc);
		}
		return result;
	}
	
	@Override
	protected String getDateFieldName() {
		return dateFieldName;
	}
	
	@Override
	protected Class getSaldoClass() {
		return CCAccountSaldo.class;
	}
	
	@Override
	protected String addCardCondition(final String conditionFlag, String condition) {
		if(conditionFlag != null) { 
			// "TRUE" in any letter case limits the query to card operations (cardId > 0). Any
			// other non-null value limits it to cardId 0, and null adds nothing.
			condition += " && cardId"+("TRUE".equalsIgnoreCase(conditionFlag)? "> 0" : "= 0"); 
		}
		return condition;
	}
	
	@Override
	protected String addOperTypeCondition(final String conditionFlag, String condition) {
		if(conditionFlag != null) {
			// "-1" selects operation types -1 and -2. Any other non-null value selects 1 and 2,
			// and null leaves the condition unchanged.
			if(conditionFlag.equals("-1")) {
				condition += " && (operType==\"-1\" || operType==\"-2\")";
			} else {
				condition += " && (operType==\"1\" || operType==\"2\")";
			}
		}
		return condition;
	}
	
	@Override
	protected String[] getColumnNames() {
		return columnNames;
	}
	
	@Override
	protected String[] getFieldNames() {
		return fieldNames;
	}
	
	@Override
	protected DocQuery createOperationQuery(int accountId, String beginDate, LastDateFinder dateFinder)
	throws ProcessingException {		
		 // Найти операции, проходившие по счету до начальной даты. 
		DocQuery operQuery = new DocQuery(
			CCAccountOperation.class,
			"accountId=={0} && transactionDate<{1} && operType in (\"1\", \"-1\") && transactionDate match {2}"); 
		// The three parameters are the account id, the exclusive upper date bound and the date
		// finder itself, which is passed as the value of the match clause.
		operQuery.setParam(0, Integer.valueOf(accountId));
		operQuery.setParam(1, beginDate);
		operQuery.setParam(2, dateFinder);
		return operQuery;
	}
	
}
