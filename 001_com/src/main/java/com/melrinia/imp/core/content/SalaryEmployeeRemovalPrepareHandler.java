/*
 * Prepares an employee-removal document. For 1C-format imports the employee is matched by name and
 * account; for any other format, by name and passport fields. getRequiredFields makes this choice,
 * and it serves both as the validation field list and as the search fields passed to
 * SalaryEmployeeCorrector, so validation and lookup use the same set. Only for 1C are the client
 * name, INN and bank name added afterwards.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.utils.ClientFieldKey;

@Bean
public class SalaryEmployeeRemovalPrepareHandler {

	private static final String[] FIO_AND_ACCOUNT_FIELDS = {"FIRST_NAME", "LAST_NAME", "ACCOUNT"};
	private static final String[] FIO_AND_PASSPORT_FIELDS = {"FIRST_NAME", "LAST_NAME", "IDCARD_TYPE", 
		"IDCARD_SERIAL", "IDCARD_NUMBER", "IDCARD_ISSUE_DATE"};
	
	@Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
	public String[] getRequiredFields(@Inject ImportSession session) {
		ImportFormat format = session.getImportFormat();
		if(format == ImportFormat._1C) {
			return  FIO_AND_ACCOUNT_FIELDS; 
		}
		return FIO_AND_PASSPORT_FIELDS;
	}
	
	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportSession session, @Inject ImportDocument document,
			@Inject IClientSource clientSource, @Inject IBankSource bankSource,
			@Inject SalaryEmployeeCorrector employeeCorrector) {
		
		// The corrector's boolean result is ignored, so for 1C the client info is filled in even
		// when the employee was not found.
		employeeCorrector.apply(getRequiredFields(session));
		
		if(session.getImportFormat() == ImportFormat._1C) {
			fillClientInfo(document,  clientSource,  bankSource);
		}
	}

	private void fillClientInfo(ImportDocument document, IClientSource clientSource, IBankSource bankSource) {
		document.put("CLIENT_NAME", clientSource.getClientName());
		document.put("CLIENT_INN", clientSource.getClientField(ClientFieldKey.INN));
		// The bank name is first looked up by the file's BIC. When that gives null, the name of
		// the bank for the client's branch is used instead.
		String bankName = bankSource.getBankName(document.get("BIC"));
		if (bankName == null) {
			String branchId = clientSource.getClientField(ClientFieldKey.BRANCH_ID);
			bankName = bankSource.getRuBank(branchId).getName();
		}
		document.put("CLIENT_BANK_NAME", bankName);
		// BIC is dropped once the bank name is derived, so it no longer appears in the document
		// after this phase.
		document.remove("BIC");
	}
}
