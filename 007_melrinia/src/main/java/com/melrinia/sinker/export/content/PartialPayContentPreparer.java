/*
 * Adds a partial-payment statement to a document's print parameters. The statement is built only
 * when the document has an IN_CATALOG status record, its payer account and BIC match a stored
 * account or external account, and the client has RUR report rights. ExtractLoader then returns
 * the matching extract operations. Each operation becomes a row with its number, date, document
 * number and amount. The rows are sorted, each gets the balance left after it, and the rows, paid
 * amount and latest payment date go into params.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocSource;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ibank.print.entity.PartialPayOpersComparator;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.StringUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class PartialPayContentPreparer implements IBankDataContentPreparer {

	/**
	 * Every document is accepted; the real filtering happens inside fillContent.
	 */
	public boolean accepts(PersistentDocument document) {
		return true;
	}

	public void fillContent(PersistentDocument document, History statuses, Map params) {
		// The checks run left to right and stop at the first false one, so the account lookup and
		// permission query run only for documents with an IN_CATALOG record. A ServiceException
		// from them is rethrown unchecked.
		try {
			// добавлять сведения о выписке ТОЛЬКО для документов по рублёвым
			// счетам, которые попали в наш каталог
			if (DocumentHistoryUtils.findStatusRecord(statuses, DocumentStatus.IN_CATALOG) != null
					&& isKnownPayerAccount(document) && ExtractLoader.hasReportPermission(SinkerServer.getClientDb(), "RUR")) {
				buildPaidAmountItems(document, params);
			}
		} catch (ServiceException e) {
			throw new RuntimeException("Ошибка при проверке прав клиента на возможность получения выписки", e);
		}
	}

	/**
	 * Rows are built in extract order, then sorted, then given remains; the remains depend on the
	 * sorted order, so the sort must stay before the subtraction loop.
	 */
	private void buildPaidAmountItems(PersistentDocument document, Map params) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(), document.getContent());
		List<Map<String, Object>> paidAmountItems = new ArrayList<Map<String, Object>>();
		Date lastDatePay = null; // дата последней транзакции
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		// Becomes true once any operation has a non-blank NPP; its negation is passed to the
		// comparator, so the sort mode depends on whether at least one row carries a number.
		boolean nppFilled = false; 
		try {
			Vector extractOperations = queryRecords(buildRequestProperties(content));
			for (Object o : extractOperations) {
				Map<String, String> op = (Map<String, String>) o;
				Map<String, Object> item = new HashMap<String, Object>();

				String npp = op.get("NPP");
				if (!nppFilled && StringUtils.isNotBlank(npp))
					nppFilled = true;

				item.put("NUM_PAY", npp);

				String datePay = op.get("OD");
				item.put("DATE_PAY", datePay);

				// OD must parse as dd.MM.yyyy; a parse failure is caught below and rethrown as
				// RuntimeException, so one bad row aborts the whole statement.
				Date parsedDatePay = dateFormat.parse(datePay);
				// A later date replaces the stored one, while an earlier or equal one leaves it as
				// is.
				lastDatePay = (lastDatePay == null || parsedDatePay.compareTo(lastDatePay) > 0) ? parsedDatePay : lastDatePay;

				item.put("NUM_DOC", op.get("ND"));
				item.put("AMOUNT", op.get("D"));

				paidAmountItems.add(item);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// сортируем ведомость
		Collections.sort(paidAmountItems, new PartialPayOpersComparator(!nppFilled));

		// теперь расчитаем остаток по всем транзакциям ведомости
		BigDecimal amount = new BigDecimal((String) content.get("AMOUNT"));
		// Running balance: with document AMOUNT 1000 and sorted rows of 300 and 200, REMAINS
		// become 700 and then 500. Each row's AMOUNT must be a numeric string or BigDecimal
		// throws.
		for (Map<String, Object> item : paidAmountItems) {
			amount = amount.subtract(new BigDecimal((String) item.get("AMOUNT")));
			item.put("REMAINS", amount);
		}

		params.put("PAID_AMOUNT_ITEMS", paidAmountItems);

		String paidAmount = (String) content.get("PAID_AMOUNT");
		// The key is left out, not set to zero, when the document has no paid amount.
		if (StringUtils.isNotEmpty(paidAmount)) {
			params.put("PAID_AMOUNT", new BigDecimal(paidAmount));
		}

		// Left out when the extract returned no operations.
		if (lastDatePay != null) {
			params.put("LAST_DATE_PAY", dateFormat.format(lastDatePay));
		}
	}
	
	/**
	 * Maps payer and recipient fields and the DocSource parts of the document type onto the
	 * extract request. Blank values are omitted, while the client database and TYPE doc/extract
	 * are always set.
	 */
	private Properties buildRequestProperties (DocumentContent content) {
		DocSource docSource = DocSource.parse(content.getType());
		Properties properties = new Properties();
		putIfNotEmpty(properties, "accs", content.getValueByName("PAYER_ACCOUNT"));
		putIfNotEmpty(properties, "bic", content.getValueByName("PAYER_BANK_BIC"));
		putIfNotEmpty(properties, "CORR_BANK_BIC", content.getValueByName("RCPT_BANK_BIC"));
		String corrAcc = content.getValueByName("RCPT_ACCOUNT"); // нулевой счёт получателя не передаётся
		if (!"00000000000000000000".equals(corrAcc)) 
			putIfNotEmpty(properties, "CORR_ACC", corrAcc);
		
		putIfNotEmpty(properties, "PAY_DOC_NUM", content.getValueByName("NUM_DOC"));
		putIfNotEmpty(properties, "PAY_DOC_DATE", content.getValueByName("DATE_DOC"));
		putIfNotEmpty(properties, "OPER_TYPE", docSource.getPrefix());
		putIfNotEmpty(properties, "OPER_CODE", docSource.getGroup());
		putIfNotEmpty(properties, "PAY_DOC_CIPHER", docSource.getCode());
		properties.put("$client_db", SinkerServer.getClientDb());
		properties.put("TYPE", "doc/extract");
		return properties;
	}
	
	private void putIfNotEmpty(Properties properties, String key, String value) {
		if (StringUtils.isNotEmpty(value)) {
			properties.put(key, value);
		}
	}

	/**
	 * The loader's data is expected to be a BudgetOperationBundle, whose operations vector holds
	 * one string map per operation.
	 */
	private Vector queryRecords(Properties properties) throws ServiceException {
		ServiceRequest serviceRequest = new ServiceRequest(null, null, properties, null);
		BudgetOperationBundle bundle = (BudgetOperationBundle) new ExtractLoader().handle(serviceRequest).getData();
		return bundle.operations; 
	}

	/**
	 * Searches AccountInfo first and, only if nothing matches, ExtAccountsInfo, whose content
	 * positions 0 and 2 are compared with account and BIC. A database error in either query is
	 * rethrown with both values in the message.
	 */
	private boolean isKnownPayerAccount(PersistentDocument document) {
		DocumentContent content = RecordConverter.buildRecord(document.getType(), document.getContent());
		String account = content.getValueByName("PAYER_ACCOUNT");
		String accountBic = content.getValueByName("PAYER_BANK_BIC");
		DatabaseSession clientDb = SinkerServer.getClientDb();
		try {
			if(clientDb.query(new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}",
					new Object[] { account, accountBic })).size() > 0) {
				return true;
			}
		} catch(ChainedException e) {
			throw new RuntimeException(MessageFormat.format("Ошибка при получении счета. Account: {0}, bic: {1}", account, accountBic), e);
		}
		try {
			return clientDb.query(new ObjectQuery(ExtAccountsInfo.class, "content.0=={0} && content.2=={1}",
					new Object[] { account, accountBic })).size() > 0;
		} catch(ChainedException e) {
			throw new RuntimeException(MessageFormat.format("Ошибка при получении внешнего счета. Account: {0}, bic: {1}", account, accountBic), e);
		}
	}
}
