/*
 * Looks up one employee in "salary_employees" using the document fields the caller chooses, and
 * copies the reference data back into the document. findEmployee accepts only a single matching
 * row. No match, several matches or a lookup exception all give an empty topic; apply then adds an
 * error record to the shared ImportResult and returns false. On a match, prepareEmployee and
 * prepareCard overwrite only fields declared in the document's meta. The card type and currency
 * are then resolved through "common_card_types".
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class SalaryEmployeeCorrector {
	
	/**
	 * Identity and card fields copied one to one from the employee record, each only when the
	 * document's meta declares it.
	 */
	private static final String[] CARD_INFO_FIELDS = {"CARD_NUMBER", "IDCARD_TYPE", "IDCARD_SERIAL", "IDCARD_NUMBER",
			"IDCARD_ISSUE_DATE", "IDCARD_ISSUER", "INN", "IDCARD_CODE_SUBDIVISION",};

	private final ImportDocument content;
	private final IFieldMetaSource fieldMetaSource;
	private final IReferenceSource refSource;
	private final ImportResult importResult;
	
	/**
	 * Конструктор
	 * 
	 * @param content - Контейнер, отвечающий за хранение данных контента
	 * @param fieldMetaSource - источник метаданных для полей импортируемого контента
	 * @param refSource - источник данных для справочников
	 */
	public SalaryEmployeeCorrector(@Inject ImportDocument content, @Inject IFieldMetaSource fieldMetaSource,
			@Inject IReferenceSource refSource, @Inject ImportResult importResult) {
		this.content = content;
		this.fieldMetaSource = fieldMetaSource;
		this.refSource = refSource;
		this.importResult = importResult;
	}

	/**
	 * Корректировка полей сотрудника по данным из справочника
	 */
	public boolean apply(String[] employeeSearchFields) {

		InfTopic employee;
		employee = findEmployee(employeeSearchFields, content);
		
		if (employee.isEmpty()) {
			ImportResult result = makeEmployeeNotFoundResult();
			importResult.addRecord(result);
			return false;
		}
		
		prepareEmployee(employee);
		prepareCard(employee);
		
		return true;
	}
	
	private InfTopic findEmployee(String[] employeeSearchFields, ImportDocument employeeData) {
		InfTopic result;
		InfFilter searchFilter = new InfFilter();
		for (String employeeSearchField : employeeSearchFields) {
			String value = employeeData.get(employeeSearchField);
			// Every search field is added exactly as read, with no emptiness check, unlike
			// PATRONYMIC below.
			searchFilter.put(employeeSearchField, value);
		}
		String patronymic = employeeData.get("PATRONYMIC");
		// PATRONYMIC narrows the search only when it is given, so files without a middle name can
		// still match on the other fields.
		if (!ImportUtils.isEmpty(patronymic)) {
			searchFilter.put("PATRONYMIC", patronymic);
		}
		try {
			InfReference reference = refSource.getReference("salary_employees", searchFilter);
			// Two namesakes sharing the same search values give two rows; the result is then empty
			// and reported as not found, rather than one of them being picked.
			if (reference.size() == 1) {
				result = reference.get(0);
			} else {
				result = new InfTopic();
			}
		} catch (Exception e) {
			// Any failure of the reference lookup is swallowed and treated the same as "not
			// found".
			result = new InfTopic();
	}
		return result;
	}
	
	private ImportResult makeEmployeeNotFoundResult() {
		StringBuilder employeeSb = new StringBuilder();
		employeeSb.append(content.get("LAST_NAME")).append(" ");
		employeeSb.append(content.get("FIRST_NAME"));
		// Only null is checked: an empty PATRONYMIC still appends a trailing space to the name.
		if(content.get("PATRONYMIC") != null) {
			employeeSb.append(" ").append(content.get("PATRONYMIC"));
		}
		String message = "Сотрудник " + employeeSb + " не найден в справочнике";
		// The assembled name is passed both as the record's first argument and inside the message
		// text.
		return new ImportResult((employeeSb.toString()), ImportResultState.ERROR, message);
	}

	private void prepareEmployee(InfTopic employee) {
		if(fieldMetaSource.isFieldExistInDocumentMeta("PATRONYMIC")) {
			content.put("PATRONYMIC", employee.get("PATRONYMIC"));
		}
		if(fieldMetaSource.isFieldExistInDocumentMeta("EMPLOYEE_ID")) {
			content.put("EMPLOYEE_ID", employee.get("ID"));
		}
		if(fieldMetaSource.isFieldExistInDocumentMeta("ORGANIC_NUMBER")) {
			content.put("ORGANIC_NUMBER", employee.get("ORGANIC_NUMBER"));
		}
	}
	
	private void prepareCard(InfTopic employee) {
		// The employee's CARD_TYPE_CURRENCY_ID becomes CARD_TYPE_ID and is also the key for the
		// card-type lookup below.
		String cardTypeCurrencyId = employee.get("CARD_TYPE_CURRENCY_ID");

		if(fieldMetaSource.isFieldExistInDocumentMeta("CARD_TYPE_ID")) {
			content.put("CARD_TYPE_ID", cardTypeCurrencyId);
		}
		
		for (String field : CARD_INFO_FIELDS) {
			if(fieldMetaSource.isFieldExistInDocumentMeta(field)) {
				content.put(field, employee.get(field));
			}
		}

		InfFilter filter = new InfFilter("ID", cardTypeCurrencyId);
		InfTopic	cardInfo = refSource.getReferenceTopic("common_card_types", filter);
		
		// If the card type is not found, CARD_TYPE and CARD_CURRENCY keep whatever the file held.
		if(!cardInfo.isEmpty()) {
			if(fieldMetaSource.isFieldExistInDocumentMeta("CARD_TYPE")) {
				content.put("CARD_TYPE", cardInfo.get("CARD_TYPE"));
			}

			if(fieldMetaSource.isFieldExistInDocumentMeta("CARD_CURRENCY")) {
				content.put("CARD_CURRENCY", cardInfo.get("CURRENCY"));
			}
		}
	}
}
