package com.melrinia.imp.core.converter.bnf;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentReader;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Класс конвертации файла бюджетных документов в набор документов самого формата.
 * 
 * В файле находятся документы с типом "doc/budget_expense_list". Документы, по которым нужно
 * создать транзакцию, записываются с типом "doc/transactions_create", остальные - с типом
 * "doc/budget_expense_list".
 * 
 */
public class BudgetDocumentConverter implements IConverter {

	/**
	 * A payer bank BIC equal to this value marks a document that should become a transaction.
	 */
	private static final String CASH_BOX = "0";
	
	@Override
	public void convert(ConverterContext context, ImportSession session) throws IOException {
		// для бюджетных клиентских типов документа документы
		// могут быть разделены на транзакции и бюджетные документы.
		String clientDocType = session.getClientDocType();
		// When isSplit is false, every document is written as a budget expense list, whatever its
		// BIC.
		boolean isSplit = "doc/budget_expense_list".equals(clientDocType) 
				|| "doc/budget_transactions".equals(clientDocType);
		// конвертация содержимого файла
		try (IBankDocumentReader documentReader = new IBankDocumentReader(context.getInputFile())) {
			try (PrintWriter writer = new PrintWriter(context.getOutputFile(), "Cp1251")) {
				ImportDocument document;
				boolean isStart = true;
				List<ImportDocument> budgets = new ArrayList<>();
				while (documentReader.hasDocument()) {
					document = documentReader.nextDocument();
					// Every document, including any after a type switch, must be a budget expense
					// list.
					if (!"doc/budget_expense_list".equals(document.getDocType())) {
						throw new ImportException("Неверный формат файла импорта");
					}
					adaptContent(document);
					// определяем тип документа в файле
					if (isSplit && isTransactionCreate(document)) {
						// The transaction header is written once before the first transaction; the
						// session flag records that such documents exist.
						if (isStart) {
							writeHeader(writer, "doc/transactions_create", isStart);
							session.addAttribute("IS_BUDGET_EXPENSE_LIST_DOC_TYPE", Boolean.TRUE);
							isStart = false;
						}
						writeInFile(writer, document);
					} else {
						// все бюджетные документы обрабатываем единым списком, чтобы не разбивать их по файлам.
						budgets.add(document);
					}
				}
				// обрабатываем список бюджетных документов.
				if (!budgets.isEmpty()) {
					// isStart still true here means no transaction block was written, so no
					// separating blank line is needed.
					writeHeader(writer, "doc/budget_expense_list", isStart);
					for (ImportDocument budget: budgets) {
						writeInFile(writer, budget);
					}
				}
			}
		}
	}
	
	/**
	 * Записывает тип успешно обработанных документов.
	 * 
	 * @param writer
	 * @param docType
	 * @param isStart
	 */
	private void writeHeader(PrintWriter writer, String docType, boolean isStart) {
		// Содержимое : 'Content-Type=<тип документов>'
		if (!isStart) {
			writer.println();
		}
		writer.append("Content-Type")
			.append("=")
			.println(docType);
	}
	
	/**
	 * Записывает документ в файл.
	 * 
	 * @param writer
	 * @param document
	 */
	private void writeInFile(PrintWriter writer, ImportDocument document) {
		String key, value;
		// A blank line before each document ends the previous block, as the reader expects.
		writer.println();
		for (Object keyObj : document.keySet()) {
			key = (String) keyObj;
			value = document.get(key);
			// Null values are skipped so that no "KEY=null" lines are written.
			if (value != null) {
				// Содержимое : 'Key=Value'
				writer.append(key)
					.append("=")
					.println(value);
			}
		}
	}
	
	/**
	 * Проверяет, нужно ли создавать транзакцию на основе текущего документа?
	 * 
	 * @param document
	 */
	private boolean isTransactionCreate(ImportDocument document) {
		return CASH_BOX.equals(document.get("PAYER_BANK_BIC"));
	}

	/**
	 * Адаптируем БНФ бюджетного документа под формат - transaction_create.
	 * 
	 * @param document
	 */
	private void adaptContent(ImportDocument document) {
		// Expense rows are copied into ITEMS rows with the same index and ITEM_-prefixed names,
		// then removed; existing ITEMS are discarded first.
		ImportDocumentList budgetExpenses = document.getListField("BUDGET_EXPENSE");
		// Documents without budget expenses are left as they are, including their ITEMS.
		if (!budgetExpenses.isEmpty()) {
			ImportDocumentList items = document.getListField("ITEMS");
			items.remove();
			ImportDocumentRecord item;
			for (ImportDocumentRecord budgetExpense: budgetExpenses) {
				item = items.createRecord(budgetExpense.getIndex());
				item.put("ITEM_CODE", budgetExpense.get("ITEM_CODE"));
				item.put("ITEM_AMOUNT", budgetExpense.get("AMOUNT"));
				item.put("ITEM_PAYMENT_DETAILS", budgetExpense.get("PAYMENT_DETAILS"));
				item.put("ITEM_BUDGET_NAME", budgetExpense.get("BUDGET_NAME"));
				item.put("ITEM_SOURCE_CODE", budgetExpense.get("SOURCE_CODE"));
				item.put("ITEM_BUDGET_ID", budgetExpense.get("BUDGET_ID"));
				item.put("ITEM_SECTION", budgetExpense.get("SECTION"));
				item.put("ITEM_SECTION_ID", budgetExpense.get("SECTION_ID"));
			}
			budgetExpenses.remove();
		}
	}
	
}
