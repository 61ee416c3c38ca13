/*
 * Writes EMPLOYEE_PHONE formatted for print, hiding three characters unless the service reports a
 * bank employee.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Arrays;
import java.util.Map;

public class MMBankMobileBankUserContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> userDoc) {
        String employeePhone = (String) document.get("EMPLOYEE_PHONE");
        if(!service.isBankEmployer()) {
            employeePhone = maskPhone(employeePhone);
        }
        userDoc.put("EMPLOYEE_PHONE",formatPhone(employeePhone));
    }

    /**
     * Replaces the characters at indices 5 to 7 with '*', so the input must have at least 8
     * characters.
     */
    private String maskPhone(String paoAdditional) {
        char[]  chars = paoAdditional.toCharArray();

        Arrays.fill(chars, 5, 8, '*');

        return new String(chars);
    }

    /**
     * Needs at least 12 characters: "abcdefghijkl" becomes "ab(cde)fgh-ij-kl", so a masked value
     * prints as "ab(cde)***-ij-kl".
     */
    private String formatPhone(String paoAdditional) {
       return paoAdditional.substring(0, 2) + "("  + paoAdditional.substring(2, 5)
            +  ")" + paoAdditional.substring(5, 8) +  "-" + paoAdditional.substring(8, 10) +  "-"
            + paoAdditional.substring(10, 12);
    }
}
