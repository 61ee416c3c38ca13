/*
 * Turns the codes of a salary-project employee change request into printable values. These are a
 * residency label, registration, actual and optional mail addresses, the card number, and the
 * voucher document type name. The card number stays unmasked for bank employees. Residency, mail
 * address and voucher type are skipped when their source field is absent.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.VoucherType;
import com.melrinia.ibank.print.util.SalaryUtils;

import java.util.Map;

/**
 * Подготовщик контента для заявления на изменение данных сотрудника по зарплатному проекту.
 */
public class SalaryEmployeesDataChangePreparer implements IUserDataContentPreparer {
	
    @Override
	public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> result) {
    	String code = document.getValueByName("NEW_IS_RESIDENT");
		if (code != null) {
	    	result.put("NEW_IS_RESIDENT", "1".equals(code) ? "Резидент" : "Нерезидент");
    	}
    	// Produces NEW_REG_ADDRESS and NEW_FACT_ADDRESS; both are always written, whatever the
    	// document holds.
    	for (String prefix : new String[] {"NEW_REG_", "NEW_FACT_"}) {
    		result.put(prefix + "ADDRESS", SalaryUtils.makeAddressString(prefix, document));
    	}
        if (document.get("ADDRESS_INFO_MAIL_COUNTRY") != null) {
    		result.put("ADDRESS_INFO_MAIL_OTHER", SalaryUtils.makeAddressString("ADDRESS_INFO_MAIL_", document));
        }

        String cardNumber = (String) document.get("CARD_NUMBER");
		// A null card number is stored as null. Otherwise the number is masked with the same
		// arguments the blocking-order preparer passes, unless the viewer is a bank employee.
		result.put("CARD_NUMBER", (cardNumber == null || exportService.isBankEmployer()) ? cardNumber :  Util.maskCardNumber(cardNumber, 0, 4, 5));
        
    	code = document.getValueByName("VOUCHER_DOC_TYPE");
		if (code != null) {
			result.put("VOUCHER_TYPE_VALUE", VoucherType.valueByCode(code).getName());
		}
	}
}
