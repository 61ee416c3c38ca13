/*
 * Rewrites DEPARTMENT_CODE and DEPARTMENT_NAME in the shared import document from the "branches"
 * reference. apply first saves the incoming code and then blanks both fields, so they stay empty
 * unless the client attribute REQUIRE_RECEIVE_ADDRESS is "1" and a code can be resolved. For the
 * recreate-card document type, an empty code is taken from the employee's "salary_employees"
 * record, looked up by EMPLOYEE_ID. A matching branch supplies both code and name. With no match,
 * the raw code is kept only for that document type or when the client property is "true".
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class SalaryDepartmentCorrector {

	/** Признак сохранения идентификатора подразделения, если не найден в справочнике */
	private static final String CHECK_FIELD_SAVE_PROP = "documents.salary_open_card.check_field_save";
	private static final String SALARY_RECREATE_CARD_ORDER_DOC_TYPE = "doc/salary_recreate_card_order";
	private final ImportDocument content;
	private final IClientSource clientSource;
	private final IReferenceSource refSource;

	/**
	 * Конструктор
	 * 
	 * @param content - Контейнер, отвечающий за хранение данных контента
	 * @param clientSource - источник контекстных данных клиента
	 * @param refSource - источник данных для справочников
	 */
	public SalaryDepartmentCorrector(@Inject ImportDocument content, @Inject IClientSource clientSource,
			@Inject IReferenceSource refSource) {

		this.content = content;
		this.clientSource = clientSource;
		this.refSource = refSource;
	}

	/**
	 * Корректировка кода/наименования подразделения при разборе контента
	 */
	public void apply() {

		String departmentCode = content.get("DEPARTMENT_CODE");

		// Both fields are cleared before the early returns, so a client without the attribute, or
		// an unresolved code, leaves them empty rather than keeping the file's values.
		content.put("DEPARTMENT_CODE", "");
		content.put("DEPARTMENT_NAME", "");

		if (!"1".equals(clientSource.getClientAttribute(ClientFieldKey.REQUIRE_RECEIVE_ADDRESS).getAsString()))
			return;

		String docType = content.getDocType();
		if (ImportUtils.isEmpty(departmentCode)) {
			// The fallback reads EMPLOYEE_ID from the document, so it can only find a code if that
			// field is already set when apply runs.
			if (SALARY_RECREATE_CARD_ORDER_DOC_TYPE.equals(docType))
				departmentCode = refSource.getReferenceTopicField("salary_employees", "ID", content.get("EMPLOYEE_ID"),
						"DEPARTMENT_CODE");
		}

		if (ImportUtils.isEmpty(departmentCode)) {
			return;
		} else {
			InfTopic topic = refSource.getReferenceTopic("branches", new InfFilter("BRANCH_CODE", departmentCode));
			if (!topic.isEmpty()) {
				content.put("DEPARTMENT_CODE", topic.get("BRANCH_CODE"));
				content.put("DEPARTMENT_NAME", topic.get("NAME"));
			} else if (SALARY_RECREATE_CARD_ORDER_DOC_TYPE.equals(docType)
					|| "true".equals(clientSource.getClientProperty(CHECK_FIELD_SAVE_PROP))) {

				// Only the code is kept and DEPARTMENT_NAME stays empty: code "017", absent from
				// branches, on a recreate-card order gives DEPARTMENT_CODE "017" and name "".
				content.put("DEPARTMENT_CODE", departmentCode);
			}
		}
	}
}
